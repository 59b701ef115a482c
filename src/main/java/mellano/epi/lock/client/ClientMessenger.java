/*
 * Client-side messenger that runs the handling of server messages on its own thread and decodes
 * lockable references out of the received bytes. getLockable reads a class id and a key length,
 * then resolves the class name through the class-id manager. It strips an "SL." prefix and records
 * it as a shared-lock flag, then deserializes the key and looks up the business object through the
 * cache. The shared flag describes only the last lockable decoded and is cleared by refresh.
 */
package mellano.epi.lock.client;

import mellano.epi.lock.ClassIdManager;
import mellano.epi.lock.ClassIdManagerFactory;
import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.message.MessageAgent;
import mellano.epi.lock.message.Messenger;
import mellano.epi.lock.util.MessengerContainer;
import mellano.epi.lock.util.RemoteProcess;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.CacheUtility;

import java.io.Serializable;

public class ClientMessenger extends Messenger {
	static private final Log log = LogManagerFactory.get().find(ClientMessenger.class);
	/**
	 * Overwritten by each getLockable call and reset by refresh, so it is only meaningful right
	 * after a decode.
	 */
	private boolean isSharedLock = false;

	public ClientMessenger(RemoteProcess remoteProcess, MessengerContainer pool, int messageSize) {
		super(remoteProcess, pool, messageSize);
	}

	public void run() {
		try {
			MessageAgent.handleServerMessage(this);
		} catch (Exception ex) {
			if (log.canLogError())
				log.error(Msg.def.get(Msg.lockClientErrorCN)
						+ Msg.def.get(Msg.expRequestFailureCN, new Object[]{remoteProcess.getProcessId(), remoteProcess.getRemoteProcessId(), ex.getMessage()}), ex);
		}
	}

	public boolean isSharedLock() {
		return isSharedLock;
	}

	/**
	 * Expects an int class id at startPos and an int key length at startPos + 4, followed by the
	 * key bytes; with startPos 10, keyLen 20 and a message of 35 bytes, startPos becomes 18 and 18
	 * + 20 = 38 > 35, so it throws.
	 */
	public BusinessObject getLockable(int startPos) throws LockException {
		final int msgLen = getSize();
		final ClassIdManager classIdMng = ClassIdManagerFactory.get();

		int classId = getInt(startPos);
		int keyLen = getInt(startPos + 4);
		startPos += 8;

		if (keyLen + startPos > msgLen)
			throw new LockException(Msg.def.get(Msg.lockClientErrorCN)
					+ Msg.def.get(Msg.expLockableObtainingCN, new Object[]{"" + msgLen, "" + startPos, "" + keyLen}));
		BusinessObject obj = null;
		try {
			String className = classIdMng.findClassName(classId);

			// shared locks carry a prefix in front of the class name
			if (className.startsWith("SL.")) {
				this.isSharedLock = true;
				// The prefix is three characters long, so "SL.a.b.Foo" becomes "a.b.Foo" before
				// class loading.
				className = className.substring("SL.".length());
			} else
				this.isSharedLock = false;

			Class cls = Class.forName(className);

			Serializable keyObj = (Serializable) getObject(startPos, keyLen);

			// In case of explicit locks, the attribute returns the real locked
			// object
			obj = CacheUtility.findByPrimaryKey(cls, keyObj);

			if (obj == null && log.canLogWarning())
				log.warning(Msg.def.get(Msg.warningUnknonwLockableCN, new Object[]{remoteProcess.toString(), cls.getName(), keyObj.toString()}));
			// Null is returned, after the warning, when the cache finds no object for the key.
			return obj;
		} catch (Throwable ex) {
			// Any failure here, including class loading or key deserialization, reaches the caller
			// as a LockException.
			throw new LockException(ex.getLocalizedMessage(), ex);
		}
	}

	public synchronized boolean refresh() {
		this.isSharedLock = false;
		return super.refresh();
	}

}
