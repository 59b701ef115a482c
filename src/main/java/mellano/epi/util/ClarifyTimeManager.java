package mellano.epi.util;

import mellano.epi.session.CboSessionContext;
import mellano.epi.session.EpiSessionContext;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A subclass of RoundingSystemTimeManager for Clarify, which, when running
 * in an EpiSession context, uses the Clarify current date; otherwise it
 * falls back to the system time, rounded down to whole seconds.
 **/

public class ClarifyTimeManager extends RoundingSystemTimeManager
{
	private int numTimesComplained = 0;
	/**
	 * Guards numTimesComplained across threads.
	 */
	private Object syncObj = new Object();

	public long getCurrentTimeMillis()
	{
		Calendar cal = getCurrentCalendar();
		long millis = cal.getTimeInMillis();
		// The session calendar is also truncated to whole seconds.
		return roundMillis(millis);
	}

	public Date getCurrentDate()
	{
		return new Date(getCurrentTimeMillis());
	}

	public TimeZone getTimeZone()
	{
		return getCurrentCalendar().getTimeZone();
	}

	private Calendar getCurrentCalendar()
	{
		try
		{
			// Only a CboSessionContext supplies a date. Other sessions, or none, fall through to
			// the system clock without complaint.
			if(EpiSessionContext.isSessionSet())
			{
				EpiSessionContext sess = EpiSessionContext.getCurrentSession();
				if(sess instanceof CboSessionContext)
					return ((CboSessionContext)sess).getCboCurrentDate();
			}
		}
		catch(Exception e)
		{
			// Nonfatal: report only the first 20 failures, then stay quiet.
			synchronized(syncObj)
			{
				// The first 20 failures are reported, then silence, so a failing session cannot
				// flood stdout.
				if(numTimesComplained<20)
				{
					numTimesComplained++;
					try
					{
						StringBuffer buf = new StringBuffer();
						IoUtil.printStackTrace(e,buf);
						System.out.println(Msg.def.get(Msg.expNoTimeCN,buf.toString()));
					}
					catch(Exception x)
					{
						// ignored
					}
				}
			}
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(roundMillis(System.currentTimeMillis())));

		return cal;
	}

	private long roundMillis(long unroundedMillis)
	{
		// Truncates toward zero: 12345 gives 12000, but -1500 gives -1000.
		long excess = unroundedMillis %1000L;
		long roundedMillis = unroundedMillis - excess;
		return roundedMillis;
	}
}
