package mellano.epi.lock.util;

import mellano.epi.error.EpiUnsupportedOperationException;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The class processes the scheduling of tasks and takes care of the number of
 * worker threads scheduled to process tasks. If the request for a worker does
 * not meet available idle workers and the max number of workers was not
 * exceed, then the new threads are launched.
 * The worker threads do not specify the time to "sleep" and check the queue for
 * the task assigned to them. The worker threads are registered in the
 * taskQueue object and the taskQueue object is responsible to wake them up,
 * when the work arrives to its queue.
 * If the worker told the taskQueue that he will go to sleep for "keepAliveTm"
 * (it can be 0), then the worker is puting himself into the "wait" state.
 * If the configuration "keepAliveTm" was specified, then if the worker was idle
 * for such Amount of time, he is removing himself from its queue. In this case
 * the worker threads will die. If the parameter was 0, then the worker is not
 * removed from the list, the taskQueue re-activates him, when the new work
 * comes.
 */
public class IndirectWorkerTaskQueue extends TaskQueue implements ObjectPool
{
  private static final Log log =
    LogManagerFactory.get().find(IndirectWorkerTaskQueue.class);

  /**
   * The width is parsed from message 365 when the class loads; a non-numeric value makes class
   * initialization fail.
   */
  private static final int fieldLenCN = Integer.parseInt(Msg.def.get(Msg.workerStatsLenCN));
  private static final String defaultNameCN =  "DEFAULT QUEUE";

  /**
   * According to Lock configuration, the same number of workers are launched
   * when the system deploys.
   */
  protected short initObjNumber;

  /**
   * If the system is under load and the queue size can not accommodate more
   * tasks, the number of workers depends on this configuration.
   */
  protected short maxObjNumber;

  /**
   * Worker instances are indexed by their id and are kept in a single hash
   * Observed commonly during normal and especially during the recovery
   */
  protected final HashMap<Integer,IndirectWorker> allWorkers;

  /**
   * idle workers will queue in this additional data structure. It is a FIFO
   * structure. It is more performant,
   * but the same advantage gained by having the allWorkers hash and the freeWorkers queue
   * or the freeWorkers and the freeNewIds lists wasted. To keep the synchronous
   * removal/addition of the workers to these structures,
   * the allWorkers hashtable synch object is used.
   */
  protected final LinkedList<IndirectWorker> freeWorkers;

  /**
   * Contains all worker ids that were not yet used.
   */
  protected LinkedList<Integer> freeNewIds = new LinkedList<Integer>();

  /**
   * The name identifies the client or server to which the queue is
   * associated.
   */
  protected final String queueName;

  /**
   * Each instance provides all workers with separate ThreadGroup so they
   * don't interfere with threads external to the queue.
   */
  protected final ThreadGroup workerGroup;

  /**
   * An alarm that is thrown when the task queue size and its history
   * is exceeded its maximum allowed size.
   */
  protected MessageQueueAlarm queueAlarm;

  /**
   * Create a new instance of the queue that holds the tasks to wake up workers.
   * @param rp - RemoteProcess
   * @param initWorkers - the initial number of workers
   * @param maxWorkers - the maximum number of workers
   * @param keepAliveTime - the time idle workers are kept alive
   * @param capacity - the max task number that the queue can accept. If the
   * value is not positive, then it is considered as unlimited capacity
   */
  public IndirectWorkerTaskQueue(RemoteProcess rp, short initWorkers,
                         short maxWorkers, long keepAliveTime, int capacity)
  {
    super(rp, TaskQueueType.indirectCN);

    workerGroup = new ThreadGroup(
        Msg.def.get(Msg.workerThreadGroupCN, rp.toString()));
    queueName = rp.toString();
    // Initial workers are at least 1, and max is raised to at least the initial number; e.g. init
    // 0, max 0 gives 1 and 1, and init 4, max 2 gives 4 and 4.
    initObjNumber = initWorkers > 0 ? initWorkers : 1;
    maxObjNumber  = maxWorkers < initObjNumber ? initObjNumber : maxWorkers;
    // A capacity of zero or less means unlimited, Integer.MAX_VALUE.
    normalCapacity = (capacity > 0) ? capacity : Integer.MAX_VALUE;

    allWorkers = new HashMap<Integer,IndirectWorker>(maxObjNumber);
    freeWorkers = new LinkedList<IndirectWorker>();

    keepAliveTm = keepAliveTime;

    // intitialize free worker structure
    int i;
    // E.g. init 2, max 5: workers 0 and 1 start now and are free, and ids 2, 3 and 4 wait in
    // freeNewIds.
    for(i = 0; i < initObjNumber; i++) {
      IndirectWorker w = createWorker(i);
      freeWorkers.add(w);
    }

    // the remaining ids up to the max number are available for new workers
    for(; i < maxObjNumber; i++) {
      freeNewIds.add(Integer.valueOf(i));
    }

    if (log.canLogDebug()) {
      log.debug(
        "Create a new IndirectWorkerTaskQueue( short, short, int): " + this.toString());
    }
  }

