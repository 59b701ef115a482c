/*
 * Fans a committed change set out as cache invalidation messages on the lock server and consumes
 * them on the client. On the server, sendResponse reuses the received commit buffer: it rewrites
 * the opcode, sends a global copy to every other accepting client when invalidateAll is set or a
 * change counter is non-zero, then walks the dedicated section and sends each entry only to the
 * client it names. On the client, receiveResponse hands the message to the CacheInvAgent, and
 * getInvalidLockables decodes class-id/key entries into cached objects to invalidate. The optional
 * static cimTracer observes each decoded entry.
 */
package mellano.epi.lock.message;

import mellano.epi.lock.ClassIdManager;
import mellano.epi.lock.ClassIdManagerFactory;
import mellano.epi.lock.LockException;
import mellano.epi.lock.Msg;
import mellano.epi.lock.RemoteLockManager;
import mellano.epi.lock.client.ClientMessenger;
import mellano.epi.lock.server.LockServerManagerFactory;
import mellano.epi.lock.server.LockServerSessionContext;
import mellano.epi.lock.server.ServerMessenger;
import mellano.epi.lock.util.CacheInvAgent;
import mellano.epi.lock.util.Message;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.PersistentQuery;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the cache invalidation message.
 */
public class CacheInvMessage {
	
	private static final Log log = LogManagerFactory.get().find(CacheInvMessage.class);
	
	public static boolean hasStatistics = false;

	

	/**
	 * Message opcode.
	 */
        public static final byte messageId = 4;
	
	/**
         * The cache invalidation of dedicated clients messages carries 
         * this message id.
         */
        public static final byte dedicatedMessageId = 16;
	
	/**
	 * The length of the cache invalidation message identifier.
	 */
	public static final int CIMIdLenCN = 2;

	/**
	 * The size of the invalidateAll() message. 
	 */
	public static final int invalidateAllCN = 22;
	
	/**
	 * The invalid cache size.
	 */
	public static final int invalidCacheSizeCN = Integer.MAX_VALUE;

	/**
	 * The position of the cache invalidation message type.
	 */
	protected static final int cimTypeCN = 3;
	
	/**
	 * Offset 13 (3 + 2 + 8), holding the int position of the dedicated section; it equals
	 * CommitMessage.dedicatedPosCN.
	 */
	static final int realDataStartCN = cimTypeCN + CIMIdLenCN + 8;
	/**
	 * Offset 17, the modified-object counter; the deleted-object counter follows at 21, matching
	 * CommitMessage's layout.
	 */
	static final int initialDedicatedCIMSizeCN = realDataStartCN + 4;
	static final int unusedDedicatedSizeCN = 4;
	
	/**
	 * Tracks the cache invalidations.
	 */
	public static CimTracer cimTracer = null;
	
	private CacheInvMessage() {
	}
	
	/**
	 * Sends the cache invalidation messages to the concerned clients.
	 * 
	 * @param messenger
	 * @param jvmSessionCtx
	 */
	public static void sendResponse(ServerMessenger messenger, LockServerSessionContext jvmSessionCtx, boolean invalidateAll) {
		if (MessageAgent.hasStatistics) {
			messenger.setStartTime(System.currentTimeMillis());
		}
		// Overwrites byte 0 with opcode 4, so a buffer received as a commit message (opcode 6) can
		// be forwarded as an invalidation message.
		messenger.addByte(messageId, 0);
		int dedicatedPos = 0;
		boolean sendGlobal = false;
		
		if (invalidateAll) {
			sendGlobal  = true;
		} else {
			// Counters are read only when invalidateAll is false; otherwise dedicatedPos stays 0
			// and the dedicated loop below is skipped.
			dedicatedPos = messenger.getInt(realDataStartCN);
			int modCounter = messenger.getInt(initialDedicatedCIMSizeCN);
			int delCounter = messenger.getInt(initialDedicatedCIMSizeCN + 4);
			
			// With no modified or deleted objects, no global copy goes out and only dedicated
			// entries, if any, are sent.
			if (modCounter > 0 || delCounter > 0) {
				sendGlobal = true;
			}
		}
		
		
		if (sendGlobal) {
			Collection clientNodes = LockServerSessionContext.getAllClientContexts();
			Iterator i=clientNodes.iterator();
			while (i.hasNext()) {
				LockServerSessionContext obj = (LockServerSessionContext)i.next();
				// The committing client's own context is skipped, so it gets no invalidation for
				// its own commit.
				if (!jvmSessionCtx.equals(obj)) {
					
					sendGlobalCIM(messenger, obj, dedicatedPos);
				}
			}
		}
		
		if (dedicatedPos > 0) {
			// The section is an int count, then entries each starting with the int position of the
			// next entry. Example: dedicatedPos 100, count 2, next-position 150 at 104: the first
			// entry spans 108 to 150, the second starts reading at 150.
			int dedicatedCounter = messenger.getInt(dedicatedPos);
			int startPos = dedicatedPos + 4;
			for (int i = 0; i < dedicatedCounter; i++) {
				int nextEntryPos = messenger.getInt(startPos);
				startPos += 4;
                                
                                // serially get data from the dedicated section and 
                                // send it to the client if the client accepts it.
                                sendDedicatedCIM(messenger, startPos, nextEntryPos);
					
				// An entry whose next-position is 0 or less is read by sendDedicatedCIM up to the
				// message size.
				startPos = nextEntryPos;
			}
		}
	}

