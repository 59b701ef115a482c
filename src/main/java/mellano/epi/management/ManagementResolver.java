package mellano.epi.management;

import mellano.epi.appserver.AppServerInfo;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.util.Map;

/**
 * Decides how failures and shutdown requests are handled. Subclasses override the hooks.
 */
public class ManagementResolver
{
  static final long serialVersionUID = 1L;
	
	private static final Log log = LogManagerFactory.get().find(ManagementResolver.class);
  private final String adminUser;
  private final String adminPassword;
	
  /**
   * The credentials are handed to AppServerInfo.stopServer only.
   */
  public ManagementResolver(String user, String password)
  {
    adminUser = user;
    adminPassword = password;
  }

  protected String getAdminUser()
  {
    return adminUser;
  }

  protected String getAdminPassword()
  {
    return adminPassword;
  }

  /**
	 * Called when a service fails to start.<br>
	 * The default implementation requests a graceful shutdown if the failure is for a mandatory
	 * service (or the service is unknown) and only logs the error for a non-mandatory service.
	 */
	public ShutdownType onStartupFailure(String serviceName, Map initialSettings, Throwable failure)
	{
	  // A null service name or null settings count as mandatory. For example,
	  // onStartupFailure(null, settings, t) logs fatal and returns gracefulCN.
	  if (serviceName == null || initialSettings == null || isMandatoryService(initialSettings))
	  {
		  if (log.canLogFatal())
		  	if(serviceName == null)
			  	log.fatal(failure.getLocalizedMessage(), failure);
		  	else
			  	log.fatal(Msg.def.get(Msg.expStartSvcCN, serviceName), failure);

	  	return ShutdownType.gracefulCN;
	  }
	  if (log.canLogError())
	    log.error(Msg.def.get(Msg.expStartSvcCN, serviceName), failure);

		return ShutdownType.noneCN;
	}

  /**
   * Called by a service when it encounters a fatal error.
   * This method should return true if it has done the needed forced operation to halt or
	 * restart the application.  The default implementation does nothing and returns false.
   * @return Returns true if it was able to force a shutdown.
   */
  public boolean onServiceFailure(Configurable failedService, Throwable fatalError, Object userContext)
  {
    return false;
  }

  /**
	 * This method is called immediately before a service is initialized.
	 */
	public void onServiceStart(Serviceable service, boolean isStartup)
	{
	}

  /**
	 * This method is called immediately before a service is shutdown.  If isShutdown is true then this
	 * is probably a shutdown request for the entire application.
	 */
	public void onServiceStop(Serviceable service, boolean isShutdown)
	{
	}

  /**
	 * Called by the runtime before the entire App is shutdown.
   * @param shutdownType the type of shutdown requested.
   * @return true for a graceful or application shutdown, false otherwise.
   */
  public boolean stopApplication(String applicationName, ShutdownType shutdownType, AppServerInfo serverInfo)
  {
    if (shutdownType != ShutdownType.gracefulCN &&
            shutdownType != ShutdownType.applicationCN) {
      return false;
    }
    return true;
  }

  /**
   * Called when the JVM is going to be shut down.
   * @return the result of stopping the server, or false if no server info is given.
   */
  public boolean stopServer(String applicationName, ShutdownType shutdownType, AppServerInfo serverInfo)
  {
    // Without server info the server is not stopped and false is returned.
    if (serverInfo != null)
    {
      return serverInfo.stopServer(applicationName, shutdownType, getAdminUser(), getAdminPassword());
    }
    return false;
  }

  /**
	 * Provides a programmatic way to stop all services with the given shutdown type.
	 */
	protected static final void startShutdown(ShutdownType shutdownType)
	{
	  BootstrapFactory.get().stopServices(shutdownType);
	}

	/**
	 * Returns true if the settings mark the service as mandatory.
	 */
	protected static final boolean isMandatoryService(Map initialSettings)
	{
		return ConfigurableCls.isMandatory(initialSettings);
	}

}
