/*
 * Base thread task that reads length-prefixed frames from one socket and keeps optional read
 * statistics. run() marks the task running, flags the lock-service area and opens a critical,
 * non-expiring session on the current thread. It then calls the subclass hooks initMessage and
 * handleMessage in that order, and on every exit closes the socket and sender, shuts down any
 * messenger pool and terminates the session. The three readMessage variants share the statistics
 * fields: each read adds the gap since the previous read ended to processing time and its own
 * duration to reading time. close and isInterrupted synchronize on the socket, so shutdown work
 * runs once.
 */
package mellano.epi.lock.util;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.lock.LockException;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * <p>Title: Socket Receiver</p>
 *
 * <p>Description: Universal Socket Receiver</p>
 */

public abstract class SocketReceiver
    extends ThreadTask {
  /**
   * Set to true to enable statistics gathering
   */
  public static boolean hasStatistics = false;

  /**
   * Shared zero-length result for a zero length header; readMessage() also returns it for a
   * negative length. No new array is allocated per empty frame.
   */
  final static byte[] emptyByteArray = new byte[0];

  private static final Log log = LogManagerFactory.get().find(SocketReceiver.
      class);
  /**
   * Column width used to pad each statistics value in getStatistics. It is parsed once at class
   * load, so a non-numeric definition makes class initialization fail.
   */
  protected static final int fieldLenCN =
      Integer.parseInt(Msg.def.get(Msg.socketReceiverStatsLenCN));

  protected final Socket socket;
  protected final SocketAdapter sender;
  /**
   * Buffered data stream over the socket input that every readMessage variant reads from, so bytes
   * buffered by one variant are seen by the next.
   */
  protected final DataInputStream input;
  protected SocketType socketType;
  protected RemoteProcess remoteProcess;
  /**
   * Never assigned in this class; when a subclass sets it, run() shuts it down on exit and
   * getStatistics reports its size and message count.
   */
  protected MessengerContainer pool = null;

  /**
   * Set once by close(). It is volatile and is also read under the socket lock, so any later close
   * call returns immediately.
   */
  protected volatile boolean isInterrupted = false;

  /**
   * Thread executing run(); close() compares it with the caller to decide whether to interrupt the
   * reader.
   */
  private Thread currThread = null;

  /**
   * The counters only change while hasStatistics is true, except statsAllBytes, which every read
   * also raises by 4 for the length header.
   */
  private int statsMsgCounter = 0;
  private long statsAllBytes = 0;
  private int statsMaxMsgSize = 0;
  private long statsReadTm = 0;
  private long statsPrcoTm = 0;
  /**
   * End time of the last tracked read, or 0. The next read adds the gap to statsPrcoTm and resets
   * it; for example, a read ending at 1000 ms and the next starting at 1250 ms adds 250.
   */
  private long endReadingTm = 0;
  // ======================================================================
  // Constructors & initializers:
  // ======================================================================

  /**
   * SocketReceiver
   *
   * @param socket Socket
   * @param sender SocketSender
   */
  public SocketReceiver(Socket socket, SocketAdapter sender) throws IOException {
    // Delegates with no remote process and no socket type; hasActiveRemoteProcess is then false
    // and toString prints both as null.
    this(socket, sender, null, null);
  }

  /**
   * SocketReceiver
   *
   * @param i_socket Socket
   * @param i_sender SocketSender
   * @param i_remoteProcess RemoteProcess
   * @param i_type SocketType
   */
  public SocketReceiver(Socket i_socket, SocketAdapter i_sender,
                        RemoteProcess i_remoteProcess, SocketType i_type) throws IOException {
    super();
    // Socket and sender are required; a null one fails with an argument exception before any
    // stream is opened.
    if (i_socket == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,
          "i_socket"));
    }
    if (i_sender == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,
          "i_sender"));
    }
    this.socket = i_socket;

    // The socket's input stream is fetched below, so an IOException from getInputStream propagates
    // out of the constructor.
    InputStream in = null;
    InputStream bin = null;

    in = this.socket.getInputStream();
    // Buffering lets readInt and readFully take small pieces without a socket read for each.
    bin = new BufferedInputStream(in);

    input = new DataInputStream(bin);
    sender = i_sender;
    this.remoteProcess = i_remoteProcess;
    this.socketType = i_type;
  }

  /**
   * Start the thread and read input messages
   */
  @Override
  public void run() {
    // Marks the task running, then records the executing thread so a close() from another thread
    // can interrupt it.
    setIsRunning();
    currThread = Thread.currentThread();
    EpiSessionContext sessionCtx = null;
    try {
      // Flags this thread as working inside the lock service; the finally block clears the flag on
      // every exit.
      Request.setLockServiceArea(Boolean.TRUE);

      // The session is made non-expiring and critical and is bound to this thread before any
      // message is read.
      sessionCtx = EpiSessionContext.create();
      sessionCtx.setExpires(false);
      sessionCtx.setCritical(true);
      sessionCtx.setCurrentSession();
      initMessage();
      // If initMessage led to close(), handleMessage is skipped.
      if (!isInterrupted()) {
        handleMessage();
      }
    }
    catch (Throwable ex) {
      // Clears this thread's interrupt status before the failure is reported.
      Thread.interrupted();
      // With a live remote process the failure is passed to it through alert; otherwise the stack
      // trace is printed only when debug logging is on.
      if (hasActiveRemoteProcess()) {
        Msg.def.get(Msg.expThreadInterruptionCN, this.toString(), ex.toString());
        this.remoteProcess.alert(ex);
      }
      else {
        if (log.canLogDebug()) {
          ex.printStackTrace();
        }
      }
    } finally {
      // Cleanup order on every exit: leave the lock-service area, close without self-interrupt,
      // shut down the pool, clear the interrupt flag, log, then end the session.
      Request.setLockServiceArea(Boolean.FALSE);
      // false because the caller is the reader thread itself, so there is no other thread to
      // interrupt.
      close(false);
      if (pool != null) {
        pool.shutdown();
      }
      Thread.interrupted();

      if (log.canLogInfo()) {
        log.info(Msg.def.get(Msg.infoThreadStopCN, this.toString()));
      }
      // setCritical(false) comes before terminate; errors while ending the session are logged at
      // info level and swallowed, so run() returns normally.
      if (sessionCtx != null) {
        try {
          sessionCtx.setCritical(false);
          sessionCtx.terminate();
        }
        catch (Throwable ignored) {
          if (log.canLogInfo()) {
            log.info(Msg.def.get(Msg.expThreadInterruptionCN, this.toString(),
                                 ignored.getMessage()), ignored);
          }
        }
      }
    }
  }

  /**
   * Server route for receiving first message
   */
  protected abstract void initMessage() throws Exception;

  /**
   * Process message comes from socket
   */
  protected abstract void handleMessage() throws Exception;

  /**
   * setRemoteProcess
   *
   * @param process RemoteProcess
   */
  public abstract void setRemoteProcess(RemoteProcess process) throws
      LockException;

  /**
   * Returns the socket.
   * @return Socket
   */
  public final Socket getSocket() {
    return this.socket;
  }

  /**
   * Returns the socket type.
   */
  public final SocketType getSocketType() {
    return this.socketType;
  }

  /**
   * Returns the socket sender.
   * @return SocketAdapter
   */
  public final SocketAdapter getSender() {
    return this.sender;
  }

  /**
   * Returns the remote process.
   * @return RemoteProcess
   */
  public final RemoteProcess getRemoteProcess() {
    return this.remoteProcess;
  }

  /**
   * Close the Socket
   */
  public void close() {
    // Interrupts the reader only if run() has started and the caller is another thread; a close
    // before run() or from the reader itself only closes.
    close(currThread != null && !currThread.equals(Thread.currentThread()));
  }

  /**
   * Close the Socket
   */
  public void close(boolean withInterrupt) {
    // Locking on the final socket makes close idempotent: the first caller sets isInterrupted and
    // does the work, and later or concurrent callers return at once.
    synchronized(socket) {
      if (isInterrupted) {
        return;
      } else {
        Thread.interrupted();
        isInterrupted = true;
      }
      // The sender is closed before the socket, and the socket is closed only if it is not already
      // closed.
      sender.close();
      try {
        if (!socket.isClosed()) {
          socket.close();
        }
      }
      catch (Throwable ignored) {
        // Close failures are logged only while a remote process is active; otherwise they are
        // dropped.
        if (hasActiveRemoteProcess()) {
          if (log.canLogError()) {
            log.error(Msg.def.get(Msg.expSocketClosingCN, socket.toString(), ignored.getMessage()), ignored);
          }
        }
      } finally {
        if (log.canLogInfo()) {
          log.info(Msg.def.get(Msg.socketRCloseInfoCN, this.toString()));
        }
        // The socket close above makes a blocked stream read fail; the interrupt also wakes a
        // reader parked in wait() inside readMessage(int, int) and makes its next readMessage call
        // throw.
        if (withInterrupt) {
          try {
            currThread.interrupt();
          } catch (Throwable ignored) {
            if (log.canLogInfo()) {
              log.info(Msg.def.get(Msg.expSocketClosingCN, socket.toString(), ignored.getMessage()), ignored);
            }
          }
        }
      }
    }
  }

  /**
   * Reads the flag under the same lock as close(), so the result is consistent with a close in
   * progress.
   */
  public boolean isInterrupted() {
    synchronized(socket) {
      return isInterrupted;
    }
  }

  /**
   * Counts number of incoming messages.
   */
  public final int getMessageCounter() {
    return statsMsgCounter;
  }

  /**
   * Returns number of read bytes.
   */
  public final long getReadBytes() {
    return statsAllBytes;
  }

  /**
   * Returns maximum message length.
   */
  public final int getMaxMessageSize() {
    return statsMaxMsgSize;
  }

  /**
   * Returns overall reading time in millisecs.
   */
  public final long getReadingTime() {
    return statsReadTm;
  }

  /**
   * Returns overall processing time in millisecs.
   */
  public final long getProcessingTime() {
    return statsPrcoTm;
  }

  /**
   * Reset all counters.
   */
  public final void resetAllCounters() {
    // endReadingTm is left as is, so the gap after the last read still counts as processing time
    // on the next read.
    statsMsgCounter = 0;
    statsAllBytes = 0;
    statsMaxMsgSize = 0;
    statsReadTm = 0;
    statsPrcoTm = 0;
  }

  /**
   * Checks whether remote process is active.
   */
  protected final boolean hasActiveRemoteProcess() {
    // A remote process that exists but is shut down counts as inactive.
    return this.remoteProcess != null && !this.remoteProcess.isShutdown();
  }

  /**
   * Read message from socket
   * @return Message message
   */
  protected byte[] readMessage() throws Exception {
    byte[] msg = null;

    // Thread.interrupted() both tests and clears the flag, so one pending interrupt aborts exactly
    // one read attempt with LockException.
    if (Thread.interrupted()) {
      throw new LockException(Msg.def.get(Msg.warningInterruptedSocketOperationCN, socket.toString()));
    }

    long tm = 0;
    if (hasStatistics) {
      tm = System.currentTimeMillis();
      if (endReadingTm > 0) {
        endReadingTm = tm-endReadingTm;
        if (endReadingTm > 0) {
          statsPrcoTm += endReadingTm;
          endReadingTm = 0;
        }
      }
    }

    // readInt blocks until four bytes arrive, decodes them big-endian and throws EOFException if
    // the stream ends first.
    int msgLen = input.readInt();
    statsAllBytes += 4;
    // A positive length allocates exactly that many bytes and readFully blocks until all arrive or
    // EOFException; for example, header 00 00 00 05 reads five payload bytes.
    if (msgLen > 0) {
      // Read from the stream
      byte[] newBytes = new byte[msgLen];
      input.readFully(newBytes, 0, msgLen);
      if (hasStatistics) {
        statsMsgCounter++;
        statsAllBytes += msgLen;
        if (msgLen > statsMaxMsgSize) {
          statsMaxMsgSize = msgLen;
        }
        // Read time spans from the start of the call, header wait included, to the end of the
        // payload.
        endReadingTm = System.currentTimeMillis();
        tm = endReadingTm-tm;
        if (tm > 0) {
          statsReadTm += tm;
        }
      }
      msg = newBytes;

      if (log.canLogDebug()) {
        log.debug("Received " + msgLen + " bytes: " + Message.toString(msg));
      }
    }
    else {
    	// No data in the stream
    	msg = emptyByteArray;
    }

    return msg;
  }

  /**
   * Read message from socket
   * @return Message message
   */
  protected byte[] readMessage(final int byteToRead, final int waitTime) throws Exception {
    byte[] msg = null;

    if (Thread.interrupted()) {
      throw new LockException(Msg.def.get(Msg.warningInterruptedSocketOperationCN, socket.toString()));
    }

    // Unlike readMessage(), the start time is taken even when statistics are off.
    long tm = System.currentTimeMillis();

    if (hasStatistics && endReadingTm > 0) {
      endReadingTm = tm -endReadingTm;
      if (endReadingTm > 0) {
        statsPrcoTm += endReadingTm;
        endReadingTm = 0;
      }
    }
    // The header is read by hand so each read honours the socket timeout and a partial header can
    // be completed.
    byte[] headerBytes = new byte[4];
    int availableBytes = -1;
    // The caller's original SO_TIMEOUT is put back in the finally block whatever happens.
    int origSoTimeout = socket.getSoTimeout();
    try {
      // With waitTime > 0 the whole header must arrive within waitTime ms; each retry uses the
      // remaining time measured before the pause. Example: waitTime 5000 and 2 bytes after 1200 ms
      // leave expTime 3800, so after a 1 s pause the rest is read with a 3800 ms timeout.
      if (waitTime>0) {
        long endTm = System.currentTimeMillis()+waitTime;
        socket.setSoTimeout(waitTime);
        // A timeout raises SocketTimeoutException, an IOException, which is caught below and
        // turned into LockException.
        availableBytes = input.read(headerBytes, 0, 4);
        int readBytes;
        int expTime = (int)(endTm-System.currentTimeMillis());
        while (availableBytes >= 0 && availableBytes < 4 && expTime > 0) {
          // wait 1 sec before reading the rest of the header
          synchronized (this) {
            // Pauses one second between partial reads; an interrupt from close() ends the pause
            // with InterruptedException, which propagates out after the timeout is restored.
            this.wait(1000);
          }
          socket.setSoTimeout(expTime);
          readBytes = input.read(headerBytes, availableBytes, 4-availableBytes);
          // -1 means end of stream; the loop stops and the size check below rejects the short
          // header.
          if (readBytes < 0) {
            break;
          }
          availableBytes+=readBytes;
          expTime = (int)(endTm-System.currentTimeMillis());
        }
      } else {
        // With waitTime 0 or less there is no socket timeout, and a partial header is retried once
        // per second with no overall limit.
        socket.setSoTimeout(0);
        availableBytes = input.read(headerBytes, 0, 4);
        int readBytes;
        while (availableBytes >= 0 && availableBytes < 4) {
          // wait 1 sec before reading the rest of the header
          synchronized (this) {
            this.wait(1000);
          }
          readBytes = input.read(headerBytes, availableBytes, 4-availableBytes);
          if (readBytes < 0) {
            break;
          }
          availableBytes+=readBytes;
        }
      }
    } catch (IOException ex) {
      // Any I/O error, timeout included, is logged and rethrown as LockException naming this
      // receiver and the wait time.
      if (log.canLogError()) {
        log.error(ex.getLocalizedMessage(), ex);
      }
      throw new LockException(Msg.def.get(Msg.expCloseUnathorizedSocketCN, toString(), String.valueOf(waitTime)), ex);
    } finally {
      socket.setSoTimeout(origSoTimeout);
    }
    // Fewer than four header bytes, from end of stream or time running out, is also a
    // LockException.
    if (availableBytes < 4) {
      throw new LockException(Msg.def.get(Msg.expCloseUnathorizedSocketCN, toString(), String.valueOf(waitTime)));
    }
    int msgLen = Message.bytesToInt(headerBytes, 0);
    statsAllBytes += 4;
    // Zero returns the empty array without the size check; any other length, negative included,
    // must equal byteToRead. Example: byteToRead 16 with header 20 throws before any payload is
    // read.
    if (msgLen==0) {
      return emptyByteArray;
    }
    if (msgLen!= byteToRead) {
      throw new LockException(Msg.def.get(Msg.expInvalidMsgSizeCN, String.valueOf(msgLen), String.valueOf(byteToRead)));
    }

    // Read from the stream
    byte[] newBytes = new byte[msgLen];
    // The payload is read under the original socket timeout restored above.
    input.readFully(newBytes, 0, msgLen);
    if (hasStatistics) {
      statsMsgCounter++;
      statsAllBytes += msgLen;
      if (msgLen > statsMaxMsgSize) {
        statsMaxMsgSize = msgLen;
      }
      endReadingTm = System.currentTimeMillis();
      tm = endReadingTm-tm;
      if (tm > 0) {
        statsReadTm += tm;
      }
    }
    msg = newBytes;

    if (log.canLogDebug()) {
      log.debug("Received " + msgLen + " bytes: " + Message.toString(msg));
    }

    return msg;
  }

  /**
   * Read message from socket
   * @return boolean message is read
   */
  protected boolean readMessage(Message message) throws Exception {
    boolean bRes = false;
    if (Thread.interrupted()) {
      throw new LockException(Msg.def.get(Msg.warningInterruptedSocketOperationCN, socket.toString()));
    }

    long tm = 0;

    if (hasStatistics) {
   	  tm = System.currentTimeMillis();
      if (endReadingTm > 0) {
    	  endReadingTm = tm-endReadingTm;
    	  if (endReadingTm > 0) {
    		  statsPrcoTm += endReadingTm;
    		  endReadingTm = 0;
    	  }
      }
    }

    // Fills the caller's Message instead of allocating, and leaves it untouched and returns false
    // when the length is zero or negative.
    int msgLen = input.readInt();
    statsAllBytes += 4;
    if (msgLen > 0) {
      // setSize runs before getMessage() supplies the target buffer, which must hold at least
      // msgLen bytes or readFully throws IndexOutOfBoundsException.
      message.setSize(msgLen);
      // Read from the stream
      input.readFully(message.getMessage(), 0, msgLen);
      if (hasStatistics) {
        statsMsgCounter++;
        statsAllBytes += msgLen;
        if (msgLen > statsMaxMsgSize) {
          statsMaxMsgSize = msgLen;
        }
        endReadingTm = System.currentTimeMillis();
        tm = endReadingTm-tm;
        if (tm > 0) {
          statsReadTm += tm;
        }
      }
      bRes = true;

      if (log.canLogDebug()) {
          log.debug("Received " + msgLen + " bytes: " + message.toString());
      }
    }

    return bRes;
  }

  /**
   * Returns description.
   * @return String 
   */
  @Override
  public String toString() {
    // Built from the local host name and port plus type and remote process. getHostName may do a
    // reverse DNS lookup, and a null type or process prints as null.
    return Msg.def.get(Msg.socketReceiverNameCN,
                       this.getClass().getName(),
                       this.socket.getLocalAddress().getHostName(),
                       this.socket.getLocalPort() + "",
                       this.socketType + "",
                       this.remoteProcess + "");
  }

  /**
   * Display statistics lists.
   */
  public String display() {
    // Prefixes this receiver's description and the stats header to getStatistics(false), so
    // displaying never resets counters.
    StringBuffer buf = new StringBuffer(toString());
    buf.append(Msg.def.get(Msg.socketReceiverStatsHeaderCN));
    buf.append(getStatistics(false));
    return buf.toString();
  }

  /**
   * Get statistics.
   */
  public String getStatistics(boolean withReset) {
    // When statistics are off, returns the empty-statistics text and leaves the counters alone
    // even if withReset is true.
    if (hasStatistics) {
      int msgSz = 0;
      long msgCr = 0;
      long msgRcr = 0;
      // Pool size and pool message count stay 0 when no messenger pool is attached.
      if (pool != null) {
        msgSz = pool.getPoolSize();
        msgCr = pool.getMessageCounter();
      }
      // Seven values, each padded to fieldLenCN: messages, bytes, largest message, read time,
      // processing time, pool size and pool messages.
      final String stats = Msg.def.get(Msg.socketReceiverStatsBodyCN,
                                       LockUtility.fixToString(String.valueOf(
          statsMsgCounter), fieldLenCN),
                                       LockUtility.fixToString(String.valueOf(
          statsAllBytes), fieldLenCN),
                                       LockUtility.fixToString(String.valueOf(
          statsMaxMsgSize), fieldLenCN),
                                       LockUtility.fixToString(String.valueOf(
          statsReadTm), fieldLenCN),
                                       LockUtility.fixToString(String.valueOf(
          statsPrcoTm), fieldLenCN),
                                       LockUtility.fixToString(String.valueOf(
          msgSz), fieldLenCN),
                                       LockUtility.fixToString(String.valueOf(msgCr),
          fieldLenCN));
      // The reset runs after the text is built, so the returned figures are the ones just cleared.
      if (withReset) {
        resetAllCounters();
      }
      return stats;
    }
    else {
    	return Msg.def.get(Msg.emptyStatisticsCN);
    }
  }
}
