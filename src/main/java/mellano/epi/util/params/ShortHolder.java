package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holds parameter class for short.
 */
public final class ShortHolder implements ParamHolder {

    static final long serialVersionUID = -7183720258345509243L;

    /**
     * Contains the short value, must be a primitive short.
     */
    public short value;

    /**
     * Creates a new <code> ShortHolder  </code> object.
     */
    public ShortHolder() {
    }

    /**
     * Creates and initializes a ShortHolder Object to have the supplied short
     * as the value
     * @param val
     *            The short value to set the new ShortHolder to have.
     */
    public ShortHolder( short val ) {
	value = val;
    }

    /**
     * A null Short throws NullPointerException when it is unboxed.
     */
    public ShortHolder( Short val ) {
	value = val.shortValue();
    } // end of constructor

    /**
     * Returns the Java object value stored in this accessor. Should only be
     * called if the ParamHolder is set.
     */
    public Object getValue() {
	// The field is primitive, so it is 0 when never set and there is always a value to return.
	return JdkCompatibilityHelperFactory.get().makeShort( value );
    }

    /**
     * Sets the short value to the given object.
     */
    public void setValue( Object obj ) throws EpiIllegalArgumentException {
	// Unlike the other holders, null is not accepted. It fails the instanceof test and throws.
	if ( obj instanceof Short ) {
	    value = ( (Short)obj ).shortValue();
	} else {
	    throw new EpiIllegalArgumentException( "ShortHolder" );
	}
    } // end of setValue
} // end of class ShortHolder
