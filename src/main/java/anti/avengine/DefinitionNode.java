/*
 * Node shared by hash-table chains through next and the size tree through left and right.
 */
package anti.avengine;

class DefinitionNode {

	DefinitionNode		left;
	DefinitionNode		right;
	DefinitionNode		next;
	VirusDefinition		value;

	DefinitionNode(VirusDefinition value) {
		this.value = value;
	}

}
