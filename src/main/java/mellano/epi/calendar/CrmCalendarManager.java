/*
 * Serves calendars without keeping any list. Each find call builds a new CrmBizCalendar, and add
 * and refresh are unsupported. register installs this object as the CalendarManagerFactory
 * singleton, and unregister clears it.
 */
package mellano.epi.calendar;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.Unregisterable;

import java.util.HashMap;

public class CrmCalendarManager extends ConfigurableCls 
                                implements CrmCalendarManagerMBean, CalendarManager, Registerable, Unregisterable
{
  public CrmCalendarManager ( HashMap initialSettings ) 
    throws ManagementException
  {
    super(initialSettings);
  }
  
  public BizCalendar find()
  {
    // A null id skips the CRM session, so the calendar uses its plain weekday fallback rules.
    return new CrmBizCalendar( null );
  }

  public BizCalendar find ( String id )
  {
    return new CrmBizCalendar( id );
  }

  public BizCalendar add ( String calendarName, CalendarLoader calendarLoader )
  {
    throw new UnsupportedOperationException("Method unsupported.");
  }
  
  public BizCalendar refresh()
  {
    throw new UnsupportedOperationException("Method unsupported.");
  }

  public BizCalendar refresh (String id)
  {
    throw new UnsupportedOperationException("Method unsupported.");
  }
   
  public void register() throws ManagementException
  {
    try
    {
      CalendarManagerFactory.set(this);
    }
    catch (SingletonAlreadySetException e)
    {
      // A manager that is already set surfaces as a ManagementException.
      throw new ManagementException(e.getMessage(), e);
    }
  }
  
  public void unregister()
  {
    // Clears whatever manager the factory holds, even if it is not this one.
    CalendarManagerFactory.setNull();
  }
}
