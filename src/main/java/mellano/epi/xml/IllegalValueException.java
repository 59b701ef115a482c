package mellano.epi.xml;

/**
 *  The class represents a Validation Exception. It is a kind of
 *  DatFormat exception.
 *
 */
public class IllegalValueException extends DatFormatException {

	static final long serialVersionUID = -4706704536554924806L;
    
    private String Error = null;
    
	/**
	 *  Constructs an IllegalValueException with the specified message.
	 */
	public IllegalValueException(String error) {
		// The formatted text becomes the message. The raw error is kept separately for getError
		// and toString.
		super(Msg.def.get(Msg.expIllegaValCN, error));
		Error = error;
	}
    
    /**
	 *  Constructs an IllegalValueException with the specified message and
	 *  nested exception.
	 */
	public IllegalValueException(String error, Throwable t) {
        super(Msg.def.get(Msg.expIllegaValCN, error), t);
        Error = error;
    }


	/**
	 *  Constructs an IllegalValueException with the
	 *  specified detail message and nested exception, associated with
	 *  an xml file.
     * @param aSource source of the problem.
	 */
	public IllegalValueException(String error, Throwable t, String aSource) {
        super(Msg.def.get(Msg.expIllegaValCN, error), t);
        Error = error;
        setSource(aSource);
    }

	/**
	 * Return the source and the error.
	 * 
	 */
	public String toString() {
        
        // Rebuilds the text from the raw error. The file suffix is added only when a source was
        // set.
        if ( getSource() == null )
            return Msg.def.get(Msg.expIllegaValCN, getError());
        else
            return Msg.def.get(Msg.expIllegaValCN, getError())+ Msg.def.get(Msg.msgInFileCN,getSource());
    }

	public String getError() {
		return Error;
	}
}