	public static void invalidateAll(LockServerSessionContext jvmSessionCtx) {
		
		ServerMessenger messenger = (ServerMessenger)jvmSessionCtx.createMessenger(null, invalidateAllCN);
		messenger.setSize(invalidateAllCN);
		// Writes Integer.MAX_VALUE into the modified-object counter slot at offset 17 of the
		// 22-byte message.
		messenger.addInt(invalidCacheSizeCN, initialDedicatedCIMSizeCN);
		// Paired with releaseMessage in the finally block, so the buffer is released even if
		// sending throws.
		messenger.useMessage();
		try {
			sendResponse(messenger, jvmSessionCtx, true);
		} finally {
			messenger.releaseMessage(true);
		}
	}

	
	/**
	 * Processes a cache invalidation message received from the server.
	 * This method does not throw exceptions.
	 *
	 * @param messenger Client messenger.
	 */
	public static void receiveResponse(ClientMessenger messenger) {
		RemoteLockManager remoteMng = (RemoteLockManager)messenger.getRemoteProcess();
		if (log.canLogDebug()) {
			log.debug("Receive response message [" + messageId + "] :" + messenger.toString());
		}
		long cacheInvTime = (messenger.getReceivingTime());
		try {
			CacheInvAgent cia = remoteMng.getCacheInvAgent();
			// Any exception is caught here: it is logged, failure statistics are recorded and the
			// method returns without rethrowing.
			cia.invalidate(messenger, cacheInvTime);
		} catch (Exception le) {
			if (MessageAgent.hasStatistics) {
                MessageAgent.clientStatisics(messageId, System.currentTimeMillis() - cacheInvTime, false);
			}
			if (log.canLogError()) {
				log.error(Msg.def.get(Msg.lockClientErrorCN) + Msg.def.get(Msg.expMessageFailureCN, 
						"" + messageId, messenger.toString()), le);
			}
			return;
		}
		if (MessageAgent.hasStatistics) {
			// The 2-byte type at offset 3 picks the statistics opcode: 0 counts as a general
			// message (4), any other value as dedicated (16).
			short msgType = messenger.getShort(cimTypeCN);
			if (msgType == 0) {
				MessageAgent.clientStatisics(messageId, System.currentTimeMillis() - cacheInvTime, true);
			} else {
				MessageAgent.clientStatisics(dedicatedMessageId, System.currentTimeMillis() - cacheInvTime, true);
			}
		}
	}

	/**
	 * Decodes up to objNumber entries of int classId, int keyLen and keyLen bytes of serialized
	 * key, adding found PersistentQuery objects to lockableList. Example: an entry at 25 with
	 * keyLen 12 puts the next entry at 25 + 8 + 12 = 45.
	 */
	public static int getInvalidLockables(Message message, int startPos, int objNumber, List lockableList, long tm, boolean isDeleted) throws LockException {

		int msgLen = message.getSize();
		int counter = 0;
		Serializable keyObj = null;
		ClassIdManager classIdMng = ClassIdManagerFactory.get();

		// Stops early when 9 or fewer bytes remain; the shortfall against objNumber is only logged
		// below, not thrown.
		while (startPos + 9 < msgLen && counter < objNumber) {
			int classId = message.getInt(startPos);
			int keyLen = message.getInt(startPos + 4);
			startPos = startPos + 8;

			// A key running past the message end aborts the whole decode with a LockException.
			if ( (keyLen + startPos) > msgLen) {
				throw new LockException(Msg.def.get(Msg.lockClientErrorCN) + Msg.def.get(
					Msg.expLockableObtainingCN, "" + msgLen, "" + startPos, "" + keyLen));
			}
		
			Class cls = null;
			BusinessObject obj = null;
			keyObj = null;
		
			// Failures in class lookup, deserialization or cache lookup are only logged: obj stays
			// null, the entry is treated as not found and parsing continues.
			try {
				cls = classIdMng.findClass(classId);
				keyObj = (Serializable)message.getObject(startPos, keyLen);
				obj = CacheUtility.findInvalidObject(cls, keyObj, tm, isDeleted);
			} catch (Exception ex) {
				// Catch any possible exception.
				if (log.canLogError()) {
					log.error(Msg.def.get(Msg.lockClientErrorCN) + ex.getMessage(), ex);
				} // fi
			}

			if (obj != null) {					
				if (obj instanceof PersistentQuery) {
					lockableList.add(obj);
					if (log.canLogDebug()) {
						log.debug("getInvalidLockables() found an object - " + cls.getName() + "::" + keyObj.toString());
						// The tracer is reached for persistent objects only while debug logging is
						// enabled.
						if (cimTracer != null) {
							cimTracer.invalidatePersistent(obj);
						}
					}
				} else {
					if (log.canLogWarning()) {
						log.warning(Msg.def.get(Msg.warningUnsupportedInvalidatedObjectCN, obj.toString()));
					}
					if (cimTracer != null) {
						cimTracer.invalidateNonPersistent(obj);
					}
				}
			} else {
				if (log.canLogDebug()) {
					String keyStr;
					if (keyObj != null) {
						keyStr = keyObj.toString();
					} else {
						// When deserialization failed, the raw key bytes are shown as a string
						// instead.
						keyStr = message.getString(startPos, keyLen);
					}
					
					log.debug("getInvalidLockables() did not find an object - " + (cls != null ? cls.getName() : String.valueOf(classId)) + "::" + keyStr);
					if (cimTracer != null) {
						cimTracer.invalidateUnfoundObject(cls, keyStr);
					}
				}
			}
			
			// Advances past the key even when lookup failed, keeping later entries aligned.
			startPos += keyLen;
			counter++;
		}

		if (counter != objNumber) {
			if (log.canLogError()) {
				log.error(Msg.def.get(Msg.lockClientErrorCN) +
					Msg.def.get(Msg.expNotAllLockableCN, "" + counter, "" + objNumber));
			}
		}

		// The position after the last decoded entry, so the caller can continue with the following
		// section.
		return startPos;

		
	}

