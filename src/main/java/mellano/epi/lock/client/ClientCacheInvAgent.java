/*
 * Tracks which cache-invalidation messages a lock-manager client has applied, and lets requests
 * block until a given message is done. invalidate(Messenger, long) decodes an incoming message and
 * either invalidates the listed cached objects or refreshes every cached class. It then calls
 * setLastMessageId, which completes messages strictly in id order over a ring of status slots:
 * out-of-order ones are parked as waiting and drained once the gap fills. Threads in validate wait
 * on the slot of their message id and wake when it completes or on shutdown. Status changes lock
 * the slot array, while waiting and notification lock the individual slot. Inconsistent slot
 * states raise LockException through recoverCIMcorruption, which may shut the agent down and start
 * lock recovery.
 */
package mellano.epi.lock.client;

import mellano.epi.datamanager.CommitNotificationHolder;
import mellano.epi.datamanager.DataManagerFactory;
import mellano.epi.lock.CacheInvalidationType;
import mellano.epi.lock.DistributedLockManager;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockInterruptedException;
import mellano.epi.lock.LockType;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Msg;
import mellano.epi.lock.message.CacheInvMessage;
import mellano.epi.lock.message.MessageAgent;
import mellano.epi.lock.message.Messenger;
import mellano.epi.lock.util.CacheInvAgent;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.MessageStatus;
import mellano.epi.lock.util.Request;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.NonTransactional;
import mellano.epi.reflect.PersistentQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Client-side agent whose slot array is indexed directly by the short message id, so each id owns
 * one MessageStatus that serves both as its status holder and as the monitor its waiters block on.
 */
public class ClientCacheInvAgent extends CacheInvAgent {
	private static final Log               log                   = LogManagerFactory.get().find(ClientCacheInvAgent.class);

	/**
	 * Number of status slots; ids are advanced modulo 0x7FFF, so every id produced stays inside
	 * this array.
	 */
	private static final int               waitingMsgSizeCN      = 0x8000; // 32K
	/**
	 * Lower bound on how long validate waits; a smaller configured wait timeout is raised to this
	 * value.
	 */
	private static       int               minWaitingTM          = 30000;  // 30 seconds
	/**
	 * Slot status values: completed means the message was applied in order, waiting means it
	 * arrived ahead of an uncompleted predecessor, and notReceived is the initial or reset state.
	 */
	private static final byte              completedCN           = 1;
	private static final byte              waitingCN             = 2;
	private static final byte              notReceivedCN         = 3;

