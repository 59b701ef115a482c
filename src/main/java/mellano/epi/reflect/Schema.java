/*
 * Describes which attributes are recorded for a class under a schema name, and locks that
 * description once it is complete. A schema made with the no-argument constructor stays writable
 * while setters fill it in, and endData, the XmlWrapup hook, then marks it loaded so the class,
 * name and attribute-collection setters throw. The two-argument constructor starts out already
 * loaded. addSchemaAttribute checks each attribute against the schema class and against
 * duplicates, and getAttributesForObj picks those that apply to a given object. Most methods
 * synchronize on the schema instance.
 */
package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.XmlWrapup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class	Schema
	implements			XmlWrapup
{
	private Class		schemaClass;
	private String		schemaName;
	private Collection	_attrs = new ArrayList();
	/**
	 * Starts true so the two-argument constructor yields a read-only schema; only the no-argument
	 * constructor clears it.
	 */
	private boolean		hasBeenLoaded = true;
        private String      schemaDisplay = null;

    public Schema()
    {
		schemaClass = null;
		schemaName = null;

		hasBeenLoaded = false;
    }

    public Schema( String schemaName, Class schemaClass )
    {
                if (schemaName == null) {
                    String msg = Msg.def.get(Msg.expNullArgCN, "schemaName");
                    throw new EpiIllegalArgumentException(msg);
                }

                if (schemaClass == null) {
                    String msg = Msg.def.get(Msg.expNullArgCN, "schemaClass");
                    throw new EpiIllegalArgumentException(msg);
                }

		this.schemaName = schemaName;
		this.schemaClass = schemaClass;
    }

    public synchronized Class getSchemaClass()
    {
	return schemaClass;
    }

    public synchronized void setSchemaClass( Class schemaClass )
    {
		if ( hasBeenLoaded )
		{
                    String msg = Msg.def.get(Msg.expReadOnlyAttrCN, "Schema.schemaClass");
                    throw new EpiIllegalArgumentException(msg);
		}
		else this.schemaClass = schemaClass;
    }

    public synchronized String getSchemaName()
    {
	return schemaName;
    }

    public synchronized void setSchemaName( String schemaName )
    {
		if ( hasBeenLoaded )
		{
                    String msg = Msg.def.get(Msg.expReadOnlyAttrCN, "Schema.schemaName");
                    throw new EpiIllegalArgumentException(msg);
		}
		else this.schemaName = schemaName;
    }

    /**
     * Returns the stored collection itself rather than a copy.
     */
    public synchronized Collection getSchemaAttributes()
    {
	return _attrs;
    }

    public synchronized void setSchemaAttributes( Collection schemaAttrs )
    {
		if ( hasBeenLoaded )
		{
                    String msg = Msg.def.get(Msg.expReadOnlyAttrCN, "Schema.SchemaAttributes");
                    throw new EpiIllegalArgumentException(msg);
		}
		else _attrs = schemaAttrs;
    }

    /**
     * Not blocked by hasBeenLoaded, so attributes can still be added after endData. The
     * attribute's declaring class must be the schema class or one of its supertypes: for a schema
     * on a subclass, an attribute declared by its superclass is accepted, while one declared only
     * by a further subclass is rejected. Duplicates are found by equals in a linear scan.
     */
    public synchronized void addSchemaAttribute( final SchemaAttribute schemaAttr )
    {
	if ( schemaAttr != null )
	{
		final AttributeAccessor	attr = schemaAttr.getAttribute();
		final Class			attrCls = attr.getDeclaringClass();

		if ( attrCls.isAssignableFrom( schemaClass ) )
		{
			for ( final Iterator i = _attrs.iterator(); i.hasNext(); )
			{
				final AttributeAccessor	insertedAttr = ( ( SchemaAttribute ) i.next() ).getAttribute();

				if ( attr.equals( insertedAttr ) )
				{
                                    String msg = Msg.def.get(Msg.expDuplicateAttrCN, toString(), insertedAttr.getName());
                                    throw new EpiIllegalArgumentException(msg);
				}
			}

			_attrs.add( schemaAttr );
		}
		else
		{
                    String msg = Msg.def.get(Msg.expNoClsFamilyAttrCN, attr.getName(), attrCls.getName(), schemaClass.getName());
                    throw new EpiIllegalArgumentException(msg);
		}
	}
	else
	{
            String msg = Msg.def.get(Msg.expNullArgCN, "schemaAttr");
            throw new EpiIllegalArgumentException(msg);
	}
    }

    /**
     * Filters a copy so the stored attributes stay intact, keeping those whose declaring class the
     * object is an instance of; a null object matches none and gives an empty result.
     */
    public synchronized Collection getAttributesForObj(Object obj)
    {
	ArrayList objAttrs = new ArrayList( getSchemaAttributes() );
	for ( Iterator i = objAttrs.iterator(); i.hasNext(); )
	{
		SchemaAttribute	schemaAttr = ( SchemaAttribute ) i.next();
		AttributeAccessor		attr = schemaAttr.getAttribute();

		if (!attr.getDeclaringClass().isInstance( obj ) )
		{
			i.remove();
		}
	}

	return Collections.unmodifiableCollection( objAttrs );
    }

    /**
     * The text is built once, only after a schema class is set, and then reused, so later
     * attribute changes do not show in it; with no class set it returns null.
     */
    public String toString()
    {
      if (schemaDisplay == null) {
	Class cls = getSchemaClass();
        if (cls != null) {
	  final StringBuffer	buf = new StringBuffer( getClass().getName() )
		.append( " /" ).append( cls.getName() ).append( "/::\"" )
		.append( getSchemaName() ).append( "\": " );
	  Collection attrList = getSchemaAttributes();
          if (attrList != null) {
	    for ( Iterator i = attrList.iterator(); i.hasNext(); )
	    {
		buf.append( " [" ).append( ( ( SchemaAttribute ) i.next() ).toString() ).append( "] " );
	    }
          }

	  schemaDisplay = buf.toString();
        }
      }

      return schemaDisplay;
    }

    /**
     * A schema with no class or no attribute collection equals nothing, not even itself; otherwise
     * both the classes and the attribute collections must be equal.
     */
    public boolean equals(Object schema)
    {
        Class cls = getSchemaClass();
        Collection list = getSchemaAttributes();

        if (cls == null || list == null) {
            return false;
        }

        if(!(schema instanceof Schema))
        {
            return false;
        }

        Schema s = (Schema)schema;
        return cls.equals(s.getSchemaClass()) && list.equals(s.getSchemaAttributes());
    }

    /**
     * Gives 0 in the same cases where equals returns false, otherwise XORs the class and
     * collection hashes, the same two values equals compares.
     */
    public int hashCode()
    {
        Class cls = getSchemaClass();
        Collection list = getSchemaAttributes();

        if (cls == null || list == null) {
            return 0;
        }

        return cls.hashCode() ^ list.hashCode();
    }

    public synchronized void endData()
    {
		hasBeenLoaded = true;
    }
}
