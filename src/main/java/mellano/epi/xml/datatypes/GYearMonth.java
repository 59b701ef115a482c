package mellano.epi.xml.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.xml.IllegalValueException;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * This class represents an xsi gYearMonth type.
 *
 * @see java.lang.Comparable
 * @see java.lang.Cloneable
 */
public class GYearMonth implements Serializable, Comparable, Cloneable
{
  static final long serialVersionUID = 1211049169879786160L;

  private static final Log log = LogManagerCls.findLog(GYearMonth.class);
  /**
   * Every constructor overwrites this initial year. month stays -1 until setMonth succeeds.
   */
  private int year = 2001;
  private int month = -1;

  /**
   * Builds a GYearMonth object for the current year and month
   */
  public GYearMonth() 
  {
    try {
      Calendar cal = Calendar.getInstance();

      setYear(cal.get(Calendar.YEAR));
      setMonth(cal.get(Calendar.MONTH) + 1);
    } catch (Exception e) {
      // Failures are only logged, and the object is still built.
      if (log.canLogError())
         log.error(Msg.def.get(Msg.errGYearMonthCN), e);
    }
  }

  /**
   * Builds a GYearMonth object from the value given for month and year.
   *
   * @param year years
   * @param month - month
   *
   * @throws IllegalValueException - if the month valus is out of range.
   *
   */
  public GYearMonth(final int year, final int month) throws IllegalValueException
  {
    setYear(year);
    setMonth(month);
  }

  /**
   * Fills GYearMonth object from a string representation of a gYearMonth type.
   * This is in the format nnnn-nn, the leading zeros say how many digits are used for the
   * year
   *
   */
  public GYearMonth(String str) throws IllegalValueException
  {
    if(str == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
    }

    // The string is split at the first '-' after a possible leading minus sign of the year.
    int sep = str.indexOf("-", 1);
    if(sep < 0) {
      throw new IllegalValueException(Msg.def.get(Msg.errGYearMonthCN) + " " + str);
    }
    String yearPart = str.substring(0, sep);
    String monthPart = str.substring(sep+1);

    try {
      setYear(Integer.parseInt(yearPart));
    } catch(NumberFormatException ne) {
      throw new IllegalValueException(Msg.def.get(Msg.errNotGYearCN) + " " + yearPart, ne);
    }

    try {
      setMonth(Integer.parseInt(monthPart));
    } catch (NumberFormatException e) {
      throw new IllegalValueException(Msg.def.get(Msg.errNotGMonthCN) + " " + monthPart, e);
    }
  }

  /**
   * Return the year stored in this instance of gYearMonth.
   *
   * @return The year.
   */
  public int getYear()
  {
    return year;
  }

  /**
   * Sets the year of this new gYearMonth to the given value.
   * @param aYear Desired year
   */
  public void setYear(int aYear)
  {
    // Any int is accepted; there is no range check on the year.
    year = aYear;
  }

  /**
   * Gets month of this gYearMonth
   *
   * @return the month of this gYearMonth
   */
  public int getMonth()
  {
    return month;
  }

  /**
   * Sets the month of this gMonthYear instance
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
   * Returns the xml representation of this gYearMonth.
   *
   * @return the xml representation of the gYearMonth data type.
   */
  public String toString()
  {
      DecimalFormat yf = new DecimalFormat("0000");
      DecimalFormat mf = new DecimalFormat("00");

      // The year is zero-padded to at least four digits, so 45 prints as "0045" and 12345 prints
      // in full.
      return yf.format(getYear()) + "-" + mf.format(getMonth());
  }

  /**
   * Returns a hashcode for this <code>gYearMonth</code>.
   * Uses the hashcode from the toString method.
   *
   * @return  a hash code value for this object.
   * @see java.lang.String#hashCode()
   */
  public int hashCode() {
    return toString().hashCode();
  }

  /**
   * Compares this <code>gYearMonth</code> with another one, first by year, then by month.
   *
   * @return -1, 0 or 1 as this value is earlier than, equal to or later than <code>obj</code>
   */
  public int compareTo(Object obj)
  {
    if(obj == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
    }

    // An object of another type throws ClassCastException.
    GYearMonth tst = (GYearMonth)obj;

    if(getYear() < tst.getYear()) {
      return -1;
    } else if(getYear() > tst.getYear()) {
      return 1;
    }

    if(getMonth() < tst.getMonth()) {
      return -1;
    } else if(getMonth() > tst.getMonth()) {
      return 1;
    }

    return 0;
  }

  /**
   * Determines if this <code>gYearMonth</code> is the same as another object.
   * <p>
   *
   * @return <code>true</code> if obj is a gYearMonth with the same year and month
   * @see java.lang.String#equals(java.lang.Object)
   */
  public boolean equals(Object obj)
  {
    if(obj instanceof GYearMonth) {
		  GYearMonth tst = (GYearMonth)obj;
		  
		  if((tst.getYear() == getYear()) && (tst.getMonth() == getMonth())) {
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
    GYearMonth rtn = (GYearMonth)super.clone();

    try {
      rtn.setYear(year);
      // If the month was never set (still -1), setMonth throws; the exception is ignored and the
      // copied -1 stays.
      rtn.setMonth(month);
    } catch(IllegalValueException e) {
        // the copied values are kept as they are
    }

    return rtn;
  }
}
