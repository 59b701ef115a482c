/*
 * Shared layer for the lock protocol's messages. It fixes the header offsets every message uses
 * (type, request id, sync id, then one type-specific byte), routes an incoming messenger by its
 * type byte to the matching message class, and keeps per-type timing statistics. The process
 * methods mark the messenger in use, handle a few types inline and queue the rest to the remote
 * process; the handle methods dispatch by type and release the messenger unless a receiver keeps
 * it. Message classes report their timings through clientStatisics and serverStatisics, which this
 * class aggregates and formats as text.
 */
package mellano.epi.lock.message;

import mellano.epi.lock.LockException;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.Msg;
import mellano.epi.lock.RemoteLockManager;
import mellano.epi.lock.client.ClientCacheInvAgent;
import mellano.epi.lock.client.ClientMessenger;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.Message;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * getMessageTypeName(messageType) returns message name by it's id.
 * processClientMessage(messenger) processes one message received from a client.
 * handleClientMessage(messenger) handles one message received from a client.
 * processServerMessage(messenger) processes one message received from the server.
 * handleServerMessage(messenger) handles one message received from the server.
 * resetClientStatistics()
 * resetServerStatistics()
 * displayClientStatistics()
 * displayServerStatistics()
 * getMarshalledKeys(message, lockables)
 * clientStatisics(messageType), serverStatisics(messageType) - called by appropriate *Message classes each time a statistic has been measured.
 * getMessageLogError(isDlmSide, messageType, dlmId, messenger, error) - returns the log error message for a failed message
 */
public class MessageAgent {

  private final static Log log = LogManagerFactory.get().find(MessageAgent.class);
  /**
   * Column width for the statistics report, parsed from message text when the class loads; a
   * non-numeric value makes class initialization fail.
   */
  private final static int fieldLenCN = Integer.parseInt(Msg.def.get(Msg.requestStatsLenCN));

  /**
   * Checked by the message classes before they time a request; when it is false, the display
   * methods return the empty-statistics text.
   */
  public static boolean hasStatistics = true;

  public final static int typePosCN = 0;
  public final static int requestPosCN = typePosCN + 1;
  public final static int syncIdPosCN = requestPosCN + 4;
  /**
   * Offset 13, the first byte after the 13-byte header of type (1), request id (4) and sync id
   * (8). Each message type gives it its own meaning, such as a flag in a request or the status in
   * a reply.
   */
  public final static int lockTypePosCN = syncIdPosCN + 8;

  // minimal length of marshalled key (for checking the messages)
  final static int minMarshalledKeyLenCN = 9;

  // per message type: min, max, sum, successes, failures, mean, sum of squared deviations
  final static double[][] clientStatistics = new double[20][6 + 1];
  /**
   * Rows are indexed directly by message id, so every id passed to the statistics methods must be
   * below 20.
   */
  final static double[][] serverStatistics = new double[20][6 + 1];
  /**
   * Matches the row count of both statistics arrays.
   */
  final static int maxTypesCN = 20;

  static {
    for (int i = 0; i < clientStatistics.length; i++) {
      double[] st = clientStatistics[i];
      // Min starts at Long.MAX_VALUE so that the first sample always replaces it.
      st[0] = Long.MAX_VALUE;
      st[1] = 0.0;
      st[2] = 0.0;
      st[3] = 0.0;
      st[4] = 0.0;
      st[5] = 0.0;
      st[6] = 0.0;
      // Server rows are filled in the same loop, which relies on both arrays having the same
      // length.
      st = serverStatistics[i];
      st[0] = Long.MAX_VALUE;
      st[1] = 0.0;
      st[2] = 0.0;
      st[3] = 0.0;
      st[4] = 0.0;
      st[5] = 0.0;
      st[6] = 0.0;
    }
  }

  private MessageAgent() {
  }

