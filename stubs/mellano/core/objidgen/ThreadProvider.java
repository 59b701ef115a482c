package mellano.core.objidgen;

/**
 * Stand-in for the core runtime's thread source, which runs a CoreSessionRunnable on a thread of
 * the provider's choice. Nothing here asks a provider for a thread, so it declares no method.
 */
public interface ThreadProvider {
}