	/**
	 * Distance behind a newly completed id at which an older slot is reset to notReceived so it
	 * can be reused when the id counter wraps around.
	 */
	private final        short             completedRange;
	private final        MessageStatus[]   _messages             = new MessageStatus[waitingMsgSizeCN];
	private final        DistributedLockManager lockManager;
	/**
	 * Shared statistics sink; displayClientStatistics can swap in a fresh instance, so it is not
	 * final.
	 */
	private static       DetailedCimStats  currCimStats          = new DetailedCimStats();
	/**
	 * True only for the three cache invalidation types that carry a creation time; it enables the
	 * time checks in isCompleted and completeMessage.
	 */
	private              boolean           useCreationTime       = false;
	/**
	 * Time of the last rate-limited dump, used by dump(…, true) to emit at most one report per
	 * half hour.
	 */
	private volatile     long              dumpTime              = 0;
	private              CIMCounterTask    counterTask;
	//----------------------------------------------------------------
	public ClientCacheInvAgent(DistributedLockManager lockMng)
	{
		lockManager     = lockMng;
		// Read once, so the reset distance stays fixed for the agent's lifetime.
		completedRange  = lockManager.getCompletedMessageRange();

		CacheInvalidationType cit = lockManager.getCacheInvalidationType();
		if( cit == CacheInvalidationType.globalWithTimeCN ||
			cit == CacheInvalidationType.independentDedicatedWithTimeCN ||
			cit == CacheInvalidationType.integratedDedicatedWithTimeCN
		  	){
			useCreationTime = true;
		}

		// Every slot starts as notReceived with its own id, so lookups by id never meet a null
		// slot.
		for(int i=0; i<waitingMsgSizeCN; i++){
			_messages[i] = new MessageStatus((short)i,notReceivedCN);
		}

		// The counter task runs on its own thread until shutdown clears bRunning; it notices the
		// flag only at its next one-minute wake-up.
		counterTask = new CIMCounterTask();
		Thread thrd = new Thread(counterTask);
		thrd.start();
	}
	//===============================================================
	/**
	* Shut down the agent and wake up all waiting requests
	*/
	@Override
	public boolean shutdown()
	{
		// Only the call that actually shuts the superclass down stops the counter and wakes
		// waiters; repeated calls return false and do nothing.
		if( super.shutdown() ){
			counterTask.bRunning = false;
			// Woken waiters recheck isCompleted, which throws the service-unavailable
			// LockException once isShutDown is set, so they fail instead of waiting out their
			// timeout.
			notifyAllRequests();
			return true;
		}
		return false;
	}
	//********************************************************************
	/**
	* Waiting until completing the cache invalidation for the given message ID
	*/
	@Override
	public void validate( Request request, short requestCIMid, int notUsedTime, long nanoTime) throws LockException
	{
		long startTm=0, currTm=0;
		// The slot is both the status being checked and the monitor this request waits on;
		// completeMessage calls notifyAll on the same object.
		MessageStatus requestMonitor = _messages[requestCIMid];
		boolean isDebug = log.canLogDebug();

		try{
			// Lock order here is slot first, then the slot array inside isCompleted.
			// completeMessage releases the array before notifying a slot, so the two orders never
			// overlap.
			synchronized( requestMonitor ){
				if( isCompleted(requestMonitor, nanoTime) ){
					return;
				}else{

					startTm=System.currentTimeMillis();
					currTm =startTm;
					request.startWaiting();

					if(isDebug) {
						log.debug("### CIM INFO ###: " + request.toString() +
								" has started waiting for the CIM - " + requestCIMid);
					}

					// Registering the request lets dump list it among waiting requests; the
					// finally block removes it on every exit path, including the early return.
					requestMonitor.getWaitingRequests().add(request);
					try
					{
						int msecs = DataManagerFactory.get().getWaitTimeout();
						// Example: a configured timeout of 10000 ms is raised to 30000, so expTm
						// is startTm + 30000.
						if(msecs<minWaitingTM) msecs = minWaitingTM;
						long expTm=startTm+msecs;
						do{
							// The completion status is rechecked after every wake-up because
							// notifyAll, shutdown and spurious wake-ups all end the wait alike.
							// Example: woken at 12000 ms without completion, the next wait is
							// 18000 ms.
							requestMonitor.wait( msecs );

							if( isCompleted(requestMonitor,nanoTime) ) return;
							currTm = System.currentTimeMillis();
							msecs = (int)(expTm - currTm);
						}while( msecs > 0 && request.isWaiting() );
					}
					finally{
						requestMonitor.getWaitingRequests().remove(request);
						request.stopWaiting();
					}
				}
			}
		}catch(InterruptedException ie){
			throw new LockInterruptedException( Msg.def.get(Msg.expInterruptedWaitCN,
							Thread.currentThread().getName(), request.toString() ), ie);
		}

		// Reached only when the deadline passed, or the request stopped waiting, without the
		// message completing. The message records both conditions and the elapsed time.
		String errorMessage = Msg.def.get(Msg.expExpiredWaitingCIMCN,
			                			request.toString(),
			                			String.valueOf(request.isWaiting()),
			                			String.valueOf(isShutDown),
			                			String.valueOf(requestCIMid),
			                			String.valueOf(currTm-startTm)
			                			);

		LockException le = new LockException( errorMessage );
		// Passing false means no shutdown; the state dump is rate-limited, and
		// recoverCIMcorruption always throws, so validate never returns normally from here.
		recoverCIMcorruption(le, false);
	}
	//********************************************************************
	/**
	* Checking if invalidation is completed for the given message 
	*/
	@Override
	public boolean isCompleted( MessageStatus messageInfo, long creationTime) throws LockException
	{
		long lastMsgTm=0, currtMsgTm=0;
		short lastMsgId=-1;
		byte currSt;

		// The slot status, last completed id and creation times are read under the array lock as
		// one snapshot; the time comparisons then run outside the lock.
		synchronized( _messages ){

			if( isShutDown ){
				throw new LockException( Msg.def.get( Msg.expNotServiceAvailableCN, this.getClass().getName() ) );
			}

			// A completed slot succeeds at once, whatever the creation-time mode.
			if( (currSt=messageInfo.byteValue()) == completedCN ) return true;

			if(useCreationTime){
				// lastMessageId of -1 means nothing has completed yet, so there is no reference
				// time and the time checks are skipped.
				if((lastMsgId=lastMessageId)>-1){
					lastMsgTm = _messages[lastMessageId].getCreationTime();
					currtMsgTm= messageInfo.getCreationTime();
				}
			}
		}

		if(lastMsgId>-1){
			// If LockUtility.isRecentNanoTime reports the last completed message's time as not
			// recent relative to the caller's time, the wait is treated as satisfied, with a
			// warning instead of blocking.
			if( !LockUtility.isRecentNanoTime( lastMsgTm, creationTime ) ){
				if(log.canLogWarning()) log.warning(Msg.def.get(Msg.errDelayedCIMtoLastCN,
											String.valueOf(messageInfo.getMessageId()),
											String.valueOf(creationTime),
											String.valueOf(lastMsgTm),
											String.valueOf(lastMsgId)));
				return true;
			}

			// The same test against the time stored in this message's own slot; failing it also
			// counts as completed, and the warning includes the slot's current status.
			if( !LockUtility.isRecentNanoTime( currtMsgTm, creationTime ) ){
				if(log.canLogWarning()) log.warning(Msg.def.get(Msg.errInvalidDelayedCIMCN,
											String.valueOf(messageInfo.getMessageId()),
											String.valueOf(creationTime),
											String.valueOf(currtMsgTm),
											getStatus(currSt)));
				return true;
			}
		}

		return false;
	}
	//****************************************************************
	public static String getStatus(byte value)
	{
		// Maps the three slot status bytes to readable names for log and error messages; any other
		// value gives "unknown".
		if( value == completedCN )    return "completed";
		else if( value == waitingCN ) return "waiting";
		else if( value == notReceivedCN ) return "notReceived";
		else return "unknown";
	}
	//********************************************************************
	/**
	* Notify all waiting requests that they can check again that invalidation 
	* is completed for the given message.
	*/
	@Override
	public void notifyAllRequests()
	{
		// Wakes every slot, not only waiting ones, and clears the registered waiters; used on
		// shutdown, where the status is not checked first.
		for(int i=0; i<waitingMsgSizeCN; i++){
			MessageStatus requestMonitor = _messages[i];
			synchronized( requestMonitor )
			{
				requestMonitor.getWaitingRequests().clear();
				requestMonitor.notifyAll();
			}
		}
	}
	//********************************************************************
	/**
	* Notify all waiting requests that they can check again that invalidation 
	* is completed.
	*/
	@Override
	protected void notifyAllRequests(short firstCompletedId, short firstNotCompletedId)
	{
		// Walks the half-open range from firstCompletedId up to firstNotCompletedId with the same
		// wrap as the id counter. Example: 32765 to 1 visits 32765, 32766 and 0. Equal arguments
		// visit nothing.
		while(firstCompletedId != firstNotCompletedId){
			MessageStatus requestMonitor = _messages[firstCompletedId];
			synchronized( requestMonitor )
			{
				requestMonitor.getWaitingRequests().clear();
				requestMonitor.notifyAll();
			}
			// The modulo keeps the walk on ids 0..32766, matching getNextMessageToComplete.
			firstCompletedId = (short)((firstCompletedId+1)%0x7FFF);
		}
	}
	//********************************************************************
	/**
	* Completes the given message and then every following message
	* that is already waiting for completion.
	*/
	@Override
	public void setLastMessageId(short messageId, long creationTime) throws LockException {

		// Marks the incoming message's slot before it is completed or parked.
		_messages[messageId].finishInvalidation();

		// The first call handles the new message; each later call drains the next slot that was
		// already waiting. The chain stops when a call returns -1 because the next slot is not
		// waiting or a time check rejected it.
		for(short nextId=completeMessage(messageId,creationTime,true);
							nextId>-1;
							nextId=completeMessage(nextId,creationTime,false)
		);
	}
	//---------------------------------------------------------------
	private short completeMessage(short messageId, long creationTime, boolean isNew)
		throws LockException
	{
		boolean isDebug = log.canLogDebug(), isError=log.canLogWarning();
		short nextCIMid=-1;
		MessageStatus msgObj = _messages[messageId];
		boolean isCompleted=false;

		// Every status transition happens under the array lock, so completion order and
		// lastMessageId change atomically with respect to isCompleted and dump.
		synchronized( _messages ){

			if( isNew ){
				// Counts each newly arrived message for the per-minute counter; drained waiting
				// messages are not counted again.
				counterTask.totalProcessedCIMs++;

				// A new message whose slot is already waiting means the same id arrived twice
				// before being completed, so this is reported as corruption.
				if( msgObj.hasStatus( waitingCN ) ){

					throw new LockException( Msg.def.get(Msg.expCIMCorruptionCN,
							String.valueOf(messageId),
							String.valueOf(msgObj.getCreationTime()),
							getStatus(msgObj.byteValue()),
							String.valueOf(creationTime)) );
				}

				if(useCreationTime){
					if(lastMessageId>-1){
						long lastTm = _messages[lastMessageId].getCreationTime();

						// A message older than the last completed one is dropped with a warning
						// and no status change; returning -1 also ends setLastMessageId's drain
						// loop.
						if( !LockUtility.isRecentNanoTime( lastTm, creationTime ) ){

							if(isError) log.warning(Msg.def.get(Msg.errDelayedCIMtoLastCN, 
										String.valueOf(messageId), String.valueOf(creationTime),
										String.valueOf(lastTm), String.valueOf(lastMessageId)));
							return -1;
						}

						lastTm = msgObj.getCreationTime();
						// The same rejection when the slot still holds a creation time that this
						// message's time does not pass as recent.
						if( !LockUtility.isRecentNanoTime( lastTm, creationTime ) ){

							if(isError) log.warning(Msg.def.get(Msg.errDelayedCIMCN, 
										String.valueOf(messageId), String.valueOf(creationTime),
										String.valueOf(lastTm), String.valueOf(messageId)));
							return -1;
						}
					}

					// A completed slot can only be refilled after it has been reset completedRange
					// steps later; finding it completed means the id wrapped too early or was
					// repeated.
					if( msgObj.hasStatus( completedCN ) )
					{
						throw new LockException( Msg.def.get(Msg.errNoteResetCIMWithTimeCN,
								String.valueOf(messageId),
								String.valueOf(msgObj.getCreationTime()),
								getStatus(msgObj.byteValue()),
								String.valueOf(creationTime)) );
					}
					else msgObj.setCreationTime( creationTime );
				}
				else
					if( msgObj.hasStatus( completedCN ) ){
						throw new LockException( Msg.def.get(Msg.errNoteResetCIMCN,
								String.valueOf(messageId),
								getStatus(msgObj.byteValue())) );
					}
			}
			else{
				// Drained ids must still be waiting; they reuse the creation time stored when they
				// were parked, since the caller passed the first message's time.
				if( !msgObj.hasStatus( waitingCN ) ) return -1;
				else creationTime = msgObj.getCreationTime();
			}

			// Only the id right after lastMessageId may complete. Example: with lastMessageId 41,
			// message 42 completes, while message 44 is parked as waiting.
			if(messageId==getNextMessageToComplete()){
				msgObj.completeCIM( completedCN );
				lastMessageId = messageId;
				isCompleted=true;

				if(isDebug) log.debug("### CIM INFO ###: MSG::'"+messageId+"' has been completed.");

				// Resetting the CIM lying 'completedRange' positions back for next usage.
				short reverseId;
				if(messageId<completedRange){ 
					reverseId = (short)(Short.MAX_VALUE-(completedRange-messageId)); 
				}
				else reverseId = (short)(messageId - completedRange);

				MessageStatus oldMsgObj = _messages[reverseId];
				if(useCreationTime) {
					long oldMsgTm = oldMsgObj.getCreationTime();

					// With creation times, the slot being reset must not be newer than the message
					// just completed; otherwise the ring has lapped itself.
					if(oldMsgTm>creationTime)
					{
						throw new LockException(Msg.def.get(Msg.expCIMResetCorruptionWithTimeCN, 
								String.valueOf(reverseId),
								String.valueOf(oldMsgObj.getCreationTime()),
								getStatus(oldMsgObj.byteValue()),
								String.valueOf(messageId), String.valueOf(creationTime)) );
					}
				}

				// A slot being reset must not still be waiting, because its waiters would never be
				// woken.
				if(oldMsgObj.hasStatus(waitingCN)) {

					if(useCreationTime)
					{
						throw new LockException(Msg.def.get(Msg.expCIMResetCorruptionWithTimeCN,
									String.valueOf(reverseId),
									String.valueOf(oldMsgObj.getCreationTime()),
									getStatus(oldMsgObj.byteValue()),
									String.valueOf(messageId), String.valueOf(creationTime)) );
					}
					else throw new LockException(Msg.def.get(Msg.expCIMResetCorruptionCN,
									String.valueOf(reverseId), 
									getStatus(oldMsgObj.byteValue()),
									String.valueOf(messageId)) );
				}

				oldMsgObj.setByteValue( notReceivedCN );
				if(isDebug) log.debug("### CIM INFO ###: MSG::'"+reverseId+"' is reset.");

				// Returns the following id only if it already arrived and is waiting, so the
				// caller's loop completes it next.
				nextCIMid = getNextMessageToComplete();	    
				if( !_messages[nextCIMid].hasStatus(waitingCN) )
					nextCIMid=-1;
			}
			else{
				// An out-of-order new message is parked as waiting until its predecessors
				// complete.
				if(isNew){
					_messages[messageId].setByteValue( waitingCN );
					if(isDebug) log.debug("### CIM INFO ###: MSG::'"+messageId+"' is waiting.");
				}else{
					// A drained message that is still not next breaks the in-order chain, which is
					// reported as an unresolved waiting message.
					long lastTm = _messages[lastMessageId].getCreationTime();
					if(useCreationTime){
						throw new LockException( Msg.def.get(Msg.errUnresolvedWaitingCIMWithTimeCN,
							String.valueOf(messageId),
							String.valueOf(msgObj.getCreationTime()),
							getStatus(msgObj.byteValue()),
							String.valueOf(creationTime),String.valueOf(lastMessageId),String.valueOf(lastTm)) );
					}
					else{
						throw new LockException( Msg.def.get(Msg.errUnresolvedWaitingCIMCN,
								String.valueOf(messageId),
								getStatus(msgObj.byteValue()),
								String.valueOf(lastMessageId)) );
					}
				}
			}
		}

		// The notify happens after leaving the array lock, so this thread never holds the array
		// while taking a slot monitor, the reverse of validate's lock order.
		if(isCompleted) synchronized( msgObj ) { msgObj.notifyAll(); }

		return nextCIMid;
	}
	//****************************************************************
	private short getNextMessageToComplete(){

		// Example: lastMessageId -1 gives 0, and 32766 wraps to 0.
		return (short)((lastMessageId+1) % 0x7FFF);
	}
	//****************************************************************
	public void traceCIMreading(short id){

		MessageStatus requestMonitor = _messages[id];
		// Forwards to receiveCIM on the message's own slot, without taking any lock here.
		requestMonitor.receiveCIM();
	}
	//****************************************************************
	@Override
	public void invalidate(Messenger messenger, long cacheInvTime) throws LockException
	{
		// Fails fast after shutdown, before any bytes are read.
		if( isShutDown )throw new LockException( Msg.def.get( Msg.expNotServiceAvailableCN, this.getClass().getName() ) );

		// The message id and creation time come from fixed header offsets; offsets 13, 17, 21 and
		// 25 match what constructCacheInvMessage writes.
		short lastMsgId = messenger.getShort(1);
		long creationTime = messenger.getLong(5);
		MessageStatus requestMonitor = _messages[lastMsgId];
		requestMonitor.processCIM();

		long startInvTm=0, lookupTm=0, findObjTm=0;
		int delCounter=0, foundDelCounter=0, foundModCounter=0;
	
		if(CacheInvMessage.hasStatistics) startInvTm=System.currentTimeMillis();

		int modCounter = messenger.getInt(17);
		// A modification count of Integer.MAX_VALUE is the marker for "invalidate everything" and
		// has no key lists after it.
		if(modCounter==Integer.MAX_VALUE){
			invalidateAll( lastMsgId, cacheInvTime, creationTime );
		}
		else{
			delCounter = messenger.getInt(21);

			if( log.canLogDebug() ){
				if(startInvTm==0){ startInvTm=System.currentTimeMillis(); }
				log.debug("### CIM INFO ###: MSG::'"+lastMsgId+"' - ( "+modCounter+", "+
						delCounter+ " ) is received at  "+startInvTm);
			}

			List modifiedObjs = new ArrayList(modCounter);
			List deletedObjs = new ArrayList(delCounter);
			// Deleted keys follow the modified ones, so the position returned by the first read is
			// passed to the second.
			int counterPos=25;

			if(modCounter>0){
				counterPos = CacheInvMessage.getInvalidLockables(
					messenger, counterPos, modCounter, modifiedObjs, cacheInvTime, false);
			}
			if(delCounter>0){
				CacheInvMessage.getInvalidLockables(
					messenger, counterPos, delCounter, deletedObjs, cacheInvTime, true);
			}

			if(CacheInvMessage.hasStatistics){
				lookupTm=System.currentTimeMillis()-startInvTm;
				foundModCounter=modifiedObjs.size();
				foundDelCounter=deletedObjs.size();
			}

			// Completes the message as well as invalidating, so callers must not call
			// setLastMessageId again for this id.
			invalidate(modifiedObjs, deletedObjs, lastMsgId, cacheInvTime, creationTime );
		}

		long currTm=0;
		if(CacheInvMessage.hasStatistics)
		{
			currTm=System.currentTimeMillis();
			currCimStats.captureCimStatistics(
				cacheInvTime,startInvTm, lookupTm, currTm, modCounter, delCounter, foundModCounter, foundDelCounter );
		}

		// Invalidate-all completions are logged at info level; ordinary ones only at debug level.
		if(modCounter==Integer.MAX_VALUE){
			if(currTm==0){ currTm=System.currentTimeMillis(); }
			if(log.canLogInfo()) log.info("### CIM INFO ###: MSG::'"+lastMsgId+"' ["+
									startInvTm+"] is completed at "+currTm);
		}
		else if(log.canLogDebug()){
				if(currTm==0){ currTm=System.currentTimeMillis(); }
				log.debug("### CIM INFO ###: MSG::'"+lastMsgId+"' ["+
								startInvTm+"] is completed at "+currTm);
		}
	}
	//****************************************************************
	public static String displayClientStatistics(boolean reset){

		if(CacheInvMessage.hasStatistics){
			DetailedCimStats currStats = currCimStats;
			// The swap synchronizes on the old instance, so it waits for a capture already running
			// on it. The report then describes the old instance's totals.
			if(reset){
				synchronized(currStats){
					currCimStats = new DetailedCimStats();
				}
			}

			return currStats.reportStats();
		}
		else return Msg.def.get(Msg.emptyStatisticsCN);
	}
	//--------------- INNER OBJECTS ----------------------------------
	private static class ByteStatus{
		private volatile byte byteValue;
		private final List dispRequests = new ArrayList();

