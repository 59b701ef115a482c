package mellano.epi.management;

/** The Registerable interface should be implemented by 
  * Cls components that want to place themselves in the 
  * EPI Context at the upper tiers of the server.
  */

public interface Registerable
{
  
  /** Register the component in the appropriate location.
    * The details of where to place a component are left
    * to the component itself since location and deregistration
    * depend heavily on the component's typical dependencies.
    * @throws ManagementException To indicate that the
    *         registration could not be performed.
    */
  void register() throws ManagementException;
}
