/*
 * Tracks one outstanding lock request per session and carries it through a send and response
 * cycle. Each session-bound Request registers itself in a static map keyed by its session id.
 * Network code sends its Message through preWrite, write and postWrite, and a reader thread finds
 * the request by id and sync stamp through findRequestById or notifyWaitingLockRequest. The second
 * of these stores the response and wakes the thread blocked in waitForResponse. Status moves from
 * free to preSend (setLockInfo), postSend (postWrite) and then hasResponse, interrupted, expired
 * or terminated, and refresh returns it to free; the object's own monitor guards status and the
 * wait/notify handshake.
 */
package mellano.epi.lock.util;

import mellano.epi.lock.LockContractException;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockInterruptedException;
import mellano.epi.lock.LockStatus;
import mellano.epi.lock.LockTimeoutException;
import mellano.epi.lock.LockType;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.Msg;
import mellano.epi.lock.message.ExplicitLockMessage;
import mellano.epi.lock.message.MessageAgent;
import mellano.epi.lock.message.Messenger;
import mellano.epi.lock.message.UnlockMessage;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.IllegalConcurrencyException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *  Request contains all necessary data to communicate over the network.
 *  It contains Lockable, LockType data and the destination RemoteProcess.
 */

public class Request implements MessageContainer, MessageWriter {
    static private final Log log=LogManagerFactory.get().find(Request.class);
    /**
     * Maps the Integer session id to its live Request; creation checks and inserts while holding
     * this map's lock so two requests can't claim one id, while lookups by id and the snapshot
     * methods read it without that lock.
     */
    static protected final Map sessionRequests=JdkCompatibilityHelperFactory.get().createConcurrentReaderHashMap();
    static private final MutableUnsignedInteger currRequestId=new MutableUnsignedInteger();

    static private Object recoveryMonitor=new Object();

    /**
     * Length in milliseconds of one wait slice in waitForResponse and the whole wait when it is
     * given zero; setMinWaitingTime keeps it at 1 or more.
     */
    static private int minWaitingTime=30000;

    protected volatile boolean responseFlag=false;
    /**
     * Reset to -32768 by refresh, the lowest short value.
     */
    protected volatile short lastMsgId=-32768;
    private long    lastCIMidTime=0;
    protected final Integer requestorId_;
    protected final String requestName;

    protected volatile boolean isWaiting=false;
    protected RemoteProcess remoteProcess=null;
    /**
     * -1 means no type set yet; permitSending compares it with the unlock message id and preWrite
     * with the explicit lock message id.
     */
    protected volatile byte messageType=-1;
    protected Lockable lockable=null;
    protected Collection lockables=null;
    protected LockType lockType=null;
    /**
     * Changed through setRequestStatus, except that refresh resets it to free and removeRequest
     * writes terminated directly, since the transition table rejects terminated.
     */
    protected RequestStatus status=RequestStatus.freeCN;
    protected final EpiSessionContext requestSession;
    protected LockStatus errorType=LockStatus.nullCN;

    protected final Message message=new Message();
    protected long startTm=0;
    /**
     * Stamp from activateRequest that a response must echo to be accepted; 0 after refresh, so no
     * response matches an unused request.
     */
    protected long syncId=0;

    // Per-thread nesting counter of lock service areas
    private static ThreadLocal lockServerArea=new ThreadLocal();
    private Messenger response=null;
    
    /**
     * Only the Boolean.TRUE instance counts as entering, because the check compares references;
     * any other value leaves one level. Entering twice and leaving twice counts 1, 2, 1, 0, and at
     * 0 the thread-local is cleared so isLockServiceSession reports false; leaving with no counter
     * does nothing.
     */
    public static void setLockServiceArea(Boolean val) {
        MutableInteger isLS=(MutableInteger)lockServerArea.get();
        if(val==Boolean.TRUE) {
            if(isLS==null) {
                isLS=new MutableInteger(1);
                lockServerArea.set(isLS);
            } else
                isLS.inc();
        } else if(isLS!=null) {
            isLS.decr();
            if(isLS.intValue()==0) lockServerArea.set(null);
        }
    }
    
