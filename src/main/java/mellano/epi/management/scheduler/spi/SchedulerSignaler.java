package mellano.epi.management.scheduler.spi;

import mellano.epi.management.scheduler.Trigger;

public interface SchedulerSignaler {

    public void notifyTriggerListenersMisfired(Trigger trigger);
    
    public void signalSchedulingChange();
}
