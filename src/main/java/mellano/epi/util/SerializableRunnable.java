package mellano.epi.util;

import java.io.Serializable;

/**
 * Serializable version of {@link java.lang.Runnable}.
 */

public interface SerializableRunnable extends Serializable, Runnable {
}
