package mellano.epi.session;

import javax.ejb.EJBContext;

/**
 * SessionPool interface. This interface must be implemented by any class
 * to be used as a session pool.
 */
public interface SessionPool  
{
   /**
    * Contexts handed out here go back through freeSession or removeSession, each of which reports
    * success as a boolean.
    */
   public EpiSessionContext getSession() throws EpiSessionException;

   public EpiSessionContext getSession(EJBContext ctx, SessionType st) throws EpiSessionException;

   public boolean freeSession(EpiSessionContext ctx);

   public boolean removeSession(EpiSessionContext ctx);
}
