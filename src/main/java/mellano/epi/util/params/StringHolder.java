package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

/**
Holds parameter class for String.
*/
public final class StringHolder implements ParamHolder {

    static final long serialVersionUID = -3765305983073607882L;

    /**
     Contains the String value, must be a String.
    */
    public String value = null;

   /**
   * Creates a new <code> StringHolder  </code> object.
   */
    public StringHolder() 
    {
    }

   /**
    * Creates and initializes a StringHolder object to have
    * the supplied String as the value
    * @param val The String value to set the new StringHolder to have.
    */
    public StringHolder(String val)
    {
        this.value = val;
    }

   /**
   * Returns the Java object value stored in this accessor. 
   * Should only be called if the ParamHolder is set.
   */
    @Override
    public Object getValue()
    {
        // The same reference is returned.
        return value;
    }

   /**
    * Sets the String value to the given object.
    */
    @Override
    public void setValue(Object obj) throws EpiIllegalArgumentException
    {
        // Null is accepted and clears the value, unlike ShortHolder.
        if (obj == null) {
            value = null;
        }
        else if (obj instanceof String) {
            // Other CharSequence types, such as StringBuilder, are rejected. Only a String passes.
            value = (String)obj;
        }
        else {
            throw new EpiIllegalArgumentException("StringHolder");
        }
    }

}
