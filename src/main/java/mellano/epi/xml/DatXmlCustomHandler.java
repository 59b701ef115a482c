package mellano.epi.xml;

/**
 * The event handler for DatXmlCustomReader
 */
public interface DatXmlCustomHandler {
	/**
	 * On the start of a complex dat object
	 * @param className the dat type
	 * @param id the object key
	 * @return object which represents the dat object.
	 */
	public Object onObject(String className, String id);

	/**
	 * On the start of dat object attribute
	 * @param obj the object which represents the current dat object.
	 * @param attrName the attribute of the object.
	 */
	public void onStartAttribute(Object obj, String attrName);

	/**
	 * On the end of dat object attribute
	 * @param obj the object which represents the current dat object.
	 * @param attrName the attribute of the object.
	 * @param value the value of the attribute object (may be Collection for arrays)
	 */
	public void onEndAttribute(Object obj, String attrName, Object value);

}
