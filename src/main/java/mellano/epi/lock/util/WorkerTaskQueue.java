package mellano.epi.lock.util;

import mellano.epi.lock.LockException;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Special queue for Direct tasks. It stores #Worker threads.<br>
 * It is private %lock responsibility. User should not use this class directly.
**/

public class WorkerTaskQueue extends TaskQueue implements ObjectPool{

/** Queue logging facility **/
    private static final mellano.epi.log.Log log =
	mellano.epi.log.LogManagerFactory.get().find(WorkerTaskQueue.class);

    /**
     * An unparsable field width here fails class initialization.
     */
    private static final int fieldLenCN = Integer.parseInt(Msg.def.get(Msg.workerStatsLenCN));
    private static final String defaultNameCN = "DEFAULT QUEUE";

    protected short initObjNumber;
    protected short maxObjNumber;
    protected final HashMap<Integer,Worker> allWorkers;
    protected final LinkedList<Worker> freeWorkers;
    protected final String queueName;
    /** Number of tasks handed over to queue workers. */
    protected volatile long workerTaskCounter = 0;
    /** Worker server threads group  */
    protected final ThreadGroup workerGroup;
    protected LinkedList<Integer> freeNewIds = new LinkedList<Integer>();
    protected MessageQueueAlarm queueAlarm;


    /**
     * Constructor.<br>
     *
     * @param initWorkers initial number of worker servers
     * @param maxWorkers  maximum number  of worker servers
     * @param rp          worker queue #RemoteProcess for this queue
     * @param keepAliveTime maximum time that excess idle threads will
     *   wait for new tasks before terminating.
     * @param capacity maximum capacity of the queue
    **/
    public WorkerTaskQueue(RemoteProcess rp, //| [IN] Worker queue #RemoteProcess
			   short initWorkers, //| [IN] init worker servers
			   short maxWorkers, //| [IN] max worker servers
			   long keepAliveTime,//| [IN] max idle time for excess
			   int capacity       //| [IN] queue capacity
	) {
	super(rp, TaskQueueType.directCN);
	workerGroup = new ThreadGroup(Msg.def.get(Msg.workerThreadGroupCN, rp.toString()));
	queueName = rp.toString();

	// Normalize limits: initWorkers <= 0 becomes 1, a max below init is raised to init, and
	// capacity <= 0 means unbounded.
	initObjNumber = (initWorkers > 0) ? initWorkers : 1;
	maxObjNumber = (maxWorkers < initObjNumber) ? initObjNumber : maxWorkers;
	normalCapacity = (capacity > 0) ? capacity : Integer.MAX_VALUE;

	allWorkers  = new HashMap<Integer,Worker>(maxObjNumber);
	freeWorkers = new LinkedList<Worker>();
	this.keepAliveTm = keepAliveTime;

	// Ids 0..init-1 get live workers now and init..max-1 stay as ids for later creation; init 2,
	// max 5 gives workers 0,1 and free ids 2,3,4.
	int i = 0;
	for(; i < initObjNumber; i++){
	    Worker w = createWorker(i);
	    // Each initial worker is fully initialized before it can be handed a task.
	    w.waitForWorkerInit();
	    allWorkers.put(i, w);
	    freeWorkers.add(w);
	}
	for(;i< maxObjNumber;i++)
	    freeNewIds.add(i);

	if (log.canLogDebug())
	    log.debug("Create a new WorkerTaskQueue( short, short, int): " + this.toString());
    }

