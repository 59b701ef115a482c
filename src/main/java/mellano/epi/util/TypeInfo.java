package mellano.epi.util;

import java.io.Serializable;

/**
 * The interface supports a lookup mechanism to get the concrete type of the parameter.
 * This is needed for Java's getBeanInfo, when trying to figure
 * out the concrete type of an abstract bean.  This makes the class
 * implementing this interface into an Introspector plug in.
 */
public interface TypeInfo extends Serializable {
	/**
	 * Returns the concrete class to use for the named property.
	 */
	Class getType(String propName);
}
