package mellano.core;

/**
 * Stand-in for the core runtime's session close callback: told when a CoreSession closes.
 */
public interface CoreSessionCloseListener {

    void onSessionClose(CoreSession session);
}
