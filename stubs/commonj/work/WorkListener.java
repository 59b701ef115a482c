package commonj.work;

/** Stand-in for the app-server work manager API (commonj): told of each step of a scheduled Work. */
public interface WorkListener
{
    void workAccepted(WorkEvent we);

    void workRejected(WorkEvent we);

    void workStarted(WorkEvent we);

    void workCompleted(WorkEvent we);
}
