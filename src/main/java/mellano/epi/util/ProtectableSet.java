package mellano.epi.util;

import java.util.Set;

/**
 * Delegator of type Set.<br>
 * Its purpose is not only to pass the calls to the delegator but also act as the
 * controller protecting the delegator.
 */
public class ProtectableSet extends ProtectableCollection implements Set {
    static final long serialVersionUID = -2322583266881822369L;

    // no default constructor - a delegate must always be supplied.
    public ProtectableSet(Set implementor) {
        // A Set delegate that is not Duplicatable becomes a UniqueList on write, or an empty
        // HashSet on clear.
        super(implementor);
    }

}
