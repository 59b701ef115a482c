package mellano.epi.jmslistener;

import mellano.epi.error.EpiIllegalArgumentException;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A Topic- [publish-subscribe] oriented JMS listener having the same
 * syntax.
 * 
 */
public class JMSTopicListener extends JMSListener {
  /**
   * The general create of one topic EPI listener.  The
   * essence is to instantiate one class instance, that implements
   * the EPI listener interface.
   * @param cf javax.jms.TopicConnectionFactory - the connection factory.
   * @param dest - the javax.jms.Topic destination to listen to.
   * @param cls - to instantiate for handing the receipt of messages.
   * @param transacted - for transaction framework.
   * @param acknowledgmentMode for the session.
   * @throws JMSListenerException if the Topic listener cannot be established.
   */
  public JMSTopicListener(TopicConnectionFactory cf, Topic dest, Class cls,
          boolean transacted, int acknowledgmentMode)
      throws JMSListenerException {
    // One non-durable subscriber with no selector and no subscription name.
    this(cf, dest, cls,
          transacted, acknowledgmentMode,
          1, false/*durable*/, null, null);
  }

  /**
   * The general counter-to-many create of an EPI listener.
   * The essence is to instantiate one or more class instances,
   * that implement the EPI listener interface.
   * @param cf javax.jms.TopicConnectionFactory - the connection factory.
   * @param dest - the javax.jms.Topic destination to listen to.
   * @param cls - to instantiate for handing the receipt of messages.
   * @param transacted - for transaction framework.
   * @param acknowledgmentMode for the session.
   * @param numListeners the number of subscribers to set up.
   * @param durable - true for a durable subscription. Clients using a durable
   *        subscription must use <code>subscriptionName</code> to
   *        uniquely identify the durable subscription.
   * @param subscriptionName if <code> durable </code> is set to <CODE>true</CODE>.
   * @param messageSelector for the listeners
   * @throws JMSListenerException if the Topic listener cannot be established.
   */
  public JMSTopicListener(TopicConnectionFactory cf, Topic dest, Class cls,
          boolean transacted, int acknowledgmentMode,
          int numListeners, boolean durable, String subscriptionName,
          String messageSelector)
      throws JMSListenerException {
    // TODO "param is null checks" like in JMSQueueListener.
    if (cf == null) {
      // All arguments are checked before any JMS connection is created.
      String msg = Msg.def.get(Msg.expInvArgCN, "topicConnectionFactory");
      throw new EpiIllegalArgumentException(msg);
    }
    if (dest == null) {
      String msg = Msg.def.get(Msg.expInvArgCN, "destinationTopic");
      throw new EpiIllegalArgumentException(msg);
    }
    if (cls == null) {
      String msg = Msg.def.get(Msg.expInvArgCN, "destinationClass");
      throw new EpiIllegalArgumentException(msg);
    }
    TopicConnection topicConn = null;
    boolean connRecorded = false;
    try {
      // Synchronious JMS actions on queue, subscription creation.
      topicConn = cf.createTopicConnection();
      // Each subscriber gets its own session. On a topic every subscriber receives its own copy of
      // each message, so numListeners 3 means each message is handled three times.
      for (int ii = 0; ii < numListeners; ii++) {
        TopicSession sess = topicConn.createTopicSession(
                                        transacted, acknowledgmentMode);
        TopicSubscriber recv;
        // For a durable subscription, JMS requires the connection to carry a client identifier,
        // and subscriptionName names the subscription within it.
        if (durable) {
          // With noLocal true, messages published through this same connection are not delivered
          // to these subscribers.
          recv = sess.createDurableSubscriber(dest, subscriptionName,
                                  messageSelector, true/*noLocal*/);
        } else {
          recv = sess.createSubscriber(dest, messageSelector, true/*noLocal*/);
        }
        super.createListener(sess, recv, cls);
      }
      // The connection is recorded only after every subscriber is set up. It is not started here,
      // so start() must be called.
      super.setConnection(topicConn);
      connRecorded = true;
    }
    catch (JMSException jEx) {
      // JMS failures are wrapped here. A JMSListenerException from createListener passes through
      // unchanged.
      throw new JMSListenerException(jEx.getMessage(), jEx);
    }
    finally {
      if (topicConn != null && !connRecorded) {
        try {
          topicConn.close();
        }
        catch (JMSException closeEx) {
          // The original failure is the one reported.
        }
      }
    }
  }
}// End of JMSTopicListener class
