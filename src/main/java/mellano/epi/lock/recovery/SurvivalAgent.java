package mellano.epi.lock.recovery;

/**
 * A simple interface shared by the client and server survival processes. Implement a handler/listener to manage the
 * provided survival agent.
 * <p>
 * For instance it provides a method to register as well as to terminate one participant defined at startup time in the
 * system.
 *
 */


public interface SurvivalAgent {

   /**
    * Attempt to register with a lock server.
    * 
    * @return true if registration successful otherwise false.
    */
   public boolean register();

   /**
    *  
    * Method used to terminate the agent.
    * 
    */
   public void terminate();

}
