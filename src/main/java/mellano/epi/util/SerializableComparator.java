package mellano.epi.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Serializable version of {@link java.util.Comparator}. Sometimes these
 * are used by classes which require a serializable comparator and there are
 * no convenience implementations in the JDK (ie
 * {@link java.util.TreeMap#TreeMap(Comparator)}).
 */

public interface SerializableComparator extends Serializable, Comparator {
}
