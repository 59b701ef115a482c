/*
 * Supplies the current time from the system clock, truncated down to a whole multiple of a fixed
 * number of milliseconds.
 */
package mellano.epi.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * Time manager that rounds the current time down to a fixed granularity
 * (one second by default).
 */
public class RoundingSystemTimeManager extends TimeManager {

   private final int timeRounding;

   public RoundingSystemTimeManager () {

      this.timeRounding = 1000;
   }

   public RoundingSystemTimeManager (int rounding) {

      this.timeRounding = rounding;
   }

   @Override
   public long getCurrentTimeMillis () {
      return getRoundedCurrentMillis();
   }

   @Override
   public Date getCurrentDate () {
      return new Date(getRoundedCurrentMillis());
   }

   @Override
   public TimeZone getTimeZone () {
      return TimeZone.getDefault();
   }

   private long getRoundedCurrentMillis () {
      long now = System.currentTimeMillis();
      // With a rounding of 1000 and a clock at 1234567, excess is 567 and 1234000 is returned; a
      // rounding of zero makes this throw ArithmeticException.
      long excess = now % timeRounding;
      now -= excess;
      return now;
   }
}
