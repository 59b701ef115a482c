/*
 * Turns a plain-text calendar into day statuses per year. load takes the whole text from
 * readCalendarFile and reads a four-digit year with getNumericYear. It then passes each following
 * digit 0 to 4 to a CalendarYearTree as days 1, 2, 3 and so on of that year. Two delimiters in a
 * row end a year, and the next four digits start a new one. The tree is returned as
 * CalendarInformation.
 */
package mellano.epi.calendar;

import mellano.epi.error.EpiFileException;
import mellano.epi.error.EpiIllegalArgumentException;

import java.io.Serializable;
import java.util.HashMap;

/**
 *  Support loading calendar file in text format as follows: The file should strictly follow the format
 *    yyyy<delimiter>dstatus<delimiter>dstatus<delimiter>dstatus ... dstatus
 *    where the calendar delimiter should not be a status digit and d-status is:
 *    0 - empty day (undefined)
 *    1 - weekend
 *    2 - holiday
 *    3 - business day
 *    4 - half business day (first or second half)
 */
public class TextCalendarLoader extends FileCalendarLoader implements Serializable{
  
  private static final long serialVersionUID = -3242134136712781015L;

  /**
   * Stays newline unless the three-argument constructor supplies another separator.
   */
  private char calendarDelimiter = '\n';
  public TextCalendarLoader(HashMap initialSettings, String loaderKey) throws EpiIllegalArgumentException,
                                                                     EpiFileException {
    super(initialSettings, loaderKey);
  }
  
  public TextCalendarLoader(HashMap initialSettings, String loaderKey,
                            char calendarDelimiter) throws EpiIllegalArgumentException,
                                                           EpiFileException {
    super(initialSettings, loaderKey);
    this.calendarDelimiter = calendarDelimiter;
  }

  public CalendarInformation load() throws EpiFileException, EpiIllegalArgumentException {
    String fileText = readCalendarFile().toString();
    int len = fileText.length();
    // Starting at 5 assumes the year fills characters 0 to 3 and a delimiter sits at 4.
    int index = 5, yearDayIndex = 1, yyyy = getNumericYear(fileText,0);
    CalendarYearTree yearTree = new  CalendarYearTree(yyyy);
    byte dayStatus = 0;

    while (index < len) {
      // A status step lands just past a delimiter, so a delimiter here is an empty field that
      // breaks the year. In "2024\n3\n1\n\n2025\n3", index 9 is the second delimiter, the year is
      // read from 10, and index becomes 15.
      if (fileText.charAt(index) == calendarDelimiter) {
        yearDayIndex = 1;
        // A delimiter as the last character ends parsing rather than reading a year past the text.
        if (index + 1 >= len) {
          break;
        }
        yyyy = getNumericYear(fileText,index + 1);
        index += 6;
        continue;
      }

      switch(Character.getNumericValue(fileText.charAt(index))) {
      case 0:
        dayStatus = DayStatus.emptyDayEnumValCN;
        break;
      case 1:
        dayStatus = DayStatus.weekendEnumValCN;
        break;
      case 2:
        dayStatus = DayStatus.holidayEnumValCN;
        break;
      case 3:
        dayStatus = DayStatus.bizDayEnumValCN;
        break;
      case 4:
        dayStatus = DayStatus.halfBizDayEnumValCN;
        break;
      // Any other character, such as a carriage return, a letter or the digits 5 to 9, is stepped
      // over one at a time without using up a day number.
      default:
        index++;
        continue;
      }

      yearTree.addDayStatus(yyyy, yearDayIndex, dayStatus);
      yearDayIndex++;
      index += 2; //jump the status and delimiter
    }

    return new CalendarInformation(yearTree.getAllTree(),yearTree.getMinYearTree());
  }

  /**
   * Accumulates four characters from currentIndex as decimal digits; a character with no numeric
   * value is reported as bad file data.
   */
  private int getNumericYear(String calendarData, int currentIndex) {
   int yyyy = 0;
   for (int i = 0; i < 4; i++) {
     int num = Character.getNumericValue(calendarData.charAt(currentIndex + i));
     if (num == -1) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadFileDataCN,
                                                     calendarFileName)) ;
     }
     yyyy = (yyyy * 10) + num;
   }

   return yyyy;
  }
}
