package mellano.core;

/**
 * Stand-in for the core runtime's session type: a unit of work (its close listeners are kept by
 * AbstractCoreSession). Implemented by mellano.epi.session.EpiSessionContext and by the CRM session.
 */
public interface CoreSession {
}
