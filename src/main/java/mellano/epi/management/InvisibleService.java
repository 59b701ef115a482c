/*
 * Service that accepts callbacks to be run when it shuts down.
 */
package mellano.epi.management;

public interface InvisibleService
{
  public void addShutDownCallback(ShutDownCallback cb);
}
