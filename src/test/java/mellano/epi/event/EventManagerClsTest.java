/*
 * Starts the services from events-test.xml once for the class and checks how events reach
 * consumers by mode. Immediate and deferrable deliveries are seen when report returns unless
 * events are deferred, and async deliveries are polled from a queue with a timeout. Exported
 * events show up as log records on the notify logger. The consumers write into shared static
 * collections, each test clears them in a freshly pushed session, and takeDelivered drains the
 * synchronized list.
 */
package mellano.epi.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.Context;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.ShutdownType;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.TestServices;

import com.mellano.aif.notify.EventPublisherContext;
import com.mellano.aif.notify.PublishedEvent;

import bitronix.tm.TransactionManagerServices;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EventManagerCls started through Bootstrap, with the consumers of events-test.xml: Immediate,
 * Deferrable and Async of BaseEvent, so that they also get SubEvent.
 */
public class EventManagerClsTest {
  /**
   * Filled by Immediate and Deferrable and always accessed under its own monitor. takeDelivered
   * copies and clears it under the same lock.
   */
  static final List<String> delivered = new ArrayList<String>();
  /**
   * Async consumers add here, so tests poll with a timeout instead of reading the list at once.
   */
  static final BlockingQueue<String> deliveredAsync = new LinkedBlockingQueue<String>();
  /**
   * Holds the parameter array of each log record. For example, a guaranteed OrderEvent arrives as
   * [orders, true, order true].
   */
  static final BlockingQueue<Object[]> published = new LinkedBlockingQueue<Object[]>();
  static final Logger notify = Logger.getLogger("com.mellano.aif.notify");
  /**
   * Keeps only the parameters of each record; the message and level are ignored.
   */
  static final Handler publication = new Handler() {
    public void publish(LogRecord rec) {
      published.add(rec.getParameters());
    }
    public void flush() {}
    public void close() {}
  };

  public static class BaseEvent extends LocalEventCls {
    /**
     * Created once when the class loads; every instance returns this shared type.
     */
    public static final EventType type = EventManagerFactory.get().createEventType(BaseEvent.class);
    public EventType getEventType() {
      return type;
    }
  }

  public static class SubEvent extends BaseEvent {
    /**
     * SubEvent has a type of its own, yet consumers of BaseEvent still receive it.
     */
    public static final EventType type = EventManagerFactory.get().createEventType(SubEvent.class);
    public EventType getEventType() {
      return type;
    }
  }

  /**
   * Used only with consumers that the tests add and remove themselves.
   */
  public static class OnceEvent extends LocalEventCls {
    public static final EventType type = EventManagerFactory.get().createEventType(OnceEvent.class);
    public EventType getEventType() {
      return type;
    }
  }

  public static class FailingEvent extends LocalEventCls {
    public static final EventType type = EventManagerFactory.get().createEventType(FailingEvent.class);
    public EventType getEventType() {
      return type;
    }
  }

  public static class Immediate implements EventConsumer {
    public void eventAvailable(Event e) {
      synchronized (delivered) {
        // The simple class name makes entries read like "immediate SubEvent".
        delivered.add("immediate " + e.getClass().getSimpleName());
      }
    }
  }

  public static class Deferrable implements EventConsumer {
    public void eventAvailable(Event e) {
      synchronized (delivered) {
        delivered.add("deferrable " + e.getClass().getSimpleName());
      }
    }
  }

  public static class Async implements EventConsumer {
    public void eventAvailable(Event e) {
      deliveredAsync.add("async " + e.getClass().getSimpleName());
    }
  }

  public static class Published implements PublishedEvent {
    final String what;
    Published(String what) {
      this.what = what;
    }
    public String toString() {
      return what;
    }
  }

  /**
   * Exported event whose single published form is "order " plus the guaranteed flag, under service
   * name "orders".
   */
  public static class OrderEvent extends LocalEventCls implements Exportable {
    public static final EventType type = EventManagerFactory.get().createEventType(OrderEvent.class);
    final boolean guaranteed;
    OrderEvent(boolean guaranteed) {
      this.guaranteed = guaranteed;
    }
    public EventType getEventType() {
      return type;
    }
    public boolean isExported() {
      return true;
    }
    public PublishedEvent[] toPublishedEvents(EventPublisherContext ctx) {
      return new PublishedEvent[] {new Published("order " + guaranteed)};
    }
    public String getServiceName() {
      return "orders";
    }
    public boolean isGuaranteedDelivery() {
      return guaranteed;
    }
  }

  /**
   * Set in start and used by stop to shut the services down.
   */
  static Bootstrap boot;

  @BeforeClass
  public static void start() throws Exception {
    // the application server's naming stand-in gives the transactions their UserTransaction (Bitronix)
    TestServices.jta();
    boot = new Bootstrap("classpath:/mellano/epi/event/events-test.xml");
    boot.startServices();
    // The handler is added only after the services have started.
    notify.addHandler(publication);
  }

  @AfterClass
  public static void stop() {
    notify.removeHandler(publication);
    boot.stopServices(ShutdownType.applicationCN);
    // The transaction manager is shut down after the services stop. The naming property is cleared
    // so later tests in the same JVM do not inherit this context factory.
    TransactionManagerServices.getTransactionManager().shutdown();
    System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
  }

