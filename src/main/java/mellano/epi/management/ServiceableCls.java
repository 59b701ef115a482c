package mellano.epi.management;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;

import java.util.HashMap;

/**
 * Manageable services inherit from this class to get the following basic features:
 * <ul>
 * <li> Start/stop or Startup/Shutdown are supported
 * <li> Notification of the management resolver on service start/stop
 * <li> Custom shutdown type
 * </ul>
 *
 * A service 
 * <ul>
 * <li> Just after being created it is in a "Virgin" state - not started. 
 * <li> {@link #startupService} calls {@link #startup} for a virgin or inactive service,
 * {@link #startService} and {@link #stopService} call {@link #start} and {@link #stop}.
 * <li> {@link #shutdownService} calls {@link #shutdown} and makes the service inactive.
 * When designing the code for the {@link #stop} and {@link #shutdown} methods, it may be
 * checked whether shutdown is in progress by checking
 * {@link mellano.epi.management.Bootstrap#isInShutdown()} result.
 * </ul>
 *
 */
public abstract class ServiceableCls extends ConfigurableCls implements Serviceable {

	/** Log to write to. */
	private static final Log log = LogManagerCls.findLog(ServiceableCls.class);

	/** Flag for the Serviceable to start. */
	private boolean autoStart;

	/** Current startup status */
	private ServiceStatus status;

	/** indicates the nature of the application shutdown - for every ServiceableCls */
	private static ShutdownType shutdownType = ShutdownType.noneCN;

	/**
	 * Constructor for ServiceableCls. Extracts settings for this service base.
	 * Note: contrary to ConfigurableCls, it does not take configServiceName parameter
	 * because ServiceableCls is designed to be base class for working services, 
	 * not for configuration parts.
	 * @param initialSettings An untyped map of settings.
	 * @throws ManagementException if costructor fails
	 */
	public ServiceableCls(HashMap initialSettings) throws ManagementException {
		super(initialSettings);

		// Get whether or not to autoStart; defaults to true.
		Boolean autoStartBool = (Boolean) initialSettings.get("auto-start");
		if (autoStartBool == null) {
			autoStartBool = Boolean.TRUE;
		}
		autoStart = autoStartBool.booleanValue();
		// Every service begins virgin, which startupService needs before it will call startup().
		status = ServiceStatus.virginCN;

	} // end ServiceableCls

	/**
	 * Set type of the nature of the application shutdown - for every ServiceableCls.
	 * This method can be called with null value to nullify shutdown type.
	 * @param shutdownType The shutdown type, or null
	 */
	public static void setShutdownType(ShutdownType shutdownType) {
		// This is static, so it applies to every ServiceableCls at once. Null is accepted and is
		// then returned by getShutdownType().
		ServiceableCls.shutdownType = shutdownType;
	}

	/**
	 * Implement interface method. Getter for auto-start flag.
	 * @return <span class="constant">true</span> if service starts automatically.
	 * 	otherwise returns <span class="constant">false</span>
	 */
	public boolean isAutoStart() {
		return autoStart;
	}

	/**
	 * Implement interface method. Setter for auto-start flag.
	 * @param autoStart <span class="constant">true</span> if service should
	 * 	start automatically, <span class="constant">false</span> otherwise.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/**
	 * Do initialization the first time configuration is set.
	 * Override in derived classes.
	 */
	protected void startup() {}
	
	/**
	 * Restart from 'stop' state. Override in derived classes.
	 */
	protected void start() {}
	
	/**
	 * Stop service; however, it may be restarted by calling
	 *  {@link #startService}.
	 * Override in derived classes.
	 */
	protected void stop() {}

	/**
	 * Used if okay to shutdown some of the resources of the service.
	 * Override in derived classes.
	 */
	protected void shutdown() {}

	/**
	 * Get the value indicating the shutdown type of this object.
	 * @return a value from the ShutdownType enumeration
	 * that indicates the type of shutdown that is being performed
	 * Override this in the derived class for a non-default information
	 */
	protected ShutdownType getShutdownType() {
		return shutdownType;
	}

	/**
	 * Calls the startup method if the service is in the
	 * {@link ServiceStatus#virginCN} or {@link ServiceStatus#inactiveCN} state
	 * and then puts the service in the {@link ServiceStatus#activeCN} state.
	 *
	 * @throws ManagementException if startup fails
	 */
	public void startupService() throws ManagementException {
		// Note: startup will only really be called from virgin or inactive state.
		switch (status.getValue()) {
			// Only virgin or inactive services run startup(); any other status makes this a no-op.
			// If startup() throws, the status is left unchanged, so a later call runs it again.
			case ServiceStatus.virginEnumValCN:
			case ServiceStatus.inactiveEnumValCN:
				startup();
				status = ServiceStatus.activeCN;
				break;
			default:
				break;
		}
	} // end startupService

