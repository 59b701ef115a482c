package mellano.epi.xml;

import mellano.epi.log.Log;

import org.xml.sax.SAXException;

/** 
 * SAXException that keeps its cause and logs itself when created.
 */
public class ChainableSaxException extends SAXException {
    static final long serialVersionUID = 3577460077831898545L;
    
    public ChainableSaxException(Throwable cause) {
        // The cause's toString becomes the message. A null cause throws NullPointerException here.
        this(cause.toString(), cause);
    }
    public ChainableSaxException(String message) {
        this(message, null);
    }
    public ChainableSaxException(String message, Throwable cause) {
        super(message);
        if (getCause() == null) {
            initCause(cause); // only when not already set
        }
        // Every instance is logged when it is built, even if it is later caught and ignored.
        Log.logThrowable(this);
    }
} // end of class ChainableSaxException extends SAXException
