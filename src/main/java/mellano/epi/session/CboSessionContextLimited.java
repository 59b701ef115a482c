package mellano.epi.session;

import mellano.epi.util.MessageStack;

import com.clarify.lpoms.TimeZoneConverter;

import java.util.Date;

/**
 * Utility methods needed for dealing with Timestamps in BO values.
 * Timestamps are converted between the master time zone of the database
 * and the local time zone.
 */
public class CboSessionContextLimited extends EpiSessionContext
{
    public CboSessionContextLimited()
    {
        super();
    }

    public CboSessionContextLimited(MessageStack localizedMessageStack)
    {
        super(localizedMessageStack);
    }

    /**
     * Convert CBO time to java time for accurate comparison
     *
     * @param dbTime the original CBO date
     * @return a new date with the local time
     */
    public Date dbTimeToJavaTime(Date dbTime)
    {
        // Null gives null. The clone keeps the runtime type, such as Timestamp, and leaves the
        // argument unchanged.
        if (dbTime == null) {
            return null;
        }

        long masterTime = dbTime.getTime();
        long localTime = TimeZoneConverter.convertMasterToLocalMillis(masterTime);
        Date retval = (Date) dbTime.clone();
        retval.setTime(localTime);
        return retval;
    }

    /**
     * Convert a java time to the database time
     *
     * @param javaTime the original java date
     * @return a new date with the master time
     */
    public Date javaTimeToDbTime(Date javaTime)
    {
        if (javaTime == null) {
            return null;
        }

        // The inverse of dbTimeToJavaTime; null gives null and the argument stays unchanged.
        long localTime = javaTime.getTime();
        long masterTime = TimeZoneConverter.convertLocalToMasterMillis(localTime);
        Date retval = (Date) javaTime.clone();
        retval.setTime(masterTime);
        return retval;
    }
}
