package mellano.epi.util;

import mellano.epi.expression.Expression;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.BootstrapFactory;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.ManagementResolver;
import mellano.epi.management.SchedulerTimeManagerFactory;
import mellano.epi.management.Unregisterable;
import mellano.epi.management.scheduler.simpl.EpiThreadPool;
import mellano.epi.management.services.RegistryAgent;
import mellano.epi.session.AsmHelper;
import mellano.epi.session.EpiSessionBean;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import koala.dynamicjava.parser.Parser;

/**
 * A management bean containing a number of miscellaneous settings.
 */
public class Miscellaneous extends ConfigurableCls implements Unregisterable, MiscellaneousMBean
{
	//Costants needed to set configuration parameters.
	private static final String timeClassKeyCN = "TimeManagerClass" ;
	private static final String schedulerTimeClassKeyCN = "SchedulerTimeManagerClass" ;
	private static final String schedulerThreadPoolKeyCN = "SchedulerThreadPool" ;
	private static final String enableExpressionCacheKeyCN = "EnableDynamicExpressionCache";
	private static final String disableFailedExpressionCacheKeyCN = "NoCacheForInvalidExpression";
	private static final String traceExpressionEvaluationKeyCN = "TraceExpressionEvaluation" ;
	private static final String checkForAsmTicketKeyCN = "CheckForAsmTicket" ;
	private static final String isStartedLogIntervalKeyCN = "BootstrapIsStartedLogWaitSec" ;
	private static final String managementResolverClsKeyCN = "ManagementResolver";
	
	//The asmHelper is only created when the ASM ticket is checked; it stays null
	//if the class AsmHelperCls cannot be instantiated.
	private static AsmHelper asmHelper = null;
	private static final Log log = LogManagerFactory.get().find(Miscellaneous.class);

	/**
	 * Holds the last instance whose constructor finished; null before that.
	 */
	private static Miscellaneous singeltonService = null;

