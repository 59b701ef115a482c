/*
 * Asks the lock server for the sessions that own a lock and carries the answer back. On the
 * client, sendRequest writes the header, two flags, the process id and the lock's marshalled key,
 * sends the request and blocks until receiveResponse matches the reply by request id and sync id
 * and wakes it. On the server, receiveRequest either answers at once through the first
 * sendResponse or, when another lock manager owns the lock, registers the messenger with that
 * owner and forwards the query. The owner's reply is later relayed with the second sendResponse.
 * Offsets in both directions build on the header constants of MessageAgent.
 */
package mellano.epi.lock.message;

import mellano.epi.lock.LockContractException;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Msg;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.server.ServerLockable;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.lock.util.Request;
import mellano.epi.lock.util.RequestStatus;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSession;

import java.util.Set;
import java.util.TreeSet;

/**
 * LockOwnerFromLSMessage returns the owners of a lock
 *
 *             size               position
 * --------------------------------------------------------
 * type        [-- 1 - byte       0                 --]
 * requestId   [-- 4 - int        1                 --]
 * syncId      [-- 8 - long       5                 --]
 * takeStack   [-- 1 - boolean    13                --]
 * saveAll     [-- 1 - boolean    14                --] request
 * dlmId       [-- 19 - string    15                --]
 * marshKey    [-- N - key        34                --]
 *
 *             size               position
 * --------------------------------------------------------
 * type        [-- 1 - byte       0                 --]
 * requestId   [-- 4 - int        1                 --]
 * syncId      [-- 8 - long       5                 --]
 * status      [-- 1 - byte       13                --]
 * data_len    [-- 4 - int        14                --] response
 * data         -- N              18                --]
 */
public class LockOwnerFromLSMessage {
  private final static Log log = LogManagerFactory.get().find(LockOwnerFromLSMessage.class);

  /**
   * Used both as the type byte written at offset 0 and as the row index into MessageAgent's
   * statistics arrays, so it must stay below their 20 rows.
   */
  public final static byte messageId = 17;

  /**
   * Initial message size, set before the fields are written; it equals the offset of the process
   * id field, after type, request id, sync id and the two flag bytes (1+4+8+1+1).
   */
  private final static int requestStartLenCN = 15;
  /**
   * Offset of the response payload: the 13 header bytes plus the status byte. It holds either the
   * owner count or, for status 2, the error text.
   */
  private final static int responseLenCN = 14;
  /**
   * Offset 14, the byte after the take-stack flag at 13.
   */
  final static int saveAllLocksPosCN = MessageAgent.lockTypePosCN + 1;
  final static int dlmIdPosCN = requestStartLenCN;
  final static int dlmIdSizeCN = 19;
  /**
   * Offset 34 (15 + 19), where the marshalled key starts; it runs to the end of the request.
   */
  final static int lockablePosCN = LockOwnerFromLSMessage.dlmIdPosCN + LockOwnerFromLSMessage.dlmIdSizeCN;

  /**
   * Offset 17, the last byte of the 4-byte owner count at 14; the first owner record starts one
   * byte later, at 18.
   */
  private final static int ownersPosCN = responseLenCN + 3;

