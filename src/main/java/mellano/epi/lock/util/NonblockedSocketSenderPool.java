package mellano.epi.lock.util;

import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.message.RemoteMethod;
import mellano.epi.lock.message.RemoteMethodMessage;
import mellano.epi.lock.server.LockServerManager;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Socket sender pool, which pushes messages to the queue and starts a separate thread for each socket which pulls
 * messages from the queue and send them to the specific client.
 */
public class NonblockedSocketSenderPool extends SocketSenderPool {

    private static final Log log = LogManagerFactory.get().find(NonblockedSocketSenderPool.class);

    /**
     * Reader tasks of the sockets, keyed by socket
     */
    final Map queueReaders = new HashMap();
    
    /**
     * Outgoing sending queue - all messages will be collected there
     */
    final QueueSender queue;
        
    /**
     * Public constructor
     * @param proc remote process owning the pool
     * @param isBroadcaster broadcaster flag
     * @param lockServer lock server providing the queue settings
     */
    public NonblockedSocketSenderPool(mellano.epi.lock.util.RemoteProcess proc, boolean isBroadcaster, LockServerManager lockServer) {
        super(proc, isBroadcaster);
        // The queue is built after super() and is handed this pool, so it can reach the pool's
        // shut-down flag, identifier and real sender.
        queue = new QueueSender(this, lockServer);
    }
    
    /**
     * @return return queue maximum size
     */
    public int getMaxQueueSize() {
      return queue.getQueueLimit();
    }

  /**
   * Every added socket gets its own reader thread, and all readers pull from the one shared queue.
   * Each queued message is therefore written to exactly one socket, whichever reader pops it
   * first.
   */
  public void addSender(SocketAdapter sender) throws LockException {
    super.addSender(sender);
    try {
      SocketAdapterRunnable task = new SocketAdapterRunnable(sender, queue);
      // The task is registered before its thread starts. A failure to start is rethrown
      // as LockException and removes the registration again.
      synchronized (queueReaders) {
        queueReaders.put(sender,task);
      }
      task.runInNativeThread();
    } catch (Exception ex) {
      synchronized (queueReaders) {
        queueReaders.remove(sender);
      }
      throw new LockException(Msg.def.get(Msg.expCannotStartSenderThreadCN,toString(), sender.toString()),ex);
    }
  }
    
    /**
     * Get sender, which pushes messages to the queue
     * @return sender instance
     */
    public SocketSender getSender() {
    	// Callers get the queue, not a socket, so sending only enqueues and never blocks on socket
    	// I/O.
    	return queue;
    }
    
    /**
     * Get sender connected to the Remote Process
     * @return sender instance
     */
    public SocketSender getRealSender() {
    	return super.getSender();
    }
    
    public void removeSender() {
      super.removeSender();
    }
    
    /** Remove specific sender from the pool
     * @param sender socket to be removed
     */
    public void removeSender(SocketAdapter sender) {
        // A null sender is ignored.
        if (sender == null)
          return;
      super.removeSender(sender);
  	  // This interrupts the socket's reader thread, which is what ends a reader blocked in pop().
  	  removeFromQueueReaders(sender);
    }
    
    public void shutdown() {
    	super.shutdown();	
        // Tasks are copied and cleared under the lock, but interrupted outside it, so reader
        // threads re-entering removeSender cannot block on queueReaders.
        ArrayList tasks = new ArrayList();
        synchronized (queueReaders) {
			tasks.addAll(queueReaders.values());
			queueReaders.clear();
		}
        int n= tasks.size();
        for (int i =0; i < n; i++)
			{
			  SocketAdapterRunnable task = (SocketAdapterRunnable) tasks.get(i);
			  // currentThread is null before a reader starts running and after it finishes; such
			  // tasks are skipped.
			  Thread thr= task.currentThread;
			  if (thr != null)
  				  thr.interrupt();
			}
        // cleanQueue discards messages only when the pool's shut-down flag is set, so it must stay
        // after super.shutdown().
        queue.cleanQueue();
    }
    
