package mellano.epi.management;

/** SchedulerManagerClsMBean interface is the management interface used
  * for management of SchedulerManagerCls, which is responsible for handling service
  * scheduling. It extends the Serviceable interface for the
  * generic management parts.
  */

public interface SchedulerManagerClsMBean extends Serviceable
{ 
  // Relies on methods inherited from Serviceable
}
