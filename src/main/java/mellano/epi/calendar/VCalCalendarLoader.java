/*
 * Reads a vCalendar text and records a status for each event's day. Each BEGIN:VEVENT to
 * END:VEVENT block must hold a DTSTART value of eight digits (yyyyMMdd) and a CATEGORIES line. The
 * date becomes a year and day of year through a GregorianCalendar. getDayStatus maps the category
 * line to business day or holiday, and only those days go into the CalendarYearTree returned
 * inside CalendarInformation.
 */
package mellano.epi.calendar;

import mellano.epi.error.EpiFileException;
import mellano.epi.error.EpiIllegalArgumentException;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class VCalCalendarLoader extends FileCalendarLoader  implements Serializable{
  
  private static final long serialVersionUID = -8883185577475072630L;

  //vCalendar tags
  private static final String vCalBeginEventCN = "BEGIN:VEVENT";
  private static final String vCalEndEventCN = "END:VEVENT";  
  private static final String vCalDateCategoryCN = "CATEGORIES:";
  private static final int vCalDateCategoryCNLenCN = vCalDateCategoryCN.length();
  private static final String vCalStartDateCN = "DTSTART:";
  private static final int vCalStartDateCNLenCN = vCalStartDateCN.length();
  
  private static final int dateLenCN = 8;
  
  //Date categories
  private static final String vCalBusinessCN = "BUSINESS";
  private static final String vCalHolidayCN = "HOLIDAY";
  
  //new line
  private static final String vCalEOLCN = "\n";
  
  //Date parsing and validation stuff
  private static final SimpleDateFormat vCalDateFormatCN = new SimpleDateFormat("yyyyMMdd");
  private static final ParsePosition dateFormatPosCN = new ParsePosition(0);
    
  public VCalCalendarLoader(HashMap initialSettings, String loaderKey) throws EpiIllegalArgumentException,
                                                                     EpiFileException {
    super(initialSettings, loaderKey);
  }  

  public CalendarInformation load() throws EpiFileException, EpiIllegalArgumentException {
    String calendarData = readCalendarFile().toString();
    GregorianCalendar cln = new GregorianCalendar();
    CalendarYearTree yearTree = new  CalendarYearTree();
    int datePos, posEOL, startPos, endPos;
    int [] dateArray = new int[dateLenCN];
    
    startPos = calendarData.indexOf(vCalBeginEventCN, 0);
    // Blocks are found by text search only, so each block spans from a begin tag to the first end
    // tag after it.
    endPos = calendarData.indexOf(vCalEndEventCN, startPos);

    while ((startPos != -1) && (endPos != -1)) {
      // Both tags are searched from the block start without a bound, so a match may lie in a later
      // block; the check below rejects any match at or past endPos.
      datePos = calendarData.indexOf(vCalStartDateCN, startPos);
      int categoryPos = calendarData.indexOf(vCalDateCategoryCN, startPos);
      //skip the tags only when they were found
      if (datePos != -1) {
        datePos += vCalStartDateCNLenCN;
      }
      if (categoryPos != -1) {
        categoryPos += vCalDateCategoryCNLenCN;
      }
      // The category value ends at the first newline after the tag, so a carriage return before it
      // stays inside the searched range.
      posEOL = calendarData.indexOf(vCalEOLCN, categoryPos);

      // Missing tags, or tags and line ends that fall outside the current block, make the whole
      // load fail rather than skipping the event.
      if ((datePos == -1) || (categoryPos == -1) || (datePos >= endPos) ||
          (categoryPos >= endPos) || (posEOL == -1) || (posEOL >= endPos)){
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadFileDataCN,
                                                       calendarFileName)) ;
      }

      for (int i = 0; i < dateLenCN; i++) {
        dateArray[i] = Character.getNumericValue(calendarData.charAt(datePos + i));
        if (dateArray[i] == -1) { //ensure valid characters.
          throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadFileDataCN,
                                               calendarFileName)) ;
        }
      }

      // Month is reduced by one because GregorianCalendar months count from 0. For example,
      // 20240315 sets 2024, month 2, day 15, which gives day of year 75.
      cln.set(dateArray[0]*1000 + dateArray[1]*100 + dateArray[2]*10 + dateArray[3],
              dateArray[4]*10 + dateArray[5] - 1, dateArray[6]*10 + dateArray[7]);

      byte dayStatus = getDayStatus(calendarData, categoryPos, posEOL);

      //days without a known category are not recorded
      if (dayStatus > DayStatus.emptyDayEnumValCN) {
        yearTree.addDayStatus(cln.get(cln.YEAR), cln.get(cln.DAY_OF_YEAR), dayStatus);
      }
                 
      // The next search starts at the end tag just used, so blocks are visited in order and none
      // is read twice.
      startPos = calendarData.indexOf(vCalBeginEventCN, endPos);
      endPos = calendarData.indexOf(vCalEndEventCN, startPos);
    }
    
    return new CalendarInformation(yearTree.getAllTree(), yearTree.getMinYearTree());
    
  }

  /**
   * Looks for the keywords only between startPos and endPos. BUSINESS is tested first, so a line
   * naming both keywords yields a business day.
   */
  private byte getDayStatus(String vCalData, int startPos, int endPos) {
    int pos = vCalData.indexOf(vCalBusinessCN, startPos);

    if ((pos != -1) && (pos < endPos)) {
      return DayStatus.bizDayEnumValCN;
    }

    pos = vCalData.indexOf(vCalHolidayCN, startPos);
    if ((pos != -1) && (pos < endPos)) {
      return DayStatus.holidayEnumValCN;
    }

    return DayStatus.emptyDayEnumValCN;
  }
}
