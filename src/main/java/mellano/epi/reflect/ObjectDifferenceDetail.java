package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 * One difference found by comparing an old and a new object. The display message is built once in
 * the constructor, so later reads of the fields give no new message text.
 */
public class ObjectDifferenceDetail {
	// Parent summary of current detail
	private ObjectDifferenceSummary parentSummary = null;

	// type of difference
	private ObjectDifferenceType diffType = null;
	
	// display message
	private String message = null;
	
	// object and the identifier for the old version
	private Object oldObject = null;
	private Object oldObjectId = null;
	
	// object value from the old version
	private Object oldValue = null;
	
	// object and the identifier for the new version
	private Object newObject = null;
	private Object newObjectId = null;

	// object value from the new version
	private Object newValue = null;

	// attribute
	private Attribute attribute = null;

	// Hide the default constructor
	private ObjectDifferenceDetail() {};
	
	// Constructor
	public ObjectDifferenceDetail(ObjectDifferenceSummary parent,
		ObjectDifferenceType type,
		Attribute differingAtr,
		Object oldObj,
		Object oldObjId,		
		Object oldVal,
		Object newObj,
		Object newObjId,
		Object newVal)
	{				
		parentSummary = parent;
		diffType = type;
		attribute = differingAtr;
		oldObject = oldObj;
		oldObjectId = oldObjId;
		
		oldValue = oldVal;
		newObject = newObj;
		newObjectId = newObjId;		

		// Every field must be assigned before initializeMessage runs below, because the message is
		// built from them.
		newValue = newVal;

		// initialize message now
		message = initializeMessage();
	}
	
	// Parent summary
	public ObjectDifferenceSummary getParentSummary()
	{
		return parentSummary;
	}
	
	// Type of difference
	public ObjectDifferenceType getType()
	{
		return diffType;
	}

	// Display message 
	public String getMessage()
	{
		return message;
	}

	// Old object, if there is one ...
	public Object getOldObject()
	{
		return oldObject;
	}
	
	// New object, if there is one ...
	public Object getNewObject()
	{
		return newObject;
	}

	// Old object id, if there is one ...
	public Object getOldObjectId()
	{
		return oldObjectId;
	}

	// New object id, if there is one ...
	public Object getNewObjectId()
	{
		return newObjectId;
	}
	
	// Old value, if there is one ...
	public Object getOldValue()
	{
		return oldValue;
	}
	
	// New value, if there is one ...
	public Object getNewValue()
	{
		return newValue;
	}
	
	// Differing attribute ... can be null
	public Attribute getAttribute()
	{
		return attribute;
	}

	/**
	 * The old part appears only when oldValue is non-null, and the new part only when newValue is
	 * non-null. If both are null the result is "". For object Foo, id 7, attribute x and values a
	 * and b, the result is "<old prefix>Foo[7].x = 'a'" plus "\n" plus "<new prefix>Foo[7].x =
	 * 'b'".
	 */
	private String initializeMessage()
	{
		StringBuffer buf = new StringBuffer();

		// <old prefix> obj_type[id].atr = 'val'
		if(oldValue != null)
		{
			buf.append(Msg.def.get(Msg.oldDiffPrefixCN));
			// Without an object only the quoted value follows the prefix. The id and attribute
			// name are then left out even if they are set.
			if(oldObject != null)
			{
				buf.append(getClassTail(oldObject));
				
				// Specify the ID if we have it.
				if(getOldObjectId() != null)
				{
					buf.append("[");
					buf.append(String.valueOf(getOldObjectId()));
					buf.append("]");
				}				
				
				if(attribute != null)
				{
					buf.append(".");
					buf.append(attribute.getName());
				}
				buf.append(" = ");				
			} // oldObject != null
			
			buf.append("'");
			buf.append(oldValue.toString());
			buf.append("'");
		
			// end of the old value ...
			if(newValue != null)
			{
				// The newline only separates the two parts, so a single part has no trailing
				// newline.
				buf.append("\n"); // this is an unlocalized '\n'
			}
		}

		// <new prefix> obj_type[id].atr = 'val'
		if(newValue != null)
		{
			buf.append(Msg.def.get(Msg.newDiffPrefixCN));
			if(newObject != null)
			{
				buf.append(getClassTail(newObject));

				// Specify the ID if we have it.
				if(getNewObjectId() != null)
				{
					buf.append("[");
					buf.append(String.valueOf(getNewObjectId()));
					buf.append("]");
				}				
				
				if(attribute != null)
				{
					buf.append(".");
					buf.append(attribute.getName());
				}
				buf.append(" = ");				
			} // newObject != null
			
			buf.append("'");
			buf.append(newValue.toString());
			buf.append("'");				
		}
		
		return buf.toString();
	}

	/**
	 * Returns the class name after its last dot, so "a.b.Foo" gives "Foo". A name with no dot is
	 * returned whole, and a null object throws.
	 */
	private String getClassTail(Object obj)
	{
		// If the obj is null ...
		if(obj == null)
		{
			String msg = Msg.def.get(Msg.expNullArgCN, "obj");
			throw new EpiIllegalArgumentException(msg);
		}

		String className = obj.getClass().getName();
		int idx = className.lastIndexOf(".");
		if(idx >= 0 && className.length() > idx)
		{
			return className.substring(idx+1);
		}
		
		return className;
	}
	
	/**
	 * Returns the nearest object on the chosen side that is an instance of clazz, or null if there
	 * is none. This detail's own object is tried first, then each enclosing summary going upward.
	 */
	public Object findClassObject(boolean findOld, Class clazz)
	{
		Object o;
		if (findOld) {
			o = getOldObject();
		}
		else
		{
			o = getNewObject();
		}
		if (o != null && clazz.isAssignableFrom(o.getClass())) {
			return o;
		}

		Object foundObject = null;

		for (ObjectDifferenceSummary parent = getParentSummary();
			parent != null && foundObject == null;
			parent = parent.getParentSummary()) 
		{
			Object parentObject;
			Object summaryObject;

			// At each level the parent object is checked before the summary object, so it wins
			// when both match.
			if (findOld) {
				parentObject = parent.getOldParent();
				summaryObject = parent.getOldSummaryObject();
			}
			else
			{
				parentObject = parent.getNewParent();
				summaryObject = parent.getNewSummaryObject();
			}
			if (parentObject != null && clazz.isAssignableFrom(parentObject.getClass())) {
				foundObject = parentObject;
				break;
			}
			if (summaryObject != null && clazz.isAssignableFrom(summaryObject.getClass())) {
				foundObject = summaryObject;
				break;
			}
		}
		return foundObject;
	}

	public String toString()
	{
		return getMessage();
	}

}
