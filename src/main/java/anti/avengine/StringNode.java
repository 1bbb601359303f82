/*
 * Singly linked chain entry for StringHashTable buckets.
 */
package anti.avengine;

class StringNode {

	StringNode	next;
	String		value;

	StringNode(String value) {
		this.value = value;
	}

}
