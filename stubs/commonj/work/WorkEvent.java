package commonj.work;

/** Stand-in for the app-server work manager API (commonj): what happened to a scheduled Work. */
public interface WorkEvent
{
}