  public static void processClientMessage(Messenger messenger) throws LockException {
    boolean withRelease = true;
    // Marks the message in use before it is read; releaseMessage in finally runs only when the
    // type was handled here.
    messenger.useMessage();
    try {
      byte type = messenger.getByte(typePosCN);
      switch (type) {
        // get property value
        case AppConfigMessage.messageId:
          AppConfigMessage.receiveRequest((ServerMessenger) messenger);
          break;
          // recovery
        case RecoveryLockMessage.messageId:
          RecoveryLockMessage.receiveRequest((ServerMessenger) messenger);
          break;
        default:
          // Queued messengers stay in use and are not released here.
          withRelease = false;
          messenger.queue();
      }
    }
    finally {
      if (withRelease) {
        messenger.releaseMessage(true);
      }
    }
  }

  public static void handleClientMessage(ServerMessenger messenger) throws LockException {
    boolean withRelease = true;
    try {
      byte type = messenger.getByte(typePosCN);
      switch (type) {
        // explicit lock
        case ExplicitLockMessage.messageId:
          ExplicitLockMessage.receiveRequest(messenger);
          break;
          // unlock
        case UnlockMessage.messageId:
          UnlockMessage.receiveRequest(messenger);
          break;
          // commit
        case CommitMessage.messageId:
          CommitMessage.receiveRequest(messenger);
          break;
          // get lock status
        case IsLockedMessage.messageId:
          IsLockedMessage.receiveRequest(messenger);
          break;
          // dlm error, then passed on to the remote method
        case LockErrorMessage.messageId:
          LockErrorMessage.receiveRequest(messenger);
          // refresh, process
        case RemoteMethodMessage.messageId:
          RemoteMethodMessage.receive(messenger);
          break;
          // heart beat
        case HeartbeatMessage.messageId:
          HeartbeatMessage.receive(messenger);
          break;
          // cancel lock request
        case CancelRequestMessage.messageId:
          CancelRequestMessage.receiveRequest(messenger);
          break;
          // lockOwnerFromLSm
        case LockOwnerFromLSMessage.messageId:
          // False when the lock query was forwarded to the owning manager; releaseMessage is then
          // called with false instead of true.
          withRelease = LockOwnerFromLSMessage.receiveRequest(messenger);
          break;
          // response of the dlm that owns the lock
        case LockOwnerFromDLMMessage.messageId:
          LockOwnerFromDLMMessage.receiveResponse(messenger);
          break;
          // forcefulUnlockRequestm
        case ForcefulUnlockMessage.messageId:
          ForcefulUnlockMessage.forwardRequest(messenger);
          break;
        default:
          // The finally block still calls releaseMessage(true) after this throw.
          throw new LockException(Msg.def.get(Msg.lockServerErrorCN) + Msg.def.get(Msg.expNotSupportedMsgTypeCN, "" + messenger.getByte(typePosCN), messenger.toString()));
      }
    }
    finally {
      // Unlike the other three dispatchers, this one always calls releaseMessage and passes the
      // flag, instead of skipping the call.
      messenger.releaseMessage(withRelease);
    }
  }

  public static void processServerMessage(Messenger messenger) throws LockException {
    boolean withRelease = true;
    messenger.useMessage();

    // Cast before the switch, so the remote process of any server message must be a
    // RemoteLockManager.
    RemoteLockManager remoteMng = (RemoteLockManager)messenger.getRemoteProcess();

    try {
      byte type = messenger.getByte(typePosCN);
      switch (type) {
        // Cache invalidation messages have their read counter traced with the short at offset 1,
        // and are then queued without release.
        case CacheInvMessage.messageId:
          // call cache remote lock managers messenger reading counter
          ( (ClientCacheInvAgent) remoteMng.getCacheInvAgent()).traceCIMreading(messenger.getShort(MessageAgent.
              requestPosCN));
          withRelease = false;
          messenger.queue();
          break;
          // get property value
        case AppConfigMessage.messageId:
          AppConfigMessage.receiveResponse(messenger);
          break;
          // recovery
        case RecoveryLockMessage.messageId:
          RecoveryLockMessage.receiveResponse(messenger);
          break;

        // The dedicated cache invalidation id is traced and queued the same way.
        case CacheInvMessage.dedicatedMessageId:
          // call cache remote lock managers messenger reading counter
          ( (ClientCacheInvAgent) remoteMng.getCacheInvAgent()).traceCIMreading(messenger.getShort(MessageAgent.
              requestPosCN));
          withRelease = false;
          messenger.queue();
          break;
        default:
          withRelease = false;
          messenger.queue();
          break;
      }
    }
    finally {
      if (withRelease) {
        messenger.releaseMessage(true);
      }
    }
  }

