package mellano.epi.xml;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Custom reader of DatXml. Handle events by user, and not create objects in EPI way.
 */
public class DatXmlCustomReader extends DatXmlReader {
	/**
	 * All objects and values go to this handler. The reader builds no beans of its own.
	 */
	private DatXmlCustomHandler handler;
	/**
	 * This is non-null only between handleList and endList. While it is set, object values are
	 * collected here instead of being sent to the handler.
	 */
	private SimpleDatList currentList;

	
	public DatXmlCustomReader(DatXmlCustomHandler rh) {
		super();
		this.handler = rh;
	}

	/**
	 * Handle the start of an Element
	 *
	 * @param name      The element type name
	 * @param lastob    The data lat loaded object
	 * @param atrName   The attribute name or Null if no attribute should be set.
	 * @param atts      The attributes attached to the element, if any
	 *
	 * @return the created object
	 * @exception CreateException if mapping is not defined
	 * @exception MissAttrException If current object is null or attr name
	 *                              is not found in grammar or a primary key is not provided.
	 */
	@Override
	public Object handleElement(String name, Object lastob, String atrName, Attributes atts)
		throws DatFormatException, ClassNotFoundException	{
		// The start event fires only for attribute elements, and always before the parent reader
		// handles the element.
		if (atrName != null)
			handler.onStartAttribute(lastob, atrName);
		return super.handleElement(name, lastob, atrName, atts);
	} 

	

	@Override
	protected Object getInstance(String type, String key) throws ClassNotFoundException, CreateException {
		// The type name goes to the handler without loading any class. The handler's result is
		// used as the object.
		return handler.onObject(type, key);
	}

	/**
	 * Assign a value to an object's attribute
	 *
	 * @param atrName   The name of the attribute to set
	 * @param aData     The value to be assigned
	 * @param lastob    The data lat loaded object
	 * @param mKey      The field key in object map
	 *
	 * @exception IllegalValueException If assignment failed
	 * @exception MissAttrException If current object is null or attr name
	 */
	@Override
	protected void setValue(String atrName, Object aData, Object lastob, String mKey)
		throws MissAttrException, BadCollectionException, IllegalValueException {
    	// Inside a list, values are gathered and reach the handler together when the list ends.
    	if (currentList != null) {
    		currentList.add(aData);
    	} else		
    		handler.onEndAttribute(lastob, atrName, aData);
	}

	/**
	 * Assign a value to an object's attribute
	 *
	 * @param atrName   The name of the attribute to set
	 * @param aData     The value to be assigned
	 * @param lastob    The data lat loaded object
	 * @param mKey      The field key in object map
	 *
	 * @exception IllegalValueException If assignment failed
	 * @exception MissAttrException If current object is null or attr name
	 */
	@Override
	protected void setValue(String atrName, String aData, Object lastob, String mKey)
		throws IllegalValueException, MissAttrException {
		// String values go straight to the handler, even while a list is open.
		handler.onEndAttribute(lastob, atrName, aData);
	}

	/**
	 * Set an attribute to an empty string value
	 *
	 * @param atrName   The name of the attribute to set
	 * @param lastob    The data lat loaded object
	 * @param mKey      The field key in object map
	 *
	 * @exception MissAttrException If current object is null or attr name
	 */
	@Override
	protected void setEmptyValue(String atrName, Object lastob, String mKey) throws MissAttrException {
 		// An empty element is reported as "", never as null.
 		handler.onEndAttribute(lastob, atrName, "");
	}

	/**
	 * Handle the list tag
	 * @param lastob    The data lat loaded object
	 * @param atts      The attributes attached to the element
	 *
	 * @return The object with the list assignment
	 */
	@Override
	Object handleList(Object lastob, org.xml.sax.Attributes atts) throws EpiIllegalArgumentException, DatFormatException {
		String atrName = getAttributeValue(atts, "name");

        // The check runs before startList, so a null object never opens a list.
        if (lastob == null)
            throw new EpiIllegalArgumentException(mellano.epi.xml.internal.Msg.def.get(mellano.epi.xml.internal.Msg.expNullArgCN,"obj"));
		startList(lastob, atrName);	
        pushIndex(0); // so we will know we are inside a list
    	return lastob;
	}

	@Override
    protected void endList() {
    	// With no open list this does nothing. Clearing the list sends later values straight to
    	// the handler again.
    	if (currentList != null) {
    		// The whole collected list, possibly empty, is delivered as one attribute value.
    		currentList.end();
    		currentList = null;
    	}
    }
    
	private void startList(Object lastob, String atrName) {
		currentList = new SimpleDatList(lastob, atrName);
	}

	/**
	 * This is an inner class so that end can reach the outer reader's handler.
	 */
	class SimpleDatList {

		private List target = new ArrayList();

		private Object obj;
		private String atrName;

		
		public SimpleDatList(Object lastob,	String atrName) {
			this.obj = lastob;
			this.atrName = atrName;
		}
		
		public Object getTarget() {
			return target;
		}

		public void add(Object data) {
			target.add(data);
		}

		public void end() {
			handler.onEndAttribute(obj, atrName, target);
		}

	}


}
