package com.clarify.cbo;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Stand-in for the CRM constants: the CRM's "no date" is its minimum date, 1 January 1753 UTC.
 */
public class CboConstants {

    public static long cboMinDateInMillis() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(1753, Calendar.JANUARY, 1);
        return cal.getTimeInMillis();
    }
}