    /**
     * Has no session, so it is never registered in sessionRequests, carries id -1, and
     * isValidRequest always reports true for it.
     */
    public Request() {
        super();
        requestSession=null;
        requestName="Request[UNKNOWN]";
        requestorId_=JdkCompatibilityHelperFactory.get().makeInteger(-1);
    }

    /**
     * Throws IllegalConcurrencyException when another Request already holds this session's id, so
     * a session must remove its old request before creating a new one.
     */
    public Request(EpiSessionContext i_session) {   
        if(i_session==null)  
            throw new LockContractException(Msg.def.get(Msg.expSessionIsNullCN));
        requestSession=i_session;
        requestorId_=JdkCompatibilityHelperFactory.get().makeInteger(i_session.getSessionId().getId());
        requestName="Request["+requestorId_.toString()+"]";
        synchronized(sessionRequests) {
        Request keyHolder=(Request)sessionRequests.get(requestorId_);
        if(keyHolder!=null)
            throw new IllegalConcurrencyException(Msg.def.get(Msg.expSessionRequestCreationCN, 
                i_session.toString(), 
                requestorId_.toString(),
                keyHolder.requestSession.toString()));
        sessionRequests.put(requestorId_,this);
        }
    }

    /**
     * Runs before write: a request whose session is no longer valid may still send only an unlock
     * message, and an explicit lock is refused once the sender has been interrupted, before any
     * bytes go out.
     */
    public void preWrite(boolean isInterrupted) throws LockException {
        if (! permitSending()) {
            throw new LockException(Msg.def.get(Msg.expInvalidRequestCN, toString(),String.valueOf(getRequestSession())));
        }
        if(isInterrupted && messageType==ExplicitLockMessage.messageId) {
            throw new LockInterruptedException(Msg.def.get(Msg.expInterruptedLockRequestCN, toString()));
        }
    }

    /**
     * Frames the message as a 4-byte big-endian length followed by that many bytes, so a 12-byte
     * message puts 16 bytes on the stream, then flushes.
     */
    public void write(RemoteProcess rp, DataOutputStream dout) throws IOException {
        int sz=message.getSize();
        dout.writeInt(sz);
        dout.write(message.getMessage(),0,sz);
        dout.flush();
    }

    /**
     * A successful send moves preSend to postSend; setRequestStatus demands preSend here, so
     * postWrite raises LockException for a request that skipped setLockInfo. Only after this step
     * can a response match.
     */
    public void postWrite(boolean status) throws LockException {
        if(status) setRequestStatus(RequestStatus.postSendCN);
    }

    public boolean lockForWrite() {
        return true;
    }

    public byte[] getData() {
        return message.getMessage();
    }

    public int getDataSize() {
        return message.getSize();
    }

    
    /**
     * Message use and release are done under this request's monitor, the same lock that refresh
     * holds when it resets the message.
     */
    synchronized public void useMessage() {
        message.useMessage();
    }

    synchronized public boolean releaseMessage(boolean forceRelease) {
        boolean res=message.releaseMessage(forceRelease);
        return res;
    }    
    
    public Message getMessage() {
    	return message;
    }

	/**
	 * Get an information, if the current thread is inside a LockService area
	 * @return Is current Session the LockService one
	 */
	public static boolean isLockServiceSession() {
		// A thread counts as inside the area while its nesting counter from setLockServiceArea is
		// above zero.
		MutableInteger isLS=(MutableInteger)lockServerArea.get();
		return isLS!=null && isLS.intValue()>0;
	}
    
    /**
     * Get copy of all requests now performed by the lock server.
     * @return sessionRequests
     */
    public static Collection getRequests() {
        // Non-synchronized!!!
        return new ArrayList(sessionRequests.values());
    }
    
    /**
     * Create a new request for the given session.
     **/    
    public static Request create(EpiSessionContext i_session) {
        return new Request(i_session);
    }

