package mellano.epi.lock.util;

import mellano.epi.lock.LockException;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Msg;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiThread;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sender of messages to remote processes (servers & clients)
 */
public class SocketAdapter implements SocketSender {

    protected static final Log log = LogManagerFactory.get().find(SocketAdapter.class);

    /**
     * Width of each statistics column in getStatistics(), read from message 309 when the class is
     * loaded.
     */
    public static final int fieldLenCN
            = Integer.parseInt(Msg.def.get(Msg.socketSenderStatsLenCN));
    protected final Socket socket;
    protected final DataOutputStream dout;
    protected RemoteProcess remoteProcess = null;
    protected SocketReceiver receiver = null;
    private volatile boolean isShutDown = false;
    protected SocketType socketType;

    // statistics
    private int statsMsgCounter = 0;
    private long statsAllBytes = 0;
    private int statsMaxMsgSize = 0;
    private long statsWriteTm = 0;
    private long statsIdleTm = 0;
    private long endWritingTm = 0;
    // guards the statistics; the sender's own monitor serializes the writes
    private final Object statsLock = new Object();


    /**
     * Create sender of messages to remote channel.
     * RemoteProcess to be set later to be an active sender.
     * @see #setIdentifier
     * @param socket connected socket to write to
     * @throws java.io.IOException
     */
    public SocketAdapter(Socket socket, RemoteProcess remoteProcess) throws IOException {
        this(socket, remoteProcess, SocketType.normalCN);
    }

    /**
     * Create sender of messages to remote channel with specified type.
     * RemoteProcess to be set later to be an active sender.
     * @see #setIdentifier
     * @param socket connected socket to write to
     * @param type - remote process role
     * @throws java.io.IOException
     */
    public SocketAdapter(Socket socket, RemoteProcess remoteProcess, SocketType type) throws IOException {
        this.socketType = type;
        // set remote process provided
        this.remoteProcess = remoteProcess;

        this.socket = socket;
        // Output is buffered, so every write below must flush to put the frame on the wire.
        OutputStream out = this.socket.getOutputStream();
        BufferedOutputStream bout = new BufferedOutputStream(out);
        this.dout = new DataOutputStream(bout);
    }

    /**
     * Return the remote process identifier (could be null)
     */
    public RemoteProcess getIdentifier()
    {
        return this.remoteProcess;
    }

    /**
     * Set the remote process identifier.
     * It can be set only once.
     * @param remoteProcess - remote client or server
     * @throws mellano.epi.lock.LockException if remote process already set
     */
    public void setIdentifier(RemoteProcess remoteProcess)
        throws LockException
    {
        // The identifier can be set only once. Passing null leaves it unset, so a later call may
        // still set it.
        if (this.remoteProcess == null) {
            this.remoteProcess = remoteProcess;
        }
        else {
            throw new LockException(Msg.def.get(Msg.expImmutableArgCN, getClass().getName() + ".setIdentifier()"));
        }
    }

    /**
     * Return used the piece of the connectivity line.
     */
    public final Socket getSocket()
    {
        return this.socket;
    }

    /**
     * Return type of the socket connection.
     */
    public final SocketType getSocketType()
    {
        return this.socketType;
    }

    /**
     * Set type of the socket connection.
     */
    public final void setSocketType(SocketType type)
    {
        this.socketType = type;
    }

    /**
     * Set the socket receiver created after the sender created.
     * It must be attached to the socket provided in the sender construction.
     * @param receiver responsible to read socket
     * @throws mellano.epi.lock.LockException if receiver already set
     *         or it is attached to another socket
     */
    public void setReceiver(SocketReceiver receiver) throws LockException {
        if (this.receiver == null) {
            // The receiver must read the very socket this sender writes to; a receiver of another
            // socket is rejected.
            if (this.socket.equals(receiver.getSocket())) {
                this.receiver = receiver;
            }
            else {
                throw new LockException(Msg.def.get(Msg.expDifferentSocketCN, this.socket.toString(), receiver.getSocket().toString()));
            }
        }
        else {
            throw new LockException(Msg.def.get(Msg.expImmutableArgCN, getClass().getName() + ".setReceiver()"));
        }
    }

    /**
     * Return the socket receiver if exists
     * @return SocketReceiver - associated socket receiver or null
     */
    public SocketReceiver getReceiver() {
        return receiver;
    }

