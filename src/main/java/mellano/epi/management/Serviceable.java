package mellano.epi.management;

/**
 * Interface for services.  Services can support start/stop or shutdown/startup
 * cycles.
 */
public interface Serviceable extends Configurable {
	/**
	 * Get the value indicating whether this service should start automatically
	 * as part of a service startup method.
	 * @return true if autostart is desired; false otherwise.
	 */
	boolean isAutoStart();
	/**
	 * Set the value indicating whether this service should start automatically
	 * as part of a service startup method.
	 * @param isAutoStart true if auto start is desired; false otherwise.	 
	 */
	void setAutoStart(boolean isAutoStart);

	/**
	 * Start service following previous {@link #stopService()} call.
	 * The service does not require this call unless
	 * explicit {@link #stopService}) was called.
	 * @throws ManagementException
	 */
	public void startService() throws ManagementException;

	/**
	 * Stop service. The service will be started again either by
	 * explicit {@link #startService} call or during startup.
	 */
	public void stopService();

	/**
	 * Get a human-readable status description of this Serviceable.
	 * This might include the status of any sub-parts being managed, or statistics.
	 * Compare with {@link #getServiceStatus} for the status-value only.
	 *
	 * @return an informative status/description for this serviceable
	 */
	public String getStatus();

	/**
	 * Get current status for the Serviceable.
	 * @return value indicating the current status of the Serviceable
	 */
	public ServiceStatus getServiceStatus();

} // end interface Serviceable
