package mellano.epi.calendar;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;
import mellano.epi.event.LocalEventCls;

/**
 * This class is used whenever a calendar is refreshed.
 * @see mellano.epi.event.LocalEvent
 * @see CalendarManager#refresh()
 * @aribaapi documented
 */
public class CalendarRefreshEvent extends LocalEventCls 
{
  /**
   * Event type of the CalendarRefreshEvent.
   */
  public static final EventType type = EventManagerFactory.get().createEventType(CalendarRefreshEvent.class);
  
  // used to hold the old calendar.
  private BizCalendar oldCalendar;
  // used to hold the new calendar.
  private BizCalendar newCalendar;
  
  /**
   * Creates the CalendarRefreshEvent and initializes the the old and new calendars
   * @param oldCalendar The original calendar  
   * @param newCalendar The new calendar
   * @exception EpiIllegalArgumentException In case the old calendar is null
   * @exception EpiIllegalArgumentException In case the new calendar is null
   * @aribaapi documented
   */  
  public CalendarRefreshEvent ( BizCalendar oldCalendar, BizCalendar newCalendar )
  {
    // Both calendars are required, so listeners can read either one without a null check.
    if (oldCalendar == null)
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "oldCalendar"));
    if (newCalendar == null)
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "newCalendar"));
    
    this.oldCalendar = oldCalendar;
    this.newCalendar = newCalendar;
  }
  
  /**
   * returns the events type
   * @return the events type
   * @aribaapi documented
   */
  public EventType getEventType()
  {
    return type;
  }
  
  /**
   * returns the calendar that was refreshed.
   * @return the calendar as it was before the refresh
   * @aribaapi documented
   */
  public BizCalendar getOldCalendar()
  {
    return oldCalendar;
  }
  
  /**
   * returns the refershed calendar.
   * @return the refershed calendar.
   * @aribaapi documented
   */
  public BizCalendar getNewCalendar() {
    return newCalendar;
  }
  
  /**
   * returns a boolean value whether the refresh also refreshed the given calendar.
   * @param calendar The calendar to inspect
   * @return A boolean value whether the refresh also refreshed the given calendar
   * @aribaapi documented
   */
  public boolean isUpToDate( BizCalendar calendar ){
    // The calendar must not be null. Only a calendar with the refreshed calendar's name is
    // compared with the new object.
    String calendarName = calendar.getCalendarName();
    
    // A calendar with any other name was not affected by this refresh and counts as up to date.
    if (calendarName.equals( this.oldCalendar.getCalendarName() ))
      return calendar.equals( this.newCalendar );
    else
      return true;
  }
  
}
