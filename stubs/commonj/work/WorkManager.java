package commonj.work;

/** Stand-in for the app-server work manager API (commonj): the app server's thread pool, found over JNDI. */
public interface WorkManager
{
    Object schedule(Work work, WorkListener listener) throws IllegalArgumentException;
}