  /**
   * Sets #Message to free #Worker.
   *
   * @return status of the push operation 
   * @param task
   *   #Message to executed method's Object (#Worker)
   * @exception mellano.epi.lock.LockException 
   *   in case of non-functional #WorkerTaskQueue (e.g. already stooped).
  **/
    public int push(Message task)
	throws mellano.epi.lock.LockException {
	boolean isPut = false;
	// Keep drawing free workers until one accepts the task; a worker that refuses is not put back
	// by this method.
	for(;;){
	    Worker worker = (Worker)getObject();
	    if (worker == null) break;
	    isPut  = worker.setTask(task);
	    if (isPut) {
		synchronized(allWorkers){ workerTaskCounter++; }
		return 0;
	   }
	}
	// With no free worker and none creatable, the task waits in the base queue.
	return super.push(task);
    }
  /**
   * Sets list of \LinkedList#[/ ]#Message[/\] to free #Worker
   * and supertat \pushs other messages if #Worker is not found (see. #push).
   *
   * @param col
   *   collection of $Message[$]s to execute
   * @return status of the push operation 
   * @exception mellano.epi.lock.LockException 
   *   in case of non-functional #Queue (e.g. already stopped).
  **/
    public int pushAll(Collection col)
	throws LockException {
	if (col != null){
	    // Work on a copy so the caller's collection is not changed.
	    LinkedList tasks = new LinkedList(col);
	    while(!tasks.isEmpty()){
		Worker  worker = (Worker)getObject();
		if (worker == null) break;
		Message task = (Message)tasks.removeFirst();
		if (worker.setTask(task)){
		    synchronized(allWorkers){ workerTaskCounter++; }
		} else {
		    // A refused task goes to the tail and is offered to the next worker.
		    tasks.add(task);
		}
	    }  // --- end while
	    // Tasks left when workers run out are queued in the base queue; 0 is returned for null
	    // input or when every task was dispatched.
	    if (!tasks.isEmpty()) return super.pushAll(tasks);
	}  //  --- end if
	return 0;
    }

   /**
    * Terminates this #WorkerTaskQueue. Stops all worker threads.<br>
    * Does nothing if the queue is not active.
   **/
    public void terminate() {
	ArrayList<Worker> tmpWorkers;
	// The active check and the clearing share one lock, so only one caller gets past it and takes
	// the snapshot.
	synchronized(allWorkers){
	    if (!this.isActive()) return;
	    super.terminate();
	    tmpWorkers = new ArrayList<Worker>(this.allWorkers.values());
	    allWorkers.clear();
	    freeWorkers.clear();
	    freeNewIds.clear();
	}

	if (tmpWorkers != null){
	    // Workers are stopped outside the lock so stopWorker does not run while the pool is
	    // locked.
	    for(Worker w : tmpWorkers){
		if (w != null) w.stopWorker();
	    }
	} //-- end if
    }

