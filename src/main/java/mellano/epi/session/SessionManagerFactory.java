package mellano.epi.session;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * Factory class for getting the session manager singleton. This should be set once by a main application code.  
 */
public class SessionManagerFactory
{
   /**
    * Get the single SessionManager instance.
    * <p>
    * @return	The singleton SessionManager instance.
    * @exception	SingletonNotSetException
    * 		The singleton has not been set yet.
    */
   public static SessionManager get() throws SingletonNotSetException
   {
      // Never returns null; code that may run before set should call isSet first.
      if (manager == null)
         throw new SingletonNotSetException(mellano.epi.appserver.Msg.def.get(mellano.epi.appserver.Msg.expNullArgCN, "SessionManagerClsFactory.manager"));
      return manager;
   }

   /**
    * Set the single SessionManager instance.
    * <p>
    * @param	mgr
    * 		The singleton SessionManager instance.
    * @exception	SingletonAlreadySetException
    * 		The singleton has already been set.
    */
   public static void set(SessionManager mgr) throws SingletonAlreadySetException
   {
      // Only the first non-null set takes effect, and any later call throws, even with the same
      // instance. Passing null leaves it unset, so a later set still succeeds.
      if (manager == null) 
         manager = mgr;
      else
         throw new SingletonAlreadySetException(mellano.epi.appserver.Msg.def.get(mellano.epi.appserver.Msg.expImmutableArgCN, "SessionManagerClsFactory.manager"));
   }

   /**
    * Check whether the SessionManager has been set yet.
    * <p>
    * @return	true if SessionManager has been set, false otherwise.
    */
   public static boolean isSet()
   {
      return manager != null;
   }

   // This is the single SessionManager instance.
   private static SessionManager manager = null;
   
   /**
    * Checks whether the containter has started its shutdown procedure. Note that if no SessionManager was
    * created then this method returns true.
    * <p>
    * @return A boolean indicating whether the containter is still in its startup or running phase.
    */    
   public static boolean isNotInShutdown()
   {
     // Returns true when no manager exists, so code running before one is set is not treated as
     // shutting down.
     return (manager == null || manager.isActive());
   }
}
