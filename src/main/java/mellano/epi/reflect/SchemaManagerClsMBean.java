package mellano.epi.reflect;

import mellano.epi.management.Configurable;

/**
 * Provides monitoring functionality
 * for the <code>SchemaManagerCls</code>.
 */

public interface SchemaManagerClsMBean
    extends Configurable
{
    /**
     * Get the name of the XML file containing <code>Schema</code>
     * information that this <code>SchemaManagerCls</code> defines.
     * @return the file name.
     */
    String getSchemaFileName();
    
	/**
	 * Set the name of the XML file containing <code>Schema</code>
	 * information that this <code>SchemaManagerCls</code> defines.
	 */
	void setSchemaFileName(String fileName);
}