    /**
     * Returns current statistics of the task queue
     * or a notice message if 
     * <i>hasStatistics</i> is <b>false</b> .<br>
     * It is also possible to reset current statistics.<br>
     * Reseting means: set #passedTasks, #maxDelayedTasks and 
     * #workerTaskCounter to 0 (zero).
     *
     * @param reset  <b><i>true</i></b> - reset statistics <br>
     *               <b><i>false</i></b>- show statistics
     * 
     * @return message with statistic information
     *
     * @param dumpAllData dump all (thread) data if needed
    **/
    public String getStatistics(boolean reset, boolean dumpAllData){
	// The summary counts are read without the lock; only the dump below takes a consistent
	// snapshot.
	if (hasStatistics && this.isActive()){
	    final StringBuilder buf = new StringBuilder(Msg.def.get(Msg.workerStatsHeaderCN));
	    buf.append(Msg.def.get(Msg.workerStatsBodyCN
	                ,LockUtility.fixToString(
			  String.valueOf(allWorkers.size()), fieldLenCN)
			,LockUtility.fixToString(
			  String.valueOf(freeWorkers.size()), fieldLenCN)
			,LockUtility.fixToString(
			  String.valueOf(this.blockedSocketReaders), fieldLenCN)
			,LockUtility.fixToString(
			  String.valueOf(workerTaskCounter), fieldLenCN)
			,LockUtility.fixToString(
			  String.valueOf(tasks.size()), fieldLenCN)
			,LockUtility.fixToString(
			  String.valueOf(this.passedTasks), fieldLenCN)
			,LockUtility.fixToString(
			  String.valueOf(this.maxDelayedTasks), fieldLenCN)
	   		));
	    if (dumpAllData){
	       buf.append("\n\n******************************************************");
		final ArrayList<Worker> tmpAllWorkers;
		final LinkedList<Worker> tmpFreeWorkers;
		synchronized(allWorkers){
		    tmpAllWorkers = new ArrayList<Worker>(allWorkers.values());
		    tmpFreeWorkers= new LinkedList<Worker>(freeWorkers);
		}
		buf.append("\nWorker Array: ");
		for(Worker w: tmpAllWorkers){
		    if (w == null) buf.append(" [null] ");
		    else {
			buf.append(" [").append(w.getWorkerId()).append(" = ");
			if (w.isStopped()) buf.append(" stopped ] " ); 
			else if (tmpFreeWorkers.contains(w)) buf.append(" free ] " );
			else buf.append(" busy ] " );
		    }
		}  // --- end for
		buf.append("\n******************************************************");
	    }  //  --- end if

	    // Reset happens after the text is built, so the returned figures are the ones being
	    // cleared.
	    if (reset){
		this.passedTasks = 0;
		this.maxDelayedTasks = 0;
		this.workerTaskCounter = 0;
	    }
	    return buf.toString();
	}  //  --- end if
	return Msg.def.get(Msg.emptyStatisticsCN);
    }

    /**
     * Show &quot;this&quot; #queueName.
    **/
    public String toString(){
	return queueName;
    }
// ----------------------------------------------------------------
// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
//                       interface   ObjectPool
// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
// ----------------------------------------------------------------
    /**
     * Returns initial number of objects in the pool.
    **/
    public short getInitNumber(){ return initObjNumber; }
    /**
     * Sets initial number of objects in the pool.
     *
     * @param initNumber new initial number.
    **/
    public void setInitNumber(short initNumber){
	 // Values outside 1..maxObjNumber are ignored.
	 if ((initNumber <= maxObjNumber) && (initNumber > 0))
	    initObjNumber = initNumber;
    }
    /**
     * Returns maximum number of objects in the pool.
    **/
    public short getMaxObjNumber(){ return maxObjNumber; }
    /**
     * Sets maximum number of objects in the pool.<br>
     * This will not automatically reduce the number of objects in the pool
     * even if current number greater of maximum.
     *
     * @param maxObj new maximum number.
    **/
    public void setMaxObjNumber(short maxObj) {
	if(maxObj != maxObjNumber){
	    synchronized(allWorkers){
		// Limits change only while active. Growing adds ids from the old max up to new max minus
		// 1; shrinking drops free ids at or above the new max and leaves existing workers running,
		// e.g. 5 to 3 removes free ids 3 and 4.
		if (isActive()){
		    if (maxObj > maxObjNumber){
			for(int i=maxObjNumber; i < maxObj; i++){
			    freeNewIds.add(i);
			}
		    } else {
			LinkedList<Integer> tmpL = new LinkedList<Integer>();
			for(Integer wid: freeNewIds){
			    if (wid < maxObj)
				tmpL.add(wid);
			}
			freeNewIds = tmpL;
		    }
		    maxObjNumber = maxObj;
		}
	    }
	}
    }
    /**
     * Not supported by this pool.
    **/
    public int getWaitTime() {  
	throw new mellano.epi.error.EpiUnsupportedOperationException(
			Msg.def.get(Msg.expIsNotSupportedMethodCN
				,"getWaitTime()"
				,getClass().getName())
	    	);
    }
    /**
     * Not supported by this pool.
    **/
    public void setWaitTime(int msecs){  
	throw new mellano.epi.error.EpiUnsupportedOperationException(
			Msg.def.get(Msg.expIsNotSupportedMethodCN
				,"setWaitTime()"
				,getClass().getName())
	    	);
    }
    /**
     * Not supported by this pool.
    **/
    public Class getObjectClass(){
	throw new mellano.epi.error.EpiUnsupportedOperationException(
			Msg.def.get(Msg.expIsNotSupportedMethodCN
				,"getObjectClass()"
				,getClass().getName())
	    	);
    }
    /**
     * Not supported by this pool.
     *
     * @param cls object class
    **/
    public void setObjectClass(Class cls) {
 	throw new mellano.epi.error.EpiUnsupportedOperationException(
			Msg.def.get(Msg.expIsNotSupportedMethodCN
				,"setObjectClass()"
				,getClass().getName())
	    	);
     }
 