  /**
   * Push a task for execution and wake up a free worker, if one is available.
   *
   * @param task Message
   * @return int
   * @throws LockException 
   */
  public int push(Message task) throws LockException
  {
    // Each getObject call takes a worker out of the free list or creates one. A worker that
    // refuses wakeup because it is busy still has notified set, so it puts itself back in goSleep.
    // The returned size drops by one only when a worker was woken.
    int sz = super.push(task);
    // the task was added, now check if we can wake up a worker
    for(IndirectWorker worker = (IndirectWorker)getObject(); worker != null;
        worker = (IndirectWorker)getObject()) {
      if(worker.wakeup()) {
        sz--;
        break;
      }
    }
    return sz;
  }

  /* (non-Javadoc)
   * @see mellano.epi.lock.util.TaskQueue#pushAll(java.util.Collection)
   */
  public int pushAll(Collection col) throws LockException
  {
    // Up to col.size() workers are woken, one for each pushed task. Each successful wakeup lowers
    // the returned count by one.
    int sz = super.pushAll(col);
    int colSz = col.size();
    IndirectWorker worker = colSz > 0 ? (IndirectWorker)getObject() : null;
    while(worker != null) {
      if(worker.wakeup()) {
        sz--;
        if(--colSz > 0) {
          worker = (IndirectWorker)getObject();
        } else {
          break;
        }
      } else {
        worker = (IndirectWorker)getObject();
      }
    }
    return sz;
  }

  /* (non-Javadoc)
   * @see mellano.epi.lock.util.TaskQueue#terminate()
   */
  public void terminate()
  {
    // The check and the clearing are done under one lock, so only the first terminate call stops
    // the workers. The workers are stopped from a copy after the lock is released.
    ArrayList<IndirectWorker> tmpWorkers = null;
    synchronized (allWorkers) {
      if(!isActive()) {
        return;
      }
      super.terminate();

      tmpWorkers = new ArrayList<IndirectWorker>(allWorkers.values());

      allWorkers.clear();
      freeWorkers.clear();
      freeNewIds.clear();
    }
    if(tmpWorkers != null) {
      for(IndirectWorker w : tmpWorkers) {
        if(w != null) {
          w.stopWorker();
        }
      }
    }
  }

  /**
   * The method returns a list of performance counters and life counters.
   * It returns the number of received tasks sinse bootstrap,
   * the number of the keys, that were processed ou of those tasks,
   * the number of keys that are scheduled for processing,
   * and the number of cache invalidations that was processed.
   * @param reset - if true, the data will be
   * collected from the start as if it is the first record.
   * @return - string with the results
   */
  public String getStatistics(boolean reset, boolean dumpAlldata)
  {
    // The counters are read without the allWorkers lock, so the figures are approximate.
    if (TaskQueue.hasStatistics && isActive()) {
      StringBuilder buf = new StringBuilder(Msg.def.get(Msg.workerStatsHeaderCN));
      buf.append(Msg.def.get(Msg.workerStatsBodyCN,
                             LockUtility.fixToString(String.valueOf(allWorkers.size()), fieldLenCN),
                             LockUtility.fixToString(String.valueOf(freeWorkers.size()), fieldLenCN),
                             LockUtility.fixToString(String.valueOf(blockedSocketReaders), fieldLenCN),
                             LockUtility.fixToString(String.valueOf(0), fieldLenCN),
                             LockUtility.fixToString(String.valueOf(tasks.size()), fieldLenCN),
                             LockUtility.fixToString(String.valueOf(passedTasks), fieldLenCN),
                             LockUtility.fixToString(String.valueOf(maxDelayedTasks), fieldLenCN)));
      if (dumpAlldata) {
        buf.append("\n\n******************************************************");
        ArrayList<IndirectWorker> tmpAllWorkers;
        LinkedList<IndirectWorker> tmpFreeWorkers;
        // The snapshot is copied under the lock so the dump iterates stable lists.
        synchronized(allWorkers) {
          tmpAllWorkers = new ArrayList<IndirectWorker>(allWorkers.values());
          tmpFreeWorkers = new LinkedList<IndirectWorker>(freeWorkers);
        }
        buf.append("\nWorker Array: ");
        for(IndirectWorker w : tmpAllWorkers) {
          if(w == null) {
            buf.append(" [null] ");
          } else {
            buf.append(" [").append(w.getWorkerId()).append(" = ");
            if(w.isStopped()) {
              buf.append(" stopped ] ");
            } else if(tmpFreeWorkers.contains(w)){
              buf.append(" free ] ");
            } else {
              buf.append(" busy ] ");
            }
          }
        }
        buf.append("\n******************************************************");
      }
      if (reset) {
        passedTasks = 0;
        maxDelayedTasks = 0;
      }
      return buf.toString();
    }
    return Msg.def.get(Msg.emptyStatisticsCN);
  }

