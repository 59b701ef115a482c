package mellano.epi.jmslistener;

import mellano.epi.error.ApplicationException;

/**
 * The errors reported by the JMS listener.
 * 
 */
public class JMSListenerException extends ApplicationException {
  /**
   * A fixed serial version keeps serialized instances readable across builds with compatible
   * fields.
   */
  static final long serialVersionUID = -874935023042129321L;

  /**
   * Constructor.
   * @param msg - The message to be reported.
   */
  public JMSListenerException(String msg) {
    super(msg);
  }
  /**
   * Constructor.
   * @param msg - The error message's String representation.
   * @param cause - The Throwable that caused this error.
   */
  public JMSListenerException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
