package mellano.epi.calendar;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * Class Msg provides enumeration of message number and default values;
 * Object of class Msg provides access to localized message for all locales.
 *
 * @see mellano.epi.util.DynamicLocalMsg
 */
public class Msg extends LocalizedStringMap{

  /**
   * def is instance of DynamicLocalMsg, enumeration of messages
   */
  public final static DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.calendar") ;

  /**
   * Same package name as the one given to def.
   */
  public static final String pkgName = "mellano.epi.calendar";

  // Integer keys to arrays

  /**
   * Error - The date been parsed does not belong to a defined calendar.
   */
  public static final int expBadCalendarDateCN = 0;

  /**
   * Error - bad calendar year definition.
   */
  public static final int expBadCalendarYearCN = 1;

  /**
   * Error - bad coded date status.
   */
  public static final int expBadDateStatusCN = 2;

  /**
   * Error - bad file data format.
   */
  public static final int expBadFileDataCN = 3;

  /**
   * Error - unsupported calendar loader name.
   */
  public static final int expBadLoaderNameCN = 4;

  /**
   * Error - cannot close file.
   */
  public static final int expCannotCloseFileCN = 5;

  /**
   * Enum - constructor.
   */
  public static final int expConstructorCN = 6;

  /**
   * Error - duplicate name of the calendar.
   */
  public static final int expDuplicateNameCN = 7;

  /**
   * Error - file is not accessible for read.
   */
  public static final int expFileNotAccessibleCN = 8;

  /**
   * Error - file not found at path specified.
   */
  public static final int expFileNotFoundCN = 9;

  /**
   * Error - The argument can not be changed once it was set.
   */
  public static final int expImmutableArgCN = 10;

  /**
   * Error - Invalid value for parameter specified.
   */
  public static final int expInvalidArgCN = 11;

  /**
   * Error - file cannot be read.
   */
  public static final int expNotReadableFileCN = 12;

  /**
   * Error - null value for parameter specified.
   */
  public static final int expNullArgCN = 13;

  /**
   * Enum - unsupported operation .
   */
  public static final int expUnsupportedOperationCN = 14;

  /**
   * Error - the calendar name does not match the requested calendar.
   */
  public static final int expWrongCalendarNameCN = 15;

  // symbolic messages
  //
  public static final String values [] = {
    "expBadCalendarDate", // 0
    "expBadCalendarYear", // 1
    "expBadDateStatus", // 2
    "expBadFileData", // 3
    "expBadLoaderName", // 4
    "expCannotCloseFile", // 5
    "expConstructor", // 6
    "expDuplicateName", // 7
    "expFileNotAccessible", // 8
    "expFileNotFound", // 9
    "expImmutableArg", // 10
    "expInvalidArg", // 11
    "expNotReadableFile", // 12
    "expNullArg", // 13
    "expUnsupportedOperation", // 14
    "expWrongCalendarName", // 15
  };


  /**
   * Creates instance of Msg for the specified locale
   *
   * @param locale The specified locale
   */
  public Msg(Locale locale){
    // Each instance serves one locale; the static def serves lookups for any locale.
    super(Msg.class, locale);
  }

  /**
   * Returns names of all symbols used in string maps 
   *
   * @return an array of all symbols
   */
  public String[] getContents() { 
    // Each symbol's position in values is the integer key of its ...CN constant; for example,
    // expNullArgCN is 13 and values[13] is "expNullArg". A new message needs both at the same
    // index, and inserting one shifts every later number.
    return values;
  }

} // end of class Msg
