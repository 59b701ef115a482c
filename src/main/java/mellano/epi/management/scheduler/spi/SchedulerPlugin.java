package mellano.epi.management.scheduler.spi;

import mellano.epi.management.scheduler.Scheduler;
import mellano.epi.management.scheduler.SchedulerException;

public interface SchedulerPlugin {
    
    void initialize(String pluginName, Scheduler scheduler)
            throws SchedulerException;
    
    void start();
    
    void shutdown();
}
