/*
 * Wraps a pluggable SuppressorImpl that suppresses stuck-thread detection for the current job.
 * makeInstance builds the given class reflectively, and suppressStuckThreadDetectionForCurrentJob
 * delegates to it; any failure in either step swaps in a do-nothing implementation, so later calls
 * return true without trying again.
 */
package mellano.epi.appserver;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.FirstTime;

public class StuckThreadSuppressor
{
	private SuppressorImpl m_SuppressorImpl;

	private static final Log s_Log = LogManagerFactory.get().find(StuckThreadSuppressor.class);
	private static final String DEBUG_PROPERTY_NAME = StuckThreadSuppressor.class.getName() + ".debug";

	public static StuckThreadSuppressor makeInstance(Class suppressorImplClass)
	{
		try
		{
			String propName = StuckThreadSuppressor.class.getName() + ".alwaysAllowStuckThreadDetection";
			// Any value of this system property, even an empty one, skips the real implementation.
			if (System.getProperty(propName) == null)
			{
				SuppressorImpl impl = (SuppressorImpl) suppressorImplClass.newInstance();
				return new StuckThreadSuppressor(impl);
			}
		}
		catch (Throwable t)
		{
			logWarningAndDebug(t);
		}
		return new StuckThreadSuppressor(new DoNothingSuppressorImpl());
	}

	public boolean suppressStuckThreadDetectionForCurrentJob()
	{
		try
		{
			m_SuppressorImpl.suppressForCurrentJob();
			return true;
		}
		catch (Throwable t)
		{
			if (FirstTime.isFirst(StuckThreadSuppressor.class, "suppressStuckThreadDetectionForCurrentJob"))
			{
				logWarningAndDebug(t);
			}
			// Replacing the implementation after a failure means a broken suppressor costs one
			// failed attempt, not one per job.
			m_SuppressorImpl = new DoNothingSuppressorImpl();
			return false;
		}
	}

	private static void logWarningAndDebug(Throwable t)
	{
		if (s_Log.canLogWarning())
		{
			String m = Msg.def.get(Msg.wrnCantSuppressStuckCheckCN, String.valueOf(t.getMessage()), DEBUG_PROPERTY_NAME);
			s_Log.warning(m);
		}
		if (s_Log.canLogError())
		{
			// The stack trace is logged only when the debug system property is set; the warning
			// names that property so it can be enabled.
			if (System.getProperty(DEBUG_PROPERTY_NAME) != null)
			{
				String m = Msg.def.get(Msg.dbgCantSuppressStuckCheckCN);
				s_Log.error(m, t);
			}
		}
	}

	private StuckThreadSuppressor(SuppressorImpl suppressorImpl)
	{
		m_SuppressorImpl = suppressorImpl;
	}

	public interface SuppressorImpl
	{
		void suppressForCurrentJob() throws Exception;
	}

	private static class DoNothingSuppressorImpl implements SuppressorImpl
	{
		public void suppressForCurrentJob() {}
	}
}
