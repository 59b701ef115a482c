package mellano.epi.util;

import mellano.epi.management.Configurable;

/**
 * A management bean containing a number of miscellaneous settings.
 */
public interface MiscellaneousMBean extends Configurable
{
	/** 
	 * Returns the class name of the time manager.
	 */
	public String getTimeManagerClassName() ;

	/** 
	 * Returns the class name of the time manager used by the quartz scheduler. 
	 * @see mellano.epi.management.scheduler.core.QuartzScheduler
	 */
	public String getSchedulerTimeManagerClassName() ;

	/** 
	 * Returns whether the ASM ticket should be checked. 
	 */
	public boolean isCheckForAsmTicket() ;

	/** 
	 * Returns true if subsequent expressions should have extra debug output during
	 * expression evaluation.
	 */
	public boolean isTraceExpressionEvaluation() ;

	/** 
	 * Configures this bean to debug expression evaluation.
	 */
	public void enableTraceExpressionEvaluation(boolean flag) ;

	/** 
	 * Returns the class name of the management resolver
	 */
	public String getManagementResolverClassName() ;
}
