/*
 * Callback observing each outcome of decoding one invalidation entry.
 */
package mellano.epi.lock.message;

public interface CimTracer {
	void invalidatePersistent(Object lockable);
	void invalidateNonPersistent(Object lockable);
	void invalidateUnfoundObject(Class cls, String key);
}