    /**
     * Stop and notify all waiting requests.
     * Awake any waiting request, when it will be necessary to stop the client
     * endpoint. It will be used to end the client side in application's
     * stop and before reconnect after break connection.
     */
    public static void stopAllRequests() {
        // Works on a snapshot so the map may change meanwhile. Clearing isWaiting under each
        // monitor and notifying makes any waitForResponse loop exit; it then returns true if a
        // response has arrived, and otherwise moves the request to interrupted unless it was
        // terminated.
        List col=new ArrayList(sessionRequests.values());
        for(int i=0,n=col.size();i<n;i++) {
            Request r=(Request)col.get(i);
            if(r==null) continue;
            synchronized(r) {
                r.isWaiting=false;
                r.notifyAll();
            }
        }
    }

    /**
     * Global minimum time to wait for the server response to lock requests.
     * Values below 1 are replaced by 1.
     */
    public static void setMinWaitingTime(int msecs) {
        // For example 0 or -5 both give 1, so a wait slice is never zero, which Object.wait would
        // treat as unbounded.
        if(msecs>0)
            minWaitingTime=msecs;
        else
            minWaitingTime=1;
    }

    public static int getMinWaitingTime() {
        return minWaitingTime;
    }

    public String toString() {return requestName;}

    public EpiSession getRequestSession() {return requestSession;}

    /**
     * Return true if this request is still active
     */
    public boolean isValidRequest() {
        // A request without a session counts as valid.
        return (requestSession==null)||requestSession.isValidSession();
    }    
    
    /**
     * Return true if sending is acceptable for this request, even with an invalid session
     */
    public boolean permitSending() {
        // Unlock messages may still go out for a session that has become invalid.
        return isValidRequest() || 
                messageType == UnlockMessage.messageId;
    }    
    
    public long getSyncId() {return syncId;}

    public int getRequestId() {return requestorId_.intValue();}

    /** 
     * Stamp this request with a new sync id and return its request id.
     * NB! Must be synchronized in the outer function call
     */
    public final int activateRequest() {
        // The stamp is the current time in milliseconds, so a late response that carries the stamp
        // of an earlier use of this request is rejected when matched against the new one. The
        // caller must hold this request's monitor.
        syncId=System.currentTimeMillis();
        return requestorId_.intValue();
    }    
    
    /** Find request by its RequestId and a timestamp.
     *  The request is only returned when the timestamp matches the request's
     *  sync field and request's status is postSendCN.
     */    
    public static Request findRequestById(int requestId, long tm) {
        // The id lookup takes no lock; the stamp and status check runs under the request's
        // monitor. A mismatch, such as stamp 1000 against syncId 2000 or a status other than
        // postSend, logs a warning and gives null. The status can change once the monitor is
        // released.
        Request rq=(Request)sessionRequests.get(JdkCompatibilityHelperFactory.get().makeInteger(requestId));
        if(rq!=null) {
            synchronized(rq) {
                if(rq.syncId != tm || rq.status!=RequestStatus.postSendCN) {
                    if(log.canLogWarning()) {
                        log.warning(Msg.def.get(Msg.warningInvalidRequestCN, rq.toString(),""+rq.syncId,rq.getRequestStatus().toString(),""+tm));
                    }
                    return null;
                }    
            }
            return rq;
        }    
        return null;
    }