		public ByteStatus()                 { byteValue=-128; }
		public ByteStatus(byte value)       { byteValue=value; }
		public byte byteValue()             { return byteValue; }
		public void setByteValue(byte value){ byteValue=value; }
		public boolean equals(byte value)   { return value==byteValue; }

		@Override
		public boolean equals( Object obj )
		{
			if (obj instanceof ByteStatus) {
				return ((ByteStatus)obj).byteValue == byteValue;
			}
			return false;
		}
		@Override
		public int hashCode(){ return (int)byteValue; }
	}
	//---------------------------------------------------------------
	/**
	* Invalidate all entities.
	*/
	@Override
	public void invalidateAll( short messageId, long cacheInvTm, long creationTime)
		throws LockException
	{
		if( isShutDown )
			throw new LockException( Msg.def.get( Msg.expNotServiceAvailableCN, this.getClass().getName() ) );

		try {
			// Every cached class for PersistentQuery is refreshed except those implementing
			// NonTransactional.
			List classes = CacheUtility.findCacheClasses(PersistentQuery.class);
			Iterator i = classes.iterator();
			while (i.hasNext()) {
				Class cls = (Class)i.next();
				if (!NonTransactional.class.isAssignableFrom(cls)) {
					CacheUtility.refreshClass(cls);
				}
			}
		}catch(Exception ex){ 
			// A failed refresh is only logged, and the message is still completed below.
			if( log.canLogWarning() ) log.warning((Msg.def.get(Msg.warningRecoveryInvalidationCN, this.toString(), ex.getMessage())), ex);
		}

		// The message is completed only after the cache refresh. If completing it fails, recovery throws.
		try
		{
			setLastMessageId( messageId, creationTime );
		}
		catch( Throwable any )
		{
			// recoverCIMcorruption with true shuts the agent down, starts lock recovery and always
			// rethrows as LockException.
			recoverCIMcorruption(any,true);
		}

		if( log.canLogInfo() ) log.info(Msg.def.get(Msg.lockClientInfoCN) + Msg.def.get(Msg.infoRecoveryInvalidationCN, lockManager.toString()));
	}
	/**
	* Invalidate lockables.
	* An exception of a single invalidation is caught and logged but not re-thrown.
	*/
	@Override
	public void invalidate(List modifiedObjs, List deletedObjs, short messageId, long cacheInvTm, long creationTime)
		throws LockException
	{
		if( isShutDown )
		throw new LockException( Msg.def.get( Msg.expNotServiceAvailableCN, this.getClass().getName() ) );

		long startTm = 0;
		if(CacheInvMessage.hasStatistics) startTm=System.currentTimeMillis();

		try
		{
			PersistentQuery obj;
			for( int i=0, n=modifiedObjs.size(); i<n; i++ )
			{
				obj = (PersistentQuery) modifiedObjs.get(i);
				// A write lock held locally is logged as an error, but the object is still
				// invalidated.
				if( lockManager.isLockedLocally( obj, LockType.writeCN ) )
				{
					if( log.canLogError() ) log.error( Msg.def.get( Msg.expInvalidateLockedObjCN, obj.toString() ) );
				}

				try
				{
					// false marks a modification; the deleted-objects loop passes true. A failure
					// on one object is logged and the loop goes on.
					obj.invalidate(false, cacheInvTm);
					if( log.canLogDebug() )
					log.debug( Msg.def.get( Msg.infoObjInvalidationCN, obj.toString(), ""+messageId, "false") );
				}
				catch( Throwable ex )
				{
					if( log.canLogError() ) log.error( ex.getMessage(), ex );
				}

				mellano.epi.session.tracking.TraceUtility.traceDataManager(
					mellano.epi.session.tracking.DataManagerTraceType.IOCN, obj);
			}

			for( int i=0, n=deletedObjs.size(); i<n; i++ )
			{
				obj = (PersistentQuery) deletedObjs.get(i);
				if( lockManager.isLockedLocally( obj, LockType.writeCN ) )
				{
					if( log.canLogError() ) log.error( Msg.def.get( Msg.expInvalidateLockedObjCN, obj.toString() ) );
				}

				try
				{
					obj.invalidate(true, cacheInvTm);
					if( log.canLogDebug() )
					log.debug( Msg.def.get( Msg.infoObjInvalidationCN, obj.toString(), ""+messageId, "true") );
				}
				catch( Throwable ex )
				{
					if( log.canLogError() ) log.error( ex.getMessage(), ex );
				}

				mellano.epi.session.tracking.TraceUtility.traceDataManager(
					mellano.epi.session.tracking.DataManagerTraceType.IOCN, obj);
			}
		}
		catch( Throwable e )
		{
			long invTm=0, syncTm=0;
			if(CacheInvMessage.hasStatistics) {
				syncTm = System.currentTimeMillis();
				invTm=syncTm-startTm;
			}

			try
			{
				setLastMessageId( messageId, creationTime );
			} catch( Throwable any )
			{
				recoverCIMcorruption(any,true);
			}
			finally
			{
				if(CacheInvMessage.hasStatistics)
					currCimStats.agentStats( invTm, System.currentTimeMillis()-syncTm );
			}

			throw e;
		}

		// invTm is time spent invalidating objects; the sync time measured in finally is time
		// spent completing the message.
		long invTm=0, syncTm=0;
		if( CacheInvMessage.hasStatistics )
		{
			syncTm = System.currentTimeMillis();
			invTm=syncTm-startTm;
		}
		try
		{
			setLastMessageId( messageId, creationTime );
		} catch( Throwable any )
		{
			recoverCIMcorruption(any,true);
		}
		finally
		{
			if( CacheInvMessage.hasStatistics )
			currCimStats.agentStats( invTm, System.currentTimeMillis()-syncTm );
		}
	}
	//--------------------------------------------------------------
	@Override
	public void constructCacheInvMessage( Message message,List modifiedLockables,List deletedLockables,
				                          Collection dedicatedNotifications )
		throws LockException
	{
		int modCounter = modifiedLockables.size();
		// Counts are written at fixed offsets 17 and 21, which invalidate(Messenger, long) reads
		// back; the marshalled keys follow in modified-then-deleted order.
		message.addInt( modCounter, 17 );

		int delCounter = deletedLockables.size();
		message.addInt( delCounter, 21 );

		if( modCounter > 0 )
		{
			MessageAgent.getMarshalledKeys(message, modifiedLockables);
		}

		if( delCounter > 0 )
		{
			MessageAgent.getMarshalledKeys(message, deletedLockables);
		}

		int dedicatedCounter = dedicatedNotifications.size();
		if( dedicatedCounter > 0 )
		{
			// Offset 13 receives the position where the dedicated section starts, followed by its
			// entry count. Zero at offset 13 means there is no such section.
			message.addInt( message.getSize(), 13 );
			message.addInt(dedicatedCounter);

			Iterator it = dedicatedNotifications.iterator();
			while(it.hasNext())
			{
				CommitNotificationHolder cnh = (CommitNotificationHolder)it.next();
				createDedicatedCommitMessage(message, cnh);
			}
		}
		else
			message.addInt(0, 13);
	}
	//===============================================================
	@Override
	public String display()
	{
		// Non-detailed and not rate-limited, so it always returns the uncompleted slots and their
		// waiting requests.
		return dump(false,false);
	}
	//****************************************************************
	public String dump(boolean detailed, boolean checkTime)
	{
		if(checkTime){
			long period = 30*60000; // repeatness - half an hour
			long currTm = System.currentTimeMillis();
			// Returns null when the previous timed dump was less than 30 minutes ago;
			// recoverCIMcorruption then skips its fatal log.
			if(dumpTime + period >= currTm) return null;
			dumpTime = currTm;
		}

		StringBuilder buf = new StringBuilder("\n Last completed message - ");
		List waitingRequests=new ArrayList();

		// Statuses and waiter lists are copied under the array lock; the request strings are
		// formatted after it is released.
		synchronized( _messages )
		{
			buf.append(""+lastMessageId);

			if(detailed) buf.append("\n\n Message statuses     :\n");
			else buf.append("\n\n Uncompleted messages :\n");

			for(int i=0; i<waitingMsgSizeCN; i++){
				MessageStatus st = _messages[i];
				// Detailed mode prints every slot; otherwise only waiting slots are printed.
				if(detailed) buf.append(st.toString());
				if( st.hasStatus(waitingCN) )
				{
					if(!detailed) buf.append(st.toString());
					waitingRequests.addAll( st.getWaitingRequests() );
				}
			}
		}

		buf.append("\n\n Waiting Requests : ");
		Request req;
		int n = waitingRequests.size();
		for( int i=0; i < n; i++)
		{
			req = (Request)waitingRequests.get(i);
			buf.append("[ " + req.getLastMessageId() );
			buf.append(" - " +req.toString()).append(" ] ");
		}

		return buf.toString();
	}
	//************************************************************************************
	private void recoverCIMcorruption( Throwable error, boolean startRecovery)
		throws LockException
	{
		String cimDisp = null;

		// With true, only the caller that finds the agent running and whose shutdown() succeeds
		// does the full dump and starts lock recovery. Concurrent or later callers only rethrow.
		if( startRecovery )
		{
			boolean isNew;
			synchronized( _messages )
			{
				isNew = !isShutDown;
			}
			if(isNew) startRecovery = shutdown();
			else      startRecovery = false;

			if( startRecovery )
			{
				cimDisp = dump(true, false);
			}
		}
		else
		{
			// Without recovery the dump is rate-limited to once per half hour, so repeated
			// validate timeouts do not flood the log.
			cimDisp = dump(true, true);
		}

		if(cimDisp!=null)
		{
			String threadDisp = getThreadDumps();
			if(log.canLogFatal()) log.fatal(Msg.def.get( Msg.fatalFailedSyncInvalidationCN, cimDisp, threadDisp ));
		}

		if(startRecovery) lockManager.startLockRecovery();

		// Every path ends by throwing; a non-LockException cause is wrapped with its message.
		if( error instanceof LockException ) throw (LockException)error;
		else throw new LockException(error.getMessage(), error);
	}
	//************************************************************************************
	public static String getThreadDumps()
	{
		final StringBuilder      dump    = new StringBuilder();
		// Snapshots the stack of every live thread so lock-wait chains can be read alongside the
		// slot dump.
		final Set                entrySet= Thread.getAllStackTraces().entrySet();
		final Iterator           it      = entrySet.iterator();
		      Map.Entry<Thread, StackTraceElement[]>info;

		while(it.hasNext())
		{
			info     = (Map.Entry<Thread, StackTraceElement[]>)it.next();
			Thread thr = info.getKey();

			dump.append(thr.toString()).append(" - STATE: ").append(thr.getState());

			StackTraceElement[] elems = info.getValue();

			for(StackTraceElement elem: elems){ dump.append("\n\t\t\tat ").append(elem); }

			dump.append("\n\n");
		}

		return dump.toString();
	}
	//=====================================================
	private static class DetailedCimStats
	{
		/**
		 * Header text and field widths come from the message catalog; the widths must parse as
		 * integers or class initialization fails.
		 */
		private static final String timeHeaderCN = Msg.def.get(Msg.cimStatsTimeHeaderCN);
		private static final String objsHeaderCN = Msg.def.get(Msg.cimObjsStatsHeaderCN);
		private static final int timeFieldLenCN  = Integer.parseInt( Msg.def.get(Msg.cimStatsTmLenCN) );
		private static final int objsFieldLenCN  = Integer.parseInt( Msg.def.get(Msg.cimObjsStatsLenCN) );

