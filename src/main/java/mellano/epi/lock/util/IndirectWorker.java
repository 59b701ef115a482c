package mellano.epi.lock.util;

import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiThread;
import mellano.epi.session.SessionManagerFactory;

/**
 * This implementation of the worker client starts right away during
 * its creation.
 */
public class IndirectWorker extends EpiThread implements ResourceObject
{
  private static final Log log =
    LogManagerFactory.get().find(IndirectWorker.class);

  /**
   * The id of the worker in workers unique array.
   */
  protected final int workerId;

  /**
   * The queue that assigns unique id for workers and manages
   * the communication with the task factory, which schedules
   * the tasks for execution.
   */
  protected final IndirectWorkerTaskQueue taskQueue;

  /**
   * isStarted() reports false until the thread first leaves startingCN.
   */
  protected WorkerStatus workerStatus = WorkerStatus.startingCN;

  /**
   * Used for workerStatus synchronization
   */
  private final Object mutex = new Object();

  /**
   * Notification about wake up is used to avoid waking up the thread a
   * second time if it did not reach sleep yet. If the thread is still
   * busy, and if it will be loaded one more time, it will call the method to
   * sleep and it will go to sleep after the first two tasks are processed.
   * In this case the first two tasks were loaded in one time and then
   * sleep() method was called twice.
   */
  private volatile boolean notified = false;

  /**
   * Create a new worker/thread with a given index.
   */
  public IndirectWorker(int _workerId, IndirectWorkerTaskQueue taskQueue,
                    ThreadGroup thrGroup)
  {
    super(thrGroup, Msg.def.get(Msg.workerNameCN, thrGroup.getName(),
                                String.valueOf(_workerId)));
    this.workerId = _workerId;
    this.taskQueue = taskQueue;
  }

  /**
   * Clean the data, that should not be reused.
   * @see mellano.epi.lock.util.ResourceObject#refresh()
   */
  public void refresh()
  {
  }

  /**
   * Change the worker status and remember the old status to return
   * some information that the manager can use, and change the state
   * of the worker accordingly.
   * @param status WorkerStatus
   * @return old worker status
   */
  public WorkerStatus setWorkerStatus(WorkerStatus status)
  {
    WorkerStatus origSt;
    synchronized(mutex) {
      origSt = workerStatus;
      // stoppedCN is final; later calls only report it.
      if(workerStatus != WorkerStatus.stoppedCN) {
        workerStatus = status;
      }
    }
    return origSt;
  }

  /**
   * Get the worker status.
   * @return WorkerStatus
   */
  public WorkerStatus getWorkerStatus() {
    synchronized(mutex) {
      return workerStatus;
    }
  }

  /**
   * Check if the status is such that it indicates that the worker is not
   * working any more, or it was just deactivated. Since method does not
   * wait, the first worker that discovers that the activity was stopped,
   * will change the status to the interupted value.
   * @return boolean - true, if it is not allowed to activate
   */
  public boolean isStopped() {
    boolean st = false;
    WorkerStatus wStatus = getWorkerStatus();
    if (wStatus == WorkerStatus.stoppedCN ||
        wStatus == WorkerStatus.interruptedCN) {
      st = true;
    } else if(interrupted()) {
      st = true;
      setWorkerStatus(WorkerStatus.interruptedCN);
    }
    return st;
  }

  /**
   * A Runnable definition that is executed for created EpiThread.
   * @see java.lang.Runnable#run()
   */
  public void run()
  {
    long startWaitingTm = 0;
    EpiSessionContext sessionCtx = null;
    try {
      Request.setLockServiceArea(Boolean.TRUE);

      sessionCtx = EpiSessionContext.create();
      sessionCtx.setExpires(false);
      sessionCtx.setCritical(true);
      sessionCtx.setCurrentSession();

      synchronized(this) {
        // Idle is set only if no wakeup came before the thread started, so such a wakeup is not
        // lost.
        synchronized(mutex) {
          if (!notified) {
            workerStatus = WorkerStatus.idleCN;
          }
        }
        // The wait is in 60000 ms rounds so a stop is noticed even without a notify.
        while (!isStopped() && !notified) {
          wait(60000);
        }
      }
      // At least one pass runs after the first wakeup.
      do {
        startWaitingTm = processTask(startWaitingTm);
      } while (!isStopped());
    } catch (Throwable e) {
      // Failures are reported only while the queue and the session manager are running; during
      // shutdown they are dropped.
      if (taskQueue.isActive() && SessionManagerFactory.isNotInShutdown()) {
        LockException le = new LockException(
            Msg.def.get(Msg.expThreadInterruptionCN, this.toString(),
                        e.getLocalizedMessage()), e);
        taskQueue.getRemoteProcess().alert(le);
      }
    } finally {
      Request.setLockServiceArea(Boolean.FALSE);

      // Runs on every exit path, so a worker that failed in a task is still taken out of the
      // queue.
      cleanWorker();
      if (sessionCtx != null) {
        try {
          sessionCtx.setCritical(false);
          sessionCtx.terminate();
        } catch (Throwable t) {
          if (log.canLogInfo()) {
            log.info(Msg.def.get(Msg.expThreadInterruptionCN, this.toString(),
                                 t.getLocalizedMessage()), t);
          }
        }
      }
    }
  }