    /**
     * Awake the request when a response message was returned.
     * This function first checks the sync number (returned in the message)
     * and the state of the Request.
     */
    public static boolean notifyWaitingLockRequest(int requestId, long tm, Messenger _response) {
        // On a match under the monitor, status becomes hasResponse, the response message is marked
        // used so it stays valid until refresh force-releases it, and the waiter is woken. Stale
        // stamps, wrong states and any thrown error give false.
        Request rq=(Request)sessionRequests.get(JdkCompatibilityHelperFactory.get().makeInteger(requestId));
        if(rq!=null) {
            try {
                synchronized(rq) {
                    // Ignore responses that don't match the current sync id and state
                    if(rq.syncId != tm || rq.status!=RequestStatus.postSendCN) {
                        if(log.canLogWarning()) {
                            log.warning(Msg.def.get(Msg.warningInvalidRequestCN, rq.toString(),""+rq.syncId,rq.getRequestStatus().toString(),""+tm));
                        }
                        return false;
                    } else {
                        rq.setRequestStatus(RequestStatus.hasResponseCN);
                        _response.useMessage();
                        rq.response=_response;
                        rq.notifyAll();
                    }    
                }
                return true;
            } catch(Throwable e) {
                // Any failure is logged and reported as not delivered
                if(log.canLogError()) {
                    log.error(Msg.def.get(Msg.expMessageFailureCN,"2",_response.toString()),e);
                }
                return false;
            }
        } else
            return false;
    }

    public Messenger getResponse() {return response;}

    public static Collection getWaitingRequests() {
        // Non-synchronized method
        return Collections.unmodifiableCollection(sessionRequests.values());
    }

    /**
     * The map entry is removed under the monitor of the given request and the mapped object is the
     * one returned; null when the id was already gone. The removed request is marked terminated
     * and any waiter is woken, so waitForResponse returns false without moving it to interrupted.
     */
    public static Request removeRequest(Request request) {
        if(request!=null) {
            synchronized(request) {
                request=(Request)sessionRequests.remove(request.requestorId_);
                if(request==null) return null;
                request.status=RequestStatus.terminatedCN;
                if(request.status!=RequestStatus.freeCN) {
                    request.isWaiting=false;
                    request.notifyAll();
                }    
                return request;
            }
        }   
        return null;
    }
    
    public static Request removeRequest(int requestId) {
        // Gives null when no request is registered under this id.
        return removeRequest((Request)sessionRequests.get(JdkCompatibilityHelperFactory.get().makeInteger(requestId)));
    }    

    /**
     *  Reset the request to the free state so it can be reused.
     */
    public synchronized void refresh() {
        // Returns the request to free so setLockInfo can run again; the map entry, isWaiting and
        // startTm are kept, and a held response is force-released before being dropped.
        status=RequestStatus.freeCN;
        responseFlag=false;
        lastMsgId=-32768;
        lastCIMidTime=0;
        remoteProcess=null;
        lockables=null;
        lockable=null;
        lockType=null;
        messageType=-1;
        errorType=LockStatus.nullCN;
        syncId=0;
        if(response!=null) {
            response.releaseMessage(true);
            response=null;
        }    
        message.refresh();
    }

    //Request status

    public synchronized RequestStatus getRequestStatus() {return status;}

    /**
     * Transition table: free is reachable from any state; preSend only from free; postSend only
     * from preSend; hasResponse, interrupted and expired only from postSend. Any other target,
     * terminated included, raises LockContractException. For example, going from free straight to
     * postSend raises LockException.
     */
    public synchronized void setRequestStatus(RequestStatus i_status) throws LockException {
        if(log.canLogDebug())
            log.debug("Request.setRequestStatus() :"+toString()+" has the status - "+status+", the new status - "+i_status+"( "+Thread.currentThread().toString()+").");
        switch(i_status.getValue()) {
            case RequestStatus.freeEnumValCN :
                status=RequestStatus.freeCN;
                break;
            case RequestStatus.interruptedEnumValCN :
                if(status!=RequestStatus.postSendCN)
                    throw new LockException(Msg.def.get(Msg.expBadRequestStatusCN,status.toString(),toString(),i_status.toString()));
                status=RequestStatus.interruptedCN;
                break;
            case RequestStatus.expiredEnumValCN :
                if(status!=RequestStatus.postSendCN)
                    throw new LockException(Msg.def.get(Msg.expBadRequestStatusCN,status.toString(),toString(),i_status.toString()));
                status=RequestStatus.expiredCN;
                break;
            case RequestStatus.preSendEnumValCN :        
                if(status!=RequestStatus.freeCN)
                    throw new LockException(Msg.def.get(Msg.expBadRequestStatusCN,status.toString(),toString(),i_status.toString()));
                status=RequestStatus.preSendCN;
                break;
            case RequestStatus.postSendEnumValCN :                
                if(status!=RequestStatus.preSendCN)
                    throw new LockException(Msg.def.get(Msg.expBadRequestStatusCN,status.toString(),toString(),i_status.toString()));
                status=RequestStatus.postSendCN;
                break;
            case RequestStatus.hasResponseEnumValCN :        
                if(status!=RequestStatus.postSendCN)
                    throw new LockException(Msg.def.get(Msg.expBadRequestStatusCN,status.toString(),toString(),i_status.toString()));
                status=RequestStatus.hasResponseCN;
                break;

                default:
                    throw new LockContractException(Msg.def.get(Msg.expBadRequestStatusCN,status.toString(),toString(),i_status.toString()));
        }
    }

