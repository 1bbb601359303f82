/*
 * Common contract for the array, hash-table and tree definition stores.
 */
package anti.avengine;

public interface IDatabase {

	void add(VirusDefinition virusDefinition);
	void addTest(VirusDefinition virusDefinition);

	VirusDefinition find(VirusDefinition virusDefinition);

	int getCount();

	boolean find(int size);

}