  private LockOwnerFromLSMessage() {
    // not to be instantiated
  }
  /**
   * send request - called from client
   *
   * @param request
   * @param remoteProcess
   * @param takeThreadStack
   * @param saveAllLocks
   * @param waitingTime
   * @throws LockException
   */
  public static Set<EpiSession> sendRequest(Request request, RemoteProcess remoteProcess, boolean takeThreadStack,
      boolean saveAllLocks, int waitingTime) throws LockException {
    if (MessageAgent.hasStatistics) {
      request.setStartTime(System.currentTimeMillis());
    }
    Set<EpiSession> owners = null;
    boolean success = false;
    try {
      // The returned id is what receiveResponse later uses, together with the sync id, to find
      // this waiting request.
      int requestId = request.activateRequest();

      request.setRemoteProcess(remoteProcess);
      request.setMessageType(LockOwnerFromLSMessage.messageId);
      Message message = request.getMessage();

      message.setSize(LockOwnerFromLSMessage.requestStartLenCN);
      // fill message data
      message.addByte(LockOwnerFromLSMessage.messageId, MessageAgent.typePosCN);
      message.addInt(requestId, MessageAgent.requestPosCN);
      message.addLong(request.getSyncId(), MessageAgent.syncIdPosCN);
      message.addBoolean(takeThreadStack, MessageAgent.lockTypePosCN);
      message.addBoolean(saveAllLocks, LockOwnerFromLSMessage.saveAllLocksPosCN);
      message.addString(remoteProcess.getProcessId(), LockOwnerFromLSMessage.dlmIdPosCN);
      message.addBytes(request.getLockable().getMarshalledKey(), LockOwnerFromLSMessage.lockablePosCN);

      // send the request
      remoteProcess.getSenderPool().getSender().send(request);

      // wait for response/...
      request.waitForResponse(waitingTime);
      boolean lockStatus = true;
      // Any other status, such as a wait that ends without a reply, skips parsing and returns
      // null, with success left false for the statistics.
      if (request.getRequestStatus() == RequestStatus.hasResponseCN) {
        Messenger messenger = request.getResponse();
        if (messenger == null) {
          throw new LockContractException(Msg.def.get(Msg.expNullArgCN, "Messenger"));
        }
        // The status shares offset 13 with the request's take-stack flag. Only 2 is treated as an
        // error; 1 and 3 both go on to read the owner count.
        byte status = messenger.getByte(MessageAgent.lockTypePosCN);
        // status 2: error text follows the status byte
        if (status == 2) {
          String msgHeader = Msg.def.get(Msg.lockServerErrorCN);
          // The text runs from offset 14 to the end, so a 20-byte response yields 6 bytes of text.
          String errorMsg = messenger.getString(LockOwnerFromLSMessage.responseLenCN, messenger.getSize() - LockOwnerFromLSMessage.responseLenCN);
          throw new LockException(Msg.def.get(Msg.expLockOwnerFailureCN, msgHeader, request.getLockable().toString(), errorMsg));
        }
        // A count of zero, as sent when the server answers by itself, leaves owners null rather
        // than an empty set.
        int ownersSize = messenger.getInt(LockOwnerFromLSMessage.responseLenCN);
        if (ownersSize > 0) {
          // Sessions are ordered and deduplicated by LockUtility.sessionComparatorCN, so two
          // records the comparator deems equal give one entry.
          owners = new TreeSet<EpiSession>(LockUtility.sessionComparatorCN);
          int startPos = LockOwnerFromLSMessage.ownersPosCN + 1;
          try {
            // Each record is a 4-byte length followed by that many object bytes. For example,
            // lengths 40 and 52 put the first object at 22, the second length at 62 and the second
            // object at 66.
            for (int i = 0; i < ownersSize; i++) {
              int objSize = messenger.getInt(startPos);
              startPos += 4;
              EpiSession session = (EpiSession) messenger.getObject(startPos, objSize);
              startPos += objSize;
              owners.add(session);
            }
          } catch (Throwable any) {
            any.printStackTrace(System.out);
            String msgHeader = Msg.def.get(Msg.lockClientErrorCN);
            throw new LockException(Msg.def.get(Msg.expLockOwnerFailureCN, msgHeader, request.getLockable().toString(), any
                .getLocalizedMessage()), any);
          }
        }
        success = true;
      }
    }
    finally {
      // Recorded in finally so that exceptions and waits without a reply are counted too, as
      // failures.
      if (MessageAgent.hasStatistics) {
        MessageAgent.clientStatisics(LockOwnerFromLSMessage.messageId, System.currentTimeMillis() - request
            .getStartTime(), success);
      }
    }

    return owners;
  }

