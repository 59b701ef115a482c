package mellano.core;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the core runtime's session base class: keeps the close listeners, which the
 * subclass calls when it closes.
 */
public abstract class AbstractCoreSession implements CoreSession {

    protected Collection m_SessionCloseListeners = new ArrayList();

    public void registerSessionCloseListener(CoreSessionCloseListener listener) {
        synchronized (m_SessionCloseListeners) {
            if (!m_SessionCloseListeners.contains(listener)) {
                m_SessionCloseListeners.add(listener);
            }
        }
    }

    public void unregisterSessionCloseListener(CoreSessionCloseListener listener) {
        synchronized (m_SessionCloseListeners) {
            m_SessionCloseListeners.remove(listener);
        }
    }
}
