/*
 * When a session is unset, clears the current thread's value in the given ThreadLocal.
 */
package mellano.epi.session;

public class ClearThreadLocal implements SessionUnsetCallback
{
    private ThreadLocal threadLocal;

    ClearThreadLocal(ThreadLocal threadLocal)
    {
        this.threadLocal = threadLocal;
    }

    public void run(EpiSessionContext session, boolean isReset)
    {
        // Session and reset flag are ignored; the value becomes null either way.
        threadLocal.set(null);
    }
}
