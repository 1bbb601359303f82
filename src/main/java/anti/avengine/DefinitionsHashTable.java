/*
 * Chained hash table of definitions bucketed by file size modulo the table size; add appends to
 * the end of a bucket's chain and find walks that chain with equals.
 */
package anti.avengine;

class DefinitionsHashTable implements IDatabase {

	private DefinitionNode[]	definitions;
	private int					count;
	private int					size;

	DefinitionsHashTable(int size) {
		this.size = size;
		count = 0;
		definitions = new DefinitionNode[size];
	}

    @Override
	public void add(VirusDefinition definition) {
		// Counts every add, duplicates included.
		count++;

		// Example: with a table of 1000 buckets, a 2500-byte definition lands in bucket 500.
		int hash = definition.getHash(size);
		if (definitions[hash] != null) {
			DefinitionNode current = definitions[hash];
			while (current.next != null) {
				current = current.next;
			}

			// current.next == null
			current.next = new DefinitionNode(definition);

			return;
		}

		definitions[hash] = new DefinitionNode(definition);
	}

    @Override
	public void addTest(VirusDefinition definition) {
		if (definition != null) {
			add(definition);
		}
	}

    @Override
	public VirusDefinition find(VirusDefinition definition) {
		DefinitionNode current = definitions[definition.getHash(size)];
		while (current != null) {
			if (definition.equals(current.value)) {
				return current.value;
			}
			current = current.next;
		}
		return null;
	}

    @Override
	public int getCount() {
		return count;
	}

    @Override
	public boolean find(int size) {
		VirusDefinition virusDefinition = new VirusDefinition(size, null);
		return definitions[virusDefinition.getHash(this.size)] != null;
	}

}
