package mellano.epi.xml;

/**
 * A name together with an associated value, used by a variety of
 * implementation elements, e.g. for attributes and content data.
 */
public class NameValuePair {
	private String name = null;
	private Object value = null;

	/** Specifies an attribute name */
	public NameValuePair(String tag, Object data) {
		name = tag;
		// Goes through setValue so that construction and later updates behave the same way.
		setValue(data);
	}

	/** Returns the name of the attribute */
	public String getName() {
		return name;
	}

	/** Set the name of the attribute */
	public void setName(String xmlName) {
		name = xmlName;
	}

	/** Returns the value of the attributes */
	public Object getValue() {
		return value;
	}

	/** Returns the value if it is a string, null otherwise */
	public String toString() {
		// Non-String values, including numbers and null, give null rather than text.
		if (value instanceof String)
			return (String) value;
		else
			return null;
	}

	/** Adds a value to the name */
	public void setValue(Object data) {
		value = data;
	}
}