	/**
	 * Constructs the bean and sets the properties.
	 * @param initialSettings to configure the managed class.  The following
	 * keys and types can be specified.
	 * <ul>
	 * <li>TimeManagerClass: String
	 * <li>SchedulerTimeManagerClass: String
	 * <li>SchedulerThreadPool: String
	 * <li>EnableDynamicExpressionCache: Boolean
	 * <li>NoCacheForInvalidExpression: Boolean
	 * <li>TraceExpressionEvaluation: Boolean
	 * <li>CheckForAsmTicket: Boolean
	 * <li>BootstrapIsStartedLogWaitSec: Integer
	 * <li>ManagementResolver: class name, user and password
	 * </ul>
	 * @throws ManagementException a problem was encountered.
	 */
    public Miscellaneous(HashMap initialSettings) throws ManagementException
	{
		super(initialSettings);
		
		// Settings are applied one after another to static state. A failure midway leaves the
		// earlier settings in effect.
		String attr = timeClassKeyCN;
		String className = (String)initialSettings.get(attr) ;
		if (className != null)
		{
			className = className.trim() ;
			try
			{
				// The class needs a public no-arg constructor and must implement TimeManager.
				// Whitespace around the name is ignored.
				TimeManagerFactory.set((TimeManager) Class.forName(className).newInstance()) ;
			}
			catch(Exception e)
			{
				// The mellano class is passed in as a string, and if something goes wrong, then we want to
				// log attr and className.
				throw new ManagementException(Msg.def.get(Msg.expInitFailedCN, attr, className), e);
			}
		}
		
		attr = schedulerTimeClassKeyCN;
		className = (String)initialSettings.get(attr) ;
		if (className != null)
		{
			className = className.trim() ;
			try
			{
				SchedulerTimeManagerFactory.set((TimeManager) Class.forName(className).newInstance()) ;
			}
			catch(Exception e)
			{
				// The mellano class is passed in as a string, and if something goes wrong, then we want to
				// log attr and className.
				throw new ManagementException(Msg.def.get(Msg.expInitFailedCN, attr, className), e);
			}
		}
		else
		{
			try
			{
				// Without a configured class the scheduler always gets a new
				// RoundingSystemTimeManager, replacing any earlier one.
				SchedulerTimeManagerFactory.set(new RoundingSystemTimeManager()) ;
			}
			catch(Exception e)
			{
				throw new ManagementException(Msg.def.get(Msg.expInitFailedCN, attr, "null"), e);
			}
		}
		
		attr = schedulerThreadPoolKeyCN;
		String threadPool = (String)initialSettings.get(attr) ;
		// Passed on even when the key is absent, so null reaches the scheduler.
		EpiThreadPool.setThreadPool(threadPool);
		
		Boolean enableExprCacheBool = (Boolean) initialSettings.get(enableExpressionCacheKeyCN);
		// Absent flags default to false, except CheckForAsmTicket, which defaults to true.
		if (enableExprCacheBool == null) {
			enableExprCacheBool = Boolean.FALSE;
		}
		Expression.setCachingEnabled(enableExprCacheBool);


		Boolean flagBool = (Boolean) initialSettings.get(disableFailedExpressionCacheKeyCN);
		if (flagBool == null) {
			flagBool = Boolean.FALSE;
		}
		Expression.disableCacheOnError(flagBool);


		flagBool = (Boolean) initialSettings.get(traceExpressionEvaluationKeyCN);
		if (flagBool == null) {
			flagBool = Boolean.FALSE;
		}
		Parser.traceExpressionEvaluation(flagBool);
		
		Boolean checkAsmTicketBool = (Boolean) initialSettings.get(checkForAsmTicketKeyCN);
		if (checkAsmTicketBool == null) {
			checkAsmTicketBool = Boolean.TRUE;
		}
		
		boolean checkAsmTicket = checkAsmTicketBool.booleanValue();
		
		EpiSessionBean.setCheckAsmTicket(checkAsmTicket);
		
		if (checkAsmTicket) { //if EpiSessionBean will check ASM ticket AsmHelper may be needed,
			             // so try to create AsmHelper
			try {
				// Throwable is caught, so a missing class or linkage error only logs and leaves
				// asmHelper null.
				Class asmHelperCls = Class.forName("mellano.epi.session.AsmHelperCls");
				asmHelper = (AsmHelper)asmHelperCls.newInstance();
			} catch (Throwable e) {
				if (log.canLogInfo())
					log.info(Msg.def.get(Msg.infoASMNotEnabledCN));
				if (log.canLogDebug())
					log.debug(e.getLocalizedMessage(), e);
				asmHelper = null;
			}
		}
		
		Integer isStartedLogInterval = (Integer) initialSettings.get(isStartedLogIntervalKeyCN);
		// An absent interval keeps Bootstrap's current setting.
		if (isStartedLogInterval != null) {
			Bootstrap.setIsStartedLogWaitSec(isStartedLogInterval);
		}

		Object attrObj = initialSettings.get(managementResolverClsKeyCN);
		if (attrObj != null) {
			//A wrong number of elements is silently ignored.
			Object[] raw = getConfigArray(attrObj);
			if (raw != null && raw.length == 3) {
				className = (String) raw[0];
				// An empty class name skips the resolver. Elements 1 and 2 go as user and password
				// to a public (String, String) constructor.
				if (className != null && !className.trim().isEmpty()) {
					className = className.trim();
					try {
						// Fetched inside the try, so a bootstrap failure also surfaces as
						// ManagementException.
						RegistryAgent agent = BootstrapFactory.get().getAgent();
						Class resolverCls = Class.forName(className);
						Class[] parameterTypes = new Class[] {String.class, String.class};
						Constructor constructor = resolverCls.getConstructor(parameterTypes);
						String usr = (String) raw[1];
						String psw = (String) raw[2];
						Object[] values = new Object[] {usr, psw};
						ManagementResolver mgmtResolver = (ManagementResolver)
						    constructor.newInstance(values);
						agent.setManagementResolver(mgmtResolver);
					} catch (Exception e) {
						throw new ManagementException(Msg.def.get(Msg.expInitFailedCN, managementResolverClsKeyCN, className), e);
					}
				}
			}
		}
		
		// Reached only if every step above succeeded; any exception leaves the previous instance
		// in place.
		singeltonService = this;
	}
	
	public static Miscellaneous getSingelton()
	{
		return singeltonService;
	}
	
	public boolean isTraceExpressionEvaluation()
	{
		return Parser.isTraceExpressionEvaluation() ;
	}
	
	public void enableTraceExpressionEvaluation(boolean flag)
	{
		Parser.traceExpressionEvaluation(flag) ;
	}
	
	public String getTimeManagerClassName()
	{
		// These getters read the static factories, so they show the latest configuration rather
		// than this instance's.
		return TimeManagerFactory.get().getClass().getName() ;
	}

	public String getManagementResolverClassName()
	{
		String retval = null;
		ManagementResolver resolver = BootstrapFactory.get().getManagementResolver();
		if (resolver != null) {
			 retval = resolver.getClass().getName();
		}
		return retval ;
	}

	public String getSchedulerTimeManagerClassName()
	{
		return SchedulerTimeManagerFactory.get().getClass().getName() ;
	}
	
	public boolean isCheckForAsmTicket()
	{
		return EpiSessionBean.isCheckForAsmTicket() ;
	}
	
	public void unregister()
	{
	}

	/**
	 * @return the asmHelper created when this service was configured, or null
	 * if the ASM ticket is not checked, the service has not been configured, or
	 * the class AsmHelperCls could not be instantiated.
	 */
	public static AsmHelper getAsmHelper() {
		return asmHelper;
	}
}
