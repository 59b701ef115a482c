package mellano.epi.calendar;

import mellano.epi.management.Configurable;

/**
 * This interface defines the calendar manager's available by JMX clients management methods
 * @see mellano.epi.management.Configurable
 */
public interface CrmCalendarManagerMBean extends Configurable
{
}
