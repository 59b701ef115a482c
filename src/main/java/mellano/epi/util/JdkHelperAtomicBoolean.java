package mellano.epi.util;

/**
 * JdkHelperAtomicBoolean is the interface containing the mimimal subset of AtomicBoolean
 * methods needed to simulate AtomicBoolean in pre-1.5 JDK environments.
 */
public interface JdkHelperAtomicBoolean {
  
  /**
   * Atomically sets to the given value and returns the old value.
   * @param newValue The new value. 
   * @return The previous value.
   */
  boolean getAndSet(boolean newValue);

}