    public LockStatus getErrorType() {
        return errorType;
    }

    public void setErrorType(LockStatus newVal) {
        errorType=newVal;
    }
    
    // Lockable,Collection,LockType
    public synchronized void setLockInfo(Collection objs,Lockable obj,LockType lockType) throws LockException {
        // Requires status free, so a request has to be refreshed after a previous cycle before new
        // lock data can be set.
        setRequestStatus(RequestStatus.preSendCN);
        this.lockables=objs;
        this.lockable=obj;
        this.lockType=lockType;
    }

    public LockType getLockType() {return lockType;}

    public Lockable getLockable() {return lockable;}

    public Collection getLockables() {return lockables;}

    public boolean getResponseStatus() {return responseFlag;}

    public void setResponseStatus(boolean responseFlag) {this.responseFlag=responseFlag;}

    public short getLastMessageId() {return lastMsgId;}

    public void setLastMessageId(short lastMsgId) {this.lastMsgId=lastMsgId;}

    public long getLastMessageIdTime() {return lastCIMidTime;}

    public void setLastMessageIdTime(long nanoTime) {lastCIMidTime=nanoTime;}

    public synchronized RemoteProcess getRemoteProcess() {return remoteProcess;}

    public synchronized void setMessageType(byte i_messageType) {messageType=i_messageType;}

    public synchronized byte getMessageType() {return messageType;}

    public synchronized void setRemoteProcess(RemoteProcess process) {remoteProcess=process;}

    // waitForResponse mechanism

    public synchronized void stopWaiting() {
        isWaiting=false;
    }

    public synchronized void startWaiting() throws LockException {
        // waitForResponse sets this flag itself and throws if it is already set, so calling
        // startWaiting before it makes that wait fail.
        if(isWaiting) throw new LockException(Msg.def.get(Msg.expRequestInUseCN,toString()));
        isWaiting=true;
    }

    public boolean isWaiting() {return isWaiting;}