    /**
    * Send to given remote process the byte value.
    * If failed, alert the remote process.
    */
    @Override
    public boolean send(int intByte) throws LockException {
        long tm = 0;
        if (SocketReceiver.hasStatistics) {
            synchronized (statsLock) {
                tm = System.currentTimeMillis();
                // endWritingTm holds the end of the previous write. The gap up to now counts as idle
                // time, for example a write that ended at 1000 ms and a send at 1250 ms add 250 ms. A
                // gap that is not positive is ignored.
                if (this.endWritingTm > 0) {
                    // count idle time since the last writing to socket
                    this.endWritingTm = tm - this.endWritingTm;
                    if (this.endWritingTm > 0) {
                        this.statsIdleTm += this.endWritingTm;
                        this.endWritingTm = 0;
                    }
                }
            }
        }

        // The caller always gets true back. A write failure is reported only by alerting the
        // remote process, and no alert is raised once this sender is shut down.
        if (!writeBuf(intByte) && !isShutDown()) {
            // an error on writing to socket occurred
            LockException err = new LockException(Msg.def.get(Msg.expSocketSendingCN, this.socket.toString()));
            this.remoteProcess.alert(err);
        }

        if (SocketReceiver.hasStatistics) {
            synchronized (statsLock) {
                // count message, bytes and time
                this.statsMsgCounter++;
                this.statsAllBytes += 1;
                this.endWritingTm = System.currentTimeMillis();
                // Write time includes any alert raised above, so it can exceed the socket write
                // itself.
                tm = this.endWritingTm - tm;
                if (tm > 0) {
                    this.statsWriteTm += tm;
                }
            }
        }
        return true;
    }

    /**
    * Send to given remote process the next message.
    * If failed, switch to the resending process.
    */
    @Override
    public boolean send(byte[] bytes) throws LockException {
        long tm = 0;
        if (SocketReceiver.hasStatistics) {
            synchronized (statsLock) {
                tm = System.currentTimeMillis();
                if (this.endWritingTm > 0) {
                    // count idle time since the last writing to socket
                    this.endWritingTm = tm - this.endWritingTm;
                    if (this.endWritingTm > 0) {
                        this.statsIdleTm += this.endWritingTm;
                        this.endWritingTm = 0;
                    }
                }
            }
        }
        int msgLen = bytes.length;
        // If resend() throws, the statistics for this message are not updated.
        if (!writeBuf(bytes, msgLen)) {
            // an error on writing to socket occurred - resend the message
            resend(bytes);
        }
        if (SocketReceiver.hasStatistics) {
            synchronized (statsLock) {
                // count message, bytes and time
                this.statsMsgCounter++;
                this.statsAllBytes += msgLen;
                if (msgLen > this.statsMaxMsgSize) {
                    this.statsMaxMsgSize = msgLen;
                }
                this.endWritingTm = System.currentTimeMillis();
                tm = this.endWritingTm - tm;
                if (tm > 0) {
                    this.statsWriteTm += tm;
                }
            }
        }
        return true;
    }

    /**
    * Send message using its writer.
    * If failed, switch to the resending process.
    */
    @Override
    public boolean send(MessageWriter mw) throws LockException {
        boolean st = false;
        long tm = 0;
        if (SocketReceiver.hasStatistics) {
            synchronized (statsLock) {
                tm = System.currentTimeMillis();
                if (this.endWritingTm > 0) {
                    // count idle time since the last writing to socket
                    this.endWritingTm = tm - this.endWritingTm;
                    if (this.endWritingTm > 0) {
                        this.statsIdleTm += this.endWritingTm;
                        this.endWritingTm = 0;
                    }
                }
            }
        }
        // The size is taken before writing, so the statistics use the size the writer reported at
        // that point.
        int msgLen = mw.getDataSize();
        // With lockForWrite, the writer's monitor is held across the write, so threads that
        // synchronize on the same writer cannot change it while it is being written. The lock
        // order is writer first, then this sender.
        if (mw.lockForWrite()) {
            // writer asks to be locked while writing
            synchronized (mw) {
                st = writeBuf(mw);
            }
        }
        else {
            // no lock on the writer required
            st = writeBuf(mw);
        }
        // resend() may throw LockException, and the statistics below are then skipped.
        if (!st) {
            // an error on writing to socket occurred - resend the message
            resend(mw);
        }
        if (SocketReceiver.hasStatistics) {
            synchronized (statsLock) {
                // count message, bytes and time
                this.statsMsgCounter++;
                this.statsAllBytes += msgLen;
                if (msgLen > this.statsMaxMsgSize) {
                    this.statsMaxMsgSize = msgLen;
                }
                this.endWritingTm = System.currentTimeMillis();
                tm = this.endWritingTm - tm;
                if (tm > 0) {
                    this.statsWriteTm += tm;
                }
            }
        }
        return true;
    }


