/*
 * Chained hash set of strings; add appends to a bucket's chain without checking for duplicates and
 * contains walks that chain with equals.
 */
package anti.avengine;

class StringHashTable {

	private StringNode[] strings;
	private int size;

	StringHashTable(int size) {
		this.size = size;
		strings = new StringNode[size];
	}

	/**
	 * Each step ANDs with the current char, so the hash is never negative and never exceeds the
	 * last character's code before the modulo; an empty string hashes to 0.
	 */
	private int getHash(String string) {
		int hash = 0;
		char[] charArray = string.toCharArray();
		for (char aCharArray : charArray) {
			hash = (hash * 31 + 65535) & (int) aCharArray;
		}
		return hash % size;
	}

	void add(String string) {
		int hash = getHash(string);

		if (strings[hash] != null) {
			StringNode current = strings[hash];
			while (current.next != null) {
				current = current.next;
			}

			// current.next == null
			current.next = new StringNode(string);

			return;
		}

		strings[hash] = new StringNode(string);
	}

	boolean contains(String string) {
		StringNode current = strings[getHash(string)];
		while (current != null) {
			if (current.value.equals(string)) {
				return true;
			}

			current = current.next;
		}

		return false;
	}

}
