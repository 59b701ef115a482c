package mellano.epi.util;

import java.util.List;
import java.util.Set;
import java.util.Spliterator;

/**
 * An interface which is both a list and a set.  This interface is meaningless
 * in that it retains no contracts other than extending
 * {@link java.util.List List} and {@link java.util.Set Set}.
 * 
 */
public interface ListSet extends List, Set {
    default Spliterator spliterator() { return List.super.spliterator(); }
}
