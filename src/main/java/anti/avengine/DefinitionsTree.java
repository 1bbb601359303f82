/*
 * Binary search tree of definitions keyed by size, rooted at a placeholder built from dummySize.
 * Definitions of an equal size get no new node; they are chained through VirusDefinition.next from
 * the node for that size, so each node stands for one size.
 */
package anti.avengine;

class DefinitionsTree implements IDatabase {

	private DefinitionNode	root;
	private int				count;

	DefinitionsTree(int dummySize) {
		// The placeholder root is not included in count.
		VirusDefinition virusDefinition = new VirusDefinition("00000000000000000000000000000000:" + Integer.toString(dummySize) + ":empty");
		root = new DefinitionNode(virusDefinition);
	}

    @Override
	public void add(VirusDefinition definition) {
		count++;

		DefinitionNode current = root;
		while (true) {
			if (definition.size < current.value.size) {
				if (current.left == null) {
					current.left = new DefinitionNode(definition);
					break;
				}

				current = current.left;
			} else if (definition.size > current.value.size) {
				if (current.right == null) {
					current.right = new DefinitionNode(definition);
					break;
				}

				current = current.right;
			} else {
				// Equal size: append to the end of this node's next chain.
				VirusDefinition last = current.value;
				while (last.next != null) {
					last = last.next;
				}
				last.next = definition;
				break;
			}
		}
	}

    @Override
	public void addTest(VirusDefinition definition) {
		if (definition != null) {
			add(definition);
		}
	}

    @Override
	public VirusDefinition find(VirusDefinition virusDefinition) {
		DefinitionNode current = root;
		while (virusDefinition.size != current.value.size) {
			if (virusDefinition.size < current.value.size) {
				if (current.left == null) {
					break;
				}
				current = current.left;
			} else if (virusDefinition.size > current.value.size) {
				if (current.right == null) {
					break;
				}
				current = current.right;
			}
		}
		VirusDefinition tmp = current.value;
		while (tmp != null) {
			if (virusDefinition.equals(tmp)) {
				return tmp;
			}
			tmp = tmp.next;
		}
		return null;
	}

    @Override
	public int getCount() {
		return count;
	}

    @Override
	public boolean find(int size) {
		return false;
	}
}
