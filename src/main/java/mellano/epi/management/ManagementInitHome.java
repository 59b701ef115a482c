package mellano.epi.management;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Classes which wish to startup/shutdown EPI based technolog should use this piece of software.<br>
 */
public interface ManagementInitHome extends EJBHome
{
  /**
   * Creates the ManagementInit bean that startup and shutdown are called on.
   */
  ManagementInit create() throws CreateException, java.rmi.RemoteException;
}
