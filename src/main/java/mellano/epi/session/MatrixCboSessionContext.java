package mellano.epi.session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A CboSessionContext that, when the current session is unset, moves the entries of the session local storage whose
 * keys start with "Start" or "Finish" into a shared log list. The list can be retrieved and cleared with the static
 * methods of this class.
 */
public class MatrixCboSessionContext extends CboSessionContext {

    private static List logList = new ArrayList();

    /*
     * (non-Javadoc)
     * 
     * @see mellano.epi.session.CboSessionContext#onUnsetCurrentSession(boolean)
     */
    @Override
    protected void onUnsetCurrentSession(boolean bReset) {
        Map storage = getSessionLocalStorage();

        // Matching entries are removed through the iterator to avoid
        // ConcurrentModificationException. The prefix test is case-sensitive, and each matching
        // value is cast to String.
        Iterator it = storage.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();

            if (key instanceof String
                    && (((String) key).startsWith("Start") || ((String) key).startsWith("Finish"))) {
                addToLogList((String) storage.get(key));
                it.remove();
            }
        }
    }

    /**
     * Returns the shared list itself. Writers lock on the class, so readers should hold the same
     * lock while iterating.
     */
    public static List getLogList() {
        return logList;
    }

    private static synchronized void addToLogList(String entry) {
        logList.add(entry);
    }

    public static synchronized void removeAllFromLogList() {
        logList.clear();
    }
}
