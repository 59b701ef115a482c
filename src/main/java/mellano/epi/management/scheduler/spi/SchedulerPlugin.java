/*
 * Lets a named component hook into a scheduler: initialize hands it its name and the scheduler,
 * then start and shutdown follow the scheduler's lifecycle.
 */
package mellano.epi.management.scheduler.spi;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;

public interface SchedulerPlugin {
    
    void initialize(String pluginName, Scheduler scheduler)
            throws SchedulerException;
    
    void start();
    
    void shutdown();
}
