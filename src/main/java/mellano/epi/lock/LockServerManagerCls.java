/*
 * Runs the lock server: start() reads the startup settings, starts a thread initializer, creates a
 * recovery agent and the task queues, opens the socket listener and may start a database heartbeat
 * task. Each client connection goes through acceptConnection, which on the first connection
 * decides whether a recovery phase begins. During recovery, reconnecting clients are matched
 * against the survivor list, unregisterSurvivedClient confirms them, and finalizeRecovery waits
 * for every confirmation before broadcasting a recovery-end notice. Requests go to one shared
 * global queue or to per-client queues built on demand. Client lists, queue map and
 * first-connection flag are guarded by the instance monitor; the shutdown flag has its own lock.
 */
package mellano.epi.lock;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.lock.message.HeartbeatMessage;
import mellano.epi.lock.message.LockErrorMessage;
import mellano.epi.lock.message.MessageAgent;
import mellano.epi.lock.message.Messenger;
import mellano.epi.lock.message.RecoveryEndMethod;
import mellano.epi.lock.message.RemoteMethodMessage;
import mellano.epi.lock.recovery.DBHeartbeatTask;
import mellano.epi.lock.recovery.ServerRecoveryTimerTask;
import mellano.epi.lock.recovery.ServerSurvivalAgent;
import mellano.epi.lock.recovery.SurvivalAgent;
import mellano.epi.lock.recovery.db.OracleServerRecoveryAgent;
import mellano.epi.lock.server.ClassCache;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.lock.server.LockServerManagerFactory;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.server.ServerSocketReceiver;
import mellano.epi.lock.util.CacheInvAgent;
import mellano.epi.lock.util.IndirectWorkerTaskQueue;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.MessageQueueAlarm;
import mellano.epi.lock.util.MessageWriter;
import mellano.epi.lock.util.MessengerContainer;
import mellano.epi.lock.util.ObjectPool;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.ServerSocketAdapter;
import mellano.epi.lock.util.SocketSender;
import mellano.epi.lock.util.SocketSenderPool;
import mellano.epi.lock.util.SocketType;
import mellano.epi.lock.util.TaskQueue;
import mellano.epi.lock.util.TaskQueueType;
import mellano.epi.lock.util.ThreadInitializer;
import mellano.epi.lock.util.ThreadPoolDelegator;
import mellano.epi.lock.util.WorkerTaskQueue;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.management.ManagementRuntimeException;
import mellano.epi.management.Registerable;
import mellano.epi.management.StatisticsContext;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.session.EpiSessionContext;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LockServerManagerCls
extends DistributedLockConfiguration
implements LockServerManagerClsMBean, LockServerManager, Registerable{

	private static final Log log = LogManagerFactory.get().find(LockServerManagerCls.class);

	/**
	 * Static, so shared by every instance; stays true until start() reaches its finally block
	 * after trying to start the listener, and while true acceptConnection refuses every client.
	 */
	private static volatile boolean isStartupMode = true;
	
	/**
	 * Shutdown flag read by isShutdown() and replaced by setIsShutdown(); it starts as TRUE, so
	 * the manager counts as shut down until setIsShutdown(false) is called.
	 */
	protected Boolean isShutdownObj = Boolean.TRUE;
	
	/**
	 * Per-client queues, filled on demand by getQueue and emptied by terminateQueue and stop;
	 * guarded by this object's monitor and left empty when isGlobalQueue routes every client to
	 * globalQueue.
	 */
	protected final Map jvmQueues = new HashMap(); // Map<LockServerSessionContext, TaskQueue>
	/**
	 * Built by initTaskQueue only when isGlobalQueue is set; otherwise it stays null and must not
	 * be dereferenced.
	 */
	protected TaskQueue  globalQueue = null;

	private int backupId;
	/**
	 * Taken from the DBHeartbeatPeriod setting; while it is 0 or negative, start() creates no
	 * database heartbeat task and only logs that fact.
	 */
	private long dbHeartbeatPeriod = 0;
	private ServerSocketAdapter listener;
	/**
	 * Cleared only when a connection finds the recovery agent active; if the agent is inactive,
	 * the flag stays true and the next connection repeats the check.
	 */
	private boolean isFirstConnection = true;
	/**
	 * Volatile gate for doScheduledTask's heartbeat broadcast; switched on when the first
	 * connection finds no survivors, or when finalizeRecovery ends without a shutdown.
	 */
	private volatile boolean connectionDetectorEnabled = false;
	
	private EpiSessionContext initialEpiContext;
	
	/**
	 * Default value, replaced by the RecoveryWaitTime setting in start() when that setting is
	 * present.
	 */
	private int recoveryWaitTime = 180000;
	private ServerSurvivalAgent recoveryAgent;
	private DBHeartbeatTask dbHeartbeatTask = null;
	/**
	 * Ids reported by the recovery agent as surviving clients; acceptConnection removes an id when
	 * a client reconnects naming it as its old id, so the ids left at finalizeRecovery belong to
	 * clients that never came back.
	 */
	private final List  survivedClients = new ArrayList(); // List<String>
	/**
	 * Maps each new client id accepted during recovery to whether its recovery was confirmed:
	 * FALSE when acceptConnection admits it, TRUE after unregisterSurvivedClient.
	 */
	private final Map recoveredClients = new HashMap(); // Map <String, Boolean>
	/**
	 * Static map from new client id to old id, holding clients whose confirmation reported a
	 * failed recovery; finalizeRecovery reads it and then clears it.
	 */
	private static Map failedClients = new HashMap();  // Map <String, String>
	/**
	 * Holds the recovering flag that most recovery decisions here check, and serves as the monitor
	 * that finalizeRecovery notifies when recovery ends.
	 */
	private final ServerRecoveryTimerTask recoveryTimerTask = new ServerRecoveryTimerTask(this);
	
	/**
	 * Reusable message buffer for the recovery-end broadcast in finalizeRecovery.
	 */
	private final Message message = new Message(2000);
	
	private static String threadPool = null;

	/**
	 * Counts confirmations, failed ones included; recovery is complete when it equals
	 * recoveredClients.size().
	 */
	private int recoveredClientsCounter = 0;
	
	/**
	 * The server's own RemoteProcess, handed to the thread initializer and to a global queue; see
	 * LockServerProcess for which calls it supports.
	 */
	private RemoteProcess remoteDelegator = new LockServerProcess(this);
	private ThreadInitializer threadInit = null;
	
	/**
	 * Default cap, replaced in start() by the MaxMessageQueueSize setting when present.
	 */
	private int maxMsgQueueSize = 2000;
	/**
	 * Time of the last heartbeat broadcast, updated by doScheduledTask under this object's monitor
	 * to detect early runs.
	 */
	private long heartbeatStart = 0L;
	private boolean acceptOldClients = false;	

	/**
	 * Loaded in start() from the first element of the MessageQueueAlarm setting; null when no
	 * callback class is configured.
	 */
	private Class alarmClass = null;
	/**
	 * Both defaults are kept unless the MessageQueueAlarm setting supplies a positive value for
	 * the matching element.
	 */
	private int mqThreshold = 0;
	private int mqGap = 500;
	
	/**
	 * Only hands the settings to the superclass; queues, listener and recovery agent are created
	 * later in start().
	 */
	public LockServerManagerCls(HashMap initialSettings)
	throws ManagementException{

		super(initialSettings);
	}

	public ThreadInitializer getThreadInitializer(){
		
		return threadInit;
	}
	
	public int getMaxMessageQueueSize(){
		
		return maxMsgQueueSize;
	}
	
	public SurvivalAgent getSurvivalAgent(){
		
		return recoveryAgent;
	}
	
	public boolean isRecovering(){
		
		return recoveryTimerTask.isRecovering();
	}

	/**
	 * Reads the flag while holding the lock on the current flag object and unboxes it to a
	 * primitive.
	 */
	public boolean isShutdown(){
	
		synchronized(isShutdownObj){
			
			return isShutdownObj;
		}
	}
	
	/**
	 * Returns -1 when no heartbeat task was created, which happens when the period is not positive
	 * or the recovery agent does not use a heartbeat.
	 */
	public long displayHeartbeatQueryTime(){
	
		if (dbHeartbeatTask != null){
		
			return dbHeartbeatTask.getLastQueryTime();
		}
		
		return -1;
	}
	
	public String displayLockOwnerRequests(){
		
		return displayLockOwnerRequests(null);
	}

	/**
	 * A null or empty id selects every client context, each under its own "DLM [id]" header; any
	 * other id selects one client, and an unknown id produces an error line in the returned text
	 * instead of an exception.
	 */
	public String displayLockOwnerRequests(String jvmId){
		
		StringBuffer buf = new StringBuffer();
		
		LockServerSessionContext client;
		
		if ((jvmId != null) && !jvmId.isEmpty()){
			
			client = LockServerSessionContext.findClientContext(jvmId);
			
			if (client != null){

				buf.append("\n************* DLM [");
				
				buf.append(client.getLockManagerId()).append(']');		
								
				buf.append(client.displayLockOwnerRequests());
			}
			else{
				
				buf.append("ERROR: Cannot find DLM with the id - ");
				
				buf.append(jvmId);
			}
		}
		else{
			
			Collection coll = LockServerSessionContext.getAllClientContexts();
			
			Iterator i = coll.iterator();
			
        	while (i.hasNext()) {
        		
        		client = (LockServerSessionContext)i.next();

				buf.append("\n************* DLM [");
				
				buf.append(client.getLockManagerId()).append(']');		
								
				buf.append(client.displayLockOwnerRequests());
        	}
		}
		
		return buf.toString();
	}
	
	public String stopDelayedLockOwnerRequests(long delay){
		
		return stopDelayedLockOwnerRequests(null, delay);
	}

	/**
	 * Selects clients the same way as displayLockOwnerRequests, but a client adds text only when
	 * its stop call returns non-null, so the result can be an empty string; doScheduledTask relies
	 * on that to skip its warning.
	 */
	public String stopDelayedLockOwnerRequests(String jvmId, long delay){
		
		StringBuffer buf = new StringBuffer();
		
		LockServerSessionContext client;
		
		if ((jvmId != null) && !jvmId.isEmpty()){
			
			client = LockServerSessionContext.findClientContext(jvmId);
			
			if (client != null){
																
				String disp = client.stopDelayedLockOwnerRequests(delay);

				if (disp  != null){

					buf.append("\n************* DLM [");
					
					buf.append(client.getLockManagerId()).append(']');		
									
					buf.append(disp);
				}
			}
			else{
				
				buf.append("ERROR: Cannot find DLM with the id - ");
				
				buf.append(jvmId);
			}
		}
		else{
			
			Collection coll = LockServerSessionContext.getAllClientContexts();
			
			Iterator i = coll.iterator();
			
        	while (i.hasNext()){
        		
        		client = (LockServerSessionContext)i.next();
        		
				String disp = client.stopDelayedLockOwnerRequests(delay);

				if (disp  != null){

					buf.append("\n************* DLM [");
					
					buf.append(client.getLockManagerId()).append(']');		
									
					buf.append(disp);
				}
        	}
		}
		
		return buf.toString();
	}

	/**
	 * Replaces the flag object under the lock of the old flag object, so later isShutdown calls
	 * see the new value.
	 */
	protected void setIsShutdown(boolean flag){
		
		synchronized(isShutdownObj){
			
			if (flag){
				
				isShutdownObj = Boolean.TRUE;
			}
			else{
				
				isShutdownObj = Boolean.FALSE;
			}
		}
	}
	
	/**
	 * Returns false while starting up or shut down. The first connection that finds the recovery
	 * agent active loads the survivor list; if that list is empty it enables the connection
	 * detector and accepts, otherwise it starts the recovery timer. If the agent is inactive, the
	 * connection is refused. During recovery, a client whose oldClientId matches a survivor is
	 * accepted and recorded as awaiting confirmation; any other client blocks in
	 * waitForRecoveryEnd and gets its result.
	 */
	public boolean acceptConnection(String clientId,
									String oldClientId){
				
		if (isShutdown() || isStartupMode){
			
			return false;
		}
		
		synchronized(this){
			
			if (isFirstConnection){
				
				if (recoveryAgent.isActive()){
					
					acceptOldClients = true;
					isFirstConnection = false;	
					
					recoveredClientsCounter = 0;
					
					// Survivors are read from the agent only on this first-connection path, so
					// later connections match against this snapshot.
					survivedClients.addAll(recoveryAgent.getAllSurvivedClients());
					
					if (survivedClients.isEmpty()){

						connectionDetectorEnabled = true;
						
						return true;
					}

					if (log.canLogInfo()){

						StringBuffer buff = new StringBuffer();
						
						int n=survivedClients.size();

						for (int i=0; i<n; i++){

							buff.append(survivedClients.get(i).toString()+"; ");
						}
						
						log.info(Msg.def.get(Msg.infoServerRecoveryStartCN, this.toString(), buff.toString()));	
					}
					
					// start recovery manually  
					// no heartbeat exists
                    
					recoveryTimerTask.setIsRecovering(true);
					
					// The recovering flag is set before the timer task runs, so this call and
					// every later one take the recovery branch below.
					recoveryTimerTask.runInNativeThread();
				}
				else {
						
					// The first-connection flag is left true here, so the next connection attempt
					// repeats this check against the agent.
					if (log.canLogWarning()){
							
						log.warning(Msg.def.get(Msg.warningServerActivationCN, this.toString(), clientId));
					}
						
					return false;
				}
			}
		}
		
		boolean isRecovered = false;

		if (recoveryTimerTask.isRecovering()){
			
			// try to recover
			
			if (oldClientId != null){
				
				synchronized(this){
			
					// List.remove succeeds only once per id: if two clients both name old id "X",
					// the first is recovered and the second falls to the waiting branch.
					if (survivedClients.remove(oldClientId)){

						isRecovered = true;
						recoveredClients.put(clientId, Boolean.FALSE);
                    }					
				}
			}
			
			if (isRecovered){
				
				if (log.canLogInfo()){
					
					log.info(Msg.def.get(Msg.infoRecoveringClientCN, clientId, oldClientId));
				}
				
				return true;
			}
			else{
				
				if (log.canLogWarning()){
						
					log.warning(Msg.def.get(Msg.warningNotRecoveringClientCN, this.toString(), clientId, oldClientId));
				}
	
				// A client that cannot be matched waits until recovery finishes, and the timer
				// task's result decides whether it is accepted.
				return recoveryTimerTask.waitForRecoveryEnd();		
			}
		}
		
		return true;		
	}
	
	
	/**
	 * Returns true without doing anything when no recovery is running. Otherwise it confirms a
	 * client that acceptConnection admitted, records it as failed when recoveryStatus is false,
	 * and ends recovery once every survivor has reconnected and every admitted client is
	 * confirmed.
	 */
	public boolean unregisterSurvivedClient(String newId,
											String oldId,
											boolean recoveryStatus){

		if (!recoveryTimerTask.isRecovering()){
		
			return true;
		}
		
		boolean isRecovered = false;

		synchronized(this){
			
			Boolean boolObj = (Boolean)recoveredClients.get(newId);
							
			// Only an entry that is still FALSE is confirmed, so unknown ids and repeated
			// confirmations return false and leave the counter unchanged.
			if ((boolObj != null) && !boolObj){
					
				recoveredClients.put(newId, Boolean.TRUE);
				
				recoveredClientsCounter++;

				isRecovered=true;

				if (!recoveryStatus){
					
					failedClients.put(newId, oldId);
				}
				
				// Example: survivors A and B reconnect as A2 and B2, so recoveredClients has size
				// 2 and the survivor list is empty; the second confirmation brings the counter to
				// 2, cancels the timer and wakes finalizeRecovery's wait.
				if (survivedClients.isEmpty()
				     && recoveryTimerTask.isRecovering()
				     && (recoveredClientsCounter == recoveredClients.size())){ 
					
					recoveryTimerTask.cancel();
				
					notifyAll();
				}
				
			}
		}
		
		return isRecovered;
	}

	public void terminate(){
		
		shutdown();
	}
	
	/**
	 * Kept only to log that the method is deprecated; it always returns null and ignores the
	 * argument.
	 */
	public MessageQueueAlarm setMessageQueueAlarm(MessageQueueAlarm alarm){

		if (log.canLogWarning()){

			log.warning(Msg.def.get(Msg.warningDeprecatedMethodCN, "LockServerManager.setMessageQueueAlarm()", "[Lock Server Service].CallbackClass"));
		}

		return null;
	}
	
	public MessageQueueAlarm getMessageQueueAlarm(){

		if (log.canLogWarning()){

			log.warning(Msg.def.get(Msg.warningDeprecatedMethodCN, "LockServerManager.getMessageQueueAlarm()", "[Lock Server Service].CallbackClass"));
		}

		return null;
	}

	/**
	 * Builds a new alarm from the configured class on each call through its no-argument
	 * constructor; returns null when no class is configured and wraps any reflection failure in a
	 * LockContractException.
	 */
	public MessageQueueAlarm createMessageQueueAlarm(){

		if (alarmClass != null) {

			try {

				// A null parameter-type array selects the no-argument constructor, and a null
				// argument array invokes it with no arguments.
				Class[] clss = null;
				Object[] params = null;

				Constructor constructor = alarmClass.getConstructor(clss);

				MessageQueueAlarm alarm = (MessageQueueAlarm) constructor.newInstance(params);
				
				return alarm;
			} catch (Exception e) {

				throw new LockContractException(Msg.def.get(Msg.expConstructorCN, alarmClass.getName()), e);
			}
		}

		return null;
	}
	
	public Class getAlarmClass(){
		
		return alarmClass;
	}
	
	public int getInitialThreshold(){
		
		return mqThreshold;
	}
	
	public int getThresholdGap(){
		
		return mqGap;
	}
	
	/**
	 * Runs when recovery ends. Under this object's monitor it logs the outcome, releases survivors
	 * that never reconnected, and waits until every admitted client is confirmed. Unless the
	 * server has shut down, it clears the recovering flag and broadcasts a recovery-end notice to
	 * successfully recovered clients that can still be found. It always clears the recovery maps
	 * and wakes threads waiting on the timer task.
	 */
	public void finalizeRecovery(){
		
		StringBuffer buf1 = new StringBuffer(); 
		StringBuffer buf2 = new StringBuffer();
		StringBuffer buf3 = new StringBuffer();
		
		synchronized(this){
			
			acceptOldClients = false;
			
			// A live key view of recoveredClients; the loop after the wait iterates it again, so
			// it must not be cleared before then.
			Set col = recoveredClients.keySet();
			// Counts recovered clients minus failed ones. With 4 accepted clients of which 1
			// failed, recClients is 3; the loop below waits until the counter, which also counts
			// failed clients, reaches 4.
			int recClients = col.size();
			
			Iterator it = col.iterator();
			
			String id;
			
			// Splits the admitted ids into failed ones (buf3) and the rest (buf1) for the log
			// messages.
			while (it.hasNext()){
				
				id = (String)it.next();
				
				if (failedClients.containsKey(id)){
					
					buf3.append(id).append("; ");
					
					recClients--;
				}
				else{
					
					buf1.append(id).append("; ");
				}
			}
			
        	String recClientsStr = buf1.toString();

        	int n = survivedClients.size();
        	
        	if (n > 0){

            	buf2.append(survivedClients.get(0));
        	}
        	
        	for (int i=1; i<n; i++){

            	buf2.append("; ").append(survivedClients.get(i));
        	}
        	
			String endMessage = 
				Msg.def.get(Msg.infoServerRecoveryEndingCN, this.toString(), recClientsStr, buf3.toString(), buf2.toString());
			
			// Survivors still listed at this point never reconnected; they are passed to the
			// agent's removeDelayedRecovery before the list is emptied.
			if (!survivedClients.isEmpty()){
				
				recoveryAgent.removeDelayedRecovery(survivedClients);
				
				survivedClients.clear();
			}

			if (log.canLogInfo()){
				
				log.info(Msg.def.get(Msg.infoServerRecoveryLocksCN, this.toString(), recClientsStr));	
			}
			
			try{
				// wait releases this object's monitor, so unregisterSurvivedClient can enter and
				// call notifyAll; the 60000 timeout makes the loop re-check the shutdown flag even
				// if no notification arrives.
				while ((recoveredClientsCounter < col.size()) && !isShutdown()){
					
					wait(60000);  
				}
			}
			catch(Throwable ex){

				// Any failure while waiting is logged as fatal and shuts the whole service down
				// instead of leaving recovery half finished.
				log.fatal(Msg.def.get(Msg.expServerRecoveryLocksCN, this.toString(), recClientsStr, ex.getMessage()));
                    
				terminate();
			}
			
			// After a shutdown, the notice and the detector are skipped, but the maps are still
			// cleared below.
			if (!isShutdown()){

				recoveryTimerTask.setIsRecovering(false);
				
				if (!failedClients.isEmpty()){
				
					recoveryAgent.removeDelayedRecovery(failedClients.values());
				}
			
				// Clients that recovered successfully and still have a session context; only they
				// receive the recovery-end notice.
				List processes = new ArrayList();

				buf1.setLength(0);

				it = col.iterator();
			

				while (it.hasNext()){

					id = (String)it.next();
				
					if (failedClients.containsKey(id)){

						log.error(Msg.def.get(Msg.expFailedRecoveredClientCN, id));
					}
					else{
						
						LockServerSessionContext client = LockServerSessionContext.findClientContext(id);
					
						if (client != null){

							buf1.append(id).append("; ");
                        

							processes.add(client);
						}
						else{
						
							log.error(Msg.def.get(Msg.expCannotFindRecoveredClientCN, this.toString(), id));
						}
					}
				}
			
            	RecoveryEndMethod remoteMethodObj = new RecoveryEndMethod();   
            
				if (log.canLogInfo()){

					log.info(Msg.def.get(Msg.infoServerRecoveryBroadcastCN, this.toString(), buf1.toString()));	
				}
	
				try{

            		// A broadcast failure is logged and not rethrown, so recovery still completes
            		// and the connection detector is still enabled.
            		RemoteMethodMessage.broadcast(remoteMethodObj, message, processes);	
				}
				catch(LockException le){

            		if (log.canLogError()){

						log.error(Msg.def.get(Msg.expSendRecoveryNotificationCN, this.toString(), le.getMessage()), le);
            		}	
				}
				
				connectionDetectorEnabled = true;

            	log.info(endMessage);	
            }
			
			recoveredClients.clear();
			failedClients.clear();
		}
		
		// Runs outside this object's monitor, after the recovery maps have been cleared.
		LockServerSessionContext.cleanFailedClients();

		// Wakes any thread waiting on the timer task's monitor, such as clients blocked while
		// recovery was running.
		synchronized(recoveryTimerTask){
			
			recoveryTimerTask.notifyAll();
		}
	}
 
	/**
	 * Depends on the listener that start() creates in initializeSocketListener; before that, the
	 * field is null.
	 */
	public int getLockServerPort(){
		
		return listener.getLockServerPort();
	}

	public String getLockServerHost(){
		
		return listener.getLockServerHost();
	}
	
	public int getServerBackupId(){
		
		return backupId;
	}

	public long getDBHeartbeatPeriod(){
		
		return dbHeartbeatPeriod;
	}
	
    public String displayAllLocks(){
        
    	return displayAllLocks(false);
    }
    
    /**
     * Collects every client's display text; any Throwable is printed and its message returned as
     * the result instead of propagating to the management caller.
     */
    public String displayAllLocks(boolean showLockables){

    	Collection coll = LockServerSessionContext.getAllClientContexts();
    	
    	StringBuffer buf = new StringBuffer();
            
		try{
			Iterator i = coll.iterator();
                
			LockServerSessionContext client;

           	while (i.hasNext()) {

      			client = (LockServerSessionContext)i.next();
                      
       			buf.append("\n************* ");

       			buf.append(client.display());
       		}
                
			if (showLockables){            
               		
				return Msg.def.get(Msg.displayLSLocksCacheCN, this.toString(), ClassCache.displayCache(), buf.toString());
			}
			else{

           		return Msg.def.get(Msg.displayLSLocksCN, this.toString(), buf.toString());
			}
		}
		catch(Throwable ex){
            	
			ex.printStackTrace();

			return ex.getMessage();	
		}
    }
    
    /**
     * Per-client queues are copied under this object's monitor and their statistics read outside
     * it, so a slow statistics call does not block getQueue or terminateQueue.
     */
    public String displayTaskQueue(){
    	
		StringBuffer buf = new StringBuffer("++++++++++++++++++++++++++++++++++++\n");
    	
    	if (isGlobalQueue){

    		buf.append(globalQueue.getStatistics(false, true));

    		buf.append("\n++++++++++++++++++++++++++++++++++++\n");
    	}
    	else{
    		TaskQueue queue;
    		
    		ArrayList qs;
    		
    		synchronized(this){
    			
    			qs = new ArrayList(jvmQueues.values());
    		}

    		int n = qs.size();
    		for (int i=0; i<n; i++){

    			queue = (TaskQueue)qs.get(i);

    			buf.append(queue.getStatistics(false, true));

    			buf.append("\n++++++++++++++++++++++++++++++++++++\n");
			}
        }
                
        return buf.toString();
    }

    public void sendErrorMessage(String errorMessage){
    	
    	LockErrorMessage.broadcast(errorMessage, null);
    }
    
    public int getRecoveryWaitTime(){
    	
    	return recoveryWaitTime;
    }
    
    /**
     * Returns the shared queue in global mode. Otherwise it rejects a client that is shut down and
     * builds that client's queue on first use under this object's monitor, so concurrent first
     * calls for one client share a single queue.
     */
    public TaskQueue getQueue(LockServerSessionContext jvm)
    throws LockException{

    	if (isGlobalQueue){

    		return globalQueue;
    	}
    	
		if (jvm.isShutdown()){

			throw new LockException(Msg.def.get(Msg.expUnavalableServiceCN, WorkerTaskQueue.class.getName(), jvm.toString()));
		}

    	TaskQueue queue;
    
    	synchronized(this){    		

    		queue = (TaskQueue) jvmQueues.get(jvm);

    		if (queue == null){

    			try{
    				// Marks the current thread as inside the lock service while the queue is
    				// built; the finally block resets the mark even when construction throws.
    				Request.setLockServiceArea(Boolean.TRUE);
                    
    				TaskQueueType tp = getTaskProcessing();
                    
    				if (tp == TaskQueueType.directCN){ 

    					queue = new WorkerTaskQueue(jvm, minWorkers, maxWorkers, keepAlive, queueCapacity);
    				}
    				else if (tp == TaskQueueType.indirectCN){ 

    					queue = new IndirectWorkerTaskQueue(jvm, minWorkers, maxWorkers, keepAlive, queueCapacity);
    				}
    				else{
    				
    					// Only direct and indirect processing exist per client; for any other
    					// type, such as the system pool, this throws and leaves the map unchanged.
    					throw new LockException(Msg.def.get(Msg.errorUnsupportedTaskQueueTypeCN, String.valueOf(tp), jvm.toString()));
    				}
    			}
    			finally{
    				Request.setLockServiceArea(Boolean.FALSE);
    			}
	
    			jvmQueues.put(jvm, queue);
    		}
    	}
        
        return queue;
    }
    
    /**
     * Does nothing during shutdown, because stop() terminates every queue itself, and does nothing
     * in global mode, where the queue is shared.
     */
    public synchronized void terminateQueue(LockServerSessionContext jvm){
		
		if (isShutdown() || isGlobalQueue){
		
			return;
		}
		
		TaskQueue queue = (TaskQueue) jvmQueues.remove(jvm);
		
		if (queue != null){
		
			queue.terminate();
		}
	}
    
	/**
	 * Installs this instance as the factory singleton; a second registration surfaces as a
	 * ManagementException.
	 */
	public void register()
	throws ManagementException{
						
		try{
		
			LockServerManagerFactory.set(this);
		}
		catch(SingletonAlreadySetException e){
		
			throw new ManagementException(e.getMessage(), e);
		}
	}

    /**
     * Order matters: the thread initializer must report started before tasks can run, the recovery
     * agent must exist before the listener accepts connections, and the task queues are built
     * before any connection arrives. The lock-service mark on this thread is reset in the outer
     * finally whatever fails.
     */
    protected void start(){
    	
		Request.setLockServiceArea(Boolean.TRUE);
    	
    	try{
    		
    		super.start();
    		
    		try{
    			
    			threadInit = new ThreadInitializer(remoteDelegator);
    			threadInit.start();
    			
    			// Blocks until the initializer thread signals on its own monitor that it is
    			// running; the loop guards against spurious wakeups.
    			synchronized (threadInit){

    				while (!threadInit.isStarted()){

    					threadInit.wait();
    				}
    			}
    		}
    		catch(Exception ex){
    			
    			throw new  ManagementRuntimeException(Msg.def.get(Msg.expServiceInitCN, this.toString()), ex);
    		}
    		
			try{

				recoveryAgent = ServerSurvivalAgent.create(OracleServerRecoveryAgent.class, startupMap, this);
			}
			catch(Exception e){

				throw new ManagementRuntimeException(Msg.def.get(Msg.expRecoveryInitCN, 
															this.toString(),
															OracleServerRecoveryAgent.class.getName()), e);
			}
			
			Integer objInt = (Integer) startupMap.get("MaxMessageQueueSize");

			if (objInt != null) {

				maxMsgQueueSize = (int) objInt;		
			}
			
			Object attrObj = startupMap.get("MessageQueueAlarm");
			Short shortObj = null;
			Long longObj = null;
			String strObj;
			
			// The setting is expected as an array of three elements; any other shape leaves the
			// alarm unconfigured with the default threshold and gap.
			Object[] raw = getConfigArray(attrObj);

			// raw[0]: CallbackClass
			// raw[1]: Initial Threshold
			// raw[2]: Gap

			if ((raw != null) && (raw.length == 3)){

				strObj = ((String)raw[0]).trim();
			
				if ((strObj != null) && (strObj.length() > 0)){
				
					try{
						alarmClass = Class.forName(strObj);

						Class[] clss = null;
						Object[] params = null;

						// A throwaway instance is built here, so a class without a public
						// no-argument constructor fails at startup instead of at the first
						// createMessageQueueAlarm call.
						Constructor constructor = alarmClass.getConstructor(clss);

						// test only
						constructor.newInstance(params);
					}
					catch(Exception e){
						
						throw new ManagementRuntimeException(Msg.def.get(Msg.expConstructorCN, strObj), e);
					}
					
					// The type check runs after loading and instantiating, so a class of the wrong
					// type still fails startup, only with a different message.
					if (!MessageQueueAlarm.class.isAssignableFrom(alarmClass)){

						throw new ManagementRuntimeException(Msg.def.get(Msg.expBadSubClassCN, MessageQueueAlarm.class.getName(), strObj)); 
					}
					
					// Example: {className, 0, 250} leaves mqThreshold at its default 0, because
					// only positive values are taken, and sets mqGap to 250.
					objInt = (Integer)raw[1];
					
					if (objInt != null){

						int intTmp = (int)objInt;
						
						if (intTmp > 0){

							mqThreshold = intTmp;
						}						
					}

					objInt = (Integer)raw[2];
					
					if (objInt != null){

						int intTmp = (int)objInt;
						
						if (intTmp > 0){

							mqGap = intTmp;
						}						
					}
				}
			}
			
			objInt = (Integer) startupMap.get("RecoveryWaitTime");

			if (objInt != null) {

				recoveryWaitTime = (int) objInt;		
			}
									   
			// creating context for initializing the agents
			try{
				// The session context is bound to the starting thread before the queues and
				// listener are created.
				initialEpiContext = EpiSessionContext.create();

				initialEpiContext.setCurrentSession();
			}
			catch(Exception e){
		    
				throw new ManagementRuntimeException(Msg.def.get(Msg.expCreateEpiSessionCN, Thread.currentThread().toString()), e);
			}
	    
			try{
				initTaskQueue();
			}
			catch(Exception e){
		    
				throw new ManagementRuntimeException(e.getLocalizedMessage(), e);
			}
			
			try{

				// The recovery agent must register successfully before the listener starts; even
				// if this block fails, the finally below ends startup mode.
				initializeSocketListener(startupMap);

				if (!recoveryAgent.register()){

					throw new ManagementRuntimeException(Msg.def.get(Msg.expRecoveryRegistrationCN, this.toString()));
				}
		   		
				listener.start();
			}
	   		catch (ManagementException e){
	   		
	   			throw new  ManagementRuntimeException(Msg.def.get(Msg.expServiceInitCN, this.toString()), e);
	   		}
			finally{
				
				isStartupMode = false;
			}
			
			// The heartbeat task starts only when the period is positive and the agent uses a
			// heartbeat; if the initializer cannot run it within the wait time, startup fails.
			if (dbHeartbeatPeriod > 0){

				if (recoveryAgent.useHeartbeat()){

					dbHeartbeatTask = new DBHeartbeatTask(this);
					
					if (!getThreadInitializer().runTask(dbHeartbeatTask, 
											   			getThreadInitWaitTime())){
		   	
						throw new ManagementRuntimeException(Msg.def.get(Msg.expNoThreadCN, getThreadPool(), this.toString()));
					}
				}
				else if (log.canLogWarning()){
					
					log.warning(Msg.def.get(Msg.warningNotUpdatedDbCN, this.toString(), String.valueOf(dbHeartbeatPeriod)));
				}
			}
			else if (log.canLogInfo()){

				log.info(Msg.def.get(Msg.infoNoDBHeartbeatCN, this.toString()));
			}
		}
		finally{
			
			Request.setLockServiceArea(Boolean.FALSE);
		}
    }

	/**
	 * Builds only the shared queue; in per-client mode nothing happens here and getQueue creates
	 * the queues later. The system thread pool type is accepted only in global mode.
	 */
	protected void initTaskQueue()
	throws SingletonAlreadySetException{

	    if (isGlobalQueue){
            
			TaskQueueType tp = getTaskProcessing();
            
			if (tp == TaskQueueType.directCN){
    		
				globalQueue = new WorkerTaskQueue(remoteDelegator, minWorkers, maxWorkers, keepAlive, queueCapacity);
			}
			else if (tp == TaskQueueType.indirectCN){
    		
				globalQueue = new IndirectWorkerTaskQueue(remoteDelegator, minWorkers, maxWorkers, keepAlive, queueCapacity);
			}
			else if (tp == TaskQueueType.systemPoolCN){
    		
				globalQueue = new ThreadPoolDelegator(remoteDelegator, getThreadPool());
			}
			else{
			
				throw new EpiIllegalArgumentException(Msg.def.get(Msg.errorUnsupportedTaskQueueTypeCN, String.valueOf(tp), this.toString()));
			}
		}
	}

	/**
	 * Ignored when the system thread pool is used; per-client queues are updated only if they are
	 * ObjectPool instances, while the global queue is cast directly.
	 */
	public synchronized void setMaxWorkers(short maxNum){
	
		if (!useThreadPool()){
	
			maxWorkers = maxNum;

			if (isGlobalQueue){
	    	
				((ObjectPool) globalQueue).setMaxObjNumber(maxNum);
			}
			else{
	    		
				Iterator it = jvmQueues.values().iterator();

				Object queue;

				while (it.hasNext()){

					queue = it.next();

					if (queue instanceof ObjectPool)
					{
						((ObjectPool) queue).setMaxObjNumber(maxNum);
					}
				}
			}
		}
	}

	/**
	 * Values of zero or less are ignored, as is every call when the system thread pool is used;
	 * the new capacity goes to the existing queues and is kept for queues built later.
	 */
	public synchronized void setQueueCapacity(int value){

		if (!useThreadPool() && value > 0){

			queueCapacity = value;

			if (isGlobalQueue){

				globalQueue.setQueueCapacity(value);
			}
			else{

				Iterator it = jvmQueues.values().iterator();

				TaskQueue queue;

				while (it.hasNext()){

					queue = (TaskQueue) it.next();

					queue.setQueueCapacity(value);
				}
			}
		}
	}

	/**
	 * Like setQueueCapacity, but any value is accepted, including zero or negative ones.
	 */
	public synchronized void setKeepAliveTime(long keepAliveTime){

		if (!useThreadPool()){

			keepAlive = keepAliveTime;

			if (isGlobalQueue){

				globalQueue.setKeepAliveTime(keepAliveTime);
			}
			else{

				Iterator it = jvmQueues.values().iterator();

				TaskQueue queue;

				while (it.hasNext()){

					queue = (TaskQueue) it.next();

					queue.setKeepAliveTime(keepAliveTime);
				}
			}
		}
	}

	/**
	 * Builds the class-id manager from the startup settings and fills ClassCache from its
	 * id-to-name table; stop() clears that cache.
	 */
	protected ClassIdManager initClassIdManager()
	throws LockException, SingletonAlreadySetException{
		
		ClassIdManager classIdManager = new StaticClassIdManagerByString(startupMap, false);
		
		ClassCache.initCache(classIdManager.getIdToClassName());
		
		return classIdManager;
	}
	
	protected void setMessengerConfigurator(){
		
		ServerSocketReceiver.setMessengerConfigurator(this);
	}
	
	/**
	 * Refuses once shut down; if the process fails to recover, the whole server is shut down. For
	 * LockServerProcess, recover() itself terminates the manager and returns false.
	 */
	public boolean recover(RemoteProcess rp){
			
		synchronized(this){
			
			if (isShutdown()){
				
				return false;
			}
		}
		
		if (!rp.recover()){
		
			shutdown();
			
			return false;		
		}
		
		return true;
	}
	
	/**
	 * Returns the management empty-statistics text when the level is none; otherwise it appends
	 * message, global-queue, lock and per-client statistics. Per-client queue statistics are not
	 * included.
	 */
	public String getStatistics(boolean reset){
		
		if (getStatisticsLevel() == StatisticsLevel.noneCN){
			
			return mellano.epi.management.Msg.def.get(mellano.epi.management.Msg.emptyStatisticsCN);
		}
		
		StringBuffer buf = new StringBuffer();
		
		if (MessageAgent.hasStatistics){
				
			buf.append('\n').append(MessageAgent.displayServerStatistics(reset));
		}
		
		if (TaskQueue.hasStatistics){
			
			if (isGlobalQueue){
				
				buf.append('\n').append(globalQueue.getStatistics(reset, false));
			}
		}
		
		if (InnerLock.hasStatistics){
			
			buf.append('\n').append(ServerLock.getStatistics(reset));
		}
		
		List clients = new ArrayList(LockServerSessionContext.getAllClientContexts());
		
		int n = clients.size();
		
		RemoteProcess client;
		
		for (int i=0; i<n; i++){
			
			client = (RemoteProcess)clients.get(i);

			buf.append('\n').append(client.getStatistics(reset));
		}
		
		return Msg.def.get(Msg.remoteProcessStatsCN, this.toString(), buf.toString());
	}
		
	/**
	 * Prints statistics with reset set to true, so each report covers the period since the
	 * previous one.
	 */
	public void addStatistics(PrintStream reportStream, StatisticsContext context){
		
		if (getStatisticsLevel() != StatisticsLevel.noneCN){

			reportStream.println(getStatistics(true));
		}
	}
	
	/**
	 * Returns early when already shut down, so repeated calls reach stopService only while the
	 * flag is still false.
	 */
	protected void shutdown(){
	
		if (isShutdown()){
			
			return;
		}
		
		stopService();
   	}
	 	
	/**
	 * The flag is set first under this object's monitor, so concurrent callers return early and
	 * connection and recovery calls are refused. The recovery agent, listener and heartbeat are
	 * stopped next, then clients and queues, and the class cache is cleared last.
	 */
	protected void stop(){
        
		synchronized(this){
			
			if (isShutdown()){
				
				return;
			}

			setIsShutdown(true);
			
			if (log.canLogInfo()){
				
				log.info(Msg.def.get(Msg.infoShutdownServiceCN, this.toString()));
			}				

			recoveryTimerTask.setIsRecovering(false);

			// disconecting agents
			try{
	
				recoveryAgent.terminate();
			}
			catch(Throwable ex){
					    		
				// A failure to end the agent is logged as fatal, and shutdown continues with the
				// listener and clients.
				log.fatal(Msg.def.get(Msg.expLSDatabaseTerminationCN, this.toString(), ex.getMessage()));
			}

			// stopping listener
			listener.interrupt();

			// stoping DB heartbeat
			if (dbHeartbeatTask != null){

				dbHeartbeatTask.interrupt();
			}
		}

		// shutting down clients
		List clients = new ArrayList(LockServerSessionContext.getAllClientContexts());
			
		int n = clients.size();

		LockServerSessionContext client;
		
		// All clients are disconnected before any is terminated, working on a snapshot copy so
		// changes to the context collection do not disturb the loops.
		for (int i=0; i<n; i++){
    		
			client = (LockServerSessionContext)clients.get(i);
        			
			client.disconnect();
		}   		

		for (int i=0; i<n; i++){
    		
			client = (LockServerSessionContext)clients.get(i);
        			
			client.terminate(false);
		}   		

		// terminating queues
		synchronized(this){
			
			// The queues are terminated only after every client has been terminated; jvmQueues is
			// then emptied so getQueue would start fresh.
			if (isGlobalQueue){

				globalQueue.terminate();
			}	
			else{
    		
				Iterator it = jvmQueues.values().iterator();
        		
				TaskQueue queue;
        		
				while (it.hasNext()){
        			
					queue = (TaskQueue) it.next();
        			
					queue.terminate();
				}

				jvmQueues.clear();  
			}	
		}
        
		//clear cache of object <-> id
		ClassCache.clearCache();     
	}
	
	/**
	 * Sends the heartbeat only when the detector is on and no recovery is running. Example with
	 * period 5000 and last start 100000: at time 104950 the margin is -50, which is above -100, so
	 * it broadcasts and records 104950. At time 104800 the margin is -200, so it logs an early-run
	 * warning with 200 and keeps the old start time.
	 */
	protected void doScheduledTask(){
		
		if (connectionDetectorEnabled && !isRecovering()){

			long passedTm = getPeriod();
			
			long currTm = System.currentTimeMillis();
			
			synchronized(this){

				passedTm = currTm - (passedTm + heartbeatStart);

				if (passedTm > -100L){

					heartbeatStart = currTm;
				}
			}

			if (passedTm > -100L){
			
				HeartbeatMessage.broadcast();				
			}
			else  if (log.canLogWarning()){
				
				log.warning(Msg.def.get(Msg.warningEarlyHeartbeatTaskCN, "" + passedTm*-1L, "" + getPeriod()));	
			}
		
			// On each run, delayed lock-owner requests are stopped across all clients using the
			// message response wait, and a non-empty report is logged as a warning.
			String output = stopDelayedLockOwnerRequests(null, getMsgResponseWaitMsecs());

			if (!output.isEmpty() && log.canLogWarning()){
				
				log.warning(output);
			}
		}
	}
	
    /**
     * BackupId and PortNumber are required, and a missing one aborts startup with a
     * ManagementException; DBHeartbeatPeriod is optional and read as a Long. The handshake timeout
     * is set before the listener is built.
     */
    private void initializeSocketListener(Map initialSettings) throws ManagementException {
    	
		Integer backupIdNum = (Integer) initialSettings.get("BackupId");
    	
		if (backupIdNum == null) {

			throw new ManagementException(Msg.def.get(Msg.expMissingConfDataCN, this.toString(), "BackupId"));
		}
		
    	backupId = (int)backupIdNum;
    	
		Integer portNum = (Integer) initialSettings.get("PortNumber");
    	
		if (portNum == null) {

			throw new ManagementException(Msg.def.get(Msg.expMissingConfDataCN, this.toString(), "PortNumber"));
		}

		ServerSocketReceiver.setUnauthorizedSocketTimeout(getSocketHandshakeTimeout());
        
		listener = new ServerSocketAdapter((int) portNum, this);
		

		Long dbPeriodNum = (Long) initialSettings.get("DBHeartbeatPeriod");
    	
		if (dbPeriodNum != null) {

			dbHeartbeatPeriod = dbPeriodNum;		
		}
    }

    /**
     * The manager's own RemoteProcess: its ids are the manager's unique id, and alert, recover and
     * terminate all shut the manager down. Queries for thread pool, survival agent, recovery and
     * shutdown state are forwarded to the manager, and most other operations throw
     * EpiUnsupportedOperationException.
     */
    private static class LockServerProcess implements RemoteProcess
	{
		private final LockServerManagerCls serverMng;
    	
		LockServerProcess(LockServerManagerCls ls){
    	
			serverMng = ls;
		}

		public String getThreadPool(){
			
			return serverMng.getThreadPool();
		}

		public SocketSenderPool getSenderPool(){
			
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "getSenderPool()", this.getClass().getName()));
        }


		public CacheInvAgent getCacheInvAgent(){
        	
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "getCacheInvAgent()", this.getClass().getName()));
        }
		
		public String getRemoteProcessId(){
			
			return serverMng.getUniqueId();
        }
        
        public void setRemoteProcessId(String id){
        	
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "setRemoteProcessId()", this.getClass().getName()));
        }

		public synchronized void setProcessId(String id){
        	
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "setProcessId()", this.getClass().getName()));
        }

		public String getProcessId(){
        	
			return serverMng.getUniqueId();
        }
        
        public SurvivalAgent getSurvivalAgent(){
        	
			return serverMng.getSurvivalAgent();
        }
        
        /**
         * Prints the error, shuts the manager down and returns false.
         */
        public boolean alert(Throwable error){
        	
        	error.printStackTrace(System.err);
        	
        	serverMng.terminate();
        	
        	return false;
        }
        
        public boolean recover(){

        	serverMng.terminate();
        	
        	return false;
        }

        public void resend(byte[] bytes)
        throws LockException{
        	
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "resend()", this.getClass().getName()));
        }
        
        public void resend(MessageWriter mw)
        throws LockException{
        	
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "resend()", this.getClass().getName()));
        }

		public void hasRecovered(){
        	
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "hasRecovered()", this.getClass().getName()));
        }

		public void endRecovery(boolean recoveryStatus){
        	
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "endRecovery()", this.getClass().getName()));
        }
        
        public void terminate(boolean isGracefullShutdown){
        	
        	serverMng.terminate();
        }
        
    	public boolean isRecovering(){
    		
    		return serverMng.isRecovering();
    	}
    	
        public SocketSender createConnection(String host, int port, SocketType type)
        throws LockException{
        	
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "createConnection()", this.getClass().getName()));
        }
         
		public void sendHeartbeat(){
        	
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "sendHeartbeat()", this.getClass().getName()));
		}

    	public boolean isShutdown(){
    		
    		return serverMng.isShutdown();
    	}
   	    	
       	public void setConnectionDetector(boolean isEnabled){
       		
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "setConnectionDetector()", this.getClass().getName()));
       	}
       	
       	public boolean getConnectionDetector(){
       		
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "getConnectionDetector()", this.getClass().getName()));
       	}

		public SocketSender getCacheInvSocket(){

			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "getCacheInvSocket()", this.getClass().getName()));
		}

		public void sendErrorMessage(String errorMessage){

			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "sendErrorMessage()", this.getClass().getName()));
		}

        public Messenger createMessenger(MessengerContainer pool, int messageSize)	{
        	
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "createMessenger()", this.getClass().getName()));        	
        }
        
		public String getStatistics(boolean reset){
        	
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "displayConnectionStatistics()", this.getClass().getName()));
        }
		
		public TaskQueue getQueue(){

			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "getQueue()", this.getClass().getName()));
		}
		
		public void setRecoveryStartTime(long tm){

			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "setRecoveryStartTime()", this.getClass().getName()));
		}
		
		public long getRecoveryStartTime(){

			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "getRecoveryStartTime()", this.getClass().getName()));
		}	
		
		public boolean startHeartbeat(){

			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "startHeartbeat()", this.getClass().getName()));
		}	
		
		public void finishHeartbeat(){

			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "finishHeartbeat()", this.getClass().getName()));
		}	
		
		public String toString(){
			
			return serverMng.toString();
		}
		
		/**
		 * Sleeps for the manager's lock-recovery delay when it is positive; an interruption or
		 * other failure during the sleep is logged and not rethrown, so the caller goes on as if
		 * the delay had ended.
		 */
		public void delayLockRecovery(){
			
			long tm = serverMng.getLockRecoveryDelay();
			
			if (tm > 0){
				
				try{
					
					if (log.canLogWarning()){
						
						log.warning(Msg.def.get(Msg.infoRecoveryDelayCN, this.toString(), "" + tm));
					}
						
					Thread.sleep(tm);
				}
				catch(Throwable ignored){
					
					if (log.canLogError()){
						
						log.error(ignored.getMessage(), ignored);
					}
				}
			}
		}

		public void disconnect(){
			
			throw new EpiUnsupportedOperationException(Msg.def.get(Msg.expIsNotSupportedMethodCN, "disconnect()", this.getClass().getName()));
		}
	}
}
