package mellano.epi.jms;

import javax.jms.Message;

/**
 * Base of the runnable messages sent to the <code>JmsRunBean</code>. It keeps the JMS message
 * the runnable arrived in; the message is not sent along with the runnable.
 */
public abstract class BaseRunMsg
      implements MsgRunnable
{
  static final long serialVersionUID = 1L;

  private transient Message m_Message;

  /**
   * @see MsgRunnable#setMessage
   */
  public void setMessage(Message message)
  { m_Message = message; }

  /**
   * @see MsgRunnable#getMessage
   */
  public Message getMessage()
  { return m_Message; }
}
