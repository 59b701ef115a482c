package mellano.epi.jmslistener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

// TODO Do the Queue and Topic classes have category {Active | Abstract-class}, {Leaf}?

/**
 * An EPI wrapper for a JMS message listener.  The class is meant to be
 * extended, with
 * <code>JMSQueueListener</code> and <code>JMSTopicListener</code> being 
 * concrete extensions.  The "wrapper" implies a client-server asymmetry:
 * <UL>
 * <LI>Client.
 * <BR> The client typically works through the required property
 *       named, <code> listenerRequired </CODE>, using the static method
 *      <code> isListenerRequired() </code>.
 *      The difference between a JMS or
 *      an EPI listener is also hidden from the application.
 * <LI> Server.
 * <BR> On the Server side the application has also to deploy the
 *      instantiated <code> JMSListener </code> as an MBean.
 * </UL>
 * 
 * <p>On the client side:<pre>
 *    private Boolean isListenerRequired_ = null;
 *    if (isListenerRequired_== null) { // perform just once
 *      isListenerRequired_ = JMSListener.isListenerRequired();
 *    }
 *    if (isListenerRequired_) {  // EPI-wrapped listener is required
 *      MBeanProxy.create( <em>appropriate_arguments</em> );
 *    } else { // the conventional JMS listener
 *      JMSQueueListener ojql = new JMSQueueListener(
 *                                    <em>appropriate_arguments</em>);
 *      ojql.start();
 *    }
 *    </pre></p>
 *<p>When <em>using the server-side</em> listeners, application developers 
 *   must not use the JMS <code> createSession </code> factory API 
 *   because closing a connection closes all sessions, set up from the 
 *   <code> connection </code>.  </p>
 */
public class JMSListener {
  public static final String ListenerRequiredCN
          = "mellano.epi.listenerRequired";

  /**
   * Look for the required property field and test its true/false value.
   * @return <code> true </code> if the JMS session is to be instantiated
   *         as a server-side MBean.
   */
  public static boolean isListenerRequired() {
    // Only the value "true", in any letter case, enables the listener; a missing property or any
    // other value gives false.
    String va = System.getProperties().getProperty(ListenerRequiredCN);
    return (va != null && va.compareToIgnoreCase("true") == 0);
  }

  /**
   * Start (runnable state) all connections, sessions and consumers.
   * @throws JMSListenerException if the JMS connection cannot start.
   */
  public void start()
        throws JMSListenerException {
    // There is no connection before setConnection is called, and none again after stop(), so
    // start() fails in both cases.
    if (conn == null) {
      throw new JMSListenerException(Msg.def.get(Msg.expNoConnCN));
    }
    try {
      // No message reaches the listeners added by createListener until the connection is started.
      conn.start();
    }
    catch (JMSException e) {
      throw new JMSListenerException(e.getMessage(), e);
    }
  }
  
  /**
   * Stop all connections, sessions and consumers.
   */
  public void stop() {
    // Close errors are ignored so that everything else still gets closed.
    Iterator ii = sessionList.iterator();
    // Sessions are closed first, then consumers, then the connection is stopped.
    while (ii.hasNext()) {
      Session ss = (Session)ii.next();
      try {
        ss.close();
      }
      catch (JMSException jEx) {
      }
    }
    ii = consumerList.iterator();
    while (ii.hasNext()) {
      MessageConsumer cc = (MessageConsumer)ii.next();
      try {
        cc.close();
      }
      catch (JMSException jEx) {
      }
    }
    if (conn != null) {
      try {
        conn.stop();
      }
      catch (JMSException jEx) {
      }
      // The connection is dropped even if stopping it failed, so a later start() throws until a
      // new connection is set.
      conn = null;
    }
  }
  
  /*
   * The simple constructor is only for subclasses.
   */
  protected JMSListener() {
  }
  
  /**
   * Setup the Listener for EPI and JMS.
   * @param ss the Session (queue, topic) for the listener.
   * @param cc the Consumer for the listener.
   * @param clazz the Message Listener class for implementing the EPI 
   *              interface.
   * @throws JMSListenerException if class instantiation fails.
   */
  protected void createListener(Session ss, MessageConsumer cc, Class clazz)
        throws JMSListenerException {
    try {
      // The class needs a public no-argument constructor and must implement MessageListener; a
      // failed cast is wrapped below like any other failure.
      MessageListener ml = (MessageListener)clazz.newInstance();
      // A public, parameterless ejbCreate is required, and it runs before the instance is
      // attached, so it is initialised before its first message.
      Method method = clazz.getMethod("ejbCreate", (Class [])null);
      method.invoke(ml, (Object [])null);
      cc.setMessageListener(ml);
      // The session and consumer are recorded only after every step above succeeded.
      sessionList.add(ss);
      consumerList.add(cc);
    }
    catch (Exception ee) {
      throw new JMSListenerException(ee.getMessage(), ee);
    }
  }
  
  /**
   * Set the JMS Connection for setup and closing the listener.
   * @param cc the JMS connection.
   */
  protected void setConnection(Connection cc) {
    conn = cc;
  }
  
  /**
   * Filled together by createListener, one entry per listener, and read by stop().
   */
  private List sessionList = new ArrayList();
  private List consumerList = new ArrayList();
  private Connection conn = null;
} // End of JMSListener class
