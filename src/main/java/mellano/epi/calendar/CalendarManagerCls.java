package mellano.epi.calendar;

import mellano.epi.error.EpiFileException;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.event.EventManagerFactory;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.Unregisterable;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages a list of calendars, and holds the default calendar.
 * <br/>
 * This is the default implementation of {@link CalendarManager}.
 * @see CalendarManager
 * @see mellano.epi.management.Configurable
 */
public class CalendarManagerCls extends ConfigurableCls 
                                implements CalendarManagerClsMBean, CalendarManager, Registerable, Unregisterable
{
  /**
   * Keys read from the initialSettings map by initialize(): the default calendar's name and the
   * array of calendar entries.
   */
  public static final String calendarListTagCN  = "calendarList";
  public static final String defaultCalendarTagCN  = "defaultCalendar";
  
  /**
   * Holds the trimmed name from the settings. Once construction succeeds it is always a key of
   * calendarList.
   */
  protected String defaulCalendarName = null; 
  protected BizCalendar defaultCalendar;
  /**
   * Maps each calendar name to its BizCalendar. Names are unique, because add() rejects duplicates
   * and refresh only replaces existing entries.
   */
  protected Map calendarList = new HashMap();


  /**
   * Constructs a new CalendarManagerCls
   * @param initialSettings a group of settings that initialize this object.
   * @see mellano.epi.management.Configurable
   * @throws ManagementException in case of a failure to create the object
   * @aribaapi documented
   */
  public CalendarManagerCls ( HashMap initialSettings ) 
    throws ManagementException
  {
    super(initialSettings);
    
    // Runs after the superclass constructor. It loads every listed calendar and fails the
    // construction if the default name is not among them.
    initialize(initialSettings);
  }
  
  /**
   * returns the CalendarManager's default Calendar.
   * @return The  system's default calendar  
   * @aribaapi documented
   */
  public synchronized BizCalendar find()
  {
    return defaultCalendar; 
  }

  /**
   * returns the calendar with the given ID, as specified in the initial settings.
   * @param id The ID of the requested calendar
   * @return  The requested calendar, or an exception if requested calendar is not defined.
   * @exception EpiIllegalArgumentException in case a calendar with that id is undefined.
   * @aribaapi documented
   */
  public synchronized BizCalendar find ( String id )
  {
    // An unknown id raises an exception rather than returning null.
    Object o = calendarList.get(id);
    if (o == null)
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expWrongCalendarNameCN, id)); 
    return (BizCalendar)o;
  }

  /**
   * Adds a calendar to the managed object. This method can be used to add calendars that
   * are not necessarily registered in the configuration group.<br><br> The
   * method is synchronized in order to avoid a situation when one thread tries to
   * add an item with the same id thats being added by another thread.
   * If an item with the same id exists, or any of the parameters are illegal,
   * the method will throw an EpiIllegalArgumentException.
   * @param calendarName The id of the calendar to add.
   * @param calendarLoader The loader to be used in order to load this calendar.
   * @return The added calendar
   * @exception EpiIllegalArgumentException In case of an exception
   * @aribaapi documented
   */
  public synchronized BizCalendar add ( String calendarName, CalendarLoader calendarLoader )
  {
    if (calendarLoader == null)
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "calendarLoader"));
    if (calendarName == null)
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "calendarName"));
    // An existing name is rejected here; only refresh() can replace a calendar.
    if ( calendarList.containsKey( calendarName ) ) 
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expDuplicateNameCN, calendarName));

    // The loader runs before the put, so a failing load leaves calendarList unchanged.
    CalendarInformation info = calendarLoader.load();
    BizCalendar calendarObj = new BizCalendarCls ( calendarName, info, calendarLoader );
    calendarList.put( calendarName, calendarObj );
    return calendarObj;
  }
  
   /**
   * Returns the currently used default calendar name
   * @aribaapi documented
   */
  public String getDefaultCalendarName()
  {
    return defaulCalendarName;
  }
  /**
   * Changes the default calendar, throws an exception in case that the calendar is not defined.
   * @aribaapi documented
   */
  public synchronized void setDefaultCalendarName(String name)
  {
    // The name must already be managed. Otherwise both the name and the default calendar stay as
    // they were.
    BizCalendar bizCal = (BizCalendar)calendarList.get(name);
    if (bizCal != null)
    {
      defaulCalendarName = name;
      defaultCalendar = bizCal;
    }
    else
    {
      throw new EpiIllegalArgumentException(Msg.def.get( Msg.expWrongCalendarNameCN,name));
    }  
  }

  /**
   * Refreshes the default calendar.<br><br>
   * The method is synchronized in order to avoid a situation when one thread tries 
   * to refresh on item that is already being refreshed by another thread.
   * @return the refreshed calendar
   * @exception EpiFileException in case of an unhandled exception
   * @exception EpiIllegalArgumentException in case of an unhandled exception
   * @aribaapi documented
   */
  public synchronized BizCalendar refresh()
                   throws EpiIllegalArgumentException
  {
    // Keep the old reference for the event before the field is overwritten.
    BizCalendar oldCalendar = defaultCalendar;
    // If the reload throws, neither the list nor the default changes and no event is reported.
    BizCalendar newCalendar = reloadCalendar( defaultCalendar );
    // Replace the list entry as well, so find() and find(defaultName) return the same new object.
    calendarList.put( defaulCalendarName, newCalendar );
    defaultCalendar = newCalendar;
    EventManagerFactory.get().report(new CalendarRefreshEvent( oldCalendar, newCalendar ));
    
    return defaultCalendar;
  }

  /**
   * Refreshes a given calendar. <br>
   * The method is synced in order to prevent errors while
   * changing the hierarchy of the manager.
   * @param id the id of the calendar to refresh
   * @return the refreshed calendar
   * @exception EpiFileException In case of a failure to read from the loader object
   * @exception EpiIllegalArgumentException In case an unhandled exception occured
   * @aribaapi documented
   */
  public synchronized BizCalendar refresh (String id) 
                   throws EpiIllegalArgumentException,
                          EpiFileException
  {
    // An unknown id yields null here, and reloadCalendar rejects it before anything changes.
    BizCalendar oldCalendar = (BizCalendar)calendarList.get( id );
    BizCalendar newCalendar = reloadCalendar( oldCalendar );
    calendarList.put( id, newCalendar );
    if (oldCalendar == defaultCalendar)
      defaultCalendar = newCalendar;
    EventManagerFactory.get().report(new CalendarRefreshEvent( oldCalendar, newCalendar ));
    
    return newCalendar;
  }
   
  /**
   * Registers this object 
   * @throws ManagementException 
   * @aribaapi documented
   */
  public void register() throws ManagementException
  {
    try
    {
      // Only one manager can be registered at a time; a second registration surfaces as a
      // ManagementException.
      CalendarManagerFactory.set(this);
    }
    catch (SingletonAlreadySetException e)
    {
      throw new ManagementException(e.getMessage(), e);
    }
  }
  
  /**
   * Unregisters this object
   * @aribaapi documented
   */
  public void unregister()
  {
    // Clears the factory whichever manager is currently set.
    CalendarManagerFactory.setNull();
  }

  /**
   * Builds a new BizCalendarCls with the same name and loader instead of modifying the given
   * calendar, so this method never changes the old object.
   */
  private BizCalendar reloadCalendar(BizCalendar calendar)
    throws EpiIllegalArgumentException, EpiFileException
  {
    if (calendar == null)
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "calendar"));
    // the calendar is exsting - refresh it
    CalendarLoader calendarLoader = calendar.getCalendarLoader();
    CalendarInformation newCalendarInfo = calendarLoader.load();
    
    if (newCalendarInfo == null)
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "BizCalendar.calendarInfo"));
    
    // create a new calendar object for this item
    return new BizCalendarCls( 
        calendar.getCalendarName(), 
        newCalendarInfo, 
        calendarLoader );
  }
  
  
  protected void initialize( HashMap initialSettings ) throws ManagementException
  {
    // The default calendar name is required and is trimmed, so "  main " becomes "main".
    this.defaulCalendarName = (String)initialSettings.get(defaultCalendarTagCN);
    if (this.defaulCalendarName == null)
    throw new ManagementException(Msg.def.get( Msg.expNullArgCN, "CalendarManagerCls.defaulCalendarName"));
    this.defaulCalendarName = defaulCalendarName.trim();
    
    
    Object rawData = initialSettings.get( calendarListTagCN );
    // The entry list must be an array. Each element is a ComplexObj whose object array holds
    // [calendar name, loader class name, loader key].
    if (rawData == null || !rawData.getClass().isArray()) 
    throw new ManagementException(Msg.def.get( Msg.expInvalidArgCN, 
        "initialSettings", calendarListTagCN ));
    
    Object [] x = (Object []) rawData;
    for (int i = 0; i < x.length; i++)
    {
      Object [] valArray = ((ComplexObj)x[i]).getObjAr();
      String calendarName = (String) valArray[0];
      String loaderClassName = (String) valArray[1];
      String loaderKey = (String) valArray[2];

      // All three fields are required; they are trimmed before use.
      if (calendarName == null || loaderClassName == null || loaderKey == null)
      throw new ManagementException(Msg.def.get( Msg.expInvalidArgCN, "initialSettings",calendarListTagCN));
      
      calendarName = calendarName.trim();
      loaderClassName = loaderClassName.trim();
      loaderKey = loaderKey.trim();

      CalendarLoader loader = null;
      try
      {
        // The loader class must implement CalendarLoader and expose a public (HashMap, String)
        // constructor. It receives the whole settings map and its own key.
        Class loaderCls = Class.forName(loaderClassName);
        if (!CalendarLoader.class.isAssignableFrom(loaderCls))
          throw new ManagementException(Msg.def.get(Msg.expBadLoaderNameCN, loaderClassName));
        Class [] parameterTypes = { HashMap.class, String.class };
        Object [] initParams = { initialSettings, loaderKey};
        Constructor loaderConstructor = loaderCls.getConstructor( parameterTypes );
        loader = (CalendarLoader)(loaderConstructor.newInstance( initParams ));
      }
      catch ( Exception e )
      {
        // Every failure in the block is rewrapped here with this message, including the
        // ManagementException thrown for a non-CalendarLoader class.
        throw new ManagementException(Msg.def.get( Msg.expConstructorCN, loaderClassName ), e);
      }

      CalendarInformation info = loader.load();
      BizCalendar calendar = new BizCalendarCls( calendarName, info, loader );
      // If the settings repeat a name, the later entry silently overwrites the earlier one.
      calendarList.put(calendarName, calendar);
    }
    
    // This check runs only after all entries are loaded, so the default may appear anywhere in the
    // list.
    this.defaultCalendar = (BizCalendar)calendarList.get(defaulCalendarName);
    if (this.defaultCalendar == null)
    throw new ManagementException(Msg.def.get( Msg.expNullArgCN, "CalendarManagerCls.defaulCalendar"));
  }
  
}
