package mellano.epi.jmslistener;

import mellano.epi.error.EpiIllegalArgumentException;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;

/**
 * A Queue-oriented point-to-point JMS listener, having the same
 * syntax has the JMS listener.
 * 
 */
public class JMSQueueListener extends JMSListener {
  /**
   * The general create of one queue EPI listener.  The essence is to
   * instantiate one class instance, that implements the EPI listener
   * interface.
   * @param cf javax.jms.QueueConnectionFactory - the connection factory.
   * @param destination - the javax.jms.Queue destination to listen to.
   * @param cls - to instantiate for handing the receipt of messages.
   * @param transacted - for transaction framework.
   * @param acknowledgmentMode for the session.
   * @throws JMSListenerException if the Queue listener cannot be established.
   */
  public JMSQueueListener(QueueConnectionFactory cf, Queue destination, 
          Class cls, boolean transacted, int acknowledgmentMode)
        throws JMSListenerException {
    // One receiver in one session, with no message selector, so every message on the queue is
    // eligible.
    this(cf, destination, cls, transacted, acknowledgmentMode, 1, null);
  }

  /**
   * The general counter-to-many create of an EPI listener.
   * The essence is to instantiate one or more class instances,
   * that implement the EPI listener interface.
   * @param cf javax.jms.QueueConnectionFactory - the connection factory.
   * @param destination - the javax.jms.Queue destination to listen to.
   * @param cls - to instantiate for handing the receipt of messages.
   * @param transacted - for transaction framework.
   * @param acknowledgmentMode for the session.
   * @param numListeners the number of consumers to set up.
   * @param messageSelector for the listeners
   * @throws JMSListenerException if the Queue listener cannot be established.
   */
  public JMSQueueListener(QueueConnectionFactory cf, Queue destination,
          Class cls, boolean transacted, int acknowledgmentMode,
          int numListeners, String messageSelector)
      throws JMSListenerException {
    // TODO tedious "param is null checks" with an analoguous method in
    //      JMSTopicListener.
    if (cf == null) {
      // All arguments are checked before any JMS connection is created.
      String msg = Msg.def.get(Msg.expInvArgCN, "queueConnectionFactory");
      throw new EpiIllegalArgumentException(msg);
    }
    if (destination == null) {
      String msg = Msg.def.get(Msg.expInvArgCN, "destinationQueue");
      throw new EpiIllegalArgumentException(msg);
    }
    if (cls == null) {
      String msg = Msg.def.get(Msg.expInvArgCN, "destinationClass");
      throw new EpiIllegalArgumentException(msg);
    }
    QueueConnection queueConn = null;
    boolean established = false;
    try {
      // Synchronic JMS actions on queue, subscription creation.
      queueConn = cf.createQueueConnection();
      // Each receiver gets its own session, because a JMS session is single-threaded. A
      // numListeners of zero or less creates the connection with no receivers.
      for (int ii = 0; ii < numListeners; ii++) {
        QueueSession sess = queueConn.createQueueSession(
                                                transacted, acknowledgmentMode);
        QueueReceiver recv = sess.createReceiver(destination, messageSelector);
        // Every receiver gets a new instance of cls.
        super.createListener(sess, recv, cls);
      }
      // The connection is recorded only after every receiver is set up. It is not started here, so
      // the caller must call start() before messages are delivered.
      super.setConnection(queueConn);
      established = true;
    }
    catch (JMSException jEx) {
      // JMS failures are wrapped here. A JMSListenerException from createListener passes through
      // unchanged.
      throw new JMSListenerException(jEx.getMessage(), jEx);
    }
    finally {
      if (!established && queueConn != null) {
        try {
          queueConn.close();
        }
        catch (JMSException closeEx) {
          // The original failure is the one reported.
        }
      }
    }
  }
}// End of JMSQueueListener class
