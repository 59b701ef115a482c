/*
 * Lets an object expose the Message it carries.
 */
package mellano.epi.lock.util;

public interface MessageContainer
{
  public Message getMessage();
}
