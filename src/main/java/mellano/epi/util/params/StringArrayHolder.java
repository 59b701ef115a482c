package mellano.epi.util.params;

import mellano.epi.error.EpiIllegalArgumentException;

/**
Holds parameter class for String[].
*/
public class StringArrayHolder implements ParamHolder {

    static final long serialVersionUID = -3265378520508397380L;

    /**
     Contains the String[] value, must be a String[].
    */
    public String[] value = null;

   /**
   * Creates a new <code> StringArrayHolder  </code> object.
   */
    public StringArrayHolder() 
    {
    }

   /**
    * Creates and initializes a StringArrayHolder object to have
    * the supplied String[] as the value
    * @param val The String[] value to set the new StringArrayHolder to have.
    */
    public StringArrayHolder(String[] val)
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
        // The stored array itself is returned, so the caller and the holder share it.
        return value;
    }

   /**
    * Sets the String[] value to the given object.
    */
    @Override
    public void setValue(Object obj) throws EpiIllegalArgumentException
    {
        // Null is accepted and clears the value.
        if (obj == null) {
            value = null;
        }
        else if (obj instanceof String[]) {
            // An Object[] is rejected even when it holds only strings. Only an array whose runtime
            // type is String[] passes.
            value = (String[])obj;
        }
        else {
            throw new EpiIllegalArgumentException("StringArrayHolder");
        }
    }

}
