/*
 * Stores one status byte per day for many years in a binary search tree ordered by year.
 * addDayStatus sends earlier years into previousYear and later years into nextYear, creating nodes
 * on first use, and writes the day into the node whose year matches. getAllTree sizes an array
 * with getNodesCounter, then fills it with getSubTree's in-order walk, so the day arrays come out
 * in ascending year order. getMinYearTree and getMaxYearTree follow the leftmost and rightmost
 * branches.
 */
package mellano.epi.calendar;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.GregorianCalendar;

/**
 * Binary tree of years; each node holds one status byte per day of its year.
 */
public class CalendarYearTree
{
  private byte[] yearDaysStatus = null;
  private int daysCounter = 0;
  private CalendarYearTree previousYear = null;
  private CalendarYearTree nextYear = null;
  /**
   * -1 marks an empty node made by the no-argument constructor; the first addDayStatus call gives
   * it a year and its day array.
   */
  private int year = -1;
  
  public CalendarYearTree(){}
  
  public CalendarYearTree(int year)
  {
    GregorianCalendar cln = new GregorianCalendar(); 
    if (year < CalendarInformation.minYearCN)
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expInvalidArgCN, "year", String.valueOf( year )));
    if (cln.isLeapYear(year))
    {
      this.yearDaysStatus = new byte[CalendarInformation.leapYearDaysCN];
    }
    else
    {
      this.yearDaysStatus = new byte[CalendarInformation.yearDaysCN];
    }
    this.year = year;
  }
  
  public void addDayStatus(int i_year, int yearDay, byte dayStatus)
                  throws EpiIllegalArgumentException
  {
    // An empty node checks the year, sizes its array for a leap or common year, then stores the
    // first day.
    if (this.year == -1)
    {
      GregorianCalendar cln = new GregorianCalendar();
      if (i_year < CalendarInformation.minYearCN)
      throw new EpiIllegalArgumentException(Msg.def.get( Msg.expInvalidArgCN, "i_year", String.valueOf( i_year )));
      if (cln.isLeapYear(i_year))
      {
        this.yearDaysStatus = new byte[CalendarInformation.leapYearDaysCN];
      }
      else
      {
        this.yearDaysStatus = new byte[CalendarInformation.yearDaysCN];
      }
      // yearDay is 1-based and stored at yearDay-1, so 0 and anything past the year's length are
      // rejected.
      if (yearDay > this.yearDaysStatus.length || yearDay < 1)
      throw new EpiIllegalArgumentException(Msg.def.get( Msg.expInvalidArgCN, "yearDay", String.valueOf( yearDay )));
      if (dayStatus < CalendarInformation.emptyDayCN || dayStatus > CalendarInformation.halfBizDayCN)
      throw new EpiIllegalArgumentException(Msg.def.get( Msg.expInvalidArgCN, "dayStatus", String.valueOf( dayStatus )));
      this.year = i_year;
      this.yearDaysStatus[yearDay-1] = dayStatus;
      this.daysCounter++;  
    }
    else if (this.year == i_year)
    {
      if (yearDay > this.yearDaysStatus.length || yearDay < 1)
      throw new EpiIllegalArgumentException(Msg.def.get( Msg.expInvalidArgCN, "yearDay", String.valueOf( yearDay )));
      if (dayStatus < CalendarInformation.emptyDayCN || dayStatus > CalendarInformation.halfBizDayCN)
      throw new EpiIllegalArgumentException(Msg.def.get( Msg.expInvalidArgCN, "dayStatus", String.valueOf( dayStatus )));
      this.yearDaysStatus[yearDay-1] = dayStatus;
      // Counts every call, so writing the same day twice counts it twice.
      this.daysCounter++;  
    }
    else if (this.year > i_year)
    {
      if (this.previousYear == null)
        this.previousYear = new CalendarYearTree(i_year);
        this.previousYear.addDayStatus(i_year, yearDay, dayStatus);
    }
    else
    {
      if (this.nextYear == null)
        this.nextYear = new CalendarYearTree(i_year);
        this.nextYear.addDayStatus(i_year, yearDay, dayStatus);
    }
  }
  
  public byte[][] getAllTree()
  {
    int arraySize = getNodesCounter();
    byte[][] years = new byte[arraySize][];
    // Starting at -1 makes the first write land in slot 0.
    getSubTree( years, -1);
    return years;
  }
  
  /**
   * Returns the last index written; e.g. root 2010 with children 2009 and 2011 writes 2009 at 0,
   * 2010 at 1, and 2011 at 2, then returns 2.
   */
  public int getSubTree(byte[][] years, int index)
  {
    if (previousYear != null)
    {
      index = previousYear.getSubTree( years, index);
    }
    index += 1;
    years[index] = yearDaysStatus;
    if (nextYear != null)
    {
      return nextYear.getSubTree( years, index);
    }
    return index;
  }
  
  public int getNodesCounter()
  {
    int counter = 1;
    if (previousYear != null)
    {
      counter += previousYear.getNodesCounter();
    }
    if (nextYear != null)
    {
      counter += nextYear.getNodesCounter();
    }
    return counter;
  }
  
  public int getMinYearTree()
  {
    if (previousYear == null)
    return this.year;
    return previousYear.getMinYearTree();
  }
  
  public int getMaxYearTree()
  {
    if (nextYear == null)
    return this.year;
    return nextYear.getMaxYearTree();
  }
  
  
}
