/*
 * Callback a job store uses to tell the scheduler about misfired triggers and scheduling changes.
 */
package mellano.epi.management.scheduler.spi;

import org.quartz.Trigger;

public interface SchedulerSignaler {

    public void notifyTriggerListenersMisfired(Trigger trigger);
    
    public void signalSchedulingChange();
}