		//------------------------------------
		private int  invalidateAllCntr=0;
		private int  invalidateCntr=0;
		private long invalidateAllTm=0;
		/**
		 * Maxima start at -1, so a value of -1 means nothing has been recorded yet.
		 */
		private long maxInvalidateAllTm=-1;
		private int  reqUpdObjCntr=0;
		private int  reqDelObjCntr=0;
		private long taskDeliveryTm=0, maxTaskDeliveryTm=-1;
		private long objLookupTm=0, maxObjLookupTm=-1;
		private int  foundUpdObjCntr=0;
		private int  foundDelObjCntr=0;
		private int  agentInvCntr=0;
		private long agentInvTm=0, agentSyncTm=0, maxAgentInvTm=-1, maxAgentSyncTm=-1;

		//------------------------------------
		private synchronized void captureCimStatistics(
			long receivedTm, long startTm, long lookupTm, long currTm, 
			int updCntr,int delCntr,int foundUpdCntr, int foundDelCntr)
		{
			// Invalidate-all messages count toward their own total and duration; ordinary messages
			// add their requested modified and deleted counts.
			if(updCntr==Integer.MAX_VALUE)
			{
				invalidateAllCntr++;
				long tmpTm = currTm-startTm;
				if(tmpTm>maxInvalidateAllTm) maxInvalidateAllTm=tmpTm;
				invalidateAllTm += tmpTm;
			}
			else
			{
				invalidateCntr++;
				reqUpdObjCntr += updCntr;
				reqDelObjCntr += delCntr;
			}

			// Delivery delay is the gap between the receive time passed in and the start of
			// processing.
			long tmpTm = startTm-receivedTm;
			if(tmpTm>maxTaskDeliveryTm) maxTaskDeliveryTm=tmpTm;
			taskDeliveryTm += tmpTm;

			if(lookupTm>maxObjLookupTm) maxObjLookupTm=lookupTm;
			objLookupTm += lookupTm;

			foundUpdObjCntr += foundUpdCntr;
			foundDelObjCntr += foundDelCntr;
		}
		//--------------------------------------
		private synchronized void agentStats( long invTm, long syncTm ){

			// One entry per invalidate(List, …) call: time spent invalidating and time spent
			// completing the message.
			agentInvCntr++;
			agentInvTm += invTm;
			agentSyncTm += syncTm;

			if(invTm>maxAgentInvTm) maxAgentInvTm = invTm;
			if(syncTm>maxAgentSyncTm) maxAgentSyncTm = syncTm;
		}
		//------------------------------------
		private String reportStats()
		{
			int updObjCount;
			int delObjCount;
			int foundUpdObjCount;
			int foundDelObjCount;
			int invalidateCount;
			long taskDeliveryTime;
			long maxTaskDeliveryTime;
			long objLookupTime;
			long maxObjLookupTime;
			long agentInvTime;
			long maxAgentInvTime;
			int agentInvCount;
			long agentSyncTime;
			long maxAgentSyncTime;
			long maxInvalidateAllTime;
			int invalidateAllCount;
			long invalidateAllTotalTime;

			// All counters are copied under the same lock the capture methods use, so the report
			// is one consistent snapshot.
			synchronized(this)
			{
				updObjCount=reqUpdObjCntr;
				delObjCount=reqDelObjCntr;
				foundUpdObjCount=foundUpdObjCntr;
				foundDelObjCount=foundDelObjCntr;
				invalidateCount=invalidateCntr;
				taskDeliveryTime=taskDeliveryTm;
				maxTaskDeliveryTime=maxTaskDeliveryTm;
				objLookupTime=objLookupTm;
				maxObjLookupTime=maxObjLookupTm;
				agentInvTime=agentInvTm;
				maxAgentInvTime=maxAgentInvTm;
				agentInvCount=agentInvCntr;
				agentSyncTime=agentSyncTm;
				maxAgentSyncTime=maxAgentSyncTm;
				maxInvalidateAllTime=maxInvalidateAllTm;
				invalidateAllCount=invalidateAllCntr;
				invalidateAllTotalTime=invalidateAllTm;
			}

			StringBuffer buf = new StringBuffer(timeHeaderCN);
			int avgTm;

			if(invalidateCount>0)
			{
				// The cast applies to the total before the division. Example: 900 ms over 3
				// messages gives 300.
				avgTm = (int)taskDeliveryTime/invalidateCount;
				buf.append(Msg.def.get( Msg.cimStatsTm01CN,
							LockUtility.fixToString(String.valueOf(avgTm), timeFieldLenCN),
							LockUtility.fixToString(String.valueOf(maxTaskDeliveryTime), timeFieldLenCN),
							LockUtility.fixToString(String.valueOf(taskDeliveryTime), timeFieldLenCN)));

				avgTm = (int)objLookupTime/invalidateCount;
				buf.append(Msg.def.get( Msg.cimStatsTm02CN,
							LockUtility.fixToString(String.valueOf(avgTm), timeFieldLenCN),
							LockUtility.fixToString(String.valueOf(maxObjLookupTime), timeFieldLenCN),
							LockUtility.fixToString(String.valueOf(objLookupTime), timeFieldLenCN)));
			}

			if(agentInvCount>0)
			{
				avgTm = (int)agentInvTime/agentInvCount;
				buf.append(Msg.def.get( Msg.cimStatsTm03CN,
							LockUtility.fixToString(String.valueOf(avgTm), timeFieldLenCN),
							LockUtility.fixToString(String.valueOf(maxAgentInvTime), timeFieldLenCN),
							LockUtility.fixToString(String.valueOf(agentInvTime), timeFieldLenCN)));

				avgTm = (int)agentSyncTime/agentInvCount;
				buf.append(Msg.def.get( Msg.cimStatsTm04CN,
							LockUtility.fixToString(String.valueOf(avgTm), timeFieldLenCN),
							LockUtility.fixToString(String.valueOf(maxAgentSyncTime), timeFieldLenCN),
							LockUtility.fixToString(String.valueOf(agentSyncTime), timeFieldLenCN)));
			}

			// An invalidate-all has been recorded whenever the maximum is above -1, so
			// invalidateAllCount is then at least 1 and the division is defined.
			if(maxInvalidateAllTime>-1)
			{
				avgTm = (int)invalidateAllTotalTime/invalidateAllCount;
				buf.append(Msg.def.get( Msg.cimInvalidateAllCN,
								String.valueOf(invalidateAllCount),
								String.valueOf(avgTm),
								String.valueOf(maxInvalidateAllTime)));
			}
			buf.append(objsHeaderCN);

			buf.append(Msg.def.get( Msg.cimObjsStatsBodyCN,
									LockUtility.fixToString(String.valueOf(updObjCount), objsFieldLenCN),
									LockUtility.fixToString(String.valueOf(delObjCount), objsFieldLenCN),
									LockUtility.fixToString(String.valueOf(foundUpdObjCount), objsFieldLenCN),
									LockUtility.fixToString(String.valueOf(foundDelObjCount), objsFieldLenCN)));
			return buf.toString();
		}
	}
	//===============================================================
	private void createDedicatedCommitMessage(Message message, CommitNotificationHolder cnh)
		throws LockException
	{

		// ********************************************************
		// *                                                      *
		// *             message parameters structure             *
		// *                                                      *
		// ********************************************************
		// * position | length | description
		// * 00       | 04     | message length
		// * 04       | 04     | notificationID length
		// * 08       | 00-xx  | notificationID value
		// * NN       | 04     | # of elements in 'modCounter'
		// * NN       | 04     | # of elements in 'delCounter'
		// * NN       | part 3 | Marshalled objects and their keys
		// ********************************************************

		int modCounter = cnh.getModificationCounter();
		// The notification id is encoded with String.getBytes(), so its length field is a byte
		// count, not a character count.
		int delCounter = cnh.getDeletionCounter();
		String jvmId = cnh.notificationId;
		byte[] jmvIdBytes = jvmId.getBytes();
		int startPosition = message.getSize();

		// Placeholder for the length field, overwritten at startPosition once the entry is
		// written.
		message.addInt(0);
		message.addInt(jmvIdBytes.length);
		message.addBytes(jmvIdBytes);

		message.addInt(modCounter);
		message.addInt(delCounter);

		if(modCounter>0)
		{
			MessageAgent.getMarshalledKeys(message, cnh.getModifiedObjects());
		}

		if(delCounter>0)
		{
			MessageAgent.getMarshalledKeys(message, cnh.getRemovedObjects());
		}

		// message length
		message.addInt(message.getSize(), startPosition);
	}
	//------------------------------------------------------
	private static class CIMCounterTask implements Runnable{