  /**
   * To provide pool with relevant names of all pools constructed by
   * the lock instance and be able to use them for logging.
   * @return String
   */
  public String toString() {
    return queueName;
  }

  //
  // The object pool interface implementation
  //

  /**
   * Get the number of tasks created by the queue. Since this is an object
   * management interface, the initNumber stands for the initial number of
   * workers threads created to avoid the overhead of starting the threads
   * at each task that they are executing.
   * @return short
   */
  public short getInitNumber()
  {
    return initObjNumber;
  }

  /**
   * Change the initial number of workers, if it is positive and does not
   * exceed the maximum number of workers.
   * @param initNumber short
   */
  public void setInitNumber(short initNumber)
  {
    // Values outside 1..maxObjNumber are ignored silently.
    if (initNumber <= maxObjNumber && initNumber > 0) {
      initObjNumber = initNumber;
    }
  }

  /**
   * Return the configured maximum number of the non-connection services.
   * @return short
   */
  public short getMaxObjNumber()
  {
    return maxObjNumber;
  }

  /**
   * Enable to change the maximum number of the non-connection services.
   * The scenario for the input value:<br>
   * 1) At least one server was scheduled a previous task and the queue
   * has the capacity to accept some number of tasks. Therefore even if the
   * new value does not exceed the curent value, the size of the
   * maxObjNumber is increased.<br>
   * 2) The server is free for processing all the tasks. If the maxObj is bigger,
   * then the value is increased.<br>
   * 3) The server has the queue exceeding the previous value.
   * In this case the size of the pool can not be decreased until all the
   * tasks are scheduled. However the queue size can be decreased.
   * @param maxObj int
   */
  public void setMaxObjNumber(short maxObj)
  {
    // Ignored once the queue is inactive. A decrease only drops unused ids at or above the new
    // max, e.g. max 5 to 3 with unused {3, 4} leaves {}; running workers with higher ids stay.
    if (maxObj != maxObjNumber) {
      synchronized(allWorkers) {
        if(isActive()) {
          if(maxObj > maxObjNumber) {
            for(int i = maxObjNumber; i < maxObj; i++) {
              freeNewIds.add(Integer.valueOf(i));
            }
          } else {
            LinkedList<Integer> tmpL = new LinkedList<Integer>();
            for(Integer wid : freeNewIds) {
              if(wid.intValue() < maxObj) {
                tmpL.add(wid);
              }
            }
            freeNewIds = tmpL;
          }
          maxObjNumber = maxObj;
          return;
        }
      }
    }
  }

  /**
   * The method returns an integer value indicating a wait time for
   * a thread when it is blocked. If 0 is returned, the behavior is
   * uncertain.
   * @return int
   * @throws UnsupportedOperationException
   */
  public int getWaitTime()
  {
    throw new EpiUnsupportedOperationException(
      Msg.def.get(Msg.expIsNotSupportedMethodCN, "getWaitTime()", this.getClass().getName()));
  }

  /**
   * The setWaitTime set's the amount of time that a thread will
   * wait if the pool limit has been reached. If 0, the behavior is unknown.
   * @param msecs int
   * @throws UnsupportedOperationException
   */
  public void setWaitTime(int msecs)
  {
    throw new EpiUnsupportedOperationException(
      Msg.def.get(Msg.expIsNotSupportedMethodCN, "setWaitTime()", this.getClass().getName()));
  }

