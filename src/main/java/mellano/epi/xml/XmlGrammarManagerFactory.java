package mellano.epi.xml;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 *
 *------------------------------------------------------------
 *
 * Access point for an implementation of {@link mellano.epi.xml.XmlGrammarManager}, 
 * stored as a singleton.
 *
 * @see mellano.epi.xml.XmlGrammarManager
 */

public class XmlGrammarManagerFactory {

 /**
  *
  * The single instance of an implementation of {@link mellano.epi.xml.XmlGrammarManager}.
  *
  */
	
  static XmlGrammarManager manager = null;
 
 /**
  *
  * Returns the registered {@link mellano.epi.xml.XmlGrammarManager}, or throws if none has been set.
  * @see mellano.epi.xml.XmlGrammarManager
  */

  public static XmlGrammarManager get()
                throws SingletonNotSetException {
                
        // Callers get an exception rather than null when no manager is set.
        if (manager == null) {
	    	throw new SingletonNotSetException (Msg.def.get(Msg.expNullArgCN, "XmlGrammarManagerFactory.manager"));
    	}
    	return manager;
  }
  
 /**
  *
  * Sets the implementation of {@link mellano.epi.xml.XmlGrammarManager} to be used.
  *
  */

  public static void set(XmlGrammarManager aManager)
                throws SingletonAlreadySetException {
        // Only the first set succeeds; setNull must run before a replacement.
        if (manager == null) {
    		manager = aManager;
    	}
    	else {
   			throw new SingletonAlreadySetException (Msg.def.get(Msg.expImmutableArgCN, "XmlGrammarManagerFactory.manager"));
		} 
  }
 /**
  *
  * Removes the manager from this instance.
  *
  */
  
  public static void setNull( ) {
  	// Clears whichever manager is set, whoever calls it.
  	manager = null;
  }
}