		/**
		 * -1 means no message has been counted since start; the counter thread skips minutes until
		 * completeMessage has incremented it.
		 */
		private volatile long totalProcessedCIMs=-1;
		private volatile boolean bRunning = true;

		@Override
		public void run(){

			StringBuilder stats = new StringBuilder();
			try{

				long reportC=1, reportTime=1;
				// The first minute is skipped before the loop starts.
				Thread.sleep(60000);

				long tmp;
				while( bRunning ){

					Thread.sleep(60000);
					tmp = totalProcessedCIMs;
					if(tmp==-1) continue;

					// Reset after each read, so each appended value is roughly one minute's count.
					totalProcessedCIMs = 0;
					stats.append('[').append(tmp).append(']');

					reportTime++;
					// reportTime is incremented after each append and starts at 1, so a line is
					// printed after every 60 per-minute values.
					if(reportTime>60){
						System.out.println(
						         "[CIM COUNTER] #"+reportC+" - CIMs per minute: " + stats.toString() );
								 reportC++; stats.setLength(0); reportTime=1;
					}
				}
			}catch(Exception e){
				// An exception while still running, such as an interrupt during sleep, prints the
				// counts gathered so far and ends the task.
				if(bRunning){
					System.out.println("[CIM COUNTER] Last report of CIMs per minute: "+
							   stats.toString()                                                         );

					if(log.canLogError())log.error(e.getMessage(), e);
				}
			}
		}
	}
}
