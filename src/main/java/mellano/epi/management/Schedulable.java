package mellano.epi.management;

import java.util.Date;

/** Schedulable interface is the generic Java interface that all 
  * components that want to be scheduled to execute their main
  * activity service at a fixed period by the scheduling manager
  * should implement. It extends the Serviceable interface to 
  * provide similar general lifecycle behavior.
  */

public interface Schedulable extends Serviceable
{
 /** Gets the delay of the schedule execution in mls
   * @return The delay field
   */
    long getDelay(); 

 /** Sets the delay of the schedule execution in mls
   * @param delay The delay field
   */
    void setDelay( long delay );

 /** Gets the period of the schedule execution
   * @return The period field
   */
    long getPeriod ();

 /** Sets the period of the schedule execution
   * @param period The period field
   */
    void setPeriod( long period );

 /** Gets the iterations of the schedule execution
   * @return The iterations field
   */
    long getIterations ();

 /** Sets the iterations of the schedule execution
   * @param iterations The iterations field
   */
    void setIterations( long iterations );

 /** Gets the Maximum elapsed time that was run in one 
   * schedule execution iteration
   * @return The maximum elapsed time
   */
    long getMaxTime();

 /** Gets the Total elapsed time that was run scheduling this
   * service
   * @return The total elapsed time
   */
    long getElapsedTime();

 /** Gets the number of times this service was run via the
   * scheduling mechanism
   * @return The iteration count
   */
    long getIterationCount();

 /** Gets the crontab string used by the scheduler for this
   * service. It is generated from the cron string set by the user.
   * @return The crontab entry
   */
    String getCrontabEntry();

 /** Gets the crontab entry for scheduling as set by user.
   * @return The string
   */
    String getCron();

 /** Sets the crontab entry for scheduling.
   * @param Cron The string
   */
    void setCron(String Cron);

 /** Gets the time of the last execution of this service
   * via scheduling
   * @return The java.util.Date last run time
   */
    Date getTimeOfLastExecution();

 /** Gets the time of next scheduled execution of this service.
   * Can generally should rely on this information to be accurate
   * only immediately after it was retrieved.
   * @return The java.util.Date next run time
   */
    Date getTimeOfNextExecution();

 /** Resets Scheduled statistics for this service
   */
    void resetScheduledStatistics();

 /** Starts service Scheduling for this service
   */
    void startScheduling() throws ManagementException;

 /** stops service Scheduling for this service
   */
    void stopScheduling() throws ManagementException;
}
