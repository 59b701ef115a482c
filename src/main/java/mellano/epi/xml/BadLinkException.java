package mellano.epi.xml;

/** 
	Thrown in case an XML includes a <code>Link</code> that failed to resolve.
 */
public class BadLinkException extends DatFormatException
{
    static final long serialVersionUID = -5150071333331892713L;

    /** Link that failed */
    private String link;

    /**
     * Contructor:  
     * @param aLink  Link that failed
     * @param aSource  Line or XML String source.
     */
    public BadLinkException(String aLink, String aSource) {
        // The message comes from Msg.def entry 1 with the failed link filled in.
        super(Msg.def.get(Msg.expBadLinkCN,aLink));
        link = aLink;
        setSource(aSource);
    }
    
    /**	 
      * Contructor:  
      * @param aLink  Link that failed
      * @param cause nested exception.
      * @param aSource  Line or XML String source.
      */
    public BadLinkException(String aLink, Throwable cause, String aSource) {
        super(Msg.def.get(Msg.expBadLinkCN,aLink), cause);
        link = aLink;
        setSource(aSource);
    }

    /**
     * String representation of the Exception, useful for ::println(....)
     * @return String the string decription of the exception
     */
    public String toString()  {
        // A source may still be null, since callers may pass null. The entry 38 part is then left
        // off.
        if (getSource() != null) {
            return Msg.def.get(Msg.expBadLinkCN,getError()) + Msg.def.get(Msg.msgInFileCN, getSource());
        }
        else {
           return Msg.def.get(Msg.expBadLinkCN,getError());
        }
    }

    /**
     * getError
     *
     * @return String
     * return the link that failed
     */
    public String getError() {
         // This returns the failed link, not the formatted message.
         return link;
    }

}