  /**
   * Return the name of that worker, to give some additional information
   * about the worker in the logs.
   * @return String
   */
  public String toString()
  {
    return getName();
  }

  /**
   * Check if the worker started working.
   * @return boolean
   */
  public boolean isStarted()
  {
    WorkerStatus st = getWorkerStatus();
    return st != WorkerStatus.startingCN;
  }

  public int getWorkerId()
  {
    return workerId;
  }

  /**
   * Worker is in the sleep state and can be woken up by the caller.
   * @return boolean - true if the thread should be waken up.
   */
  public boolean wakeup()
  {
    // notified is set under the same mutex that goSleep uses before going idle, so a wakeup in
    // between is seen and not lost.
    WorkerStatus st;
    synchronized(mutex) {
      st = workerStatus;
      notified = true;
    }
    // A busy worker is not notified; it skips its next sleep because notified stays set, and the
    // caller tries another worker.
    if(st == WorkerStatus.idleCN) {
      synchronized(this) {
        this.notifyAll();
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * The thread is going to sleep.
   * Get from the configuration the time the thread should
   * sleep between the tasks processing. If the thread
   * should sleep immediately (without waiting for a specific time).
   * then the worker is stopped and it will not participate in the
   * next task processing anymore. The taskQueue object will
   * create another worker for the next task coming.
   *
   * @param startWaitingTime
   * @return
   */
  private long goSleep(long startWaitingTime) throws InterruptedException
  {
    long waitTime = taskQueue.getKeepAliveTime();

    boolean isReleased = true;
    boolean doRelease = false;
    synchronized(mutex) {
      // Only a worker handed out by getObject has notified set. One that woke by timeout is still
      // in freeWorkers and must not be added twice.
      if(notified) {
        notified = false;
        doRelease = true;
      }
    }
    if(doRelease) {
      isReleased = taskQueue.releaseObject(this);
    }

    if(isReleased) {
      if(waitTime > 0) {
        // counting time between releasing the object and waiting
        long startTm = System.currentTimeMillis();
        if(startWaitingTime > 0) {
          // Keep-alive counts from the first idle moment; e.g. keep-alive 90000 ms, idle for 70000
          // ms already, leaves 20000 ms. The original start is returned for the next round.
          waitTime -= (startTm - startWaitingTime);
          startTm = startWaitingTime;
        }
        if(waitTime > 0) {
          // Each wait lasts at most 60000 ms, so stop requests are noticed within a minute.
          if(waitTime > 60000) waitTime = 60000;
          synchronized(this) {
            synchronized(mutex) {
              if(notified) {
                // A wakeup that came after the release must not be slept through, so the worker
                // returns without waiting.
                return startTm;
              }
              workerStatus = WorkerStatus.idleCN;
            }
            wait(waitTime);
            return startTm;
          }
        } else {
          // this worker was idle for too long
          if (taskQueue.removeObject(this)) {
            setWorkerStatus(WorkerStatus.stoppedCN);
          }
        }
      } else {
        // Without keep-alive the worker idles in 60000 ms waits until woken or stopped, restarting
        // the count each time.
        synchronized(this) {
          synchronized(mutex) {
            if(notified) {
              return 0;
            }
            workerStatus = WorkerStatus.idleCN;
          }
          wait(60000);
        }
      }
    } else {
      // The queue refused the worker, so the run loop ends and the thread finishes.
      setWorkerStatus(WorkerStatus.interruptedCN);
    }
    return 0;
  }

  public void stopWorker()
  {
    // A busy worker is not notified; it sees the interrupted status at its next isStopped check.
    WorkerStatus st = setWorkerStatus(WorkerStatus.interruptedCN);
    if(st == WorkerStatus.idleCN) {
      synchronized(this) {
        this.notifyAll();
      }
    }
  }

  /**
   * Processing the received tasks (to a non-queue threadgroup)
   * and going to sleep after right after processing the task.
   * If there are more then one tasks waiting, it does not sleep
   * between different tasks.
   *
   * @param startWaitingTime long
   * @return long
   * @throws InterruptedException
   */
  protected long processTask(long startWaitingTime) throws InterruptedException
  {
    setWorkerStatus(WorkerStatus.activeCN);

    while(!isStopped()) {
      Message t = taskQueue.pop();
      if (t == null) {
        break;
      }
      // A task ran, so the idle time starts again at the next sleep.
      startWaitingTime = 0;
      t.run();
    }

    startWaitingTime = goSleep(startWaitingTime);

    return startWaitingTime;
  }

  protected void cleanWorker() {
    WorkerStatus st = getWorkerStatus();
    // worker status should be changed here, since it is not possible
    // to identify if some task failed with some unhandled exception
    // or it was successfully parked.
    if(st != WorkerStatus.stoppedCN) {
      setWorkerStatus(WorkerStatus.stoppedCN);
      taskQueue.removeObject(this);
    }
  }
}
