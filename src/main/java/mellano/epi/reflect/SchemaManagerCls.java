package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.xml.DatXmlReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SchemaManagerCls 
    extends ConfigurableCls 
    implements SchemaManagerClsMBean, SchemaManager, Registerable
{
    // ===== constants =====
    
    // Note: the "cn" suffix means "constant".
    
    public static final String schemaFileNameTagCN = "schemaFile";
	/**
	 * The leading slash makes the resource path absolute from the classpath root.
	 */
	public static final String schemaFolderNameCN = "/xml/";
    
    // ===== protected fields =====

	protected String schemaFileName = null;

	/** Collection of Schemas, organized by Name. */
	protected Map _schemaNames = new HashMap();

	protected Map _schemaClasses = new HashMap();

	// ===== constructors =====

	/**
	 * Construct new <code>SchemaManagerCls</code>.
	 */
	public SchemaManagerCls(HashMap initialSettings)
		throws ManagementException
	{
	    super(initialSettings);
	    
	    // For example, a setting of "schemas.xml" gives "/xml/schemas.xml". A missing setting
	    // gives "/xml/null".
	    this.schemaFileName = schemaFolderNameCN + 
	    	(String)initialSettings.get(schemaFileNameTagCN);

        try
        {
			// Load the schemas
			InputStream inputStream =
			    SchemaManagerCls.class.getResourceAsStream(this.schemaFileName);
			    
			// getResourceAsStream returns null for a missing resource, so that case is turned into
			// an exception here.
			if (inputStream == null)
			{
			    throw new ManagementException(Msg.def.get(Msg.expFileNotFoundCN, this.schemaFileName));
			}
			
			DatXmlReader xmlReader = new DatXmlReader();
			Collection xmlCol = xmlReader.process(inputStream, false);

			Iterator i = xmlCol.iterator();
			while (i.hasNext()) 
			{
			    Object obj = i.next();
			    // Objects of any other type in the file are ignored.
			    if (obj instanceof Schema)
			    {
			        this.add((Schema)obj);
			    }
			}
		}
		catch (Exception exp)
		{
		    // Every failure is rethrown as a ManagementException, including the one above and
		    // duplicate names rejected by add.
		    throw new ManagementException(exp.getMessage(), exp);
		}					
	}

	// ===== the rest =====
	
	public Schema find(String name)
	{
		Object obj = this._schemaNames.get(name);

		if (obj == null)
			return null;

		return (Schema)obj;
	}

	/**
	 * Get all <code>Schema</code> objects by <code>Class</code> type.
	 * Note: Returns empty collection if <code>Class</code> is not found.
	 * @param cls The <code>Class</code> whose <code>Schema</code> objects to find.
	 * @return A <code>Collection</code> of all <code>Schema</code> objects
	 * associated with <code>Class</code>.
	 */
	public Collection find(Class cls)
	{
		Collection col = (Collection)this._schemaClasses.get(cls);

		if (col == null)
		{
			// A fresh mutable list, so callers never share state for unknown classes.
			return new ArrayList();
		}
		// A read-only view, so later add calls show through it.
		return Collections.unmodifiableCollection(col);
	}

	/**
	 * Add Another <code>Schema</code> to the <code>Map</code> of assigned <code>Schema</code> objects.
	 * @param schema The <code>Schema</code> to add to the collection.
	 * @exception EpiIllegalArgumentException if <code>schema</code> is <code>null</code>
	 * or a <code>Schema</code> with the same name is already set.
	 */
	public synchronized void add(Schema schema)
	{
	    if (schema == null)
	    {
	        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "schema"));
		}
		String schemaName = schema.getSchemaName();

		// The duplicate check runs before either map is changed, so both maps always hold the same
		// schemas.
		if (this._schemaNames.containsKey(schemaName))
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expDuplicateAttrCN,
			        Msg.def.get(Msg.msgSchemaColCN) , schemaName));
		
		this._schemaNames.put(schemaName, schema);

		// A null schema class is accepted and stored under a null HashMap key.
		Class cls = schema.getSchemaClass();
		Collection col = (Collection)this._schemaClasses.get(cls);
		if (col == null)
		{
			ArrayList newSchemas = new ArrayList(1);
			newSchemas.add(schema);
			this._schemaClasses.put(cls, newSchemas);
		}
		else
			col.add(schema);
	}
	
	/**
	 * Register with <code>SchemaManagerFactory</code>.
	 * @exception ManagementException if registration failed.
	 */
	public void register()
		throws ManagementException
	{
	    try
	    {
    		// Only the first registered manager is kept. Any later one fails.
    		SchemaManagerFactory.set(this);
    	}
        catch (SingletonAlreadySetException e)
        {
            throw new ManagementException(e.getMessage(), e);
        }
	}
	
	// ==== SchemaManagerClsMBean Implementation (for JMX) ====
	
	public String getSchemaFileName()
	{
	    return this.schemaFileName;
	}
	
	/**
	 * Only changes the reported name. Schemas were already loaded by the constructor.
	 */
	public void setSchemaFileName(String fileName)
	{
	    this.schemaFileName = fileName;
	}
}
