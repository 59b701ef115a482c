package mellano.epi.lock;

import java.util.Collection;
import java.util.List;

/**
 * Unlock or Commit failed, but all or some remote unlocks succeeded, and
 * all local locks were released.
 *
 * This exception extends a NotLockedByRequestorException, meaning that the app
 * should put the object in the stale cache.
 */
public class CorruptedUnlockRequestException
    extends NotLockedByRequestorException {

  static final long serialVersionUID = 441126500414692066L;
  /**
   * Both lists are kept as given, not copied, and the getters return them directly.
   */
  protected final List unlockErrors;
  protected final List unlockObjs;

  /**
   * Protected, so only subclasses and code in this package can create one.
   */
  protected CorruptedUnlockRequestException(List errors, List objects,
                                            String msg) {
    super(msg);
    unlockErrors = errors;
    unlockObjs = objects;
  }

  protected CorruptedUnlockRequestException(List errors, List objects,
                                            String msg, Throwable remoteError)
  {
    super(msg, remoteError);
    unlockErrors = errors;
    unlockObjs = objects;
  }

  /**
   * Get collection of unlock exceptions.
   * @return collection of original unlock exceptions
   */
  public Collection getOriginalUnlockExceptions() {
    // The same list passed to the constructor, typed as a Collection.
    return unlockErrors;
  }

  /**
   * Get collection of unlock objects.
   * @return collection of original unlock objects
   */
  public Collection getFailedUnlockObjects() {
    return unlockObjs;
  }

}
