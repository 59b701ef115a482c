/*
 * Objects that can be locked expose their marshalled key bytes and their lock.
 */
package mellano.epi.lock;

public interface Lockable {

	byte[] getMarshalledKey();

	Lock getLock();

}
