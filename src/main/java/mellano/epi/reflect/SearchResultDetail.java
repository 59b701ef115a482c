/*
 * Holds one entry of a search result and the summary it belongs to, and builds a one-line message
 * for it once, at construction. findClassObject climbs from the detail's own object through the
 * chain of parent summaries to find the nearest object of a requested class.
 */
package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 * <code>SearchResultDetail</code> holds a single detail of a search result.
 */
public class SearchResultDetail
{
	private SearchResultSummary parentSummary;
	
	private SearchResultMatchType diffType;
	
	private String message;

	private Object detailObject;
	private Object detailObjectId;
	private Object detailValue;

	private Attribute attribute;

	/** No-argument constructor * DO NOT USE   used by Xml */
	private SearchResultDetail()
	{
		super();
	}
	
	public SearchResultDetail (
			SearchResultSummary summary,
			SearchResultMatchType type,
			Attribute differingAtr,
			Object detailObj,
			Object detailObjId,
			Object detailVal)
	{
		super();
		
		this.parentSummary = summary;
		this.diffType = type;
		this.attribute = differingAtr;
		this.detailObject = detailObj;
		this.detailObjectId = detailObjId;
		this.detailValue = detailVal;
		
		// The message is built once here and never rebuilt, so it reflects the field values set
		// just above, and the class has no setters.
		this.message = initializeMessage();
	};
	
	public SearchResultSummary getParentSummary()
	{
		return this.parentSummary;
	}

	public SearchResultMatchType getType()
	{
		return this.diffType;
	}

	public String getMessage()
	{
		return this.message;
	}

	public Object getDetailObject()
	{
		return this.detailObject;
	}

	public Object getDetailObjectId()
	{
		return this.detailObjectId;
	}

	public Object getDetailValue()
	{
		return this.detailValue;
	}

	public Attribute getAttribute()
	{
		return this.attribute;
	}

    /**
     * Builds a message such as Order[7].total = '5' from class tail, id, attribute name and value;
     * with no detail object only '5' remains, and with a null value the text ends at " = ".
     */
    private String initializeMessage()
    {
    	StringBuffer buf = new StringBuffer();
    	
    	if (this.detailObject != null)
		{
			buf.append(getClassTail(this.detailObject));
			
			if (this.getDetailObjectId() != null)
			{
				buf.append("[");
				buf.append(String.valueOf(this.getDetailObjectId())); // Note: not the shadow field detailObjectId
				buf.append("]");
			}
			
			if ( this.attribute != null )
			{
				buf.append(".");
				buf.append(this.attribute.getName());
			}

			buf.append(" = ");
		}
	
		if (this.detailValue != null)
		{
			buf.append("'");
			buf.append(String.valueOf(this.detailValue));
		}
	
		if (this.detailValue != null)
		{
			buf.append("'");
		}

		return buf.toString();
	}
    
	/**
	 * Strips the package from the class name, e.g. a.b.Order gives Order; a name with no dot is
	 * returned whole.
	 */
	private String getClassTail(Object obj)
	{
	    if (obj == null)
	    {
	        String msg = Msg.def.get(Msg.expNullArgCN, "obj");
	        throw new EpiIllegalArgumentException(msg);
	    }
	    
	    String className = obj.getClass().getName();
	    int idx = className.lastIndexOf(".");
	    
	    if (idx >= 0 && className.length() > idx)
	        return className.substring(idx+1);
	    
	    return className;
	}
	
	/**
	 * Returns the first object assignable to clazz, checking the detail object, then each
	 * summary's parent object before its summary object, moving toward the root; returns null if
	 * none match.
	 */
	public Object findClassObject(Class clazz)
	{
	    if (clazz == null)
	    {
	        String msg = Msg.def.get(Msg.expNullArgCN, "clazz");
	        throw new EpiIllegalArgumentException(msg);
	    }

	    Object o = getDetailObject();
	    if (clazz.isAssignableFrom(o.getClass()))
	    {
	        return o;
	    }
	    
	    Object foundObject = null;
	    
	    SearchResultSummary parent = getParentSummary();

	    while (parent != null && foundObject == null)
	    {
	        Object parentObject = parent.getParentObject();
	        Object summaryObject = parent.getSummaryObject();
	        if (parentObject != null && clazz.isAssignableFrom(parentObject.getClass()))
	        {
	            foundObject = parentObject;
	            break;
	        }
	        
	        if (summaryObject != null && clazz.isAssignableFrom(summaryObject.getClass()))
	        {
	            foundObject = summaryObject;
	            break;
	        }
	        
	        // The loop ends at the root summary, whose parent is null.
	        parent = parent.getParentSearchResultSummary();
	    }
	    
	    return foundObject;
	}
	
	public String toString()
	{
	    return getMessage();
	}
}
