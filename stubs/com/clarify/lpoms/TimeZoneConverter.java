package com.clarify.lpoms;

import java.util.TimeZone;

/**
 * Stand-in for the CRM time-zone conversion between the database ("master") time zone and the
 * local one. The master time zone is the system property clarify.masterTimeZone (default GMT).
 * A master time is a wall-clock time of the master zone; the local time shows the same instant
 * as a wall-clock time of the default zone.
 */
public class TimeZoneConverter {

    private static TimeZone master() {
        return TimeZone.getTimeZone(System.getProperty("clarify.masterTimeZone", "GMT"));
    }

    public static long convertMasterToLocalMillis(long masterTime) {
        long utc = masterTime - master().getOffset(masterTime);
        return utc + TimeZone.getDefault().getOffset(utc);
    }

    public static long convertLocalToMasterMillis(long localTime) {
        long utc = localTime - TimeZone.getDefault().getOffset(localTime);
        return utc + master().getOffset(utc);
    }
}
