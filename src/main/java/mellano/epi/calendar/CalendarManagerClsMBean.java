package mellano.epi.calendar;

import mellano.epi.management.Configurable;

/**
 * This interface defines the calendar manager's available by JMX clients management methods
 * @see mellano.epi.management.Configurable
 * @aribaapi documented
 */
public interface CalendarManagerClsMBean extends Configurable
{
  /**
   * Returns the currently used default calendar name
   * @aribaapi documented
   */
  String getDefaultCalendarName();
  /**
   * Changes the default calendar, throws an exception in case that the calendar is not defined.
   * @aribaapi documented
   */
  void setDefaultCalendarName(String name);
}
