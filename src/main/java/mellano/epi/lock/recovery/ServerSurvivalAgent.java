package mellano.epi.lock.recovery;

import mellano.epi.lock.Msg;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 *
 * The abstract SurvivalAgent.
 *
 * Sub classes should:
 * <ul>
 * <li> Probe if the client is alive or not.
 * <li> In case it is not then perform lock recovery for this client.
 * </ul>
 *
 */
public abstract class ServerSurvivalAgent implements SurvivalAgent {

   /** The logger used along this assignment. */
   private static final Log log = LogManagerFactory.get().find(ServerSurvivalAgent.class);

   /**
    * The time to wait for client detection. Time is in milliseconds.
    */
   protected static final int waitForClientDetectionCN = 1000;

   /** The remote lock manager we are certainly trying to recover on in the current object. */
   protected final LockServerManager serverMng;

   /**
    * The process status.. Make sure to access it in an atomic manner. So if for instance we read this value as
    * <br> public synchronized LockServerStatus getProcessStatus() { return processStatus; }
    * <br>  we well read the same thread if in parallel we call into
    * <br> processStatus = LockServerStatus.inRecoveryObj;
    * <br> it is something that we must avoid by having the read operation  occurs at the very end of the constructor.
    */
   protected LockServerStatus processStatus = LockServerStatus.activeCN;

   /** Previous client server id. */
   protected String prevServerId = null;

   /**
    *
    * Constructor for all ServerRecoveryAgent entities.
    *
    * @param i_serverMng The unique handle on the current remote process. this semi reference is attached to the object.
    */
   public ServerSurvivalAgent(LockServerManager i_serverMng) {
      // Subclasses reach the lock server only through serverMng, fixed here for the agent's
      // lifetime.
      serverMng = i_serverMng;
   }

   /** Given a server provide back the list of connected clients. */
   public abstract List getAllSurvivedClients();

   /**
    *
    * @return true if the connection with the server is alive and also it
    * 		 has previously registered itself in this context.
    */
   public abstract boolean isActive();

   /**
    *
    * Create a server recovery agent.
    *
    * @param i_recoveryCls The class which is charged of recovering the current process.
    * @param i_initialSetttings All the initial values for parametrizing this thread.
    * @param i_serverManager The lock server manager the agent works for.
    *
    * @return recovery agent.
    */
   public static ServerSurvivalAgent create(Class i_recoveryCls,
           Map i_initialSetttings, LockServerManager i_serverManager) throws ManagementException {
      // The class must declare a public constructor taking exactly (LockServerManager, Map); a
      // constructor with narrower declared types is not found.
      try {

         // Rejects classes that are not ServerSurvivalAgent subclasses before any reflective
         // lookup.
         if (ServerSurvivalAgent.class.isAssignableFrom(i_recoveryCls) == false) {
            throw new ManagementException(Msg.def.get(Msg.expInvalidArgCN, "recoveryCls",
                    i_recoveryCls.getName()));
         }

         Class[] parameterTypes = new Class[]{LockServerManager.class, Map.class};
         Object[] initParams = new Object[]{i_serverManager, i_initialSetttings};
         Constructor constructor = i_recoveryCls.getConstructor(parameterTypes);
         return (ServerSurvivalAgent) constructor.newInstance(initParams);
      } catch (Exception e) {
         // Every failure, including a missing constructor or an exception raised inside it, is
         // rethrown with message 82 and the original exception as cause.
         throw new ManagementException(Msg.def.get(Msg.expConstructorCN,
                 i_recoveryCls.getName()), e);
      }
   }

   /** Access to the process unique id. */
   public final String getPreviousServerId() {
      // Null until a subclass records the previous server id.
      return prevServerId;
   }

   /**
    *
    * Check if the client we are connected with is still alive or not.
    *
    * @return true if the client is alive.
    */
   protected abstract boolean isAlive(RemoteProcess i_remoteProcess);

   /**
    * Remove all clients in the list from the delayed recovery set
    *
    * @param i_delClients the clients to remove
    */
   public abstract void removeDelayedRecovery(Collection i_delClients);

   /**
    * Performs heartbeat DB query. Return true on success otherwise false.
    */
   public abstract boolean heartbeat();

   /**
    * Gets if surrogate agent use DB heartbeat mechanism
    * @return true if the DB heartbeat is used.
    */
   public abstract boolean useHeartbeat();

} // end class ServerSurvivalAgent