  @Before
  public void session() throws Exception {
    // Every test runs in a new current session with empty collections, so nothing left from an
    // earlier test is counted.
    EpiSessionContext.create().pushCurrentSession();
    delivered.clear();
    deliveredAsync.clear();
    published.clear();
  }

  @After
  public void endSession() throws Exception {
    EpiSessionContext s = EpiSessionContext.getCurrentSession();
    // The session is popped before it is terminated.
    s.popCurrentSession();
    s.terminate();
  }

  private static List<String> takeDelivered() {
    synchronized (delivered) {
      List<String> l = new ArrayList<String>(delivered);
      delivered.clear();
      return l;
    }
  }

  @Test
  public void configuredConsumersOfSupertypeGetSubtypeEvents() throws Exception {
    EventManagerFactory.get().report(new SubEvent());
    // Both the immediate and the deferrable consumer have run, in that order, by the time report
    // returns. The async one is awaited for up to five seconds.
    assertEquals(Arrays.asList("immediate SubEvent", "deferrable SubEvent"), takeDelivered());
    assertEquals("async SubEvent", deliveredAsync.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void consumerThatRemovesItselfLeavesTheEventToTheNextOne() throws Exception {
    final EventManager mgr = EventManagerFactory.get();
    mgr.addConsumer(new EventConsumer() {
      public void eventAvailable(Event e) {
        // Removes itself while the event is being delivered. The Immediate consumer added next
        // must still receive the event.
        mgr.removeConsumer(this, OnceEvent.type, EventMode.immediateCN);
      }
    }, OnceEvent.type, EventMode.immediateCN);
    mgr.addConsumer(new Immediate(), OnceEvent.type, EventMode.immediateCN);
    mgr.report(new OnceEvent());
    assertEquals(Arrays.asList("immediate OnceEvent"), takeDelivered());
  }

  @Test
  public void consumersIndexOutOfBoundsReachesTheReporter() throws Exception {
    EventManager mgr = EventManagerFactory.get();
    EventConsumer failing = new EventConsumer() {
      public void eventAvailable(Event e) {
        // get(0) on an empty list throws IndexOutOfBoundsException, and report is expected to pass
        // that to its caller.
        new ArrayList<String>().get(0);
      }
    };
    mgr.addConsumer(failing, FailingEvent.type, EventMode.immediateCN);
    try {
      mgr.report(new FailingEvent());
      fail("the consumer's error was swallowed");
    } catch (IndexOutOfBoundsException expected) {
    } finally {
      // Removed in finally so that a later FailingEvent does not reach this consumer.
      mgr.removeConsumer(failing, FailingEvent.type, EventMode.immediateCN);
    }
  }

  @Test
  public void deferHoldsDeferrableAndAsyncUntilLastUndefer() throws Exception {
    EventManager mgr = EventManagerFactory.get();
    // Defers nest: after the first undefer, deferrable and async deliveries still wait, checked
    // for 200 ms. Only the second undefer releases them. Immediate delivery ignores deferral.
    mgr.defer();
    mgr.defer();
    mgr.report(new BaseEvent());
    assertEquals(Arrays.asList("immediate BaseEvent"), takeDelivered());
    mgr.undefer();
    assertEquals(0, takeDelivered().size());
    assertNull(deliveredAsync.poll(200, TimeUnit.MILLISECONDS));
    mgr.undefer();
    assertEquals(Arrays.asList("deferrable BaseEvent"), takeDelivered());
    assertEquals("async BaseEvent", deliveredAsync.poll(5, TimeUnit.SECONDS));
    // A third undefer has no matching defer, so it throws EpiIllegalStateException with a message
    // starting with the text of Msg.expTooManyUndefersCN.
    try {
      mgr.undefer();
      fail("more undefers than defers");
    } catch (EpiIllegalStateException e) {
      assertTrue(e.getMessage().startsWith(Msg.def.get(Msg.expTooManyUndefersCN)));
    }
  }

  @Test
  public void exportedEventsArePublished() throws Exception {
    assertTrue(OrderEvent.type != null); // the event class creates its type as it loads
    ExportedEventsConsumer.registerConsumer(OrderEvent.class, true);
    ExportedEventsConsumer.registerConsumer(OrderEvent.class, false);
    EventManager mgr = EventManagerFactory.get();
    EpiSessionContext s = EpiSessionContext.getCurrentSession();

    // Within a transaction the guaranteed event is not published for 200 ms and appears only after
    // the commit.
    s.beginTransaction();
    mgr.report(new OrderEvent(true));
    assertNull(published.poll(200, TimeUnit.MILLISECONDS));
    s.commitTransaction();
    assertEquals("[orders, true, order true]", Arrays.toString(published.poll(5, TimeUnit.SECONDS)));

    // After the commit, with no new transaction begun, the non-guaranteed event is published
    // straight away.
    mgr.report(new OrderEvent(false));
    assertEquals("[orders, false, order false]", Arrays.toString(published.poll(5, TimeUnit.SECONDS)));
  }
}
