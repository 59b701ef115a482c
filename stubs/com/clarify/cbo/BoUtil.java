package com.clarify.cbo;

import java.util.Calendar;

/**
 * Stand-in for the CRM business-object API (a host program's library, not served): the CRM
 * database stores an empty date as its minimum date, 1 January 1753.
 */
public class BoUtil {

    public static boolean isMinDate(Calendar cal) {
        return cal.get(Calendar.YEAR) == 1753 && cal.get(Calendar.DAY_OF_YEAR) == 1;
    }
}
