package mellano.epi.xml;

/** 
	Thrown in case that an encoded <code>Collection</code> is malformed.
 */
public class BadCollectionException extends DatFormatException
{
    static final long serialVersionUID = -3294806095059847042L;
    private String Error = null;

    /**
     * Contructor:  
     * @param aException  name of bean/class being copied, null or string to display.
     */
    public BadCollectionException(String aException) {
        // The message comes from Msg.def entry 0 with the text filled in. The raw text is kept
        // apart so getError can return it.
        super(Msg.def.get(Msg.expBadCollectionCN,aException));
        // This field is needed because the base two-argument constructor leaves the base error
        // unset. This class's getError reads this field instead.
        Error = aException;
    }
    
    /**	 
      * Contructor:  
      * @param aException  name of bean/class being copied, null or string to display.
      * @param cause nested exception.
      */
    public BadCollectionException(String aException, Throwable cause) {
        super(Msg.def.get(Msg.expBadCollectionCN,aException), cause);
        Error = aException;
    }
    
    /**	 
      * Contructor:  
      * @param aException  name of bean/class being copied, null or string to display.
      * @param cause nested exception.
      * @param aSource  XML document location source string.
      */
    public BadCollectionException(String aException, Throwable cause, String aSource) {
        super(Msg.def.get(Msg.expBadCollectionCN,aException), cause);
        Error = aException;
        // Only this constructor records a source. The others leave it null.
        setSource(aSource);
    }

    /**
     * String representation of the Exception, useful for ::toString(....)
     * @return String the string decription of the exception
     */
    public String toString()  {
        // The text is rebuilt from entry 0, and entry 38 with the source is appended only when a
        // source was set.
        if (getSource() == null) {
            return Msg.def.get(Msg.expBadCollectionCN,getError());
        }
        else {
            return Msg.def.get(Msg.expBadCollectionCN,getError()) + Msg.def.get(Msg.msgInFileCN, getSource());
        }
    }
    
    /**
     * getError
     *
     * @return String
     * return the message
     */
    public String getError() {
         return Error;
    }
}
