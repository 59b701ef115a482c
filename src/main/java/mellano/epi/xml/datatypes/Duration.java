package mellano.epi.xml.datatypes;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.IllegalValueException;

import java.io.Serializable;

/**
 * This class represents an xsd duration type.
 *
 * @see Comparable
 * @see Cloneable
 */
public class Duration implements Serializable, Comparable, Cloneable
{
  /**
   * Changing this value makes previously serialized Duration objects unreadable.
   */
  static final long serialVersionUID = 187086085741486049L;

  /**
   * Indexes into the duration array, from largest unit to smallest; maxFldCN is the array length
   * and the upper bound checked by get and set.
   */
  public final static int yearsCN = 0,
                          monthsCN = 1,
                          daysCN = 2,
                          hoursCN = 3,
                          minutesCN = 4,
                          secondsCN = 5,
                          millsecsCN = 6,
                          maxFldCN = 7;

  /**
   * Designators indexed by the field constants, so 'M' appears twice: index 1 for months and index
   * 4 for minutes. There is no entry for milliseconds; toString writes them before the 'S'.
   */
  private final static char[] durationTypes = {'Y', 'M', 'D', 'H', 'M', 'S'};

  /**
   * The fields of a Duration (years to milliseconds); the negative sign is not kept here.
   */

  private int[] duration = new int[maxFldCN];
  /**
   * Stays null unless the keepZeros policy is used. When present, it marks every field that was
   * set, so toString also writes fields whose value is zero.
   */
  private boolean[] determinedValues;

  /**
   * Only the negative bit is kept here
   */
  private boolean negative = false;
	/**
	 * Empty Constructor
	 */
  public Duration() {  }

