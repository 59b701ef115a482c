package com.clarify.cbo;

import java.util.Calendar;

/**
 * Stand-in for the CRM business-calendar utility. The stand-in CRM holds no business calendar
 * records, so every calendar objid has the same working hours: Monday to Friday, 9:00 to 17:00
 * in the default time zone. Times are counted in working seconds.
 */
public class BizCalUtil {

    private static final int START_HOUR = 9;

    private static final int END_HOUR = 17;

    public BizCalUtil(Session session, String objid) {
    }

    public long secondsInWorkingDay() {
        return (END_HOUR - START_HOUR) * 3600L;
    }

    public boolean isInWorkingHours(Calendar time, Calendar now) {
        long t = time.getTimeInMillis();
        Calendar day = dayStart(t);
        return isWorkday(day) && t >= at(day, START_HOUR) && t < at(day, END_HOUR);
    }

    /** Working seconds between start and end (start before end). */
    public long diffSeconds(Calendar start, Calendar end) {
        long from = start.getTimeInMillis();
        long to = end.getTimeInMillis();
        long ms = 0;
        for (Calendar day = dayStart(from); day.getTimeInMillis() < to; day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (isWorkday(day)) {
                ms += Math.max(0, Math.min(to, at(day, END_HOUR)) - Math.max(from, at(day, START_HOUR)));
            }
        }
        return ms / 1000;
    }

    /** The time that lies the given number of working seconds after (or before) the start. */
    public Calendar addSeconds(Calendar start, long seconds) {
        long t = start.getTimeInMillis();
        long left = seconds * 1000;
        Calendar day = dayStart(t);
        while (left != 0) {
            if (isWorkday(day)) {
                long open = at(day, START_HOUR);
                long close = at(day, END_HOUR);
                if (left > 0 && t < close) {
                    long from = Math.max(t, open);
                    long step = Math.min(left, close - from);
                    t = from + step;
                    left -= step;
                } else if (left < 0 && t > open) {
                    long from = Math.min(t, close);
                    long step = Math.min(-left, from - open);
                    t = from - step;
                    left += step;
                }
            }
            if (left != 0) {
                day.add(Calendar.DAY_OF_MONTH, left > 0 ? 1 : -1);
                t = left > 0 ? day.getTimeInMillis() : at(day, 24);
            }
        }
        Calendar retval = (Calendar) start.clone();
        retval.setTimeInMillis(t);
        return retval;
    }

    private static Calendar dayStart(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static long at(Calendar day, int hour) {
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.HOUR_OF_DAY, hour);
        return c.getTimeInMillis();
    }

    private static boolean isWorkday(Calendar day) {
        int dow = day.get(Calendar.DAY_OF_WEEK);
        return dow != Calendar.SATURDAY && dow != Calendar.SUNDAY;
    }
}
