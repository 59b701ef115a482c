package mellano.epi.management;

import java.io.Serializable;

/**
 * Complex object with all fields are serializable
 * 
 */
public class SerializableComplexObj extends ComplexObj implements Serializable {
	/**
	 * This constant fixes the serialized form; changing it makes previously written streams fail
	 * to deserialize.
	 */
	static final long serialVersionUID = 5607678584057776992L;
	private Serializable[] objAr;

	/**
	 * Constructor
	 * 
	 * @param objAr
	 *            object array of complex object content
	 */
	public SerializableComplexObj(Serializable[] objAr) {
		this.objAr = objAr;
		setObjAr(objAr);
	}

	/**
	 * Implements the getObjAr method from the ComplexObj class
	 * 
	 * @see mellano.epi.management.ComplexObj#getObjAr()
	 */
	public Object[] getObjAr() {
		// Returns the same array the constructor received, so changes made by the caller show
		// through here.
		return objAr;
	}

}
