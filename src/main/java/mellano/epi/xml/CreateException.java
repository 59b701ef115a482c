package mellano.epi.xml;

/**
 * Exception that is thrown during the generation of a
 * Java Bean from a class name in the dat file.
 * 
 * The exception occurs if an Error was experienced
 * while trying to get_Instance() the bean.
 */
public class CreateException extends DatFormatException {
    static final long serialVersionUID = 1600065073512449104L;
    /**
     * This holds the bean or class name and is returned by the getError override below, so the
     * base error field is not consulted.
     */
    private String Error;

    /**
     * CreateException(String aException,Throwable t, String aSource)
     * 
     * Constructor
     *
     * @param   aException  name of bean/class
     * @param   t  causal Throwable.
     * @param   aSource  Line or XML String source.
     */
    public CreateException(String aException,Throwable t, String aSource) {
        // The message comes from Msg.def entry 31 with the bean or class name filled in.
        super(Msg.def.get(Msg.expUnCreatCN,aException),t);
        Error = aException;
        // Only this constructor records a source. The other two leave it null.
        setSource(aSource);
    }
    
    /**
     * CreateException(String aException,Throwable t)
     * 
     * Constructor
     *
     * @param   aException  name of bean/class
     * @param   t  causal Throwable.
     */
    public CreateException(String aException,Throwable t) {
        super(Msg.def.get(Msg.expUnCreatCN,aException),t);
        Error = aException;
     }

    /** 
      * CreateException(String aException)
      * 
      * Constructor
      */
    public CreateException(String aException) {
        super(Msg.def.get(Msg.expUnCreatCN,aException));
        Error = aException;
     }

   /**
     * String representation of the Exception, useful for ::toString(....)
     *
     * @return String the string decription of the exception
     */
    public String toString()  {
        if (getSource() != null) {
            // Unlike the other exceptions here, a space separates the message from the entry 38
            // source part.
            return Msg.def.get(Msg.expUnCreatCN,getError()) + " " + Msg.def.get(Msg.msgInFileCN, getSource());
        }
        else {
            return Msg.def.get(Msg.expUnCreatCN,getError());
        }
    }

    /**
     * getError
     *
     * @return String
     * return the message
     */
    public String getError() {
         // This returns the bean or class name, not the formatted message.
         return Error;
    }   
        
}