    /**
     * @return object from pool, possible $null
    **/
    public ResourceObject getObject(){
	Worker w = null;
	synchronized(allWorkers){
	    // Prefer an existing free worker over creating a new one.
	    while (isActive() && (w == null) && (freeWorkers.size() > 0)){
		w = freeWorkers.removeFirst();
	    }
	    if (w == null){
		// A new worker takes the first unused id, only while below maxObjNumber; otherwise null
		// tells the caller to queue the task.
		if (isActive() && (allWorkers.size() < maxObjNumber)){
		    int newId = freeNewIds.removeFirst();
		    w = createWorker(newId);
		} else
		    return null;
	    } else
		return w;
	}
	// only a newly created worker needs to wait for its initialization
	w.waitForWorkerInit();
	return w;
    }

    /**
     * Release object from user's pool, so object must be putted back into pool
    **/
    public boolean releaseObject(ResourceObject obj){
	if (!(obj instanceof Worker)) return false;
	Worker w = (Worker)obj;
	// State is cleared before the worker is offered back.
	w.refresh();
	synchronized(allWorkers){
	    // With keepAliveTm 0 the free list is capped at initObjNumber; false means the worker was
	    // not pooled.
	    if (!isActive() 
		|| ((keepAliveTm == 0) && (freeWorkers.size() >= initObjNumber)))
		return false;
	    freeWorkers.add(w);
	}
       return true;
    }

    /**
     * Marks object as invalid (broken) and remove from pool.<br>
     * Later invocations of th ObjectPool#getObject method can create a new object.<br>
     * %Worker will be returned &quot;as-is&quot;, without &quot;state&quot; erasing.
    **/
    public boolean removeObject(ResourceObject obj){
	if (!(obj instanceof Worker)) return false;
	Worker w = (Worker)obj;
	Integer id = w.getWorkerId();
	boolean isWorkerStopped = w.isStopped();
	synchronized(allWorkers){
	    // A stopped worker is always removed while active; a running one only if the free list
	    // holds more than initObjNumber.
	    if (!isActive() 
		|| (!isWorkerStopped  && (freeWorkers.size() <= initObjNumber)))
		return false;
	    allWorkers.remove(id);
	    freeWorkers.remove(w);
	    // The id becomes reusable by a later getObject.
	    freeNewIds.add(id);
	}
	return true;
    }

//----------------------------------------------------------------------
//   ======    PROTECTED  METHODs    ==========
//----------------------------------------------------------------------

    /**
     * Create new Worker worker server thread.<code>
     * </code>
     *   <p><font size=-1><i/Returns-> </font>#Worker     worker server
     * <p>Args:<br>
     * @param newId new %Worker identification number.
     *
    **/
    protected final Worker createWorker(int newId) {
	Integer id = newId;
	// Within this class it is called from the constructor or while holding the allWorkers lock; an
	// existing worker with the same id is returned unchanged.
	Worker w = allWorkers.get(id);
	if (w == null){
	    w = new Worker(newId, this, workerGroup);
	    w.start();
	    allWorkers.put(id, w);
    	}
	return w;
    }

    public ThreadGroup getWorkerGroup() { return workerGroup; }


}
