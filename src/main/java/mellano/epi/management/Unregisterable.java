package mellano.epi.management;

/**
 *
 * This interface introduces cancellation of a registration.
 *
 */
public interface Unregisterable {
/**
 * Cancels the registration.
 */
public void unregister();
}
