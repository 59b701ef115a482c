package mellano.epi.util;

import mellano.epi.error.EpiIllegalStateException;

import java.util.Date;

/**
 * Date whose mutator methods throw, making instances immutable.
 * 
 */
public final class ImmutableDate extends Date
{
    /**
     * Kept fixed so serialized instances stay readable while the class changes compatibly.
     */
    static final long serialVersionUID = -6613026886850054831L;

    /**
     * Creates an immutable date for the current time of the time manager.
     */
    public ImmutableDate()
    {
        // Takes the current time from TimeManagerFactory rather than straight from the system
        // clock.
        super(TimeManagerFactory.get().getCurrentTimeMillis());
    }

    /**
     * Creates an immutable date for the given time.
     * @param millis date value
     */
    public ImmutableDate(long millis)
    {
        super(millis);
    }

    /**
     * Throws exception, since this object is immutable.
     * @param date day of month value to set.
     */
    @Override
    public void setDate(int date)
    {
        throwImmutable("setDate");
    }

    /**
     * Throws exception, since this object is immutable.
     * @param hours hour value to set.
     */
    @Override
    public void setHours(int hours)
    {
        throwImmutable("setHours");
    }

    /**
     * Throws exception, since this object is immutable.
     * @param minutes minutes value to set.
     */
    @Override
    public void setMinutes(int minutes)
    {
        throwImmutable("setMinutes");
    }

    /**
     * Throws exception, since this object is immutable.
     * @param month month value to set.
     */
    @Override
    public void setMonth(int month)
    {
        throwImmutable("setMonth");
    }

    /**
     * Throws exception, since this object is immutable.
     * @param seconds seconds value to set.
     */
    @Override
    public void setSeconds(int seconds)
    {
        throwImmutable("setSeconds");
    }

    /**
     * Throws exception, since this object is immutable.
     * @param time milli secs value to set.
     */
    @Override
	public void setTime(long time)
    {
        throwImmutable("setTime");
    }

    /**
     * Throws exception, since this object is immutable.
     * @param year year value to set.
     */
    @Override
    public void setYear(int year)
    {
        throwImmutable("setYear");
    }

    /**
     * Throw an exception that this object is fixed and cannot be modified.
     * @param methodName String representing the name of the method that was called
     */
    private void throwImmutable(String methodName)
    {
        // The message names the method that was called, so the rejected call can be identified.
        String msg = Msg.def.get(Msg.expImmutableDateCN, methodName);
        throw new EpiIllegalStateException(msg);
    }

}