  /**
   * Returns false only when the query was forwarded to the owning lock manager;
   * handleClientMessage then passes false to releaseMessage, because the registered messenger is
   * needed again for the relayed reply.
   */
  public static boolean receiveRequest(ServerMessenger messenger) throws LockException {
    if (MessageAgent.hasStatistics) {
      messenger.setStartTime(messenger.getReceivingTime());
    }
    byte[] rightMsg = null;
    // Status 3 remains when no server lockable is found for the key at offset 34, 1 means answered
    // here, and 2 means failure.
    byte status = 3;
    int reqId = -1;
    String requestorId = null;
    LockServerSessionContext remoteDLM = null;
    try {
      ServerLockable lockable = messenger.getLockable(LockOwnerFromLSMessage.lockablePosCN);
      // check lock status
      if (lockable != null) {
        remoteDLM = (LockServerSessionContext) lockable.getServerLock().getOwner();
        LockServerSessionContext requestor = (LockServerSessionContext) messenger.getRemoteProcess();
        // send request to the dlm
        if (remoteDLM != null && !requestor.equals(remoteDLM)) {
          reqId = messenger.getInt(MessageAgent.requestPosCN);
          requestorId = requestor.getLockManagerId();
          // Registered before forwarding, so the owner's reply can find this messenger by
          // requestor id and request id.
          remoteDLM.registerServerMessenger(requestorId, reqId, messenger);
          LockOwnerFromDLMMessage.sendRequest(remoteDLM, messenger);
          return false;
        }
        else {
          status = 1;
        }
      }
    }
    catch (Throwable ex) {
      String msg = MessageAgent.getMessageLogError(false, messageId, requestorId, messenger, ex);
      if (log.canLogError()) {
        log.error(msg, ex);
      }
      // Undoes the registration after a failed forward. If the failure came before they were read,
      // reqId is still -1 and requestorId null.
      if (remoteDLM != null) {
        remoteDLM.unregisterServerMessenger(requestorId, reqId);
      }
      String errMsg = ex.getLocalizedMessage();
      if (errMsg == null) {
        errMsg = ex.toString();
      }
      rightMsg = errMsg.getBytes();
      status = 2;
      ex.printStackTrace(System.out);
    }

    // On error the reply carries the text as payload; in every other case it carries a zero owner
    // count.
    sendResponse(messenger, status, rightMsg);
    if (MessageAgent.hasStatistics) {
      MessageAgent.serverStatisics(messageId, System.currentTimeMillis() - messenger.getStartTime(), true);
    }
    return true;
  }

  /**
   * Reuses the request messenger for the reply: only the status at 13 and the payload from 14 are
   * written here. For example, status 1 with no text gives size 18 with a zero count at 14, and
   * status 2 with 3 bytes of text gives size 17.
   */
  public static void sendResponse(ServerMessenger messenger, byte status, byte[] rightMessage) throws LockException {
    RemoteProcess requestor = messenger.getRemoteProcess();
    int rightSz;
    if (rightMessage == null) {
      // room for a zero owners count
      rightSz = 4;
    }
    else {
      rightSz = rightMessage.length;
    }
    messenger.setSize(LockOwnerFromLSMessage.responseLenCN + rightSz, true);
    messenger.addByte(status, MessageAgent.lockTypePosCN);
    if (rightMessage != null) {
      messenger.addBytes(rightMessage, LockOwnerFromLSMessage.responseLenCN);
    }
    else {
      messenger.addInt(0, LockOwnerFromLSMessage.responseLenCN);
    }
    requestor.getSenderPool().getSender().send(messenger);
  }

  /**
   * this method sends the response held in the fromMessenger through the toMessenger.
   */
  public static void sendResponse(ServerMessenger fromMessenger, ServerMessenger toMessenger) throws LockException {
    // The owning manager's reply holds its status at offset 34 and its payload from 35 on; a
    // 60-byte reply gives 25 payload bytes and a 39-byte response.
    int rightSize = fromMessenger.getSize() - (LockOwnerFromLSMessage.lockablePosCN + 1);
    toMessenger.setSize(LockOwnerFromLSMessage.responseLenCN + rightSize, true);

    byte status = fromMessenger.getByte(LockOwnerFromLSMessage.lockablePosCN);
    toMessenger.addByte(status, MessageAgent.lockTypePosCN);

    // actually copy bytes
    fromMessenger.copyBytes(toMessenger.getMessage(), LockOwnerFromLSMessage.responseLenCN, LockOwnerFromLSMessage.lockablePosCN + 1, rightSize);

    RemoteProcess requestor = toMessenger.getRemoteProcess();
    requestor.getSenderPool().getSender().send(toMessenger);
  }

  /**
   * receiveResponse: wakes up the request waiting for this response.
   *
   * @param messenger Messenger
   * @return boolean true if no request was waiting for the response
   */
  public static boolean receiveResponse(Messenger messenger) {
    // Returns true when no waiting request matches the id pair, so handleServerMessage releases
    // the messenger. Returns false when a waiting request has taken it as its response.
    int requestId = messenger.getInt(MessageAgent.requestPosCN);
    long syncId = messenger.getLong(MessageAgent.syncIdPosCN);
    if (!Request.notifyWaitingLockRequest(requestId, syncId, messenger)) {
      if (log.canLogWarning()) {
        log.warning(Msg.def.get(Msg.expFindRequestCN, "" + requestId, MessageAgent.getMessageTypeName(messageId), messenger
            .toString()));
      }
      return true;
    }
    else {
      return false;
    }
  }

}
