/*
 * Tests the JMS manager against an ActiveMQ broker named epi, which the embedded EJB container
 * starts when the class setup opens its InitialContext. Setup then prepares the transaction
 * services and starts the Bootstrap services that build the default JmsManagerCls. Each test runs
 * in a fresh EpiSessionContext, pushed before it and popped and terminated after it. The static
 * lists echoed and ran are filled on listener and container threads and are checked by later
 * tests. Name order keeps e_, which stops and restarts the broker, after the tests that expect a
 * live connection.
 */
package mellano.epi.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.ShutdownType;
import mellano.epi.management.ManagementException;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.TestServices;

import bitronix.tm.TransactionManagerServices;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * JmsManagerCls started through Bootstrap with jms-test.xml: a ClientConnectionManagerCls
 * connection that finds the QueueConnectionFactory and the queues of the embedded broker "epi"
 * through the application server's naming stand-in (README start), and a JmsManagerCls with the queues TestQ, EchoQ and RunQ and an
 * Echo listener on EchoQ.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JmsManagerClsTest {
  /**
   * Looked up from the registry in start(); e_ replaces it with a restarted broker, so stop()
   * always stops the broker currently running.
   */
  static BrokerService broker;
  static Bootstrap boot;
  /**
   * Synchronized because Echo adds from a delivery thread while the test thread reads; b_ expects
   * exactly ["ping"], so no test that runs before it may send to EchoQ.
   */
  static final List<String> echoed = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Filled by Note.run when the container's message-driven bean runs a message;
   * d_sendToJmsRunBean... expects it to hold only the committed note.
   */
  static final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

  /** The configured listener of EchoQ: records each text and answers to its reply-to queue. */
  public static class Echo implements MessageListener {
    /**
     * The cast assumes a TextMessage; a reply is sent only when reply-to is set, so plain sends
     * such as a_'s are only recorded and never answered.
     */
    public void onMessage(Message m) {
      try {
        String text = ((TextMessage) m).getText();
        echoed.add(text);
        if (m.getJMSReplyTo() != null) {
          // Uses the default manager from the factory to open a producer on the reply-to
          // destination, send "echo " plus the text, and close it again; for "ping" the reply is
          // "echo ping".
          JmsManager mgr = JmsManagerFactory.get();
          JmsProducer p = mgr.createProducer(m.getJMSReplyTo());
          p.send(mgr.createTextMessage("echo " + text));
          p.close();
        }
      } catch (Exception e) {
        // onMessage cannot throw checked JMS exceptions, so any failure is rethrown unchecked.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * A run message that records its text; the suffix " in message" is added when getMessage() is
   * set, which d_sendToJmsRunBean... expects after the container delivers it.
   */
  static class Note extends RunMsg {
    final String text;
    Note(String text) {
      this.text = text;
    }
    public void run() {
      ran.add(text + (getMessage() != null ? " in message" : ""));
    }
  }

  /**
   * Its run always throws, so d_jmsRunBeanListener... can check that the cause "fails" reaches the
   * caller.
   */
  static class Failing extends RunMsg {
    public void run() {
      throw new IllegalStateException("fails");
    }
  }

  /**
   * Starts a fresh non-persistent broker under the same name epi without JMX; waitUntilStarted
   * blocks until it accepts connections, so the manager's recovery can find it at once.
   */
  static BrokerService startBroker() throws Exception {
    BrokerService b = new BrokerService();
    b.setBrokerName("epi");
    b.setPersistent(false);
    b.setUseJmx(false);
    b.start();
    b.waitUntilStarted();
    return b;
  }

  @BeforeClass
  public static void start() throws Exception {
    // the embedded EJB container first (it takes over the default naming): its JMS adapter starts the
    // broker epi (see the pom's test settings) and delivers the queue JmsRunBean to the
    // message-driven bean of META-INF/ejb-jar.xml
    Properties p = new Properties();
    // Opening an InitialContext with the container's LocalInitialContextFactory boots the
    // container, which must happen before the broker lookup on the next line.
    p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
    new InitialContext(p);
    // Null if the container did not start a broker named epi.
    broker = BrokerRegistry.getInstance().lookup("epi");
    // Runs before the Bootstrap starts its services, so the services it prepares exist when the
    // manager is built.
    TestServices.jta();
    boot = new Bootstrap("classpath:/mellano/epi/jms/jms-test.xml");
    boot.startServices();
  }

  @AfterClass
  public static void stop() throws Exception {
    // Order: the services are stopped, then the broker they used, then the transaction manager.
    boot.stopServices(ShutdownType.applicationCN);
    broker.stop();
    TransactionManagerServices.getTransactionManager().shutdown();
    // Removes the naming factory system property so later test classes in the same JVM get the
    // default naming again.
    System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
  }

  @Before
  public void session() throws Exception {
    // Each test gets its own session as the current one; d_sendToJmsRunBean... begins and ends its
    // transactions on it.
    EpiSessionContext.create().pushCurrentSession();
  }

  @After
  public void endSession() throws Exception {
    EpiSessionContext s = EpiSessionContext.getCurrentSession();
    // Pop before terminate, so the ended session is no longer current.
    s.popCurrentSession();
    s.terminate();
  }

  /**
   * Sends one message of each of the five JMS types to TestQ and reads them back in the same
   * order; the final receiveNoWait returning null shows TestQ is left empty for c_ and d_.
   */
  @Test
  public void a_sendsAndReceivesEachMessageType() throws Exception {
    JmsManager mgr = JmsManagerFactory.get();
    Destination q = mgr.getDestination("TestQ");
    JmsProducer p = mgr.createProducer(q);
    p.send(mgr.createTextMessage("text"));
    p.send(mgr.createObjectMessage(new ArrayList<String>(Arrays.asList("object"))));
    MapMessage map = mgr.createMapMessage();
    map.setInt("map", 2);
    p.send(map);
    BytesMessage bytes = mgr.createByteMessage();
    bytes.writeLong(3L);
    p.send(bytes);
    StreamMessage stream = mgr.createStreamMessage();
    stream.writeString("stream");
    p.send(stream);
    p.close();

    JmsConsumer c = mgr.createConsumer(q);
    assertEquals("text", ((TextMessage) c.receive(5000)).getText());
    assertEquals(Arrays.asList("object"), ((ObjectMessage) c.receive(5000)).getObject());
    assertEquals(2, ((MapMessage) c.receive(5000)).getInt("map"));
    assertEquals(3L, ((BytesMessage) c.receive(5000)).readLong());
    assertEquals("stream", ((StreamMessage) c.receive(5000)).readString());
    assertEquals(null, c.receiveNoWait());
    c.close();
  }

  @Test
  public void b_configuredListenerAnswersSendReceive() throws Exception {
    JmsManager mgr = JmsManagerFactory.get();
    JmsProducer p = mgr.createProducer(mgr.getDestination("EchoQ"));
    // Sends "ping" with a reply-to destination and waits up to 5000 ms for Echo's answer on it.
    Message reply = p.sendReceive(mgr.createTextMessage("ping"), 5000);
    p.close();
    assertEquals("echo ping", ((TextMessage) reply).getText());
    assertEquals(Arrays.asList("ping"), echoed);
  }

  /** A consumer's listener replaced by another: the new one gets the next message. */
  @Test
  public void c_replacedListenerGetsTheNextMessage() throws Exception {
    // Checks that setMessageListener takes effect for the very next delivery.
    JmsManager mgr = JmsManagerFactory.get();
    Destination q = mgr.getDestination("TestQ");
    final List<String> got = Collections.synchronizedList(new ArrayList<String>());
    JmsConsumer c = mgr.createConsumer(q, m -> got.add("first"));
    JmsProducer p = mgr.createProducer(q);
    p.send(mgr.createTextMessage("one"));
    // Waits until "one" has reached the first listener before swapping; otherwise "one" could
    // reach the second listener and the expected order would fail.
    waitFor(got, 1);
    c.setMessageListener(m -> got.add("second"));
    p.send(mgr.createTextMessage("two"));
    p.close();
    waitFor(got, 2);
    c.close();
    assertEquals(Arrays.asList("first", "second"), got);
  }

  /**
   * Polls every 50 ms until the list reaches the size or 5 s pass; it returns quietly on timeout,
   * so the following assertion reports the failure.
   */
  private static void waitFor(List<String> got, int size) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (got.size() < size && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
  }

  @Test
  public void c_topicsSettingIsRefused() {
    // The same settings as a valid manager plus a "topics" entry; the constructor must refuse it
    // with a ManagementException whose message starts with the errQueueDestOnlyCN text.
    HashMap settings = new HashMap();
    settings.put("name", "JMS with topics");
    settings.put("domainName", "EPI");
    settings.put("connectionName", "jms");
    settings.put("topics", new Object[0]);
    try {
      new JmsManagerCls(settings);
      fail("topics are not supported");
    } catch (ManagementException e) {
      assertTrue(e.getMessage().startsWith(Msg.def.get(Msg.errQueueDestOnlyCN)));
    }
  }

  @Test
  public void d_runMessageArrivesWithTheCallersPriority() throws Exception {
    JmsManager mgr = JmsManagerFactory.get();
    Destination q = mgr.getDestination("TestQ");
    // Sends the run message with priority 7 to TestQ, where no bean listens, so the test can
    // consume it and read the JMS priority header.
    mgr.sendToJmsRunBeanNow(q, 7, new Note("urgent"));
    JmsConsumer c = mgr.createConsumer(q);
    assertEquals(7, c.receive(5000).getJMSPriority());
    c.close();
  }

  /** Outside the container, a run that fails is rolled back and reported with its cause. */
  @Test
  public void d_jmsRunBeanListenerReportsTheFailingRun() throws Exception {
    try {
      // Calls the bean's onMessage directly with an ObjectMessage holding Failing; the run's
      // IllegalStateException must come back as the cause of an EpiIllegalStateException.
      new JmsRunBean().onMessage(JmsManagerFactory.get().createObjectMessage(new Failing()));
      fail("the run failed");
    } catch (EpiIllegalStateException e) {
      assertEquals("fails", e.getCause().getMessage());
    }
  }

  /** Sent in a rolled back and in a committed transaction; the container runs it in the message-driven JmsRunBean. */
  @Test
  public void d_sendToJmsRunBeanSendsOnCommitAndJmsRunBeanRunsIt() throws Exception {
    JmsManager mgr = JmsManagerFactory.get();
    Destination q = mgr.getDestination("RunQ");
    EpiSessionContext s = EpiSessionContext.getCurrentSession();
    // The first send is in a transaction that is rolled back, so its note must never run.
    s.beginTransaction();
    mgr.sendToJmsRunBean(q, 4, new Note("rolled back"));
    s.rollbackTransaction();
    s.beginTransaction();
    mgr.sendToJmsRunBean(q, 4, new Note("committed"));
    // After 300 ms the committed note still must not have run, which shows the send waits for
    // commit.
    Thread.sleep(300);
    assertEquals(Collections.emptyList(), ran);
    s.commitTransaction();
    // Waits up to 10 s for the container to run the committed note; exactly one entry with " in
    // message" shows the rolled-back note was dropped and the bean set the message.
    long end = System.currentTimeMillis() + 10000;
    while (ran.isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals(Arrays.asList("committed in message"), ran);
  }

  @Test
  public void e_recoveryReconnectsAfterTheBrokerComesBack() throws Exception {
    JmsManagerCls mgr = (JmsManagerCls) JmsManagerFactory.get();
    Destination q = mgr.getDestination("TestQ");
    // Stopping the broker makes the next send fail with JmsEpiException, after which the manager
    // must report itself disconnected.
    broker.stop();
    broker.waitUntilStopped();
    try {
      JmsProducer p = mgr.createProducer(q);
      p.send(mgr.createTextMessage("lost"));
      fail("the broker is down");
    } catch (JmsEpiException e) {
      // the failure starts the recovery task
    }
    assertFalse(mgr.isConnected());
    // Stored in the static field so stop() stops this new broker.
    broker = startBroker();
    // a listener's session that failed with the broker may start one more round of recovery
    long end = System.currentTimeMillis() + 10000;
    Message reply = null;
    // Retries an EchoQ round trip every 100 ms for up to 10 s, since sends fail with
    // JmsEpiException until recovery has reconnected the manager and the Echo listener.
    while (reply == null && System.currentTimeMillis() < end) {
      try {
        JmsProducer p = mgr.createProducer(mgr.getDestination("EchoQ"));
        reply = p.sendReceive(mgr.createTextMessage("again"), 5000);
        p.close();
      } catch (JmsEpiException stillRecovering) {
        Thread.sleep(100);
      }
    }
    assertTrue(mgr.isConnected());
    assertEquals("echo again", ((TextMessage) reply).getText());
  }

  /** A second manager with an id: its shutdown disconnects it, its unregister removes only its id. */
  @Test
  public void f_nonDefaultManagerShutsDownAndUnregistersOnlyItself() throws Exception {
    // Settings of a second manager with default false and id "second"; the constructor connects it
    // at once, as the next assertion expects.
    HashMap settings = new HashMap();
    settings.put("name", "Second JMS");
    settings.put("domainName", "EPI");
    settings.put("connectionName", "jms");
    settings.put("default", Boolean.FALSE);
    settings.put("id", "second");
    JmsManagerCls second = new JmsManagerCls(settings);
    assertTrue(second.isConnected());
    second.shutdownService();
    assertFalse(second.isConnected());
    // After unregister the factory no longer knows "second", while the default manager stays
    // connected.
    second.unregister();
    assertFalse(JmsManagerFactory.exists("second"));
    assertTrue(((JmsManagerCls) JmsManagerFactory.get()).isConnected());
  }
}