    /* Wait for the response to this Request.
     * Method waits for a given msecs time or until interrupted by server or session.
     * @param msecs timeout in milliseconds. Zero waits for the minimum waiting time,
     * a negative value waits until the request is stopped or answered.
     * @return true if a response arrived
     * @exception LockException see body
     */
    public boolean waitForResponse(int msecs) throws LockException {
        // loopTm is the current slice and remainedTm the budget left. With msecs 45000 and a 30000
        // slice, the first wait leaves 15000, the slice shrinks to 15000, and the next wait uses
        // up the budget and ends the loop. A negative msecs repeats full slices until the status
        // changes, the flag is cleared or the session becomes invalid.
        int loopTm=minWaitingTime,remainedTm=msecs;
        synchronized(this) {
            if(isWaiting)
                throw new LockException(Msg.def.get(Msg.expRequestInUseCN, toString()));
            isWaiting=true;
            Throwable waitError=null;
            try {
                long currTm,startTm=System.currentTimeMillis();

                // Waiting starts only for a sent request of a valid session; otherwise control
                // goes straight to the outcome checks below.
                if(status==RequestStatus.postSendCN && isValidRequest()) {
                    do {
                        this.wait(loopTm);
                        // Any status change ends the wait, whether a response, a termination or an
                        // external state change.
                        if(status!=RequestStatus.postSendCN) break;
                        if(msecs==0) {
                            currTm=System.currentTimeMillis();
                            // For zero, an early wakeup only shortens the slice, so the total wait
                            // stays near minWaitingTime.
                            if((loopTm-=(currTm-startTm))<=0) break;
                            startTm=currTm;
                        } else
                            if(msecs>0) {
                                currTm=System.currentTimeMillis();
                                if((remainedTm-=(currTm-startTm))<=0) break;
                                if(remainedTm<loopTm) loopTm=remainedTm;    
                                startTm=currTm;
                            }    
                    } while(isWaiting && isValidRequest());
                }
            } catch(Throwable any) {
                // Reached mainly when wait is interrupted. A response that has already arrived
                // still gives true; otherwise the request is moved to interrupted where the
                // transition table allows, and a LockInterruptedException wraps the cause.
                waitError=any;
                if(isWaiting) {
                    isWaiting=false;
                    if(status == RequestStatus.hasResponseCN) return true;
                    setErrorType(LockStatus.waitErrorCN);
                    if(waitError==null) {
                        setRequestStatus(RequestStatus.expiredCN);
                        throw new LockTimeoutException(Msg.def.get(Msg.expRequestWaitingFailureCN, toString(),MessageAgent.getMessageTypeName(messageType),""+msecs));
                    }
                } else {
                    if(status == RequestStatus.hasResponseCN) return true;
                    if(status != RequestStatus.terminatedCN) setRequestStatus(RequestStatus.interruptedCN);
                    if(log.canLogWarning()) {
                        log.warning(Msg.def.get(Msg.warningStopRequestWaitCN,toString(),""+messageType));
                    }
                } 
                if(waitError!=null) {
                    if(status != RequestStatus.terminatedCN && status != RequestStatus.interruptedCN) setRequestStatus(RequestStatus.interruptedCN);
                    throw new LockInterruptedException(Msg.def.get(Msg.expInterruptedWaitCN, Thread.currentThread().getName(), toString()),waitError);
                }    
                return false;
            }
    
            // A flag still set means the loop ended by timeout, status change or an invalid
            // session rather than by an external stop. Unless a response arrived, the request is
            // marked expired with error type waitError, and a LockTimeoutException reports the
            // message type and the requested milliseconds.
            if(isWaiting) {
                isWaiting=false;
                if(status == RequestStatus.hasResponseCN) return true;
                setErrorType(LockStatus.waitErrorCN);
                if(waitError==null) {
                    setRequestStatus(RequestStatus.expiredCN);
                    throw new LockTimeoutException(Msg.def.get(Msg.expRequestWaitingFailureCN, toString(),MessageAgent.getMessageTypeName(messageType),""+msecs));
                }
            } else {
                if(status == RequestStatus.hasResponseCN) return true;
                // The flag was cleared by stopWaiting, stopAllRequests or removeRequest. A response
                // that already arrived is returned; otherwise the request becomes interrupted unless
                // it was terminated, and false is returned.
                if(status != RequestStatus.terminatedCN) setRequestStatus(RequestStatus.interruptedCN);
                if(log.canLogWarning()) {
                    log.warning(Msg.def.get(Msg.warningStopRequestWaitCN,toString(),""+messageType));
                }
            } 
            if(waitError!=null) {
                if(status != RequestStatus.terminatedCN) setRequestStatus(RequestStatus.interruptedCN);
                throw new LockInterruptedException(Msg.def.get(Msg.expInterruptedWaitCN, Thread.currentThread().getName(), toString()),waitError);
            }    
            return false;
        }
    }
    
    public long getStartTime() {return startTm;}
    
    public void setStartTime(long value) {startTm=value;}

}
