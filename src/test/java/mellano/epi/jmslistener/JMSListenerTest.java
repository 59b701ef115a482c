package mellano.epi.jmslistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMSQueueListener and JMSTopicListener on an embedded broker: they start, hand each message to
 * a new instance of the listener class, and stop.
 */
public class JMSListenerTest {
  /**
   * Shared by all tests; each test polls its own messages out, so leftovers from one test could be
   * seen by the next.
   */
  static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
  static ActiveMQConnectionFactory cf;
  static Connection sender;

  /** The listener class: built by the listener with its no-arg constructor, then ejbCreate(). */
  public static class Recorder implements MessageListener {
    /**
     * Becomes "created" only through ejbCreate, so a "created:" prefix shows that the listener
     * called it after the no-arg constructor.
     */
    private String state = "new";

    public void ejbCreate() {
      state = "created";
    }

    public void onMessage(Message m) {
      try {
        received.add(state + ":" + ((TextMessage) m).getText());
      } catch (Exception e) {
        // An exception is recorded as text, so a failing delivery shows up as a wrong value
        // instead of a timeout.
        received.add(e.toString());
      }
    }
  }

  @BeforeClass
  public static void broker() throws Exception {
    cf = new ActiveMQConnectionFactory("vm://jmslistener?broker.persistent=false&broker.useJmx=false");
    sender = cf.createConnection();
  }

  @AfterClass
  public static void close() throws Exception {
    sender.close();
  }

  private static void send(Destination dest, String text) throws Exception {
    // Non-transacted auto-acknowledge session, so each send goes out at once; one session per
    // message, closed after the send.
    Session s = sender.createSession(false, Session.AUTO_ACKNOWLEDGE);
    s.createProducer(dest).send(s.createTextMessage(text));
    s.close();
  }

  @Test
  public void queueListenerStartsDeliversAndStops() throws Exception {
    ActiveMQQueue queue = new ActiveMQQueue("listener.queue");
    JMSQueueListener listener = new JMSQueueListener(cf, queue, Recorder.class, false,
                                                     Session.AUTO_ACKNOWLEDGE, 2, null);
    send(queue, "before start");
    // The queue keeps the message, but nothing consumes it until start().
    assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    listener.start();
    // The message sent before start is delivered right after start, followed by "one".
    assertEquals("created:before start", received.poll(5, TimeUnit.SECONDS));
    send(queue, "one");
    assertEquals("created:one", received.poll(5, TimeUnit.SECONDS));

    listener.stop();
    send(queue, "after stop");
    // After stop nothing is delivered within 300 ms.
    assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    try {
      // Starting again must fail with a JMSListenerException whose message begins with the
      // expNoConnCN text.
      listener.start();
      fail("a stopped listener has no connection");
    } catch (JMSListenerException e) {
      assertTrue(e.getMessage().startsWith(Msg.def.get(Msg.expNoConnCN)));
    }
  }

  @Test
  public void topicListenerStartsDeliversAndStops() throws Exception {
    ActiveMQTopic topic = new ActiveMQTopic("listener.topic");
    // A plain subscription, not durable: messages sent after stop are not kept for it.
    JMSTopicListener listener = new JMSTopicListener(cf, topic, Recorder.class, false,
                                                     Session.AUTO_ACKNOWLEDGE);
    listener.start();
    send(topic, "news");
    assertEquals("created:news", received.poll(5, TimeUnit.SECONDS));
    listener.stop();
    send(topic, "late news");
    assertNull(received.poll(300, TimeUnit.MILLISECONDS));
  }

  /** A factory that keeps the connections it opens. */
  private static ActiveMQConnectionFactory recording(final List<ActiveMQConnection> opened) {
    // Overrides the connection factory method so every ActiveMQConnection it opens is added to the
    // list before being returned.
    return new ActiveMQConnectionFactory(cf.getBrokerURL()) {
      protected ActiveMQConnection createActiveMQConnection(String user, String password) throws JMSException {
        ActiveMQConnection c = super.createActiveMQConnection(user, password);
        opened.add(c);
        return c;
      }
    };
  }

  @Test
  public void queueListenerThatCannotBeSetUpClosesItsConnection() throws Exception {
    List<ActiveMQConnection> opened = new ArrayList<ActiveMQConnection>();
    try {
      // Object does not implement MessageListener, so the constructor must fail after opening its
      // connection.
      new JMSQueueListener(recording(opened), new ActiveMQQueue("listener.queue"), Object.class, false,
                           Session.AUTO_ACKNOWLEDGE, 1, null);
      fail("Object is no message listener");
    } catch (JMSListenerException expected) {
    }
    // The first connection opened must already be closed once the constructor has thrown.
    assertTrue(opened.get(0).isClosed());
  }

  @Test
  public void topicListenerThatCannotBeSetUpClosesItsConnection() throws Exception {
    List<ActiveMQConnection> opened = new ArrayList<ActiveMQConnection>();
    try {
      // Durable subscription named "durable" with a null last argument; construction must fail and
      // close its connection.
      new JMSTopicListener(recording(opened), new ActiveMQTopic("listener.topic"), Recorder.class, false,
                           Session.AUTO_ACKNOWLEDGE, 1, true, "durable", null);
      fail("a durable subscription needs a client id");
    } catch (JMSListenerException expected) {
    }
    assertTrue(opened.get(0).isClosed());
  }
}