  /**
   * The queue may hold only one specific type of workers.
   * @return Class
   * @throws UnsupportedOperationException
   */
  public Class getObjectClass()
  {
    throw new EpiUnsupportedOperationException(
      Msg.def.get(Msg.expIsNotSupportedMethodCN, "getObjectClass()", this.getClass().getName()));
  }


  /**
   * Changing the object class is not supported by the queue.
   * @param cls Class
   * @throws UnsupportedOperationException
   */
  public void setObjectClass(Class cls)
  {
    throw new EpiUnsupportedOperationException(
      Msg.def.get(Msg.expIsNotSupportedMethodCN, "setObjectClass()", this.getClass().getName()));
  }

  /**
   * Get the first free object from the pool. If no object is avaiable, the queue
   * tries to create a new object. In other case it returns null.
   * This will create a new thread for the worker if no available threads exist
   * and it has never been created.
   * @return Object
   */
  public ResourceObject getObject()
  {
    IndirectWorker w = null;
    synchronized(allWorkers) {
      // The loop body never runs; the update takes the head only while w is still null, so at most
      // one free worker is taken, the one idle longest (FIFO).
      for(; isActive() && w == null && freeWorkers.size() > 0; w = freeWorkers.removeFirst()) {
        //empty loop for sync;
      }
      if(w == null) {
        // At the limit, or after terminate, the caller gets null and the pushed task waits in the
        // queue for a busy worker to pop it.
        if(!isActive() || allWorkers.size() >= maxObjNumber) {
          return null;
        }
        // The new worker is not put into freeWorkers; it is handed straight to the caller, which
        // wakes it with wakeup().
        int newId = freeNewIds.removeFirst().intValue();
        w = createWorker(newId);
      }
      return w;
    }
  }

  /**
   * After working with an object,
   * it should be returned back to the pool, if not blocked.
   * This method is using the way to return worker to the pool of workers.
   * The worker will be in one of the waiting states for some time or
   * to be waken up by notify.
   * 
   * @param obj Object
   * @return boolean
   */
  public boolean releaseObject(ResourceObject obj)
  {
    if (!(obj instanceof IndirectWorker)) {
      return false;
    }
    IndirectWorker w = (IndirectWorker)obj;
    w.refresh();
    synchronized (allWorkers) {
      // With keepAliveTm 0, the free list never grows past initObjNumber. A refused worker marks
      // itself interrupted in goSleep and its thread ends.
      if (!isActive() || (keepAliveTm == 0 && freeWorkers.size() >= initObjNumber)) {
        return false;
      }
      freeWorkers.add(w);
      return true;
    }
  }

  /**
   * The pool client can remove an object from the pool. It makes sense if the
   * object is permanent, but becomes invalid. Such methid does not close the
   * object.
   * The method has to check if the pool can remove the objects, which
   * is not always possible.
   * @return boolean (true, if the object is removed)
   */
  public boolean removeObject(ResourceObject obj)
  {
    if (!(obj instanceof IndirectWorker)) {
      return false;
    }
    IndirectWorker w = (IndirectWorker)obj;
    Integer id = w.getWorkerId();
    // isStopped is read before taking the lock; it may change the worker status itself.
    boolean isWorkerStopped = w.isStopped();
    synchronized (allWorkers) {
      // A worker is removed only if it is stopped or the free list holds more than initObjNumber.
      // Its id returns to freeNewIds so a later getObject can reuse it.
      if (!isActive() || !(isWorkerStopped || freeWorkers.size() > initObjNumber)) {
        return false;
      }
      allWorkers.remove(id);
      freeWorkers.remove(w);
      freeNewIds.add(id);
      return true;
    }
  }

  /**
   * Create and start and put a new worker into the allWorkers hashmap.
   * After that it is available for reading from the queue.
   *
   * @return IndirectWorker
   */
  protected final IndirectWorker createWorker(int newId)
  {
    // Callers other than the constructor hold the allWorkers lock. An id that is already mapped
    // returns the running worker rather than starting a second thread.
    Integer id = Integer.valueOf(newId);
    IndirectWorker w = allWorkers.get(id);
    if (w == null) {
      w = new IndirectWorker(newId, this, workerGroup);
      w.start();
      allWorkers.put(id, w);
    }
    return w;
  }

  public ThreadGroup getWorkerGroup() {
    return workerGroup;
  }
}
