/*
 * Produces a calendar from a weekly pattern instead of a file. The constructor reads a year span
 * and four weekday bitmasks from the settings into weekDayStatus. load then walks every day from
 * that many years before now to that many years after. Each day gets the status of its weekday.
 */
package mellano.epi.calendar;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.management.ComplexObj;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class VirtualCalendarLoader implements CalendarLoader {

  private static final long serialVersionUID = -6695510864663495330L;

  /**
   * The order here matches the bitmasks that follow the year count in the settings array.
   */
  private static final byte [] dayStatusListCN = {DayStatus.weekendEnumValCN, DayStatus.holidayEnumValCN,
                                             DayStatus.bizDayEnumValCN, DayStatus.halfBizDayEnumValCN};
  protected int yearsDuration = 0;
  /**
   * Indexed 0 to 6 from Sunday (DAY_OF_WEEK minus 1); a weekday in no mask keeps 0, the empty-day
   * status.
   */
  protected byte [] weekDayStatus = new byte[7];

  private VirtualCalendarLoader() {} //prevent default constructor

  public VirtualCalendarLoader(HashMap initialSettings, String loaderKey) throws EpiIllegalArgumentException {
    retriveConfigData(initialSettings, loaderKey);
  }

  protected void retriveConfigData(HashMap initialSettings, String loaderKey) {
    Object rawData = initialSettings.get(loaderKey);

    if (rawData == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvalidArgCN,
                                                    "initialSettings", loaderKey)) ;
    }

    Object [] valArray = ((ComplexObj)rawData).getObjAr();
    if (valArray.length != (1 + dayStatusListCN.length)) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvalidArgCN,
                                                    "initialSettings", loaderKey)) ;
    }

    try {
      yearsDuration = ((Integer)valArray[0]).intValue();

      for (int i = 1; i < valArray.length; i++) {
        // Bit j marks weekday j. For example, a weekend mask of 0x41 sets Sunday and Saturday, and
        // a business mask of 0x3E sets Monday to Friday. A later mask overwrites an earlier one
        // for the same day.
        int weekdays = ((Byte)valArray[i]).byteValue();

        for (int j = 0; j < 7; j++) {
         if ((weekdays & 0x01) == 1) {
           weekDayStatus[j] = dayStatusListCN[i-1];
         }
         weekdays = weekdays >>> 1;
        }
      }
    } catch (Exception e) {
      // A wrong element type, such as a non-Integer count or a non-Byte mask, is reported as an
      // invalid argument.
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvalidArgCN,
                                                      "initialSettings", loaderKey), e) ;
    }
  }

  public CalendarInformation load() {
    //calculate dates according to the rule
    GregorianCalendar cln = new GregorianCalendar();
    Date currDate = cln.getTime();
    cln.add(cln.YEAR, yearsDuration);
    Date maxCalendarDate = cln.getTime();
    cln.setTime(currDate);
    // The window runs from now minus yearsDuration to now plus yearsDuration, keeping the current
    // time of day.
    cln.add(cln.YEAR, -1 * yearsDuration);
    currDate = cln.getTime();
    int dayOfWeek;
    CalendarYearTree yearTree = new CalendarYearTree(cln.get(cln.YEAR));

    // The loop stops on the first date not before the end; with yearsDuration 0 it never runs.
    while (currDate.before(maxCalendarDate)) {
      dayOfWeek = cln.get(cln.DAY_OF_WEEK) - 1;
      yearTree.addDayStatus(cln.get(cln.YEAR), cln.get(cln.DAY_OF_YEAR), weekDayStatus[dayOfWeek]);
      cln.add(cln.DAY_OF_MONTH,1);
      currDate = cln.getTime();
    }

    //add the last day
    dayOfWeek = cln.get(cln.DAY_OF_WEEK) - 1;
    // Records the stopping day, so the end date is included, and with a zero span only today is
    // recorded.
    yearTree.addDayStatus(cln.get(cln.YEAR), cln.get(cln.DAY_OF_YEAR), weekDayStatus[dayOfWeek]);

    return new CalendarInformation(yearTree.getAllTree(), yearTree.getMinYearTree());
   }
}
