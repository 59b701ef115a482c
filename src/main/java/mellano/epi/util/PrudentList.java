package mellano.epi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * ArrayList which additionally provides a permanent unmodifiable view of the list.<br>
 * The view is created once on first request and reused afterwards.
 */
public class PrudentList extends ArrayList {
    static final long serialVersionUID = 3496689365226610690L;

    private List unmodifiableList;

    public PrudentList(int initialCapacity) {
        super(initialCapacity);
        unmodifiableList = null;
    }

    public PrudentList() {
        super();
        unmodifiableList = null;
    }

    public PrudentList(Collection c) {
        super(c);
        unmodifiableList = null;
    }

    /**
     * Every call returns the same cached view. It reads through to this list, so it shows later
     * changes. Two threads making the first call together may each create a view.
     */
    public List unmodifiableList() {
        if (unmodifiableList == null) {
            unmodifiableList = Collections.unmodifiableList(this);
        }
        return unmodifiableList;
    }

}