    public SocketAdapter[] releaseAllSockets()
    {
      SocketAdapter[] sas = super.releaseAllSockets();
      ArrayList tasks = new ArrayList();
      synchronized (queueReaders) {
        tasks.addAll(queueReaders.values());
        queueReaders.clear();
      }
      int n= tasks.size();
      for (int i =0; i < n; i++)
      {
        SocketAdapterRunnable task = (SocketAdapterRunnable) tasks.get(i);
        Thread thr= task.currentThread;
        if (thr != null)
          thr.interrupt();
      }
      // Readers are interrupted, but queued messages are left in place here.
      return sas;
    }
    
    /** Get current queue size */
    public int getQueueSize() {
    	return queue.getQueueSize();
    }
    
    void removeFromQueueReaders(SocketAdapter key)
    {
    	SocketAdapterRunnable task = null;
    	synchronized (queueReaders) {
    		// This runs both on explicit removal and from the reader's own finally block. A second
    		// call for the same socket finds nothing and does nothing.
    		task = (SocketAdapterRunnable) queueReaders.remove(key);
		}
    	if (task != null) {
			Thread thr= task.currentThread;
			if (thr != null)
				thr.interrupt();
        }
    }

    /**
     * Get queue statistics for observation purpose
     * @param withReset reset statistical counters
     * @return statistics string
     */
    public String getStatistics(boolean withReset)
    {
      if (SocketReceiver.hasStatistics) {
		StringBuffer buf = new StringBuffer(super.getStatistics(withReset));
		buf.append(queue.getStatistics(withReset));
		return buf.toString();
      }
      return Msg.def.get(Msg.emptyStatisticsCN);
    }

    /**
     * Queue sender class -- it is responsible for conting queue size and assigning messages to the current sender sockets
     * Messages are kept in memory up to the maximum queue size.
     */
	public static class QueueSender implements SocketSender, MessageQueue {

      /**
	   * Message queue storage
	   */
	  final List messages = Collections.synchronizedList(new LinkedList());
	    
	  /**
	   * Maximum queue size, after that messages will be thrown away
	   */
	  final int maxQueueSize;

	  /**
	   * Number of messages, pushed to the queue and delivered to the sender thread
	   */
	  int passedMsgs = 0;
      
      /**
       * Maximum number of delayed messages in the queue (how big the queue was)
       */
      int maxDelayedMsgs = 0;
      
      /**
       * Pool instance
       */
      final NonblockedSocketSenderPool pool;
      
      /**
       * Number of readers waiting to get messages from this queue
       */
      int waitingQueueReaders = 0;
      
      /** Queue monitoring object */
      MessageQueueAlarm messageAlarm;
      
      /** Alarm step */
      int alarmGap;
      
      /** Initial alarm size */
      int initAlarmSize=0;
      
      /** current alarm size */
      int alarmSize;
      
      /** minimum alerm size */
      int minThreashold;
      
      /** lower threashold */
      int lowThreashold;
      
      private volatile boolean isShutDown = false;
	    
	    /**
	     * Package constructor
	     */
	    QueueSender(NonblockedSocketSenderPool _pool, LockServerManager lockServer) {
	        pool = _pool;
	        maxQueueSize = lockServer.getMaxMessageQueueSize();
	        messageAlarm = lockServer.createMessageQueueAlarm();
	        if (messageAlarm != null) { 
	        	initAlarmSize = lockServer.getInitialThreshold();
	        	alarmGap = lockServer.getThresholdGap();
	        	alarmSize = initAlarmSize;
	        	minThreashold = initAlarmSize - alarmGap;
	        	lowThreashold = minThreashold;
	        }
	    }	    
        
	    public SocketSender getRealSender() {
	    	return pool.getRealSender();
	    }
	    
