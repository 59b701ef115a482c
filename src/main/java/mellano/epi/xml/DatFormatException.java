package mellano.epi.xml;

import mellano.epi.error.ApplicationException;

/** 
    DatFormatException the base class for all schema definition exceptions.
 */
public class DatFormatException extends ApplicationException
{
    static final long serialVersionUID = -6983924785229893297L;

    /**
     * Contructor: 
     * @param message  name of bean/class being copied, null or string to display.
     */
    public DatFormatException(String message) {
        super(message);
        // Only this constructor records error. With the cause constructor, getError returns null
        // unless a subclass overrides it.
        error = message;
    }
    
    /**
     * Contructor: 
     * @param message  name of bean/class being copied, null or string to display.
     * @param cause nested exception.
     */
    public DatFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    /** XML source from which exception was thrown. */
    private String source = null;
    /** Error mesasge as created when thrown. */
    private String error = null;
    
    /**
     * setSource(String aSource)
     * 
     * Sets the source
     *
     * @param   aSource  XML String source.
     */
    protected void setSource(String aSource) {
        // Only subclasses set the source. Null means no source, and their toString then leaves the
        // source part off.
        source = aSource;
    }

    /**
     * getSource
     *
     * @return String
     * return the source
     */
    public String getSource() {
        return source;
    }

   /**
     * getError
     *
     * @return String
     * return the message
     */
    public String getError() {
         return error;
    }

}
