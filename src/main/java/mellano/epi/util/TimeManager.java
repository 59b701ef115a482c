package mellano.epi.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * TimeManager is the base class for the classes and services which are associated with time management
 * 
 * Abstract class that defines the interface of all the TimeManagers.
 * Used as the base class for the implementations.

 */
public abstract class TimeManager {

  
  /**
   * Returns the instant of time in milliseconds since the epoch (January 1, 1970 00:00:00:000 GMT)
   * since the time was created as a long.
   */
  public abstract long getCurrentTimeMillis();

  /**
   * Returns the instant of time in milliseconds since the epoch (January 1, 1970 00:00:00:000 GMT)
   * since the time was created as a Date.
   */
  public abstract Date getCurrentDate();


  /**
   * Returns the timezone of the time Manager
   */
  public abstract TimeZone getTimeZone();

}
