package mellano.epi.reflect;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * Factory class that provides access to <code>SchemaManager</code> class.
 */
public class SchemaManagerFactory
{
	/**
	 * The <code>SchemaManager</code> implementor that will be used
	 * when <code>get</code> for the factory invoked.
	 */
	private static SchemaManager manager = null;

	public static SchemaManager get()
	{
		// Fails instead of returning null when set has not yet been called.
		if (manager == null)
		{
		    throw new SingletonNotSetException(Msg.def.get(Msg.expNullArgCN, "SchemaManagerFactory.manager"));
		}
		
		return manager;
	}

	/**
	 * Set the factory to use a new implementor of <code>SchemaManager</code>
	 * interface.
	 * @param schemaManager The object to use in implementing <code>SchemaManger</code>.
	 * @exception SingletonAlreadySetException if <code>schemaManager</code>
	 * has already been set.
	 */
	public static void set(SchemaManager schemaManager)
	    throws SingletonAlreadySetException
	{
		// The first non-null manager wins. Passing null leaves the factory unset, so a later set
		// still succeeds.
		if (manager == null)
		{
			manager = schemaManager;
		}
		else
		{
		    throw new SingletonAlreadySetException(Msg.def.get(Msg.expImmutableArgCN, "SchemaManagerFactory.manager"));
		}
	}
}
