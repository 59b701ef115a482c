package mellano.epi.reflect;

import mellano.epi.error.ApplicationException;

/**
 * This exception is thrown when an error arises during the creation of an object.
 */
public class ObjectCreationException extends ApplicationException
{
  /**
   * Fixed so serialized instances stay readable after compatible changes to the class.
   */
  static final long serialVersionUID = 5303697713257548101L;

  public ObjectCreationException(String msg)
  {
    super(msg);
  }

  public ObjectCreationException(String msg, Throwable t)
  {
    super(msg, t);
  }
}