	    /**
	     * Push message to the queue, if queue size is less then maxQueueSize, otherwise throw it away and close indefinitely from now on
	     * @param message -- message to be tailed with the delimiter and sent to the socket later
	     * @return queue size
	     */
	    public int  push(Object message)
	    {
		  int sz = 0;
		  synchronized (messages) {
			  sz = messages.size();
			  // The size is checked before adding, so the queue can hold maxQueueSize + 1 entries.
			  // With a limit of 100, a push at size 100 is accepted (101), and the next push at
			  // 101 is rejected.
			  if (sz <= maxQueueSize) {
		        messages.add(message);
		        // Readers are woken only when some are waiting in pop(true), which keeps this call
		        // off the common path.
		        if (waitingQueueReaders > 0)
		         messages.notifyAll(); 
			  }
		  }		    
	      // On overflow the message is dropped and the pre-add size is returned. Only the first
	      // caller to set isShutDown raises the alert; later overflowing pushes return quietly.
	      if (sz > maxQueueSize) {
	          // A dropped writer gives back the use taken in send().
	          if (message instanceof MessageWriter)
	        	  ((MessageWriter)message).releaseMessage(true);
	          synchronized (this) {
	  		    if (isShutDown())
	  		    	return sz; // someone has already beaten us
	  		    isShutDown = true;
	  	  	  }
		      LockException err = new LockException(Msg.def.get(Msg.expMessageQueueErrorCN, pool.toString(), String.valueOf(maxQueueSize), pool.getIdentifier().toString()));
		      pool.getIdentifier().alert(err);
		      return sz;
	      }
	      passedMsgs++;
	      // On success the returned value is the size including this message.
	      sz++;
	      if (sz > maxDelayedMsgs)
	    	  maxDelayedMsgs = sz;
	      // initAlarmSize is only set when messageAlarm is non-null, so a positive value
	      // guarantees the alarm object exists. A zero or negative initial threshold turns alarms
	      // off.
	      if ((initAlarmSize > 0) && (minThreashold <= sz))
	    	  {
	    		synchronized(messageAlarm) {
	    		  // Example with an initial threshold of 100 and a gap of 50. At size 101 the
	    		  // alarm fires and moves to 150, with a low mark of 50. At 151 it fires again and
	    		  // moves to 200 (low mark 100); at 201 it moves to 250 (low mark 150). A later
	    		  // push seeing 140 steps back to 200 (low mark 100) and fires. A push seeing 99
	    		  // resets to 100 without firing.
	    		  if (sz > alarmSize)
	    		  {
	    			  lowThreashold = alarmSize - alarmGap;
	    			  alarmSize += alarmGap;
	    			  messageAlarm.alarm(this);
	    		  } else if (minThreashold == sz)
	    			  {
	    				  alarmSize = initAlarmSize;
	    				  lowThreashold = minThreashold;
	    			  } else if (lowThreashold > sz)
	    			  {
	    				  if (sz > initAlarmSize)
	    				  {
	    					  alarmSize -= alarmGap;
	    					  lowThreashold -= alarmGap;
	    					  messageAlarm.alarm(this);
	    				  } else {
	    					  alarmSize = initAlarmSize;
	        				  lowThreashold = minThreashold;
	    				  }
	    			  }
	    		}
	    	  }
	      return sz;
	    }
	    
        public void enableAlarm(boolean flag)
        {
            if (log.canLogWarning())
        	    log.warning(Msg.def.get(Msg.warningDeprecatedMethodCN,"MessageQueue.enableAlarm()", "[Lock Server Service].CallbackClass"));
        }
        
        public void sendAlarmMessage(RemoteMethod remoteAlarm) throws LockException
        {
           // The alarm is sent to the remote process that owns this queue.
           RemoteMethodMessage.send(remoteAlarm, pool.getIdentifier(), new Message(2000));
        }
        
        /**
         * Get queue size
         * @return queue size
         */
        public int getQueueLimit()  { return maxQueueSize; }
        
        /**
         * Get remote process instance
         * @return RemoteProcess instance
         */
        public RemoteProcess getRemoteProcess() {
        	return pool.getIdentifier();
        }
        
        public int getQueueSize() {
        	int size;
        	synchronized(messages) {
        	  size = messages.size();
        	}
        	return size;	
        }
        
        public int getThreshold() { return alarmSize; }
        public void setThreshold(int value) { alarmSize = value; };
        
        public int getThresholdGap() { return alarmGap; }
        
        public int getInitialThreshold() { return initAlarmSize; }
        
        public void setThresholdGap(int value) { alarmGap = value; }
        