	/**
	 * Implement Serviceable interface method.
	 * This automatically calls the start method if it was not started before.
	 * This can help to ensure that services are always properly initialized.
	 * 
	 * @throws ManagementException if startup fails
	 */
	public void startService() throws ManagementException {
		// This runs start() from any status except started, including virgin, without calling
		// startup().
		if ( status != ServiceStatus.startedCN ) {
			try {
				start();
				// The status changes only after start() returns. If start() throws, the exception
				// still propagates after the resolver is notified.
				status = ServiceStatus.startedCN;
			} finally {
				//notify management resolver (if any) even if start() threw an exception!
				Bootstrap bs = BootstrapFactory.getNoCheck();
				if ( bs != null ) {
					ManagementResolver mgmtResolver = bs.getManagementResolver();
					if ( mgmtResolver != null ) {
						try {
							// Resolver failures are only logged, so they never replace an
							// exception thrown by start().
							mgmtResolver.onServiceStart(this, Bootstrap.isStarted(false));
						} catch ( Throwable any ) { //never throw out
							if ( log.canLogError() ) log.error(Msg.def.get(Msg.MSG_000006_UNEXPECTED_EXCEPTION,
																		   mgmtResolver.getClass().getName() + ".onServiceStart()",
																		   any.getLocalizedMessage()), any);
						}
					}
				}
			}
		}
	} // end startService

	/**
	 * Implement Serviceable interface method.
	 * This automatically calls the stop method if it was not stopped before.
	 */
	public void stopService() {
		// Only started or active services are stopped. Virgin, stopped, inactive, sch_active and
		// active_no_sch are left as they are.
		if (status == ServiceStatus.startedCN || status == ServiceStatus.activeCN) {
			try {
				stop();
				status = ServiceStatus.stoppedCN;
			} finally {
				//notify management resolver (if any) even if stop() threw an exception!
				Bootstrap bs = BootstrapFactory.getNoCheck();
				if ( bs != null ) {
					ManagementResolver mgmtResolver = bs.getManagementResolver();
					if ( mgmtResolver != null ) {
						try {
								mgmtResolver.onServiceStop(this, Bootstrap.isInShutdown());
						} catch ( Throwable any ) { //never throw out
							if ( log.canLogError() ) log.error(Msg.def.get(Msg.MSG_000006_UNEXPECTED_EXCEPTION,
																		   mgmtResolver.getClass().getName() + ".onServiceStop()",
																		   any.getLocalizedMessage()), any);
						}
					}
				}
			}
		}
	} // end stopService

	/**
	 * Calls the shutdown method unless the service is already inactive,
	 * and then puts the service in the {@link ServiceStatus#inactiveCN} state.
	 * **Note that there is no way to have the actual call to the 
	 * derived class' shutdown method handled transactionally - 
	 * we just need to ensure that the 'status' flag gets reset.
	 */
	public void shutdownService() {
		// shutdown() runs from any status other than inactive, including started, without stop()
		// being called first. The status becomes inactive only after shutdown() returns.
		if (status != ServiceStatus.inactiveCN) {
			shutdown();
			status = ServiceStatus.inactiveCN;
		}
	} // end shutdownService


	/**
	 * Get the current status of the service.
	 * @return The current status of the {@link Serviceable} component.
	 * 
	 */
	public ServiceStatus getServiceStatus() {
		return status;
	}

	/**
	 * Get the current status of the service.
	 * @return The current status of the Serviceable component.
	 * The string depends on the localization setting
	 *
	 * @see Serviceable#getStatus()
	 */
	public String getStatus() {
		// Convert to string.
		int localizedId = Msg.MSG_000106_SIMPLE_CONFIGURE;
		// Started and stopped have no case here and keep the MSG_000106 id. Active_no_sch reuses
		// the active message.
		switch (status.getValue()) {
			case ServiceStatus.virginEnumValCN: localizedId = Msg.MSG_000107_SIMPLE_VIRGIN; break;
			case ServiceStatus.activeEnumValCN: localizedId = Msg.MSG_000096_SIMPLE_ACTIVE; break;
			case ServiceStatus.inactiveEnumValCN: localizedId = Msg.MSG_000098_SIMPLE_INACTIVE; break;
			case ServiceStatus.sch_activeEnumValCN: localizedId = Msg.MSG_000099_SIMPLE_SCH_ACTIVE; break;
			case ServiceStatus.active_no_schEnumValCN: localizedId = Msg.MSG_000096_SIMPLE_ACTIVE; break;
		}
		return Msg.def.get(localizedId);
	} // end getStatus


	/**
	 * Set the current status of the serviceable component.
	 * @param status The new current status of the Serviceable component.
	 * 
	 */
	public final void setStatus(ServiceStatus status) {
		// The status is set directly, with no transition check, no call to startup, start, stop or
		// shutdown, and no resolver notification.
		this.status = status;
	}

	/**
	 * Get the message id identifying this class, primarily used for error-handling.
	 * Derived classes should override this to provide more specific information
	 * if possible.
	 * @return the ServiceableCls type info
	 */
	protected int getServiceTypeInfo() {
		return Msg.MSG_000079_SERVICEABLE;
	} // end getServiceTypeInfo

} // end class ServiceableCls