    /**
     * A LockException while sending to one client is logged and counted as a failure, so the
     * broadcast loop moves on to the remaining clients.
     */
    private static void sendGlobalCIM(ServerMessenger messenger, LockServerSessionContext remoteDLM, int dedicatedPos) {
        try {
            if (remoteDLM.getAcceptCacheInv()) {
                CIMHolder cimH = new CIMHolder(messenger, dedicatedPos);
                remoteDLM.createMessageId(cimH);
                remoteDLM.getCacheInvSocket().send(cimH);
            } else {
                if (log.canLogInfo()) {
                    log.info(Msg.def.get(Msg.infoDisableCIMCN, String.valueOf(LockServerManagerFactory.get()), 
                            String.valueOf(messenger.getRemoteProcess()), String.valueOf(remoteDLM)));
                }
            }
        } catch (LockException e) {
            if (log.canLogError()) {
                log.error(Msg.def.get(Msg.lockServerErrorCN) + Msg.def.get(Msg.expSocketMsgBroadcastCN, 
                        String.valueOf(messageId), remoteDLM.getRemoteProcessId()), e);
            }
            if (MessageAgent.hasStatistics) {
                MessageAgent.serverStatisics(messageId, System.currentTimeMillis() - messenger.getStartTime(), false);
            }
        }
    }

    /**
     * Entry layout from startPos: int jvmId length, jvmId bytes, then payload up to endPos, which
     * is sent as a CIMHolder to the client found by that id.
     */
    private static void sendDedicatedCIM(ServerMessenger messenger, int startPos, int endPos) {
        LockServerSessionContext remoteDLM = null;
        String jvmId = null;
        try {
            int jvmIdSize = messenger.getInt(startPos);
            startPos += 4;
            byte[] jvmIdBytes = messenger.getBytes(startPos, jvmIdSize);
            // Decoded with the platform default charset.
            jvmId = new String(jvmIdBytes);
            remoteDLM = LockServerSessionContext.getClientByModifierId(jvmId);
            if (remoteDLM == null) {
            	if (log.canLogWarning()) {
            		log.warning(Msg.def.get(Msg.warningInaccessibleDlmCN, String.valueOf(LockServerManagerFactory.get()), 
            				String.valueOf(messenger.getRemoteProcess()), new String(jvmId)));
            	}
            } else 
                if (remoteDLM.getAcceptCacheInv()) {
                    startPos += jvmIdSize;
                    // A non-positive end marks the last entry, which runs to the message size.
                    if (endPos <= 0) {
                        endPos = messenger.getSize();
                    }
                    CIMHolder cimH = new CIMHolder(messenger, startPos, endPos);
                    remoteDLM.createMessageId(cimH);
                    remoteDLM.getCacheInvSocket().send(cimH);
                } else {
                    if (log.canLogInfo()) {
                        log.info(Msg.def.get(Msg.infoDisableCIMCN, String.valueOf(LockServerManagerFactory.get()), 
                                String.valueOf(messenger.getRemoteProcess()), String.valueOf(remoteDLM)));
                    }
                }
        } catch (LockException e) {
            if (log.canLogError()) {
                if (remoteDLM != null) {
                    // Prefers the context's own process id for the log; otherwise the decoded
                    // jvmId, which may still be null if reading failed.
                    jvmId = remoteDLM.getRemoteProcessId();
                }
                log.error(Msg.def.get(Msg.lockServerErrorCN) + Msg.def.get(Msg.expSocketMsgBroadcastCN, 
                        String.valueOf(dedicatedMessageId), jvmId), e);
            }
            if (MessageAgent.hasStatistics) {
                MessageAgent.serverStatisics(dedicatedMessageId, System.currentTimeMillis() - messenger.getStartTime(), false);
            }

        }
    }

	
}
