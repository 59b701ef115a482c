package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.XmlWrapup;

/**
 * A utility class intended to provide a wrapper for an attribute and a
 * schema.  This class provides a way to associate a unique schema with each attribute. 
 */

public class SchemaAttribute implements XmlWrapup {
	
	// ===== private fields =====
	
	/** Attribute Accessor */
	private AttributeAccessor attr = null;
	
	/** Schema associated with the attribute */
	private Schema schema = null;
	
	private Class attrClass;
	private String attrName;
	/**
	 * Starts true so that objects built with the public constructors reject setSchema. Only the
	 * no-args constructor clears it, and endData sets it back.
	 */
	private boolean hasBeenLoaded = true;

	/** <code>String</code> representation of the schema-Attribute pair. */
	private String schemaAttrDisplay = null;

	// ===== constructors =====
	
	/** No-Args constructor.
	 * Built so it can be Xmled, etc.
	 */

	public SchemaAttribute() {
		attr = null;
		schema = null;
		// Cleared so that Xml loading may call setSchema until endData marks the object as loaded.
		hasBeenLoaded = false;
	}

	/**
	 * Construct new <code>SchemaAttribute</code> from <code>AttributeAccessor</code> and <code>Schema</code>.
	 * @param attr The <code>AttributeAccessor</code> the owning schema is being associated with (must not
	 * be <code>null</code>).
	 * @param schema The <code>Schema</code> associated with the <code>AttributeAccessor</code>.
	 */
	public SchemaAttribute(AttributeAccessor attr, Schema schema)
	{
	    if (attr == null)
	    {
	        String msg = Msg.def.get(Msg.expNullArgCN, "attr");
	        throw new EpiIllegalArgumentException(msg);
	    }
	    
		this.attr = attr;
		this.schema = schema;
	}

	/**
	 * Construct new <code>SchemaAttribute</code> from <code>AttributeAccessor</code>.
	 * @param attr The <code>AttributeAccessor</code> the owning schema is being associated 
	 * with (must not be <code>null</code>).
	 */
	public SchemaAttribute(AttributeAccessor attr)
	{
	    this(attr, null);
	}
	
	/**
	 * Splits at the last dot, so "a.b.C.x" gives class "a.b.C" and attribute "x". A name with no
	 * dot makes substring(0, -1) throw. The result never carries a schema.
	 */
	public static SchemaAttribute valueOf(String name)
		throws ClassNotFoundException
	{
		int lastDot = name.lastIndexOf(".");

		String className = name.substring(0, lastDot);
		String attrName = name.substring(lastDot + 1);

		Class cls = Class.forName(className);

		AttributeAccessor attr = AttributeAccessor.find(cls, attrName);

		return new SchemaAttribute(attr);
	}

	/**
	 * Get <code>AttributeAccessor</code> within <code>SchemaAttribute</code>.
	 * @return <code>AttributeAccessor</code> for this <code>SchemaAttribute</code>.
	 * Can be <code>null</code>.
	 */
	public final AttributeAccessor getAttribute() 
	{
		return this.attr;
	}

	/**
	 * Return the attributes class. This method exists so Xml can use the bean
	 * paradigm rather than aggregate class and name in one method.
	 * @return The attributes class.
	 */
	public synchronized Class getAttrClass() 
	{
		return this.attrClass;
	}

	/**
	 * Load the attributes class. This method exists so Xml can use the bean
	 * paradigm rather than aggregate class and name in one method.
	 * @param attrClass The attributes class.
	 */
	public synchronized void setAttrClass(Class attrClass) 
	{
		this.attrClass = attrClass;
	}

	/**
	 * Return the attributes name. This method exists so Xml can use the bean
	 * paradigm rather than aggregate class and name in one method.
	 * @return The attributes name.
	 */
	public synchronized String getAttrName() 
	{
		return this.attrName;
	}

	/**
	 * Load the attributes name. This method exists so Xml can use the bean
	 * paradigm rather than aggregate class and name in one method.
	 * @param attrName The attributes name.
	 */
	public synchronized void setAttrName(String attrName) 
	{
		this.attrName = attrName;
	}
	
	/**
	 * Get the schema.
	 * @return The schema to associate with the owning schema. 
	 * Can be <code>null</code>.
	 */
	public final synchronized Schema getSchema() 
	{
		return this.schema;
	}

	/**
	 * Set the schema. 
	 * Used by Xml to load schema.
	 * @param schema The schema to associate with the owning schema. 
	 * Can be <code>null</code>.
	 * @exception EpiIllegalArgumentException if this method is invoked
	 * an already filled object.
	 */
	public synchronized void setSchema(Schema schema) 
	{
	    // The schema can only be assigned during Xml loading, between the no-args constructor and
	    // endData.
	    if (this.hasBeenLoaded)
	    {
            String msg = Msg.def.get(Msg.expReadOnlyAttrCN, "SchemaAttribute.Schema");
	        throw new EpiIllegalArgumentException(msg);
	    } 
		this.schema = schema;
	}
	
	// ===== the rest =====

	public String toString() 
	{
	
		// The text is built once and cached. It reads attr, so it expects the accessor to be set.
		if (this.schemaAttrDisplay == null)
		{
			StringBuffer buf = new StringBuffer(getClass().getName());
			buf.append(" /");
			buf.append(this.attr.getDeclaringClass().getName());
			buf.append("/::\"");
			buf.append(this.attr.getName());
			buf.append("\"");
	
			Schema sch = getSchema();
			if (sch != null)
			{
				buf.append(" - ");
				buf.append(sch.getClass().getName() + " /");
				Class schCls = sch.getSchemaClass();
				if (schCls != null)
					buf.append(schCls.getName());
				buf.append("/::\"");
				buf.append(sch.getSchemaName());
				buf.append("\"");
			}
			this.schemaAttrDisplay = buf.toString();
		}
	
		return this.schemaAttrDisplay;	
	}
	
	public boolean equals( Object obj ) 
	{	
	    if (obj instanceof SchemaAttribute == false)		
			return false;
		
		SchemaAttribute sa = (SchemaAttribute)obj;
		
		// Two instances are equal when their accessors are equal and their schemas are either both
		// null or equal.
		Schema sch = getSchema();
		if (sch != null)
		{
			return this.attr.equals(sa.attr) && sch.equals(sa.getSchema());
		}
		else
		{
		    if (sa.getSchema() != null)
		       return false;
			return this.attr.equals(sa.attr);
		}
	}
	
	public int hashCode() 
	{
		// Matches equals: a null schema contributes nothing, otherwise its hash is XORed in.
		Schema sch = getSchema();
		if (sch == null)
			return this.attr.hashCode();

		return this.attr.hashCode() ^ sch.hashCode();
	}

	/**
	 * Resolves the accessor from the class and name set by Xml, then locks the schema against
	 * further setSchema calls.
	 */
	public synchronized void endData() 
	{
		this.attr = AttributeAccessor.find(this.attrClass, this.attrName);
		this.hasBeenLoaded = true;
	}
}