    /**
     * Return "true" if this sender is shut down
     */
    public boolean isShutDown()
    {
        // The flag is read under the socket monitor, the same lock close() uses to set it.
        synchronized (this.socket) {
            return this.isShutDown;
        }
    }

    /**
     * Close this sender socket.
     */
    public void close()
    {
        // close() is idempotent. The shutdown flag is set before the socket is closed, so writes
        // that fail afterwards find the sender shut down and skip the alert.
        synchronized (this.socket) {
            if (this.isShutDown) {
                return;
            }
            this.isShutDown = true;

            try {
                if (!this.socket.isClosed()) {
                    this.socket.close();
                }
            }
            catch (IOException ioe) {
                if (log.canLogError()) {
                    log.error(Msg.def.get(Msg.expSocketShutdownCN, this.socket.toString(), ioe.getMessage()), ioe);
                }
            }

            if (this.receiver != null) {
                if (log.canLogInfo()) {
                    log.info(Msg.def.get(Msg.socketACloseInfoCN, this.toString()));
                }
                // The receiver is closed after the socket and cleared, so a later close() never
                // closes it twice.
                this.receiver.close();
                // clear receiver
                this.receiver = null;
            }
        }
    }

    /**
     * Return number of messages sent since last statistics reset.
     */
    public final int getMessageCounter()
    {
        return this.statsMsgCounter;
    }

    /**
     * Return number of bytes sent since last statistics reset.
     */
    public final long getSentBytes()
    {
        return this.statsAllBytes;
    }

    /**
     * Return max message size sent since last statistics reset.
     */
    public final int getMaxMessageSize()
    {
        return this.statsMaxMsgSize;
    }

    /**
     * Return the total time spent in writing action since last statistics reset.
     */
    public final long getWritingTime()
    {
        return this.statsWriteTm;
    }

    /**
     * Return the total time spent in waiting to write since last statistics reset.
     */
    public final long getIdleTime()
    {
        return this.statsIdleTm;
    }

    /**
     * Reset all statistic counters to default.
     */
    public final void resetAllCounters()
    {
        // endWritingTm is not reset, so the first send after a reset still counts idle time since
        // the last write.
        this.statsMsgCounter = 0;
        this.statsAllBytes = 0;
        this.statsMaxMsgSize = 0;
        this.statsWriteTm = 0;
        this.statsIdleTm = 0;
    }

    /**
     * Return statistics line if it supported.
     * @param withReset if true reset the counters after reading them
     */
    public String getStatistics(boolean withReset) {
        // Without statistics the counters are left untouched and message 47 is returned instead.
        if (SocketReceiver.hasStatistics) {
            String stats = Msg.def.get(Msg.socketSenderStatsBodyCN,
                    LockUtility.fixToString(String.valueOf(this.statsMsgCounter), fieldLenCN),
                    LockUtility.fixToString(String.valueOf(this.statsAllBytes), fieldLenCN),
                    LockUtility.fixToString(String.valueOf(this.statsMaxMsgSize), fieldLenCN),
                    LockUtility.fixToString(String.valueOf(this.statsWriteTm), fieldLenCN),
                    LockUtility.fixToString(String.valueOf(this.statsIdleTm), fieldLenCN));
            // The counters are reset only after the line is formatted, so the returned line holds
            // the values from before the reset.
            if (withReset) {
                resetAllCounters();
            }
            return stats;
        }
        else {
            return Msg.def.get(Msg.emptyStatisticsCN);
        }
    }

    /**
    * Write to socket the prepared buffer with data.
    * This method serializes all write actions to one socket.
    *
    * @param bytes to be send
    * @param length to be transferred from correct position
    *
    * @return true if writing completed, false if an error
    */
    protected final boolean writeBuf(byte[] bytes, int length)
    {
        // once started, the writing must not be interrupted,
        // so thread interruption is blocked until it is finished
        boolean interruptedStatus = EpiThread.blockThreadInterruption(true);
        // A true result from blocking interruption is only logged as a warning; the write still
        // proceeds. Interruption is released again in the finally block.
        if (interruptedStatus && log.canLogWarning()) {
            log.warning(Msg.def.get(Msg.warningInterruptedSocketOperationCN, this.socket.toString()));
        }
        try
        {
            // One frame is a 4-byte big-endian length followed by the payload, for example 10
            // bytes of data produce 14 bytes on the wire. Holding this sender's monitor keeps
            // frames from different threads from interleaving.
            synchronized (this) {
                this.dout.writeInt(length);
                this.dout.write(bytes, 0, length);
                this.dout.flush();
            }
        }
        catch (Throwable any)
        {
            if (log.canLogError()) {
                log.error(Msg.def.get(Msg.expSocketErrorSendingCN, this.socket.toString(), any.getMessage()), any);
            }
            // Any failure, not only IOException, is turned into a false result.
            return false;
        }
        finally {
            EpiThread.blockThreadInterruption(false);
        }
        // all where OK
        return true;
    }

