package mellano.epi.ide.reflect;

import mellano.epi.error.ContractException;

/**
 * SnapException is used to represent an exceptional condition within the Snap world. For example, it is thrown
 * when attempting to operate on a <code>SnapType</code> instance with wrong arguments.
 * 
 */
public class SnapException extends ContractException 
{

  /**
   * Initializes a new instance of this class with a specified error message.
   * @param msg the error message to display when the exception is created
   * 
   */
  public SnapException(String msg)
  {
    super(msg);
  }

  /**
   * Initializes a new instance of this class with a specified error message and a reference to the inner 
   * exception that is the cause of this exception.
   * 
   * @param msg the error message to display when the exception is created
   * @param t the <code>Throwable</code> that is the cause of the current <code>Throwable</code>
   */
  public SnapException(String msg, Throwable t)
  {
    // The cause is kept for getCause and stack traces.
    super(msg, t);
  }  
  
  /**
   * Fixed so serialized instances stay readable. Changing it makes previously serialized
   * exceptions fail to deserialize.
   */
  static final long serialVersionUID = 5896774207938045824L;
  
}
