package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 * Definition of a grammar entry on which both Element and attributes have in common.
 * 
 * @see Grammar
 * @see GrammarElement
 * @see GrammarAttributeCls
 * @see GrammarAttrGroup
 **/
public class GrammarDef implements GAtom, Cloneable {

	private String nvkey=null;
    private String tagName=null;
	private NameSpace ns=null;
	private SimpleType dataType = null;

    /** Creates a new object */
    protected GrammarDef(String tName, String nvKey, SimpleType aType) {
    	// Every naming constructor requires a tag name. The NV key may be null and then defaults
    	// to the tag name.
    	if (tName == null) 
        	throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"tName"));
    	tagName = tName;
    	// setDataType rejects null, so constructors taking a type require one. Constructors
    	// without a type leave dataType null.
    	setDataType(aType);
		nvkey = nvKey;
    }
    
	/** Creates a new object */
	protected GrammarDef(String tName, SimpleType aType) {
		if (tName == null) 
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"tName"));
		tagName = tName;
		setDataType(aType);
	}

	/** Creates a new object */
	protected GrammarDef(String tName, String nvKey) {
		if (tName == null) 
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"tName"));
		tagName = tName;
		nvkey = nvKey;
	}

    /** Creates a new object */
	protected GrammarDef(String tName) {
		if (tName == null) 
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"tName"));
		tagName = tName;
	}
	
    /** Creates a new object */
	protected GrammarDef() {
	}
	
	/**
	 * Returns the name used as the key for a NV list.
	 * @return String the NV key, or the tag name if none is set
	 **/
	public String getNVKey() {
		// For example, an element with tag "a" and no key is stored under "a".
		if (nvkey != null) {
			return nvkey;
        }
		return getTagName();
	}
	
    /**
     * Returns the name of the tag used in the XML data file.
     * @return String xml tag
     **/
    public String getTagName() {
		return tagName;
	}
	
    /**
     * Returns the qualified name, "prefix:tagName namespace" when a name space is set.
     *
     * @param virtualName - use this name instead of actual tagname if not null.
     * @param preserveNS - if true and virtualName is given, qualify it with the name space.
     * @return String qualified name
     */
    public String getQualifiedName(String virtualName, boolean preserveNS) {
    	// virtualName replaces the tag name. The name space is added only when preserveNS is true,
    	// e.g. prefix "x" and name "b" give "x:b " followed by the name space text.
    	if (virtualName != null) {
	    	if (preserveNS && ns != null) {
				StringBuffer buf = new StringBuffer(ns.getNameSpace());
		        buf.append(':').append(virtualName);
		        buf.append(' ').append(ns.toString());
		        return buf.toString();
	        } else {
        	    return virtualName;
        	}
        }
    	// Without a virtual name, a set name space is always applied.
    	if (ns != null) {
			StringBuffer buf = new StringBuffer(ns.getNameSpace());
	        buf.append(':').append(getTagName());
	        buf.append(' ').append(ns.toString());
	        return buf.toString();
        }
        return getTagName();
	}
	
	/**
	 * @return the name space
	 */
	public NameSpace getNameSpace() {
		return ns;
	}

	public void setNameSpace(NameSpace value) {
		this.ns = value;
	}

    /**
     * Get the data type for this parameter.
     * @return SimpleType - a SimpleType object.
     */
    public SimpleType getDataType() {
        return dataType;
    }

    /**
     * Set the data type for this parameter.
     * @param type - a SimpleType object.
     */
    public void setDataType(SimpleType type) {
	if (type == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"type"));
        }
        dataType = type;
    }


    /**
     * Method toString.
     * @param obj an object which will be printed out in the format 
     * determined by the DataType.
     * @return String
     */
    public String toString(Object obj) {
	// Definitions built without a type fall back to String.valueOf, which turns null into "null".
	if(dataType != null) {
    	    return dataType.toString(obj);
	} else
	    return String.valueOf(obj);
    }

    public String toString() {
		if (nvkey != null) {
			return getTagName()+" "+getNVKey();
        }
		return getTagName();
    }
    

    public Object clone() throws CloneNotSupportedException {
        // super.clone already copies every field. The clone shares the same SimpleType and
        // NameSpace instances with the original.
        GrammarDef def = (GrammarDef)super.clone();
        def.tagName=tagName;
        def.dataType=dataType;
		def.nvkey = nvkey;
		def.ns = ns;
        return def;
    }
}
