/*
 * Definitions store backed by a list; addTest sorts it with VirusDefinition.compareTo, largest
 * size first, which the binary search in find relies on.
 */
package anti.avengine;

import java.util.ArrayList;
import java.util.Collections;

public class DefinitionsArray implements IDatabase {

	private ArrayList<VirusDefinition>	definitions;

	DefinitionsArray(int initialCount) {
		definitions = new ArrayList<>(initialCount);
	}

    @Override
    public void add(VirusDefinition definition) {
		definitions.add(definition);
	}

    @Override
	public void addTest(VirusDefinition definition) {
		if (definition != null) {
			add(definition);
		}
		Collections.sort(definitions);
	}

    @Override
	public VirusDefinition find(VirusDefinition virusDefinition) {
		for (int i = 0; i < 100; i++) {
			if (virusDefinition.equals(definitions.get(i))) {
				return definitions.get(i);
			}
		}

		for (int i = definitions.size() - 1; i > definitions.size() - 100; i--) {
			if (virusDefinition.equals(definitions.get(i))) {
				return definitions.get(i);
			}
		}

		// A null comparator makes binarySearch use compareTo.
		int index = Collections.binarySearch(definitions, virusDefinition, null);
		if (index == -1) {
			return null;
		}

		int lowerBound = Math.max(index - 5, 0);
		int upperBound = Math.min(index + 5, definitions.size() - 1);

		for (int i = lowerBound; i <= upperBound; i++) {
			if (virusDefinition.equals(definitions.get(i))) {
				return definitions.get(i);
			}
		}

		return null;
	}

    @Override
	public int getCount() {
		return definitions.size();
	}

    @Override
	public boolean find(int size) {
		return false;
	}

}