    /**
    * Write to socket the data of the message writer.
    * This method serializes all write actions to one socket.
    *
    * @param mw writer
    *
    * @return true if writing completed, false if an error
    */
    protected final boolean writeBuf(MessageWriter mw) throws LockException
    {
        // see description in writeBuf(byte[], int)
        boolean interruptedStatus = EpiThread.blockThreadInterruption(true);
        boolean st = false;
        // The writer is told whether the thread had a pending interrupt before it writes.
        mw.preWrite(interruptedStatus);
        if (interruptedStatus && log.canLogWarning()) {
            log.warning(Msg.def.get(Msg.warningInterruptedSocketOperationCN, this.socket.toString()));
        }
        try
        {
            // The writer defines the frame layout itself; this sender only supplies the stream and
            // serializes access to it.
            synchronized (this) {
                // use writer to write all data
                mw.write(this.remoteProcess, this.dout);
                // all where OK
                st = true;
            }
        }
        catch (Throwable any)
        {
            if (log.canLogError()) {
                log.error(Msg.def.get(Msg.expSocketErrorSendingCN, this.socket.toString(), any.getMessage()), any);
            }
            return st;
        }
        finally {
            EpiThread.blockThreadInterruption(false);
            // postWrite runs on success and failure alike and learns which one happened through
            // st.
            mw.postWrite(st);
        }
        return st;
    }

    /**
    * Write to socket the single value instead of prepared buffer with data.
    * This method serializes all write actions to one socket.
    *
    * @param value to be send
    *
    * @return true if writing completed, false if an error
    */
    protected final boolean writeBuf(int value)
    {
        // see description in writeBuf(byte[], int)
        boolean interruptedStatus = EpiThread.blockThreadInterruption(true);
        if (interruptedStatus && log.canLogWarning()) {
            log.warning(Msg.def.get(Msg.warningInterruptedSocketOperationCN, this.socket.toString()));
        }
        try
        {
            synchronized (this) {
                // A single byte is sent without a length prefix. Only the low 8 bits of value
                // reach the socket.
                this.dout.writeByte(value);
                this.dout.flush();
            }
        }
        catch (IOException ioe)
        {
            if (log.canLogError()) {
                log.error(Msg.def.get(Msg.expSocketErrorSendingCN, this.socket.toString(), ioe.getMessage()), ioe);
            }
            return false;
        }
        finally {
            EpiThread.blockThreadInterruption(false);
        }
        // all where OK
        return true;
    }

    /**
     * Send the message again.
     * Called due to socket error occurred.
     * If this sender is not shut down yet, the remote process is alerted first;
     * when the alert fails the error is thrown.
     *
     * @param message the next message to resend
     * @exception mellano.epi.lock.LockException problem occurred
     */
    protected final void resend(MessageWriter message) throws LockException
    {
        // call remote process directly
        // since it knows what kind of socket is used
        if (isShutDown()) {
            // Once shut down, no alert is raised and the message goes straight to the remote
            // process for resending.
            this.remoteProcess.resend(message);
        }
        else {
            // When the alert is not accepted, the error is thrown and the message is not resent.
            LockException err = new LockException(Msg.def.get(Msg.expSocketSendingCN, this.socket.toString()));
            if (!this.remoteProcess.alert(err)) {
                throw err;
            }
            this.remoteProcess.resend(message);
        }
    }

    /**
     * Send the message again.
     * Called due to socket error occurred.
     * If this sender is not shut down yet, the remote process is alerted first;
     * when the alert fails the error is thrown.
     *
     * @param bytes to be send again
     * @exception mellano.epi.lock.LockException problem occurred
     */
    protected final void resend(byte[] bytes) throws LockException
    {
        // call remote process directly
        // since it knows what kind of socket is used
        if (isShutDown()) {
            // Once shut down, no alert is raised and the bytes go straight to the remote process
            // for resending.
            this.remoteProcess.resend(bytes);
        }
        else {
            // When the alert is not accepted, the error is thrown and the bytes are not resent.
            LockException err = new LockException(Msg.def.get(Msg.expSocketSendingCN, this.socket.toString()));
            if (!this.remoteProcess.alert(err)) {
                throw err;
            }
            this.remoteProcess.resend(bytes);
        }
    }

}
