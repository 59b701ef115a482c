package mellano.epi.util;

import java.util.Set;

/**
 * MODIFIABLE unique list set implementation.
 */
public class ProtectableListSet extends ProtectableList implements Set, ListSet {

    static final long serialVersionUID = -8784266018336950754L;

    // no default constructor - a delegate must always be supplied.
    public ProtectableListSet(ListSet implementor) {
        // A ListSet delegate takes the Set branch of ProtectableCollection, so a write copies it
        // into a UniqueList.
        super(implementor);
    }

    public ProtectableListSet(ListSet implementor, boolean isBrandNew) {
        super(implementor, isBrandNew);
    }

}