        /**
         * Get first message from the top of the queue and stay there until the new message arrives or pool is found to be shutdown
         * @return the message, or null if there is none
         */
	    public Object pop(boolean blocked) throws Exception
	    {
	    	// Blocking waits run in 60-second slices so that pool shutdown is noticed without a
	    	// notify. Interrupting the reader ends the wait with InterruptedException, and the
	    	// waiting count is still restored.
	    	synchronized (messages) {
              if (blocked) {
		        waitingQueueReaders++;
				try {
		          while (messages.isEmpty() && !pool.isShutDown)
			      {
					  messages.wait(60000);
			      }		
				} finally {
				  waitingQueueReaders--;
				}
		        // After shutdown, null is returned even when messages remain queued.
		        if (!pool.isShutDown) {
			        return removeNoCheck(); // no need to check, because exception is throwable
			    }	
              } else {
            	  if (!messages.isEmpty())
            		  return removeNoCheck();
              }
              return null;
  		    }    
	    }
	    
	    /**
	     * A failed removal is logged and reported as null, which callers treat the same as "no
	     * message".
	     */
	    private Object removeNoCheck() {
	    	try {
				return messages.remove(0);
			} catch (Throwable ex) {
				ex.printStackTrace();
			    log.fatal(Msg.def.get(Msg.expMessageQueueCN, pool.toString(), String.valueOf(messages.size()),	ex.getLocalizedMessage()), ex);
				return null;
			}
		}

	    /**
	     * The int is boxed so the reader can tell it apart from byte[] and writer payloads. All
	     * send variants return false.
	     */
	    public boolean send(int intByte) throws LockException
	    {
	    	push(JdkCompatibilityHelperFactory.get().makeInteger(intByte));
	    	return false;
	    }
	    
	    public boolean send(byte[] bytes) throws LockException
	    {
	    	push(bytes);
	    	return false;
	    }
	    
	    public boolean send(MessageWriter mw) throws LockException
	    {
		    // A writer offered after pool shutdown is dropped, and useMessage is never called for
		    // it.
		    if (pool.isShutDown) {
			    if (log.canLogDebug()) {
			 	  log.debug(Msg.def.get(Msg.infoIgnoredMessageSendingCN, mw.toString(), pool.getIdentifier().toString()));
			    }
			    return false;
			}
			// Every writer that is queued is later released with releaseMessage(true), either by
			// the reader that sends it or by cleanQueue; one dropped on overflow is released by push.
			mw.useMessage();
			push(mw);
		    return false;
	    }
	    
	    /**
	     * True after a queue overflow or after pool shutdown.
	     */
	    public boolean isShutDown() { return isShutDown || pool.isShutDown(); }
	    
	    public String getStatistics(boolean withReset)
	    {
	        if (SocketReceiver.hasStatistics) {
	    	  String stats = Msg.def.get(Msg.msgQueueStatsBodyCN, String.valueOf(passedMsgs), String.valueOf(messages.size()),String.valueOf(maxDelayedMsgs));
	      	  // Resetting zeroes the counters only after the statistics string has been built.
	      	  if (withReset) {
	      		passedMsgs = 0;
	      		maxDelayedMsgs = 0;
	      	  }
	      	  return stats;
	        }
	        return Msg.def.get(Msg.emptyStatisticsCN);
	    }
	    
	    private boolean cleanQueue()
	    {
	    	synchronized (messages) {
				if (pool.isShutDown) {
					// Each discarded MessageWriter is released so its use taken in send() is
					// balanced.
					while (!messages.isEmpty()) {
						 Object msg = removeNoCheck();
						 if (log.canLogDebug() && (msg != null)) {
						   log.debug(Msg.def.get(Msg.infoIgnoredMessageSendingCN, msg.toString(), pool.getIdentifier().toString()));
						 }
						 if (msg instanceof MessageWriter) 
					    	((MessageWriter)msg).releaseMessage(true);
					}
					return true;
				} else
		    		return false;
			}
	    }
	  }
	  
  	 
	  /**
	   * Constantly listening to the queue, waiting for messages and pushing them directly to the socket
	   */
	  private static class SocketAdapterRunnable extends ThreadTask
	  {
		private static final Log innerLog = log;
	    SocketAdapterRunnable(SocketAdapter sender, QueueSender queue) {
	        socketSender = sender;
	        messageQueue = queue;
	    }
	    
	    final SocketAdapter socketSender;
	    Thread currentThread = null;
	    final QueueSender messageQueue;
	    
