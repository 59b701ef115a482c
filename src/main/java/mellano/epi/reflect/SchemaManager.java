package mellano.epi.reflect;

import mellano.epi.error.ContractException;

import java.util.Collection;

/**
 * This interface must be implemented be all classes that manage <code>Schema</code> objects.
 */
 
public interface SchemaManager
{
	/**
	 * Get the <code>Schema</code> by its name.
	 * @param schemaName The name of the schema to obtain.
	 * @return The <code>Schema</code>.
	 */
	Schema find(String schemaName);

	/**
	 * Get all <code>Schema</code> objects by <code>Class</code> type.
	 * @param cls The <code>Class</code> to find the <code>Schema</code> objects of.
	 * @return All <code>Schema</code> objects associated with <code>Class</code>.
	 */
	Collection find(Class cls);

	/**
	 * Add Another <code>Schema</code> to the collection of assigned <code>Schema</code> objects.
	 * @param schema The <code>Schema</code> to add to the collection.
	 * @exception ContractException if the <code>Schema</code> is already set.
	 */
	void add(Schema schema)
		throws ContractException;
}
