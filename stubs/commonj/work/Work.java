package commonj.work;

/** Stand-in for the app-server work manager API (commonj, no registry serves it): a unit of work. */
public interface Work extends Runnable
{
}