  /**
   * A new duration based on the xml representation of the duration
   * <CODE> str </CODE>must be a legal value for the string part of gxxx
   * dataTypes and can not be null;
   * <BR>This constructor ignores all zero value fields.
   * @param str string representation of the Duration data type
   */
  public Duration(String str) throws IllegalValueException
  {
    // Fields that are zero are left out of toString.
    this(str,ZeroDurationPolicy.ignoreZerosCN);
  }

/**
   * A new duration based on the xml representation of the duration
   * <CODE> str </CODE>must be a legal value for the string part of gxxx
   * dataTypes and can not be null;
   * <BR>The zero duration policy indicates if zero fields should be ignored or not.
   * @param str string representation of the Duration data type
   */
  public Duration(String str, ZeroDurationPolicy zeroPolicy) throws IllegalValueException
  {
    String datePart = null;
    String timePart = null;

    if(str == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "str"));
    }

    // The array must exist before the set calls below, or the parsed fields are not recorded. The
    // policy instances are singletons, so == is enough here.
    if (zeroPolicy==ZeroDurationPolicy.keepZerosCN)   // we need to remember what values were set even if default (0)
      determinedValues=new boolean[duration.length];

    // Splitting at 'T' first keeps the months 'M' in the date part and the minutes 'M' in the time
    // part. With no 'T', an empty string throws StringIndexOutOfBoundsException from charAt.
    int ndx = str.indexOf("T");
    if(ndx == -1 && str.charAt(0) == 'P') {
      datePart = str.substring(1);
    } else if(ndx == -1 && str.charAt(0) == '-') {
      setNegative(true);
      // Skips both characters of "-P".
      datePart = str.substring(2);
    } else if(ndx == 1) {
      timePart = str.substring(ndx+1);
    } else {
      if(str.charAt(0) == '-') {
        setNegative(true);
      }
      timePart = str.substring(ndx+1);
      datePart = str.substring(getNegative() ? 2 : 1, ndx);
    }

    try {
      if(datePart != null) {

        // prev marks where the current number starts, just after the previous designator. For
        // "1Y2M3D" the numbers read are "1", then substring(2,3)="2", then substring(4,5)="3".
        int prev = 0;
        ndx = datePart.indexOf("Y");
        if(ndx != -1) {
          String tmp = datePart.substring(0, ndx);
          set(yearsCN,Integer.parseInt(tmp));
          prev = ndx+1;
        }

        ndx = datePart.indexOf("M");
        if(ndx != -1) {
          String tmp = datePart.substring(prev, ndx);
          set(monthsCN,Integer.parseInt(tmp));
          prev = ndx+1;
        }

        ndx = datePart.indexOf("D");
        if(ndx != -1) {
          String tmp = datePart.substring(prev, ndx);
          set(daysCN,Integer.parseInt(tmp));
          prev = ndx+1;
        }
      }

      if(timePart != null) {
        int prev = 0;
        ndx = timePart.indexOf("H");
        if(ndx != -1) {
          String tmp = timePart.substring(0, ndx);
          set(hoursCN,Integer.parseInt(tmp));
          prev = ndx+1;
        }

        ndx = timePart.indexOf("M");
        if(ndx != -1) {
          String tmp = timePart.substring(prev, ndx);
          set(minutesCN,Integer.parseInt(tmp));
          prev = ndx+1;
        }

        // A fractional part of the seconds, such as "1.5S", is read as milliseconds to three digits.
        ndx = timePart.indexOf("S");
        if(ndx != -1) {
          String tmp = timePart.substring(prev, ndx);
          int dot = tmp.indexOf('.');
          if(dot != -1) {
            set(millsecsCN, Integer.parseInt((tmp.substring(dot+1) + "000").substring(0, 3)));
            tmp = tmp.substring(0, dot);
          }
          set(secondsCN,Integer.parseInt(tmp));
          prev = ndx+1;
        }
      }

    } catch(NumberFormatException e) {
      // Number errors are reported with the whole input string.
      throw new IllegalValueException(Msg.def.get(Msg.errInvDurrationCN, str), e);
    }
  }

  /**
   * A new duration based the int[] representation
   * <CODE> fields </CODE>must be a legal length
   * and can not be null;
   *
   * @param fields int[] representation of the Duration data type
   *
   */
  public Duration(int[] fields) {
    setDuration(fields);
  }

  /**
   * Set the duration.
   * <CODE> fields </CODE>must be a legal value for the int[] part of gxxx
   * and can not be null;
   *
   * @param fields int[] of duration data type
   *
   */
  public void setDuration(int[] fields) {
    // Longer arrays are accepted, and only the first maxFldCN values are used. The values are
    // copied, so the caller's array is not shared.
    if(fields == null || fields.length < maxFldCN) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "fields"));
    }

    for(int ndx = 0; ndx < maxFldCN; ndx++) {
      duration[ndx] = fields[ndx];
    }
  }

  /**
   * get the duration 
   *
   * @return the duration int[]
   */
  public int[] getDuration( ) {
      // Returns a copy, so callers cannot change this instance through it.
      int[] fields = new int[maxFldCN];

      for(int ndx = 0; ndx < maxFldCN; ndx++) {
        fields[ndx] = duration[ndx];
      }

      return fields;
  }

  /**
   * Get a field of the int[] duration
   *
   * @param ndx index
   * @return the desired value
   */
  public int get(int ndx) {
    if(ndx < 0 || ndx >= maxFldCN) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "ndx"));
    }

    return duration[ndx];
  }

  /**
   * set a field of the int[] duration
   *
   * @param ndx index
   * @param item value of the field
   */
  public void set(int ndx, int item) {
    if(ndx < 0 || ndx >= maxFldCN) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "ndx"));
    }

    duration[ndx] = item;
    // Under keepZeros, a field set to 0 is still written by toString.
    if (determinedValues!=null)
      determinedValues[ndx]=true;
  }

  /**
   * @return boolean indicating if negative value
   */
  public boolean getNegative() {
    return negative;
  }

  /**
   * Set boolean indicating if negative value
   *
   * @param value boolean indicating if negative value
   */
  public void setNegative(boolean value) {
     negative = value;
  }

  /**
   * The Value of the Duration in Years (365 days)
   */
  public double inYears() {
    double total = duration[yearsCN];

    total += duration[monthsCN] / 12.0;

    total += (duration[daysCN] / 365.0);
    total += (duration[hoursCN] / 8760.0);
    total += (duration[minutesCN] / 525600.0);
    total += (duration[secondsCN] / 31536000.0);
    total += ((duration[millsecsCN] / 1000.0) / 31536000.0);

    // The sign is applied after summing because the fields hold magnitudes only.
    if(getNegative() == true) {
      total *= -1;
    }

    return total;
  }

  /**
   * The Value of the Duration in Months (30.41 days or 365/12)
   */
  public double inMonths() {
    // A month counts as 30.41 days. The divisors are that figure in smaller units: 30.41*24=729.84
    // hours, *60=43790.4 minutes, *60=2627424 seconds.
    double total = duration[yearsCN] * 12.0;

    total += duration[monthsCN];

    total += (duration[daysCN] / 30.41);
    total += (duration[hoursCN] / 729.84);
    total += (duration[minutesCN] / 43790.4);
    total += (duration[secondsCN] / 2627424.0);
    total += ((duration[millsecsCN] / 1000.0) / 2627424.0);

    if(getNegative() == true) {
      total *= -1;
    }

    return total;
  }

  /**
   * The Value of the Duration in Days
   */
  public double inDays() {
    // A year is 365 days and a month 30.41 days, so P12M gives 364.92 days while P1Y gives 365.
    double total = (duration[yearsCN] * 365.0);

    total += (duration[monthsCN] * 30.41);

    total += duration[daysCN];
    total += duration[hoursCN] / 24.0;
    total += (duration[minutesCN] / 1440.0);
    total += (duration[secondsCN] / 86400.0);
    total += ((duration[millsecsCN] / 1000.0) / 86400.0);

    if(getNegative() == true) {
      total *= -1;
    }


    return total;
  }

  /**
   * The Value of the Duration in Hours
   */
  public double inHours() {
    double total = duration[yearsCN] * 365.0 * 24.0;

    total += (duration[monthsCN] * 30.41 * 24.0);

    total += (duration[daysCN] * 24.0);
    total += duration[hoursCN];
    total += (duration[minutesCN] / 60.0);
    total += (duration[secondsCN] / 3600.0);
    total += ((duration[millsecsCN] / 1000.0) / 3600.0);

    if(getNegative() == true) {
      total *= -1;
    }

    return total;
  }

  /**
   * The Value of the Duration in Minutes
   */
  public double inMinutes() {
    double total = duration[yearsCN] * 365.0 * 24.0 * 60.0;

    total += (duration[monthsCN] * 30.41 * 24.0 * 60.0);

    total += (duration[daysCN] * 24.0 * 60.0);

    total += (duration[hoursCN] * 60.0);
    total += duration[minutesCN];
    total += (duration[secondsCN] / 60.0);
    total += ((duration[millsecsCN] / 1000.0) / 60.0);

    if(getNegative() == true) {
      total *= -1;
    }

    return total;
  }

  /**
   * The Value of the Duration in Second
   */
  public double inSeconds() {
    double total = duration[yearsCN] * 365.0 * 24.0 * 60.0 * 60.0;

    total += (duration[monthsCN] * 30.41 * 24.0 * 60.0 * 60.0);

    total += (duration[daysCN] * 24.0 * 60.0 * 60.0);

    total += (duration[hoursCN] * 60.0 * 60.0);

    total += (duration[minutesCN] * 60.0);
    total += duration[secondsCN];
    // Milliseconds are converted to fractional seconds; for example, 250 adds 0.25.
    total += ((duration[millsecsCN] / 1000.0));

    if(getNegative() == true) {
      total *= -1;
    }

    return total;
  }

  /**
   * Returns the xml representation of this Duration.
   *
   * @return the xml representation of the Duration data type.
   */
  public String toString() {
    StringBuffer rtn = new StringBuffer();

    boolean isPSet = false;
    // The date fields come first. "P" or "-P" is written once, before the first field that is
    // printed.
    for(int ndx = yearsCN; ndx <= daysCN; ndx++) {
      if (( duration[ndx] != 0)||((determinedValues!=null)&&(determinedValues[ndx]))) {
        if(isPSet == false) {
          isPSet = true;
          if(getNegative() == true) {
            rtn.append("-P");
          } else {
            rtn.append('P');
          }
        }
        rtn.append(duration[ndx]);
        rtn.append(durationTypes[ndx]);
      }
    }

    boolean isTSet = false;
    for(int ndx = hoursCN; ndx <= secondsCN; ndx++) {
      if ((duration[ndx] != 0)||((determinedValues!=null)&&(determinedValues[ndx]))) {
        if(isPSet == false) {
          isPSet = true;
          if(getNegative() == true) {
            rtn.append("-P");
          } else {
            rtn.append('P');
          }
        }
        // 'T' is written only once, and only if at least one time field is printed.
        if(isTSet == false) {
          isTSet = true;
          rtn.append('T');
        }
        rtn.append(duration[ndx]);

        // Milliseconds are written only when the seconds field itself is printed. If seconds are
        // zero and not marked as set, the milliseconds are dropped.
        if(ndx == secondsCN) {
          if(duration[millsecsCN] != 0) {
            rtn.append('.');
            if(duration[millsecsCN] < 100) rtn.append('0');
            if(duration[millsecsCN] < 10) rtn.append('0');
            rtn.append(duration[millsecsCN]);
          }
        }
        rtn.append(durationTypes[ndx]);
      }
    }

    if(isPSet == false) {
      // With nothing to print, the result is "P0D" and the sign is not written.
      return "P0D";
    }

    return rtn.toString();
  }

  /**
   * Returns a hashcode for this <code>Duration</code>.
   * Uses the hashcode from the toString method.
   *
   * @return  a hash code value for this object.
   * @see java.lang.String#hashCode()
   */
  public int hashCode() {
    // The hash follows the toString output, so it depends on the sign and on the fields marked as
    // set.
    return toString().hashCode();
  }

  /**
   * Compares this <code>Duration</code> with another one by its length in days.
   *
   * @return -1, 0 or 1 as this duration is shorter than, equal to or longer than <code>obj</code>
   */
  public int compareTo(Object obj) {
    if(obj == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
    }

    // An object of another type throws ClassCastException.
    Duration dur = (Duration)obj;

    // Durations are ordered by total days, so P1M (30.41) sorts before P31D. Different field mixes
    // with the same day total compare as 0.
    double chk = dur.inDays();
    double cur = inDays();

    if(cur < chk)
      return -1;
    if (cur > chk)
      return 1;
    else
      return 0;
  }

  /**
   * Determines if this <code>Duration</code> is the same as another object.
   *
   * @return <code>true</code> if obj is a Duration with the same sign and field values
   * @see java.lang.String#equals(java.lang.Object)
   */
  public boolean equals(Object obj){
      // The sign and the seven field values are compared.
      if(obj instanceof Duration){
          Duration durObj = (Duration)obj;
          if (durObj.getNegative() != negative){
            return false;
          }
          int[] tmpDur = durObj.getDuration();
          for (int i = 0; i < maxFldCN; i++){
              if (tmpDur[i] != duration[i]){
                return false;
              }
          }
          return true;
      }
      else return false;
  }

  /**
   * This method facilitates the object duplication.
   * @return Object - a cloned instance.
   */
  public Object clone() throws CloneNotSupportedException{
    // super.clone shares the arrays, so the clone gets its own field array before copying, and its
    // own copy of determinedValues.
    Duration rtn = (Duration)super.clone();
    int[] fields =new int[maxFldCN];
    rtn.duration=fields;
    rtn.setDuration(duration);
    if (determinedValues!=null)  // then clone it too
    {
      rtn.determinedValues=new boolean[determinedValues.length];
      System.arraycopy(determinedValues, 0, rtn.determinedValues, 0, determinedValues.length);
    }

    return rtn;
  }
}
