/*
 * Wraps a messenger that holds a cache-invalidation message so it can be written to a socket,
 * either whole (global) or as a slice (dedicated). Write-locking, buffer access and release calls
 * go straight to the messenger. write emits a size int, the id byte 4, the last message id, a type
 * short and the creation time, followed by the payload. The source message keeps its payload from
 * offset 13, and for dedicated messages a 4-byte class id also sits at that offset.
 */
package mellano.epi.lock.message;

import mellano.epi.lock.LockException;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.util.MessageWriter;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.io.DataOutputStream;
import java.io.IOException;

public class CIMHolder implements MessageWriter {
	static private final Log log = LogManagerFactory.get().find(CacheInvMessage.class);

	/**
	 * Stays at Short.MIN_VALUE until one of the setLastMessageId overloads is called before
	 * writing.
	 */
	private short lastMessageId = Short.MIN_VALUE;
	private long nanoTime = 0;
	private final int CIMSize;
	private final Messenger messenger;
	private final boolean isGlobalCIM;
	private int startDedicatedPos = 0;
	private int dedicatedMsgSize = 0;

	CIMHolder(Messenger messenger, int globalEnd) {
		this.messenger = messenger;
		// A globalEnd that is zero or negative means the whole messenger size is used.
		this.CIMSize = globalEnd > 0 ? globalEnd : messenger.getSize();
		isGlobalCIM = true;
	}

	CIMHolder(Messenger messenger, int startPos, int endPos) {
		this.messenger = messenger;
		dedicatedMsgSize = endPos - startPos;
		// + 1 for message id, + 2 for lastMessageId, + 2 for type
		// + 8 for creation time, + 4 for class id
		CIMSize = dedicatedMsgSize + 17;
		isGlobalCIM = false;
		startDedicatedPos = startPos;
	}

	public void setLastMessageId(short cimId) {
		this.lastMessageId = cimId;
	}

	public void setLastMessageId(short cimId, long tm) {
		this.lastMessageId = cimId;
		this.nanoTime = tm;
	}

	public long getCreationTime() {
		return nanoTime;
	}

	public int getDataSize() {
		return CIMSize;
	}

	public void preWrite(boolean isInterrupted) throws LockException {
		messenger.preWrite(isInterrupted);
	}

	public void postWrite(boolean status) throws LockException {
		messenger.postWrite(status);
	}

	public boolean lockForWrite() {
		return messenger.lockForWrite();
	}

	public byte[] getData() {
		return messenger.getData();
	}

	public void useMessage() {
		messenger.useMessage();
	}

	public boolean releaseMessage(boolean withRefresh) {
		return messenger.releaseMessage(withRefresh);
	}

	// message size - 4 b
	// message id - 1 b
	// last message id - 2 b
	// type (0 - global, 1 - dedicated) - 2 b
	// creation time - 8 b
	// message data
	public void write(RemoteProcess rp, DataOutputStream dout) throws IOException {
		// Statistics are recorded in finally, so an IOException is still counted, with
		// deliveryStatus left false.
		boolean deliveryStatus = false;
		try {
			dout.writeInt(CIMSize);
			dout.writeByte(4);
			dout.writeShort(lastMessageId);

			if (isGlobalCIM)
				writeGlobalCIM(rp, dout);
			else
				writeDedicatedCIM(rp, dout);

			dout.flush();
			deliveryStatus = true;
		} finally {
			if (log.canLogDebug())
				log.debug("### SERVER ### Sent the Cache Inv. message /" + lastMessageId + "/-type[" + isGlobalCIM + "] to the lock server consumer -" + rp.toString());

			if (MessageAgent.hasStatistics) {
				long tm = System.currentTimeMillis() - messenger.getStartTime();
				if (isGlobalCIM)
					MessageAgent.serverStatisics(CacheInvMessage.messageId, tm, deliveryStatus);
				else
					MessageAgent.serverStatisics(CacheInvMessage.dedicatedMessageId, tm, deliveryStatus);
			}
		}
	}

	private void writeGlobalCIM(RemoteProcess rp, DataOutputStream dout) throws IOException {
		dout.writeShort(0);
		dout.writeLong(nanoTime);

		// The header written after the size is 1 + 2 + 2 + 8 = 13 bytes, so the body totals
		// CIMSize; with CIMSize 100, 87 bytes are copied from source offsets 13 through 99.
		int realDataSz = CIMSize - 13;
		byte origMsg[] = messenger.getMessage();
		dout.write(origMsg, 13, realDataSz);

		((LockServerSessionContext) rp).traceCIMwriting(lastMessageId);
	}

	private void writeDedicatedCIM(RemoteProcess rp, DataOutputStream dout) throws IOException {
		dout.writeShort(1);
		dout.writeLong(nanoTime);
		byte origMsg[] = messenger.getMessage();
		// write the class name id
		dout.write(origMsg, 13, 4);
		// write the dedicated lock/implicit
		dout.write(origMsg, startDedicatedPos, dedicatedMsgSize);

		((LockServerSessionContext) rp).traceCIMwriting(lastMessageId);
	}

}
