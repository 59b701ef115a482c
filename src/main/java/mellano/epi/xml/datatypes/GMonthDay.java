package mellano.epi.xml.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.xml.IllegalValueException;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * This class represents an xsi gMonthDay type.
 *
 * @see Comparable
 * @see Cloneable
 */
public class GMonthDay implements Serializable, Comparable, Cloneable
{
  static final long serialVersionUID = 2518720259897397532L;

  private static final Log log = LogManagerCls.findLog(GMonthDay.class);
  /**
   * -1 means not set yet. setDay checks against numDays only once a month has been set.
   */
  private int day = -1;
  private int month = -1;

  /**
   * Number of days in each month, indexed from 1; February allows 29.
   */
  private static final int[] numDays = { 0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

  /**
   * Builds a GMonthDay object set to the current month and day.
   */
  public GMonthDay()
  {
  	try {
  		Calendar cal = Calendar.getInstance();

  		setDay(cal.get(Calendar.DAY_OF_MONTH));
  		// Calendar.MONTH counts from 0, so 1 is added. Any failure is only logged, and the object
  		// is still built.
  		setMonth(cal.get(Calendar.MONTH) + 1);
  	} catch(Exception e) {
      if (log.canLogError())
          log.error(Msg.def.get(Msg.errGMonthDayCN), e);
  	}
  }

  /**
   * Fills GMonthDay object from a string representation of a gMonthDay type.
   * This is in Canonical representation nn-nn with 2 digits being used for each
   * part.
   *
   */
  public GMonthDay(String str) throws IllegalValueException
  {
    if(str == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
    }

    // The delimiters are not returned and empty tokens are skipped, so "--12-25" gives "12" and
    // "25". Fewer than two tokens is not a gMonthDay.
    StringTokenizer token = new StringTokenizer(str, "-", false);
    if(token.countTokens() < 2) {
      throw new IllegalValueException(Msg.def.get(Msg.errGMonthDayCN) + " " + str);
    }
    String monthPart = token.nextToken();
    String dayPart = token.nextToken();

    try {
      // The month is set first so the day is checked against that month's length. For example,
      // "02-30" fails with errNotLegDay.
      setMonth(Integer.parseInt(monthPart));
    } catch (NumberFormatException ne) {
      throw new IllegalValueException(Msg.def.get(Msg.errNotGMonthCN) + " " + monthPart, ne);
    }

    try {
      setDay(Integer.parseInt(dayPart));
    } catch (NumberFormatException e) {
      throw new IllegalValueException(Msg.def.get(Msg.errNotGDayCN) + " " + dayPart, e);
    }
  }

  /**
   * Constructor sets date to the <CODE>month</CODE> and the <CODE>day </CODE>.
   * The value of the day parameter is between 1 and 31 inclusively and is
   * checked for legal values within the month.
   *
   * @param month  the month number from 1 to 12 inclusively
   * @param day  the day of the month belonging to this instance 1 to 31 inclusively
   * @throws IllegalValueException if "day" parameter is out of range.
   *
   */
  public GMonthDay(int month, int day) throws IllegalValueException
  {
    if((day < 1) || (day > 31)) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "day"));
    }

    if((month < 1) || (month > 12)) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "month"));
    }
    setMonth(month);
    setDay(day);
  }

  /**
   * Gets the day of the month in a GMonthDay instance
   *
   * @return day of the month 1 to 31
   */
  public int getDay()
  {
    return day;
  }

  /**
   * Sets the day of the month for this gGMonthDay
   */
  public void setDay(int aDay) throws IllegalValueException {
    if(getMonth() > 0) {
      if(  (getMonth() < numDays.length) && (aDay > 0) &&
           (aDay <= numDays[getMonth()])
        ) {
        day = aDay;
      } else {
        throw new IllegalValueException(Msg.def.get(Msg.errNotLegDayCN));
      }
    } else {
        if((aDay > 0) && (aDay < 32)) {
          day = aDay;
        } else {
          throw new IllegalValueException(Msg.def.get(Msg.errNotLegDayCN));
        }
    }
  }

  /**
   * Returns the month of this GMonthDay instance
   *
   * @return - integer representing the month of this GMonthDay
   */
  public int getMonth()
  {
    return month;
  }

  /**
   * Sets the month of this GMonthDay instance
   *
   * @param aMonth integer representing a month. Must be between
   *        1 and 12 inclusively
   *
   * @exception IllegalValueException - month was no legal value
   */

  public void setMonth(int aMonth) throws IllegalValueException
  {
    if((aMonth < 1) || (aMonth > 12)) {
      throw new IllegalValueException(Msg.def.get(Msg.errNotMonthCN));
    }

    month = aMonth;
  }
  /**
   * Returns the xml representation of this gMonthDay.
   *
   * @return the xml representation of the gMonthDay data type.
   */
  public String toString()
  {
      DecimalFormat mf = new DecimalFormat("00");

      // Produces "--MM-DD" with two digits each, such as "--03-07".
      return "--" + mf.format(getMonth()) + "-" + mf.format(getDay());
  }

  /**
   * Returns a hashcode for this <code>gMonthDay</code>.
   * Uses the hashcode from the toString method.
   *
   * @return  a hash code value for this object.
   * @see java.lang.String#hashCode()
   */
  public int hashCode() {
    return toString().hashCode();
  }

  /**
   * Compares this <code>gMonthDay</code> with another one, first by month, then by day.
   *
   * @return -1, 0 or 1 as this value is earlier than, equal to or later than <code>obj</code>
   */
  public int compareTo(Object obj)
  {
    if(obj == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
    }

    // An object of another type throws ClassCastException.
    GMonthDay tst = (GMonthDay)obj;

    if(getMonth() < tst.getMonth())
      return -1;
    else if(getMonth() > tst.getMonth())
      return 1;

    if(getDay() < tst.getDay())
      return -1;
    else if(getDay() > tst.getDay())
      return 1;

    return 0;
  }

  /**
   * Determines if this <code>gMonthDay</code> is the same as another object.
   * <p>
   *
   * @return <code>true</code> if obj is a gMonthDay with the same month and day
   * @see java.lang.String#equals(java.lang.Object)
   */

  public boolean equals(Object obj)
  {
    if(obj instanceof GMonthDay) {
    	GMonthDay tst = (GMonthDay)obj;
      if((tst.getMonth() == getMonth()) && (tst.getDay() == getDay())) {
        return true;
      }
    } else {
      return false;
    }

    return false;
  }

  /**
   * This method facilitates the object duplication.
   * @return Object - a cloned instance.
   */
  public Object clone() throws CloneNotSupportedException
  {
    GMonthDay rtn = (GMonthDay)super.clone();

    try {
      // The month is already copied by super.clone, so the day is checked against it. If
      // validation fails, the copied values stay.
      rtn.setDay(day);
      rtn.setMonth(month);
    } catch(IllegalValueException e) {
        // the copied values are kept as they are
    }

    return rtn;
  }
}
