package mellano.core;

/**
 * Stand-in for the core runtime's session type: a unit of work that can tell listeners when it
 * closes. Implemented by mellano.epi.session.EpiSessionContext and by the CRM session.
 */
public interface CoreSession {

    void registerSessionCloseListener(CoreSessionCloseListener listener);

    void unregisterSessionCloseListener(CoreSessionCloseListener listener);
}