  /**
   * Several receivers return whether the messenger may be released, and false skips
   * releaseMessage. For example, LockOwnerFromLSMessage returns false once a waiting request has
   * taken the messenger as its response.
   */
  public static void handleServerMessage(ClientMessenger messenger) throws LockException {
    boolean withRelease = true;
    try {
      byte type = messenger.getByte(typePosCN);
      switch (type) {
        // explicit lock
        case ExplicitLockMessage.messageId:
          withRelease = ExplicitLockMessage.receiveResponse(messenger);
          break;
          // cache invalidation
        case CacheInvMessage.messageId:
          CacheInvMessage.receiveResponse(messenger);
          break;
          // commit
        case CommitMessage.messageId:
          withRelease = CommitMessage.receiveResponse(messenger);
          break;
          // get lock status
        case IsLockedMessage.messageId:
          withRelease = IsLockedMessage.receiveResponse(messenger);
          break;
          // dlm error
        case LockErrorMessage.messageId:
          LockErrorMessage.receiveRequest(messenger);
          break;
          // remote method message
        case RemoteMethodMessage.messageId:
          RemoteMethodMessage.receive(messenger);
          break;
          // heart beat
        case HeartbeatMessage.messageId:
          HeartbeatMessage.receive(messenger);
          break;
          // lockOwnerFromLSm response
        case LockOwnerFromLSMessage.messageId:
          withRelease = LockOwnerFromLSMessage.receiveResponse(messenger);
          break;
          // lock owner request for the dlm that owns the lock
        case LockOwnerFromDLMMessage.messageId:
          LockOwnerFromDLMMessage.receiveRequest(messenger);
          break;
          // forceful unlock
        case ForcefulUnlockMessage.messageId:
          ForcefulUnlockMessage.receiveRequest(messenger);
          break;
        default:
          // The messenger is still released after this throw, since withRelease is true.
          throw new LockException(Msg.def.get(Msg.lockClientErrorCN) + Msg.def.get(Msg.expNotSupportedMsgTypeCN, "" + messenger.getByte(typePosCN), messenger.toString()));
      }
    }
    finally {
      if (withRelease) {
        messenger.releaseMessage(true);
      }
    }
  }

    /**
     * Ids without a case, including statistics rows that no message uses, map to the
     * unknown-message text.
     */
    public static String getMessageTypeName(int messageType) {
      switch (messageType) {
        case ExplicitLockMessage.messageId:
          return Msg.def.get(Msg.ExplicitLockMessageCN);
        case CommitMessage.messageId:
          return Msg.def.get(Msg.CommitMessageCN);
        case UnlockMessage.messageId:
          return Msg.def.get(Msg.UnlockMessageCN);
        case ExplicitLockMessage.lockServerWaitingId:
          return Msg.def.get(Msg.LockServerWaitingStatsCN);
        case HeartbeatMessage.messageId:
          return Msg.def.get(Msg.HeartbeatMessageCN);
        case RemoteMethodMessage.messageId:
          return Msg.def.get(Msg.RemoteMethodMessageCN);
        case AppConfigMessage.messageId:
          return Msg.def.get(Msg.AppConfigMessageCN);
        case CacheInvMessage.dedicatedMessageId:
          return Msg.def.get(Msg.DedicatedCIMessageCN);
        case RecoveryLockMessage.messageId:
          return Msg.def.get(Msg.RecoveryLockMessageCN);
        case CacheInvMessage.messageId:
          return Msg.def.get(Msg.CacheInvMessageCN);
        case ConnectionMessage.messageId:
          return Msg.def.get(Msg.ConnectionMessageCN);
        case IsLockedMessage.messageId:
          return Msg.def.get(Msg.IsLockedMessageCN);
        case CancelRequestMessage.messageId:
          return Msg.def.get(Msg.CancelRequestMessageCN);
        case LockErrorMessage.messageId:
          return Msg.def.get(Msg.LockErrorMessageCN);
        case LockOwnerFromLSMessage.messageId:
          return Msg.def.get(Msg.LockOwnerFromLSMessageCN);
        case LockOwnerFromDLMMessage.messageId:
          return Msg.def.get(Msg.LockOwnerFromDLMMessageCN);
        case RollbackMessage.messageId:
          return Msg.def.get(Msg.RollbackMessageCN);
        case ForcefulUnlockMessage.messageId:
          return Msg.def.get(Msg.ForcefulUnlockMessageCN);
      }
      return Msg.def.get(Msg.UnknownMessageCN);
    }

