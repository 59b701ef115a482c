package mellano.epi.session;

/**
 * A simple interface for a callback object that can be executed when a SessionContext is unset.
 */
public interface SessionUnsetCallback
{
   /**
    * This method executes the callback implementation.
    * @param epiSessionContext The session context soon to be unset.
    * @param unsetDeferred Whether the unset is deferred.
    */
   public void run(EpiSessionContext epiSessionContext, boolean unsetDeferred);
}
