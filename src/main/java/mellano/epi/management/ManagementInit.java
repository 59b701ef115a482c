package mellano.epi.management;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The methods in this interface will cause the system to startup and shutdown based on your
 * configuration information.
 */
public interface ManagementInit extends EJBObject
{
  /**
   * Starts the configured services based on the information provided in startupInfo.
   */
  public void startup(StartupInfo startupInfo) throws RemoteException;

  /**
   * Shuts down all services in an orderly manner.
   */
  public void shutdown() throws RemoteException;
}