  public static void resetClientStatistics() {
    for (int i = 0; i < clientStatistics.length; i++) {
      double[] st = clientStatistics[i];
      // Locks each row as storeStatistics does, so a reset never interleaves with a sample update
      // on the same row.
      synchronized (st) {
        st[0] = Long.MAX_VALUE;
        st[1] = 0.0;
        st[2] = 0.0;
        st[3] = 0.0;
        st[4] = 0.0;
        // std. div
        st[5] = 0.0;
        st[6] = 0.0;
      }
    }
  }

  /**
   * Same reset as resetClientStatistics, applied to the server rows.
   */
  public static void resetServerStatistics() {
    for (int i = 0; i < serverStatistics.length; i++) {
      double[] st = serverStatistics[i];
      synchronized (st) {
        st[0] = Long.MAX_VALUE;
        st[1] = 0.0;
        st[2] = 0.0;
        st[3] = 0.0;
        st[4] = 0.0;
        // std div
        st[5] = 0.0;
        st[6] = 0.0;
      }
    }
  }

  /**
   * Lists the rows in id order. reportStatistics leaves out rows with no samples, and when reset
   * is true it clears each reported row after writing it.
   */
  public static String displayClientStatistics(boolean reset) {
    if (hasStatistics) {
      StringBuffer buf = new StringBuffer(Msg.def.get(Msg.requestStatsHeaderCN));
      for (int i = 0; i < clientStatistics.length; i++) {
        reportStatistics(clientStatistics[i], buf, getMessageTypeName(i), reset);
      }
      return buf.toString();
    }
    return Msg.def.get(Msg.emptyStatisticsCN);
  }

  /**
   * Same report as displayClientStatistics, over the server rows.
   */
  public static String displayServerStatistics(boolean reset) {
    if (hasStatistics) {
      StringBuffer buf = new StringBuffer(Msg.def.get(Msg.requestStatsHeaderCN));
      for (int i = 0; i < serverStatistics.length; i++) {
        reportStatistics(serverStatistics[i], buf, getMessageTypeName(i), reset);
      }
      return buf.toString();
    }
    return Msg.def.get(Msg.emptyStatisticsCN);
  }

  /**
   * Appends each lockable's marshalled key to the message, in list order.
   */
  public static void getMarshalledKeys(Message message, List lockables)
      throws LockException {
    Lockable lockable;
    int n = lockables.size();
    for (int i = 0; i < n; i++) {
      lockable = (Lockable) lockables.get(i);
      message.addBytes(lockable.getMarshalledKey());
    }
  }

  /**
   * Same as the List overload but in the collection's iteration order; an argument typed as List
   * resolves to the List overload.
   */
  public static void getMarshalledKeys(Message message, Collection lockables)
      throws LockException {
    Lockable lockable;
    Iterator i;
    i = lockables.iterator();
    while (i.hasNext()) {
      lockable = (Lockable) i.next();
      message.addBytes(lockable.getMarshalledKey());
    }
  }

  /**
   * store statistics info
   *
   * @param messageType byte
   * @param waitTime long
   * @param success boolean
   */
  static void clientStatisics(int messageType, long waitTime, boolean success) {

    // store statistics
    storeStatistics(clientStatistics[messageType], waitTime, success);
  }

  /**
   * The row is taken directly, so a message id of 20 or more throws
   * ArrayIndexOutOfBoundsException.
   */
  static void serverStatisics(int messageType, long waitTime, boolean success) {

    // store statistics
    storeStatistics(serverStatistics[messageType], waitTime, success);
  }

