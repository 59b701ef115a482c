package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

/**
 * Holds parameter class for short[].
 */
public class ShortArrayHolder implements ParamHolder {

    static final long serialVersionUID = -558847975240100910L;

    /**
     * Contains the short[] value, must be a array of short or Short.
     */
    public short[] value;

    /**
     * Creates a new <code> ShortArrayHolder  </code> object.
     */
    public ShortArrayHolder() {
    }

    /**
     * Creates and initializes a ShortArrayHolder object to have the supplied
     * short[] as the value
     * @param val
     *            The short[] value to set the new ShortArrayHolder to have.
     *            Should be an array of short or Short.
     */
    public ShortArrayHolder( short[] val ) {
	value = val;
    }

    /**
     * Each element is unboxed into a new primitive array. A null array or a null element throws
     * NullPointerException.
     */
    public ShortArrayHolder( Short[] val ) {
	value = new short[val.length];
	for( int i = 0; i < val.length; i++ ) {
	    value[i] = val[i].shortValue();
	}
    } // end of constructor ShortArrayHolder

    /**
     * Returns the Java object value stored in this accessor. Should only be
     * called if the ParamHolder is set.
     */
    public Object getValue() {
	// A new boxed array is built on every call, so changes to the result never reach value. Null
	// is returned while value is null.
	Short[] retval = null;

	if( value != null ) {
	    retval = new Short[value.length];
	    for( int i = 0; i < value.length; i++ ) {
		retval[i] = JdkCompatibilityHelperFactory.get().makeShort( 
		value[i] );
	    }
	}

	return retval;
    }

    /**
     * Sets the short[] value to the given object.
     */
    public void setValue( Object obj ) throws EpiIllegalArgumentException {
	if ( obj == null ) {
	    // Null is accepted and clears the value, and getValue then returns null.
	    value = null;
	} else if ( obj instanceof short[] ) {
	    // A short[] is kept by reference, while a Short[] below is copied element by element.
	    value = (short[])obj;
	} else if ( obj instanceof Short[] ) {
	    Short[] newVal = (Short[])obj;
	    value = new short[newVal.length];
	    // A null element throws NullPointerException here.
	    for( int i = 0; i < newVal.length; i++ ) {
	        value[i] = newVal[i].shortValue();
            } // end of for ( int i = 0; i < newVal.length; i++ )
	} else {
	    throw new EpiIllegalArgumentException( "ShortArrayHolder" );
	} // end of else-if
    } // end of setValue
} // end of class ShortArrayHolder
