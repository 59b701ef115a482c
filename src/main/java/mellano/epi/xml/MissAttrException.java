package mellano.epi.xml;

/**
 *  Default Exception to report any missing required attibutes.
 */
public class MissAttrException extends DatFormatException{

    static final long serialVersionUID = -1949240184733345039L;

    private String Error;
    
    /**
     *  Main constructor for this exception.
     */
    public MissAttrException(String error) {
        // A null error becomes "<null>", so these constructors never leave getError returning
        // null.
        super( getSafeError( error ) );
        Error = getSafeError( error );
    }

	/**
	 *  Constructs a MissAttrException with the
	 *  specified detail message and nested exception, associated with
	 *  an xml file.
     * @param aSource source of the problem.
	 */
	public MissAttrException( String error,
                              Throwable t,
                              String aSource ) {
                                  
		super( getSafeError( error ), t );
        
		Error = getSafeError( error );
		setSource( aSource );
		
	}

	/**
	 * Return the source and the error.
	 * 
	 */
	public String toString() {

        // With a source, the text is the error, a space, then the localized in-file message.
        // Without one it is the bare error.
        if ( getSource() != null )
            return getError() + " " +
                   Msg.def.get( Msg.msgInFileCN, getSource() );
        else {
            String retval = getError();
            return (retval==null) ? "null" : retval;
        }
	}
    
	public String getError() {
		return Error;
	}

    /**
     * Convert null string to <null>.
     * 
     * @param msg arbitraty string, maybe null.
     * @return String representation, never a null.
     */
    private static String getSafeError( String msg ) {
        
        // Applied to both the message and the stored error so the two always agree.
        if (msg == null)
            return "<null>";
        else
            return msg;
    }
}
