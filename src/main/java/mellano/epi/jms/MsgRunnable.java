package mellano.epi.jms;

import mellano.epi.appserver.XASynchronizationCheck;
import mellano.epi.util.SerializableRunnable;

import javax.jms.Message;

/**
 * Message listeners having 'canRunNow' in their runMessage will
 * return false when the message is NOT ready to be consumed.
 * In this case the message will be sent back to the queue.
 */
public interface MsgRunnable
    extends SerializableRunnable, XASynchronizationCheck
{
 /**
  * The Listener may ask for this method to be called just before run().
  * @see #getMessage
  */
public void setMessage(Message message);
 /**
  * Returns the message object set by calling the setMessage method
  * @see #setMessage
  */
public Message getMessage();
}