  /**
   * Updates one row under its lock. The running mean and sum of squared deviations follow
   * Welford's method, so the deviation needs no stored samples.
   */
  private static void storeStatistics(double[] stList, long waitTime, boolean success) {

    // store statistics
    synchronized (stList) {

      // min.
      if (stList[0] > waitTime) {
        stList[0] = waitTime;
      }

      // max.
      if (stList[1] < waitTime) {
        stList[1] = waitTime;
      }

      // sum
      stList[2] += waitTime;

      // success
      if (success) {
        stList[3] += 1.0;
      }
      else {
        stList[4] += 1.0;
      }

      // std. deviation (running mean and sum of squared deviations)
      double n = stList[3] + stList[4];
      // n already counts this sample, because a success or failure was added above, so it is at
      // least 1. For times 10 then 20, the mean goes 10 then 15, and column 6 grows by
      // 10*(10-10)=0 then 10*(20-15)=50.
      double delta = waitTime - stList[5];
      stList[5] += delta / n;
      stList[6] += delta * (waitTime - stList[5]);

    }
  }

  private static void reportStatistics(double[] st, StringBuffer buf, String messageType, boolean reset) {
    synchronized (st) {
      // Rows with no samples are skipped, which also avoids dividing by zero below.
      if (st[3] > 0.0 || st[4] > 0.0) {
        long sum = (long) (st[3] + st[4]);
        // The mean is truncated to a long; in the 10 and 20 example, the sum 30 over 2 samples
        // gives 15.
        long avg = (long) (st[2] / sum);
        // Population deviation: sqrt(50 / 2) = 5 for that example.
        long sd = (long) Math.sqrt(st[6] / sum);
        buf.append(Msg.def.get(Msg.requestStatsBodyCN,
                               LockUtility.fixToString(messageType, fieldLenCN),
                               LockUtility.fixToString(String.valueOf((long) st[0]), fieldLenCN),
                               LockUtility.fixToString(String.valueOf(avg), fieldLenCN),
                               LockUtility.fixToString(String.valueOf((long) st[1]), fieldLenCN),
                               LockUtility.fixToString(String.valueOf(sd), fieldLenCN),
                               LockUtility.fixToString(String.valueOf((long) st[3]), fieldLenCN),
                               LockUtility.fixToString(String.valueOf((long) st[4]), fieldLenCN)));
        // Cleared inside the same lock, so no sample falls between reporting and reset.
        if (reset) {
          st[0] = Long.MAX_VALUE;
          st[1] = 0.0;
          st[2] = 0.0;
          st[3] = 0.0;
          st[4] = 0.0;
          // std div
          st[5] = 0.0;
          st[6] = 0.0;
        }
      }
    }
  }

  /**
   * Reads the request id and sync id from the messenger; if a read throws, that value and any
   * value not yet read stay -1 in the text.
   */
  public static String getMessageLogError(boolean isDlmSide, int messageType, String dlmId, Messenger messenger,
                                          Throwable error) {
    int requestId = -1;
    long syncTime = -1;
    try {
      requestId = messenger.getInt(MessageAgent.requestPosCN);
      syncTime = messenger.getLong(MessageAgent.syncIdPosCN);
    }
    catch (Throwable any) {
    }
    return getMessageLogError(isDlmSide, messageType, dlmId, requestId, syncTime, error);
  }

  public static String getMessageLogError(boolean isDlmSide, int messageType, String dlmId, int requestId,
                                          long syncTime, Throwable error) {
    String msgHeader;
    // A failure on the dlm side is headed as a lock client error, and any other as a lock server
    // error.
    if (isDlmSide) {
      msgHeader = Msg.def.get(Msg.lockClientErrorCN);
    }
    else {
      msgHeader = Msg.def.get(Msg.lockServerErrorCN);
    }
    String msgName = MessageAgent.getMessageTypeName(messageType);
    // Falls back to toString when the throwable has no message, so the error text is never null.
    String errMsg = error.getLocalizedMessage();
    if (errMsg == null) {
      errMsg = error.toString();
    }
    return Msg.def.get(Msg.expMessageErrorCN, msgHeader, msgName, dlmId, String.valueOf(requestId), String.valueOf(syncTime), errMsg);
  }

}
