package mellano.epi.xml;

/**
 *
 *------------------------------------------------------------
 *
 * A subclass of {@link mellano.epi.xml.DatFormatException} which handles 
 * xml parsing exceptions.
 *
 */
 
 public class XmlParseException extends DatFormatException {
 	
	 static final long serialVersionUID = -8967613498011959134L;
 private String xmlErr;
 	
 /**
  *
  * Creates a new instance of the exception with the given error message and
  * the cause.
  *
  */
  public XmlParseException(String error, Throwable t, String aSource) {
  	// The message is formatted through message 24, while getError returns the raw text.
  	super(Msg.def.get(Msg.expParseExpCN,error), t);
  	xmlErr = error; 
  	setSource(aSource);
  }
 	
 /**
  *
  * Creates a new instance of the exception with the given Throwable
  *
  */
  public XmlParseException(Throwable t, String aSource) {
  	// t must not be null, because its message is read here.
  	super(Msg.def.get(Msg.expParseExpCN, t.getMessage()), t);
  	xmlErr = "";
  	setSource(aSource);
  }
 /**
  *
  * Constructor with error String and source.
  * 
  */	
  public XmlParseException(String error, String aSource) {
  	// The message is used as given, and getError returns an empty string.
  	super(error);
  	xmlErr = "";
  	setSource(aSource);
  }
 
 /**
  *
  * Returns the string error associated with this message.
  *
  */
 
  public String getError() {
  	return xmlErr;
  }

}