	    public void run()
	    {
		    setIsRunning();
		    // Recorded so the pool can interrupt this thread; it is cleared in finally.
		    currentThread = Thread.currentThread();
		    Object message = null;
		    EpiSessionContext sessionCtx = null;
		    try {
				Request.setLockServiceArea(Boolean.TRUE);
				sessionCtx = EpiSessionContext.create();
				// The session is non-expiring and critical for the life of the thread, and is
				// terminated in finally.
				sessionCtx.setExpires(false);
		        sessionCtx.setCritical(true);
		        sessionCtx.setCurrentSession();
		        // Cache-invalidation sockets accept MessageWriter, byte[] and Integer payloads;
		        // other sockets accept Message, Request, byte[] and Integer. An unknown type is
		        // alerted to the remote process and the loop continues.
		        if (socketSender.getSocketType() == SocketType.cacheInvCN)
				{
		            while (!socketSender.isShutDown()) {
			        message = messageQueue.pop(true);
			        if (message != null) {
				      try {
				        if (message instanceof MessageWriter) {
				          MessageWriter msgObj = (MessageWriter) message;
				          try {
				            socketSender.send(msgObj);
				          } finally {
					        msgObj.releaseMessage(true);
					      }
				        } else if (message instanceof byte[]) {
					        socketSender.send((byte[])message);
					      } else if (message instanceof Integer) {
						    socketSender.send(((Integer)message).intValue());
						  } else {
						    LockException err = new LockException(Msg.def.get(Msg.expUnknownMessageTypeCN,message.getClass().getName()));
						    socketSender.getIdentifier().alert(err);
					      }
				      } catch (LockException ex) {
				        if (innerLog.canLogError())
				          innerLog.error(ex.getLocalizedMessage(), ex);
				      }
			        }
		            }
		        } else {
		            while (!socketSender.isShutDown()) {
			        message = messageQueue.pop(true);
			        if (message != null) {
				      try {			    	  
			    	    if (message instanceof Message) {
			                Message msgObj= (Message) message;
					        try {
				              socketSender.send(msgObj);
				            } finally {
					          msgObj.releaseMessage(true);
					        }					        
				        } else if (message instanceof Request) {
				            socketSender.send((Request)message);
					    } else if (message instanceof byte[]) {
					        socketSender.send((byte[])message);
					    } else if (message instanceof Integer) {
						    socketSender.send(((Integer)message).intValue());
						} else {
						    LockException le = new LockException(Msg.def.get(Msg.expUnknownMessageTypeCN,message.getClass().getName()));
						    socketSender.getIdentifier().alert(le);
						}
					  } catch (LockException ex) {
				        if (innerLog.canLogError())
				          innerLog.error(ex.getLocalizedMessage(), ex);
					  }
				    }
		        }
				}
			} catch (Throwable any) {
				// Clears the interrupt status set by the pool. An error is reported only if the
				// socket was not already shut down, since an interrupt during shutdown is
				// expected.
				Thread.interrupted();
	            if (!socketSender.isShutDown()) {
				  RemoteProcess rp = socketSender.getIdentifier();
	              String errMsg = Msg.def.get(Msg.expThreadInterruptionCN, toString(), any.toString());
				  // If alert returns false the error is logged at info level; otherwise it is
				  // logged at error level.
				  if ((rp != null) && !rp.alert(any)) {
				    if (innerLog.canLogInfo())
	                    innerLog.info(errMsg,any);
				  } else if (innerLog.canLogError()) {
						innerLog.error(errMsg,any);
	                    any.printStackTrace();
				  }
	            }
			} finally {
			    Request.setLockServiceArea(Boolean.FALSE);
	            Thread.interrupted();
	            // currentThread is cleared before removeSender, so removeFromQueueReaders finds a
	            // null thread and never interrupts this thread.
	            currentThread = null;
	            messageQueue.pool.removeSender(socketSender);
	            if (sessionCtx != null)
	         	  try {
	         	    sessionCtx.setCritical(false);
	         	    sessionCtx.terminate();
	         	  } catch (Throwable ignored) {
	         	    if (log.canLogInfo())
	         		  log.info(Msg.def.get(Msg.expThreadInterruptionCN, toString(), ignored.getMessage()),ignored);
	         	  }
	        }
        }
	  }
}
