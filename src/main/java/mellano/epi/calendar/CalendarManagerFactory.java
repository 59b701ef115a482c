package mellano.epi.calendar;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/**
 * Manages the initialization of the CalendarManager singleton.
 * <br><br>
 * This factory should be initialized with a CalendarManager instance so any service will be able manipulate calendars
 * @see CalendarManager
 */
public class CalendarManagerFactory
{
  /**
   * One manager for the whole class loader; it stays null until set() is called.
   */
  private static CalendarManager manager = null;

  /**
   * Returns the current CalendarManager.
   * <br><br>
   * @return the current CalendarManager
   * @exception SingletonNotSetException in case a component tries to use the calendarManager before it was set.
   * @aribaapi documented
   */
  public static CalendarManager get()
  {
    if(manager == null)
    {
      // get() never returns null; it fails until a manager is set.
      throw new SingletonNotSetException( Msg.def.get( Msg.expNullArgCN, "CalendarManagerFactory.manager" ));
    }
    return manager;
  }

  /**
   * Sets the current CalendarManager.
   * <br><br>
   * @param manager the CalendarManager that will prefrom all calendar related tasks.
   * @exception SingletonAlreadySetException if we are trying to set the calendarManager  when it was set already
   * @aribaapi documented
   */
  public static void set(CalendarManager manager) throws SingletonAlreadySetException
  {
    // set() succeeds only while no manager is held, so replacing one needs setNull() first.
    // Passing null leaves the factory unset.
    if(CalendarManagerFactory.manager == null)
    {
      CalendarManagerFactory.manager = manager;
    }
    else
    {
      throw new SingletonAlreadySetException( Msg.def.get( Msg.expImmutableArgCN, "CalendarManagerFactory.manager" ));
    }
  }


  /**
   * Returns whether the current CalendarManager is set 
   * @return whether the current CalendarManager is set 
   * @aribaapi documented
   */
  public static boolean isSet()
  {
    return (manager != null);
  }

  /**
   * Sets the CalendarManager to null
   */
  public static void setNull()
  {
    // Clears the manager unconditionally; there is no check of who calls.
    manager = null;
  }
}
