package mellano.epi.lock;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * This facility class deals with just a single class {@link mellano.epi.lock.ClassIdManager}.
 * <p>At run time an application calls
 * {@link #set} with an instance of <code> ClassIdManager </code> implementation.
 * <p>Other calls lookup the current implementation. There are no expectations about when
 * the initialization occurs, except of course for the
 * precondition that the application has to call {@link #set} prior to performing
 * lock writes.
 * <p>This policy is a simple Singleton facility, but with fewer constraints.
 */
public class ClassIdManagerFactory {
  /**
   * Tracked apart from manager: set(null) still counts as set, so a second set fails while get()
   * keeps throwing.
   */
  private static boolean hasBeenSet = false;
  private static ClassIdManager manager = null;

  /**
   * Gets the single instance of the application's implementation of the
   * <code>ClassIdManager</code> interface.
   * For background and examples see {@link ClassIdManager}.
   * @return instance of the internal ClassIdManager interface
   */
  public static ClassIdManager get()
  {
    // Throws instead of returning null until a non-null manager has been set.
    if (manager == null) {
      throw new
            SingletonNotSetException(Msg.def.get(Msg.expNullArgCN,
                                        "ClassIdManagerFactory.manager"));
    }
    return manager;
  }

  /**
   * At run time the application calls {@link #set} with an instance of
   * {@link mellano.epi.lock.ClassIdManager} implementation.
   * <p>Therefore, any {@link mellano.epi.lock.ClassIdManager} method
   * is preferably called after this call.
   * @param manager classId manager
   */
  public static void set(ClassIdManager manager) throws SingletonAlreadySetException
  {
    // Only one set is allowed until setNull() clears the state.
    if (hasBeenSet) {
      throw new
            SingletonAlreadySetException(Msg.def.get(Msg.expImmutableArgCN,
                                        "ClassIdManagerFactory.manager"));
    }
    ClassIdManagerFactory.manager = manager;
    ClassIdManagerFactory.hasBeenSet = true;
  }

  /**
   * Sets the class id manager to null.
   */
  public static void setNull()
  {
    // Both fields are reset together, so set() is accepted again afterwards.
    ClassIdManagerFactory.manager = null;
    ClassIdManagerFactory.hasBeenSet = false;
  }
}
