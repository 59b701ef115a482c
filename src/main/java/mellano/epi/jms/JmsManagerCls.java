/*
 * Manages one JMS queue connection that is described by a settings map. The constructor parses the
 * connection name, credentials, queues and listeners, and can connect at once. connect() looks up
 * the queue connection factory through a named ClientConnection, resolves each configured queue
 * into destMap and queueToNameMap, and starts the configured listener consumers. Each thread or
 * session keeps its own JmsData (session plus connection) in a ThreadLocal map or in the session's
 * internal storage, keyed by manager, and it is rebuilt when it is older than connectTimestamp.
 * Failures go to onException, which discards the caller's JmsData and, at most once per
 * connection, clears bConnected and launches a JmsRecoveryTask. Messages sent inside an active
 * transaction are kept in transaction-local storage and sent by a before-commit event consumer.
 */
package mellano.epi.jms;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.appserver.ClientConnection;
import mellano.epi.appserver.ClientConnectionException;
import mellano.epi.appserver.ClientConnectionManagerFactory;
import mellano.epi.concurrent.ThreadPoolFactory;
import mellano.epi.datamanager.Transaction;
import mellano.epi.datamanager.TransactionBeforeCommitEvent;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.event.Event;
import mellano.epi.event.EventConsumer;
import mellano.epi.event.EventManager;
import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventMode;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.ServiceableCls;
import mellano.epi.management.Unregisterable;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.InternalSessionContext;
import mellano.epi.session.InternalSessionEvent;
import mellano.epi.session.RunTestAid;

import java.io.Serializable;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;

/**
 * <P>Description:</P>
 * This class implements the JmsManager interface, the base interface to use for <code>javax.jms</code> functions.
* It provides function equivalent to the <code>javax.jms.Queue*</code> classes and allows to  <code>JNDI</code> lookup queue names. It extends <code>ServiceableCls</code> to allow it to be configured and managed.
 * <p>
 * The <code>JmsManagerFactory</code> provides a static method to find the <code>JmsManager</code> for this server.
 *
 * @see mellano.epi.jms.JmsManagerFactory
 * @see mellano.epi.jms.JmsManager
 *
 */
public class JmsManagerCls extends ServiceableCls
        implements JmsManager, JmsManagerClsMBean, Registerable, Unregisterable, InternalSessionEvent, ExceptionListener {
    static final Log log = LogManagerCls.findLog(JmsManagerCls.class);
    /**
     * Keys and values read from the initialSettings map by the constructor; each must match the
     * map key exactly.
     */
    static final String connectionNameTagCN     = "connectionName";
    /**
     * App server name compared with AppServerInfoFactory's current name in connect(); on a match,
     * listeners configured as async are started as synchronous ones and a warning is logged.
     */
    static final String noAsyncListenerServerCN = "Websphere";
    static final String useConnectionCredentialsTagCN = "useConnectionCredentials";
    static final String connectionCredentialsTagCN    = "connectionCredentials";
    public static final String queuesTagCN        = "queues";
    public static String jndiNameTagCN            = "JNDIName";
    static final String topicsTagCN               = "topics";
    static final String retryConnTagCN            = "retryInterval";
    static String listenersTagCN                  = "listeners";
    static final String defaultTagCN              = "default";
    static final String jmsManagerIdTagCN         = "id";
    static final String threadPoolCN              = "ThreadPool";
    /**
     * Key under which a session's map of manager to JmsData is stored in its internal session
     * storage; getJmsData creates it, while unset and cleanAllJmsData remove it and close its
     * entries.
     */
    static final String jmsSessionDataMapTag      = "__jmsSessionDataMap";

    /**
     * When this key is absent or true, the constructor calls connect() before returning.
     */
    static String connectOnStartupTagCN    = "connectOnStartup";

    /**
     * Optional overrides for j2eePollingTimeout (a Long) and j2eePollingMaxSleep (an Integer);
     * within this class they are only read back through their getters.
     */
    static String j2eePollingTimeoutTagCN   = "J2eePollingTimeout";
    static String j2eePollingMaxSleepTagCN  = "J2eePollingMaxSleep";

    /**
     * Default wait in milliseconds for consumers created without a sleep value and for configured
     * listeners whose entry omits one.
     */
    protected static final int sleepMillisCN = 50;
    /**
     * Boxed form of the default, stored into listener entries so every entry holds an Integer at
     * index 3.
     */
    protected static final Integer sleepMillisIntegerCN = new Integer(sleepMillisCN);
    
    //guarded by synchronizing on the list, since consumers may be added/removed by other threads
    protected List consumerList = new ArrayList();
    /**
     * Each entry is a String[2] of {configured name, JNDI name}; it is filled once by the
     * constructor and replayed by every connect() call.
     */
    protected final List queueConfig = new ArrayList();
    /**
     * Each entry is an Object[5] of {destination name, listener class name, Integer count, Integer
     * sleep millis, Boolean async}, with defaults filled in so connect() can cast each slot
     * without null checks.
     */
    protected final List listenerConfig = new ArrayList();
    /**
     * Name of the thread pool for async listeners; the constructor validates it only when
     * listeners exist and the app server pool is in use.
     */
    protected String threadPool = null;

    protected final HashMap initialSettings;
    protected final EventManager eventManager;
    protected final String clientConnectionName;
    protected final boolean useConnectionCredentials;
    /**
     * User and password from connectionCredentials, or both null; getQueueConnection uses them
     * only when useConnectionCredentials is set and the user is non-empty.
     */
    protected final String connectionUser;
    protected final String connectionPassword;
    /**
     * Milliseconds between reconnect attempts, exposed through getRetryInterval; defaults to 5000.
     */
    protected final long retryInterval;
    protected final boolean bDefault;
    protected final String jmsManagerId;
    
    //check for null before use
    protected QueueConnectionFactory queueConnFactory = null;
    
    /**
     * Read without a lock by isConnected as a fast path; connect, onException and shutdown write
     * it while holding the destMap lock.
     */
    private volatile boolean bConnected = false;
    
    /**
     * Maps configured names to looked-up Destinations; queueToNameMap maps provider queue names to
     * the same Queue objects. Both are filled by lookupDestinationInternal, emptied by disconnect,
     * and guarded by the destMap lock, which also serialises connect, onException and shutdown.
     */
    protected final Map destMap = new HashMap();
    protected final Map queueToNameMap = new HashMap();
    
    /**
     * Per-thread Map of manager to JmsData, used instead of session storage only while
     * saveInThread holds TRUE for the current thread.
     */
    private static ThreadLocal threadJmsData = new ThreadLocal();
    /**
     * Holds Boolean.TRUE on threads that keep JmsData in threadJmsData rather than in the current
     * session; null or FALSE selects session storage.
     */
    static ThreadLocal saveInThread = new ThreadLocal();

    /**
     * Connection time of the JmsData built by the last successful connect(). getJmsData rebuilds
     * any JmsData older than this, and onException ignores failures reported against an older
     * time.
     */
    protected long connectTimestamp = 0L;
    /**
     * Cleared only by shutdown(); once false, isConnected no longer reconnects and onException no
     * longer starts recovery.
     */
    private volatile boolean isServiceActive = true;
    /**
     * Task started by onException to restore the connection; connect() and shutdown() reset it to
     * null, and isRecovery reads it.
     */
    private JmsRecoveryTask recoveryTask = null;

    /**
     * Defaults for the J2EE polling settings: a 10000 ms timeout and a 200 ms maximum sleep, used
     * unless the settings map overrides them.
     */
    private long j2eePollingTimeout = 10000L;
    private int j2eePollingMaxSleep = 200;

    /**
     * <p>Creates a JmsManager with the values specified in the map.
     * <pre>
     * Mandatory parameter:
     *      java.lang.String connectionName -  set the JNDI ClientConnection name used to lookup the connection; an error occurs if it is not set
     * Optional parameters:
     *      java.lang.String  id - jmsManagerId used to find the JmsManager;
     *      java.lang.Boolean default - T
     *      java.lang.Boolean useConnectionCredentials - T - use Credentials in the connection used for lookup, if user is not null; otherwise MUST HAVE runAs Identity
     *      ComplexObj      connectionCredentials    -   <username> <password>
     *      java.lang.Long  retryInterval      -  else 5000 millis will be set
     *      Object[] queues - { &lt;JMS name&gt;, &lt;JNDI name&gt; ... }
     *      Object[] listeners - {{&lt;JMS name&gt;, &lt;classname for javax.jms.MessageListener&gt;, java.lang.Integer number of listeners, java.lang.Integer sleep millis, java.lang.Boolean async listener }, ... }
     * </pre>
     * @param initialSettings   The HashMap of initial values
     * @throws ManagementException
     */
    public JmsManagerCls(HashMap initialSettings) throws ManagementException {
        super(initialSettings);

        Object rawData;

        // Kept so that ConfigurableCls.isMandatory can be consulted if connecting on startup
        // fails.
        this.initialSettings = initialSettings;
        this.eventManager = EventManagerFactory.get();

        // connectionName is the only mandatory key; without it construction fails before anything
        // is registered.
        clientConnectionName = (String) initialSettings.get(connectionNameTagCN);
        if (clientConnectionName == null) {
            throw new ManagementException(Msg.def.get(Msg.expNullArgCN, connectionNameTagCN));
        }
        
        // useConnectionCredentials defaults to true, but credentials are still used only if a
        // non-empty user is configured.
        Boolean tempBool = (Boolean) initialSettings.get(useConnectionCredentialsTagCN);
        if (tempBool != null) {
            useConnectionCredentials = tempBool.booleanValue();
        } else {
            useConnectionCredentials = true;
        }
        // The credentials ComplexObj must hold the user at index 0 and the password at index 1; a
        // missing entry leaves both null.
        rawData = initialSettings.get(connectionCredentialsTagCN);
        if (rawData != null) {
            Object[] credentialDataArray = ((ComplexObj) rawData).getObjAr();
            connectionUser     = (String) credentialDataArray[0];
            connectionPassword = (String) credentialDataArray[1];
        } else {
            connectionUser = null;
            connectionPassword = null;
        }
        
        // Managers are the default one unless default is false, and a non-default manager must
        // supply an id so it can be found.
        tempBool = (Boolean) initialSettings.get(defaultTagCN);
        if (tempBool != null) {
            bDefault = tempBool.booleanValue();
        } else {
            bDefault = true;
        }

        jmsManagerId = (String) initialSettings.get(jmsManagerIdTagCN);
        if (jmsManagerId == null && !bDefault) {
            throw new ManagementException(Msg.def.get(Msg.expJmsManagerNoIdCN));
        }
        // Registering under an id happens before the remaining settings are checked; a duplicate
        // id becomes a ManagementException.
        if (jmsManagerId != null) {
            try {
                JmsManagerFactory.set(this, jmsManagerId);
            } catch (JmsManagerAlreadySetException e) {
                throw new ManagementException(e.getLocalizedMessage(), e);
            }
        }

        Long tempLong = (Long) initialSettings.get(retryConnTagCN);
        if (tempLong != null) {
            retryInterval = tempLong.longValue();
        } else {
            //default 5 seconds between trying to reconnect to JMS
            retryInterval = 5000L;
        }

        // Any topics setting is rejected, because this manager handles queue destinations only.
        rawData = initialSettings.get(topicsTagCN);
        if (rawData != null) {
            throw new ManagementException(Msg.def.get(Msg.errQueueDestOnlyCN));
        }

        tempLong = (Long) initialSettings.get(j2eePollingTimeoutTagCN);
        if (tempLong != null) {
            j2eePollingTimeout = tempLong.longValue();
        }

        Integer tempInt = (Integer) initialSettings.get(j2eePollingMaxSleepTagCN);
        if (tempInt != null) {
            j2eePollingMaxSleep = tempInt.intValue();
        }

        // queues must be an array whose elements are ComplexObj holding two Strings; anything else
        // fails with a cast or array exception.
        rawData = initialSettings.get(queuesTagCN);
        if (rawData != null) {
            if (rawData.getClass().isArray() == false) { 
                throw new ManagementException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.msgInvalidConfigDataTypeCN, queuesTagCN));
            }
            Object[] queueDataArray = (Object[]) rawData;
            for (int i = 0; i < queueDataArray.length; ++i) {
                Object[] data = ((ComplexObj) queueDataArray[i]).getObjAr();
                String[] qConf = new String[2];
                qConf[0] = (String) data[0];
                qConf[1] = (String) data[1];
                queueConfig.add(qConf);
            }
        }

        threadPool = (String) initialSettings.get(threadPoolCN);

        rawData = initialSettings.get(listenersTagCN);
        if (rawData != null) {
            if (rawData.getClass().isArray() == false) {
                throw new ManagementException(mellano.epi.management.services.Msg.def.get(mellano.epi.management.services.Msg.msgInvalidConfigDataTypeCN, listenersTagCN));
            }
            // Each listener entry needs at least three values; for example {"orders",
            // "MyListener", 2} becomes {"orders", "MyListener", 2, 50, FALSE}. The async flag is
            // read only when the entry has exactly five values.
            Object[] listenerDataArray = (Object[]) rawData;
            for (int i = 0; i < listenerDataArray.length; ++i) {
                Object[] data = ((ComplexObj) listenerDataArray[i]).getObjAr();
                Object[] lConf = new Object[5];
                lConf[0] = (String) data[0];
                lConf[1] = (String) data[1];
                lConf[2] = (Integer) data[2];
                if ((data.length >= 4) && (data[3] != null)) {
                    lConf[3] = (Integer) data[3];
                } else {
                    lConf[3] = sleepMillisIntegerCN;
                }
                if ((data.length == 5) && (data[4] != null)) {
                    lConf[4] = (Boolean) data[4];
                } else {
                    lConf[4] = Boolean.FALSE;
                }
                listenerConfig.add(lConf);
            }
            // The thread pool name is validated only if at least one listener is configured, the
            // app server pool is in use, and a name was given.
            if ((listenerDataArray.length > 0) && 
                (AppServerInfoFactory.get().useAppserverThreadPool() == true) && 
                (threadPool != null)) {
                ThreadPoolFactory.get().validateThreadPool(threadPool);                
            }
        }
        
        // Default registration happens after id registration, so one manager can be both the
        // default and a named manager.
        if (bDefault) {
            try {
                JmsManagerFactory.set(this);
            } catch (SingletonAlreadySetException e) {
                throw new ManagementException(e.getLocalizedMessage(), e);
            }
        }
        // An immediate-mode consumer of before-commit events sends the messages that
        // sendToJmsRunBean queued in the committing transaction.
        EventManagerFactory.get().addConsumer(new TxnBeforeCommitNotify(), 
                                              TransactionBeforeCommitEvent.type, 
                                              EventMode.immediateCN);

        // A failed startup connect is fatal only for mandatory services. Otherwise onException
        // runs with the current time, but since bConnected is still false it only cleans JmsData,
        // and later isConnected calls retry the connection.
        tempBool = (Boolean) initialSettings.get(connectOnStartupTagCN);
        if ((tempBool == null) || tempBool.booleanValue()) {
            try {
                connect();
            } catch (Exception e) {
                if (ConfigurableCls.isMandatory(initialSettings)) {
                    throw new ManagementException(e.getLocalizedMessage(), e);
                } else {
                    onException(new JmsEpiException(e.getLocalizedMessage(), e), System.currentTimeMillis(), true);
                    if (log.canLogError()) {
                        log.error(Msg.def.get(Msg.wrnNoJmsConnCN), e);
                    }
                }
            }
        }
    }

    /**
     * Lookup a Destination from it's JNDI name.
     * If the destination is already known, return it, otherwise use JNDI to look it up.
     * @param name          the name of the queue to create
     * @param jndiName      the JNDI name to lookup
     * @param jndiClass     the <code>Class</code> to convert it to; eg: <code>Queue.class</code>
     * @return The JNDI <code>Queue</code> for the JMS queue.
     * @throws JmsEpiException      If thrown by JNDI.
     */
    @Override
    public Destination lookupDestination(String name, String jndiName, Class jndiClass) throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.lookupDestination(" + name + ") called");
        }
        // The timestamp is taken before isConnected; onException uses it to decide whether this
        // failure belongs to the current connection.
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }

        try {
            // Configured names already in destMap are returned without a JNDI lookup; any failure
            // discards this thread's JmsData and may start recovery before the exception is
            // rethrown.
            return lookupDestinationInternal(name, jndiName, jndiClass);
        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;
        }
    }

    /**
     * Get a Destination for this name.
     * Assume that it exists if it has been found by <code>lookupDestination()</code>.
     * @param name      the name of the destination as written in the configuration
     * @return The <code>javax.jms.Queue</code> found by <code>lookupDestination()</code> or
     * the <code>connect()</code> method; throws an exception if not found
     * @throws JmsEpiException If the requested destination is not connected.
     */
    @Override
    public Destination getDestination(String name) throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.getDestination(" + name + ") called");
        }
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }
        // Only names resolved by connect() or lookupDestination are found; this method never
        // performs a JNDI lookup itself.
        Destination dest = null;
        synchronized (destMap) {
            dest = (Destination) destMap.get(name);
        }
        if (dest == null) {
            throw new JmsEpiException(Msg.def.get(Msg.errDestNotFoundCN, name));
        }
        return dest;
    }

    /**
     * Get a Destination for this name.
     * Assume that it exists if it has been found by <code>lookupDestination()</code>.
     *
     * @param name      the name of the destination as written in the configuration
     * @return The <code>javax.jms.Queue</code> found by <code>lookupDestination()</code> or
     * the <code>connect()</code> method, or null if not found
     */
    Destination safeGetDestination(String name) {
        if (log.canLogDebug()) {
            log.debug("JmsManagerCls.safeGetDestination(" + name + ") called");
        }
        // Unlike getDestination, this neither checks the connection nor throws, and it reads the
        // map without taking its lock.
        return (Destination) destMap.get(name);
    }

    /**
     * Create a new JmsProducer for send Messages to a destination.
     * @param dest      a Destination
     * @return The <code>JmsProducer</code> for sending messages to a queue.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public JmsProducer createProducer(javax.jms.Destination dest) throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createProducer(" + String.valueOf(dest) + ") called");
        }
        if (dest == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "dest"));
        }

        // As in the other session-based methods, connTm is replaced by the JmsData's own
        // connection time. This way onException starts recovery only if the failing session comes
        // from the current connection, and it ignores sessions from a connection already replaced.
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }
        // The caller's Queue is swapped for the instance cached by connect() when the provider
        // queue names match.
        Queue queue = getQueueFromDestination(dest);
        try {
            JmsData jmsData = getJmsData();
            connTm = jmsData.getConnectionTime();
            QueueSession qSess =jmsData.getQueueSession();
            ClientConnection conn = jmsData.getClientConnection();
            // The sender is created inside the ClientConnection's doAs, and the producer keeps
            // connTm to report its own later failures against the right connection.
            QueueSender queueSender = createQueueSender(qSess, queue, connTm, conn);
            return new JmsQueueProducerCls(this, queueSender, connTm);
        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;
        }

    }

    /**
     * Create a new JmsConsumer for receiving a messages from a destination.
     * @param dest      a Destination
     * @return The <code>JmsConsumer</code> for receiving messages to a queue.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public JmsConsumer createConsumer(javax.jms.Destination dest) throws JmsEpiException {
        // Defaults: no listener, tracked for closing on disconnect, a 50 ms wait, and synchronous
        // receipt.
        return createConsumer(dest, (MessageListener) null, false, sleepMillisCN, false);
    }

    /**
     * Create a new JmsConsumer for receiving a messages from a destination.
     * @param dest      a Destination
     * @param listener  a message listener. Can be null.
     * @return The <code>JmsConsumer</code> for receiving messages to a queue.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     * @see ConfiguredListener
     */
    @Override
    public JmsConsumer createConsumer(javax.jms.Destination dest, MessageListener listener) throws JmsEpiException {
        return createConsumer(dest, listener, false, sleepMillisCN, false);
    }

    /**
     * Create a new JmsConsumer for receiving a messages from a destination.
     * @param dest          a Destination
     * @param i_sleepMillis how long to wait between checks
     * @return The <code>JmsConsumer</code> for receiving messages to a queue.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public JmsConsumer createConsumer(javax.jms.Destination dest, Integer i_sleepMillis) throws JmsEpiException {
        // The sleep value is unboxed here, so a null i_sleepMillis raises NullPointerException.
        return createConsumer(dest, (MessageListener) null, false, i_sleepMillis.intValue(), false);
    }
    
    /**
     * Create a new JmsConsumer for receiving a messages from a destination.
     * @param dest          a Destination
     * @param listener      a message listener. Can be null.
     * @param bTemp         if true, the consumer is not kept in the list of consumers closed on disconnect
     * @return The <code>JmsConsumer</code> for receiving messages to a queue.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    protected JmsConsumer createConsumer(javax.jms.Destination dest, MessageListener listener, boolean bTemp) throws JmsEpiException {
        // With bTemp true the consumer is not added to consumerList, so disconnect will not close
        // it and the caller must.
        return createConsumer(dest, listener, bTemp, sleepMillisCN, false);
    }

    /**
     * Create a new <code>javax.jms.BytesMessage</code>.
     * @return The JMS <code>javax.jms.BytesMessage</code>.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public BytesMessage createByteMessage() throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createByteMessage() called");
        }
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }
        
        try {
            JmsData jmsData = getJmsData();
            connTm = jmsData.getConnectionTime();
            QueueSession qSess =jmsData.getQueueSession();
            ClientConnection conn = jmsData.getClientConnection();
            // Creation runs under the ClientConnection identity through internalCreateMessage; the
            // cast holds because the bytes type dispatches to createBytesMessage.
            return (BytesMessage) internalCreateMessage(qSess, MessageType.byteCN, null, connTm, conn);
        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;
        }
    }

    /**
     * Create a new <code>javax.jms.MapMessage</code>.
     * @return The JMS <code>javax.jms.MapMessage</code>.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public MapMessage createMapMessage() throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createMapMessage() called");
        }
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }
        try {
            JmsData jmsData = getJmsData();
            connTm = jmsData.getConnectionTime();
            QueueSession qSess =jmsData.getQueueSession();
            ClientConnection conn = jmsData.getClientConnection();
            return (MapMessage) internalCreateMessage(qSess, MessageType.mapCN, null, connTm, conn);
        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;
        }
    }

    /**
     * Create a new <code>javax.jms.Message</code>.
     * @return The JMS <code>javax.jms.Message</code>.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public Message createMessage() throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createMessage() called");
        }
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }
        try {
            JmsData jmsData = getJmsData();
            connTm = jmsData.getConnectionTime();
            QueueSession qSess =jmsData.getQueueSession();
            ClientConnection conn = jmsData.getClientConnection();
            return internalCreateMessage(qSess, MessageType.genericCN, null, connTm, conn);
        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;
        }
    }

    /**
     * Create a new <code>javax.jms.ObjectMessage</code>.
     * @return The JMS <code>javax.jms.ObjectMessage</code>.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public ObjectMessage createObjectMessage() throws JmsEpiException {
        // A null object gives an empty ObjectMessage, created by the session's no-argument
        // createObjectMessage.
        return createObjectMessage(null);
    }

    /**
     * Create a new <code>javax.jms.ObjectMessage</code> set to an object.
     * @return The JMS <code>javax.jms.ObjectMessage</code>.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public ObjectMessage createObjectMessage(Serializable object) throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createObjectMessage() called");
        }
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }
        try {
            JmsData jmsData = getJmsData();
            connTm = jmsData.getConnectionTime();
            QueueSession qSess =jmsData.getQueueSession();
            ClientConnection conn = jmsData.getClientConnection();
            return (ObjectMessage) internalCreateMessage(qSess, MessageType.objectCN, object, connTm, conn);
        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;
        }
    }

    /**
     * Create a new <code>javax.jms.StreamMessage</code>.
     * @return The JMS <code>javax.jms.StreamMessage</code>.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public StreamMessage createStreamMessage() throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createStreamMessage() called");
        }
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }
        try {
            JmsData jmsData = getJmsData();
            connTm = jmsData.getConnectionTime();
            QueueSession qSess = jmsData.getQueueSession();
            ClientConnection conn = jmsData.getClientConnection();
            return (StreamMessage) internalCreateMessage(qSess, MessageType.streamCN, null, connTm, conn);
        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;
        }
    }

    /**
     * Create a new <code>javax.jms.TextMessage</code>.
     * @return The JMS <code>javax.jms.TextMessage</code>.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public TextMessage createTextMessage() throws JmsEpiException {
        // A null text gives an empty TextMessage, created by the session's no-argument
        // createTextMessage.
        return createTextMessage(null);
    }

    /**
     * Create a new <code>javax.jms.TextMessage</code>.
     * @param text          the text in the message
     * @return The JMS <code>javax.jms.TextMessage</code>.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public TextMessage createTextMessage(String text) throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createTextMessage() called");
        }
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }
        try {
            JmsData jmsData = getJmsData();
            connTm = jmsData.getConnectionTime();
            QueueSession qSess = jmsData.getQueueSession();
            ClientConnection conn = jmsData.getClientConnection();
            return (TextMessage) internalCreateMessage(qSess, MessageType.textCN, text, connTm, conn);
        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;
        }
    }

    /**
     * Create a new <code>javax.jms.TemporaryQueue</code>.
     * @return The JMS <code>javax.jms.TemporaryQueue</code>.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public TemporaryQueue createTemporaryQueue() throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createTemporaryQueue() called");
        }
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }

        Object ret = null;
        final JmsManagerCls jmsManagerCls = this;
        // Starts as the manager's timestamp so a failure while obtaining the JmsData is still
        // reported; it is then narrowed to the session's own time.
        long connectionTm = connectTimestamp;
        try {
            
            JmsData jmsData = getJmsData();
            long connTm = jmsData.getConnectionTime();
            connectionTm = connTm;
            
            final QueueSession qSess =jmsData.getQueueSession();
            // PrivilegedAction.run cannot throw checked exceptions, so a JMSException is returned
            // as a JmsEpiException object. It starts recovery from inside the action unless a
            // recovery task is already running.
            PrivilegedAction pa = new PrivilegedAction() {
                @Override
                public Object run() {
                    try {
                        return qSess.createTemporaryQueue();
                    } catch (JMSException e) {
                        JmsEpiException jmsException = new JmsEpiException(e.getLocalizedMessage(), e);
                        //don't try to recover if we have an error here
                        if (!jmsManagerCls.isRecovery()) {
                            jmsManagerCls.onException(jmsException, connTm, true);
                        }
                        return jmsException;
                    }
                }
            };

            ret = jmsData.getClientConnection().doAs(pa);
        } catch (JmsEpiException ex) {
            onException(ex, connectionTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connectionTm, true);
            throw jmsEx;
        }
        // The returned exception is thrown outside the try block, so onException is not called a
        // second time for it.
        if (ret instanceof TemporaryQueue) {
            return (TemporaryQueue) ret;
        } else {
            throw (JmsEpiException) ret;
        }
    }


    /**
     * Add configured consumers for receiving messages from a destination.
     * @param destName          the name of the destination
     * @param listenerClassName the class name of the message listener
     * @param numListeners      the number of consumers to create
     * @param sleepMillis       how long to wait between checks
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     * @see ConfiguredListener
     */
    @Override
    public void addConfiguredConsumer(String destName, String listenerClassName, Integer numListeners, Integer sleepMillis) throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.addConfiguredConsumer(" + destName + ", " + listenerClassName + ", " + String.valueOf(numListeners) + ", " + String.valueOf(sleepMillis) + ") called");
        }
        // The destination must already be resolved by connect() or lookupDestination, or a
        // JmsEpiException is thrown.
        Destination dest = getDestination(destName);
        MessageListener listener = null;
        try {
            // One listener instance is created and shared by all numListeners consumers; a
            // ConfiguredListener is first told its destination name.
            Class listenerClass = Class.forName(listenerClassName);
            listener = (MessageListener) listenerClass.newInstance();
            if (listener instanceof ConfiguredListener) {
                ((ConfiguredListener) listener).setDestinationName(destName);
            }
        } catch (Exception e) {
            // Class loading or instantiation errors are wrapped but do not trigger recovery, since
            // the connection itself is not at fault.
            throw new JmsEpiException(e.getLocalizedMessage(), e);
        }
        // A count of zero or less creates no consumers; each consumer is kept in consumerList,
        // waits sleepMillis, and is synchronous.
        for (int i = 0; i < numListeners.intValue(); ++i) {
            createConsumer(dest, listener, false, sleepMillis.intValue(), false);
        }
    }

    /**
     * JMS ExceptionListener callback; it reports the error against the current connectTimestamp,
     * so it counts as a failure of the current connection and starts recovery if connected.
     */
    public void onException(JMSException jmsexception) {
        if (log.canLogDebug()) {
            log.debug("JmsManager.onException() called: " + jmsexception.getLocalizedMessage());
        }
        onException(new JmsEpiException(jmsexception.getLocalizedMessage(), jmsexception), getConnectTimestamp(), true);

    }

    /**
     * Temporary topics are not supported.
     * @return never returns normally.
     * @throws JmsEpiException      Always, since topics are not supported.
     */
    @Override
    public TemporaryTopic createTemporaryTopic() throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createTemporaryTopic() called");
        }
        throw new JmsEpiException(Msg.def.get(Msg.errQueueDestOnlyCN));
    }

    /**
     * Forgets the connection factory and all known destinations, and closes all the <code>JmsConsumer</code>s.
     */
    @Override
    public void disconnect() {
        // Held under the destMap lock, the same lock connect and onException use. bConnected is
        // not cleared here; shutdown and onException do that.
        synchronized(destMap) {
            queueConnFactory = null;
            if (log.canLogDebug()) {
                log.debug("JmsManager.disconnect() close Destinations");
            }
            destMap.clear();
            queueToNameMap.clear();
            
            if (log.canLogDebug()) {
                log.debug("JmsManager.disconnect() close JmsConsumers");
            }
            // Iterates over a copy so consumerList may change while consumers close. A consumer
            // whose close throws is removed explicitly so it is not retried on the next
            // disconnect.
            List tempL = new ArrayList(consumerList);
            int n = tempL.size();
            for (int i=0; i < n; ++i) {
                JmsConsumer consumer = (JmsConsumer) tempL.get(i);
                try {
                    consumer.close();
                } catch (Throwable e) {
                    removeConsumer(consumer);
                }
            }
        }
    }

    /**
     * Connects to the J2EE server, looks up the configured queues and starts the configured listeners.
     * @throws JmsEpiException      If thrown by JMS or JNDI.
     */
    @Override
    public void connect() throws JmsEpiException {
        synchronized(destMap) {
            try {
                // A second caller that waited on the lock returns at once if the first caller
                // already connected.
                if (bConnected) {
                    return;
                }
                try {
                    // Clears the old factory, destinations and consumers first; a failure here is
                    // only logged so the reconnect can still proceed.
                    disconnect();
                } catch (Throwable ex) {
                    if (log.canLogError()) {
                        log.error(ex.getLocalizedMessage(), ex);
                    }
                }
                
                final ClientConnection conn = ClientConnectionManagerFactory.get().get(getClientConnectionName());
                if (log.canLogDebug()) {
                    log.debug("JmsManager.connect(): create ClientConnection = " + conn);
                }

                final JmsManagerCls mng = this;
                // Factory lookup, session creation and queue lookups run under the
                // ClientConnection's doAs. Failures are returned as a JmsEpiException object
                // because run cannot throw checked exceptions.
                PrivilegedAction pa = new PrivilegedAction() {
                    @Override
                    public Object run() {
                        try {
                            mng.queueConnFactory = (QueueConnectionFactory) conn.lookup();
                            // Any existing JmsData for this thread or session is closed before a
                            // fresh one is built with the new ClientConnection, so no session from
                            // the old connection survives.
                            JmsData jmsData = mng.getJmsData(null, false);
                            if (jmsData != null) {
                                JmsManagerCls.cleanAllJmsData();
                            }
                            jmsData = mng.getJmsData(conn, true);
                            //fetch the structs that were set up at configuration
                            int n = mng.queueConfig.size();
                            // Each configured queue is resolved; destMap was just cleared, so
                            // every one goes through JNDI, and a single failure aborts the
                            // connect.
                            for (int i=0; i < n; ++i) {
                                String[] data = (String[]) mng.queueConfig.get(i);
                                mng.lookupDestinationInternal(data[0], data[1], Queue.class);
                            }
                            return jmsData;
                        } catch (Throwable ex) {
                            if (log.canLogDebug()) {
                                ex.printStackTrace();
                            }
                            return new JmsEpiException(ex.getLocalizedMessage(), ex);
                        }
                    }
                };

                Object ret = null;
                try {
                    ret = conn.doAs(pa);
                } catch (Throwable ex) {
                    if (log.canLogDebug()) {
                        ex.printStackTrace();
                    }
                    throw new JmsEpiException(ex.getLocalizedMessage(), ex);
                }
                if (ret instanceof JmsEpiException) {
                    throw (JmsEpiException) ret;
                }
                JmsData jmsData = (JmsData) ret;

                // Set before the listeners start, because createConsumer calls isConnected, which
                // would otherwise start another connect() while this one is in progress.
                bConnected = true;

                // The new session's connection time becomes the reference that getJmsData and
                // onException compare against.
                connectTimestamp = jmsData.getConnectionTime();
                //add all the listeners we have defined
                //if this fails, then we are not connected
                try {
                    int n = listenerConfig.size();
                    for (int i=0; i < n; ++i) {
                        Object[] data = (Object[]) listenerConfig.get(i);
                        String destName = (String) data[0];
                        String listenerClassName = (String) data[1];
                        int numListeners = ((Integer) data[2]).intValue();
                        int waitTm = ((Integer) data[3]).intValue();
                        boolean asyncFlag = ((Boolean) data[4]).booleanValue();
                        if (asyncFlag == true) {
                            String currSrvName = AppServerInfoFactory.get().getAppServerName();
                            if (noAsyncListenerServerCN.equals(currSrvName)) {
                                asyncFlag = false;
                                log.warning(Msg.def.get(Msg.noAsyncListenerCN, noAsyncListenerServerCN));
                            }
                        }
                        try {
                            // A listener whose destination name is not among the configured queues
                            // yields a null dest; createConsumer then rejects it and the error is
                            // rethrown as an add-listener failure.
                            Destination dest = (Destination) destMap.get(destName);
                            MessageListener listener = null;
                            try {
                                Class listenerClass = Class.forName(listenerClassName);
                                listener = (MessageListener) listenerClass.newInstance();
                                if (listener instanceof ConfiguredListener) {
                                    ((ConfiguredListener) listener).setDestinationName(destName);
                                }
                            } catch (Exception e) {
                                throw new JmsEpiException(e.getLocalizedMessage(), e);
                            }
                            // All numListeners consumers of one entry share a single listener
                            // instance and use the entry's wait time and async flag.
                            for (int j=0; j < numListeners; ++j) {
                                createConsumer(dest, listener, false, waitTm, asyncFlag);
                            }
                        } catch (Throwable e) {
                            throw new JmsEpiException(Msg.def.get(Msg.errAddListenerCN, destName), e);
                        }
                    }
                } catch (Throwable any) {
                    // Any listener failure leaves the manager disconnected, though consumers
                    // already started stay in consumerList until the next disconnect.
                    bConnected = false;
                    throw any;
                }
            } catch (Throwable any) {
                if (any instanceof JmsEpiException) {
                    throw (JmsEpiException) any;
                } else {
                    throw new JmsEpiException(any.getLocalizedMessage(), any);
                }
            } finally {
                // Runs even on success, closing the JmsData built during connect on this thread or
                // session; later calls build a new one. Clearing recoveryTask means isRecovery is
                // false afterwards, whatever the outcome.
                cleanAllJmsData();
                recoveryTask = null;
            }
        }
    }

    /**
     * Get the jmsManagerId to find a named JmsManager.
     * If the JmsManager was not created specifying an ID, this will return null.
     * @return The jmsManagerId parameter (or null).
     */
    @Override
    public String getJmsManagerId() {
        return jmsManagerId;
    }

    /**
     * Return if we attempt to cache sessions or not.
     * @return false.
     */
    @Override
    public boolean getQueueSessionCaching() {
        return false;
    }

    /**
     * Get the name of the ThreadPool for running async listeners.
     * @return the name of the ThreadPool for running async listeners, as configured.
     */
    @Override
    public String getThreadPoolName() {
        return threadPool;
    }

    @Override
    public long getJ2eePollingTimeout() {
        return j2eePollingTimeout;
    }
    
    @Override
    public int getJ2eePollingMaxSleep() {
        return j2eePollingMaxSleep;
    }

    /*
      Sends the runnable at once if no transaction is active; otherwise it is queued
      in the transaction and sent just before the transaction commits.
     */
    @Override
    public void sendToJmsRunBean(Destination dest, int priority, MsgRunnable runnable) {
        // Requires a current session; with no active transaction the message is sent at once, and
        // a send failure is turned into an unchecked EpiIllegalStateException.
        final EpiSessionContext sess = EpiSessionContext.getCurrentSession();
        Transaction txn = sess.getTransaction();
        if (txn.isActive() == false) {
            try {
                sendToJmsRunBeanNow(dest, priority, runnable);
                return;
            } catch (JmsEpiException e) {
                String m = Msg.def.get(Msg.expFailedSendToJmsRunBeanCN, String.valueOf(dest), String.valueOf(runnable));
                throw new EpiIllegalStateException(m, e);
            }
        }
        // Messages are listed per manager under this manager's key in transaction-local storage,
        // in call order. TxnBeforeCommitNotify sends them just before the transaction commits.
        Map txnLocalMap = txn.getTransactionLocalStorage();
        List msgs = (List) txnLocalMap.get(this);
        if (msgs == null) {
            //most transactions send only a few messages
            msgs = new ArrayList(5);
            txnLocalMap.put(this, msgs);
        }
        MsgToBeSent mtbs = new MsgToBeSent();
        mtbs.dest = dest;
        mtbs.priority = priority;
        mtbs.msg = runnable;
        msgs.add(mtbs);
    }

    @Override
    public void sendToJmsRunBeanNow(Destination dest, int priority, MsgRunnable runnable)
        throws JmsEpiException {
        sendToJmsRunBeanNow(dest, priority, runnable, false);
    }

    private void sendToJmsRunBeanNow(final Destination dest, final int priority, final MsgRunnable runnable, boolean reconnect)
        throws JmsEpiException {
        // Each call creates its own producer, sends one message, and closes the producer in
        // finally even if the send fails.
        PrivilegedAction pa = new PrivilegedAction() {
            @Override
            public Object run() {
                JmsProducer jmsProducer = null;
                try {
                    try {
                        jmsProducer = createProducer(dest);
                        sendMsg(runnable, jmsProducer, priority);
                    } finally {
                        if (jmsProducer != null) {
                            jmsProducer.close();
                        }
                    }
                } catch (JmsEpiException e) {
                    return e;
                }
                return null;
            }
        };
        // Captured before the send so the failure is reported against the connection in use when
        // the send began.
        long connectTime = getConnectTimestamp();
        try {
            Object ret = getClientConnection().doAs(pa);
            if (ret instanceof JmsEpiException) {
                throw (JmsEpiException) ret;
            }
        } catch (Exception ex) {
            JmsEpiException jmsEx = null;
            if (ex instanceof JmsEpiException) {
                jmsEx = (JmsEpiException) ex;
            } else {
                jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            }
            // The public overload always passes false, so failures are reported with recovery
            // requested and then rethrown. With true, the failure is reported without recovery and
            // the send is tried once more.
            if (reconnect) {
                onException(jmsEx, connectTime, false);
                sendToJmsRunBeanNow(dest, priority, runnable, false);
            } else {
                onException(jmsEx, connectTime, true);
            }
            throw jmsEx;
        }
    }

    private void sendMsg(MsgRunnable msg, JmsProducer jmsProducer, int priority) throws JmsEpiException {
        try {
            // The MsgRunnable travels as the ObjectMessage's serialized body, created on this
            // thread's JmsData session.
            ObjectMessage objectMessage = createObjectMessage(msg);
            // Persistent delivery and the caller's priority go to the send too, which would otherwise
            // stamp the producer's defaults on the message; JMS priorities run from 0 to 9.
            objectMessage.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
            objectMessage.setJMSPriority(priority);
            // Test hook called with the fully prepared message just before it is handed to the
            // producer.
            RunTestAid.sgl().beforeEnqueue(objectMessage);
            jmsProducer.send(objectMessage, DeliveryMode.PERSISTENT, priority, Message.DEFAULT_TIME_TO_LIVE);
        } catch (JMSException e) {
            throw new JmsEpiException(e.getLocalizedMessage(), e);
        }
    }

    // -------------------------------------------------------------------------
    //  ServiceableCls implementation.
    // -------------------------------------------------------------------------

    @Override
    protected void start() {
        if (log.canLogDebug()) {
            log.debug("JmsManager.start() called");
        }
    }

    @Override
    protected void shutdown() {
        if (log.canLogDebug()) {
            log.debug("JmsManager.shutdown() called");
        }
        // isServiceActive is cleared first, under the destMap lock, so concurrent onException and
        // isConnected calls stop reconnecting before the recovery task is stopped and everything
        // is closed.
        synchronized(destMap) {
            isServiceActive = false;
            if (recoveryTask != null) {
                recoveryTask.stop();
                recoveryTask = null;
            }
            disconnect();
            bConnected = false;
        }
    }

    // -------------------------------------------------------------------------
    //  Registerable implementation.
    // -------------------------------------------------------------------------

    @Override
    public void register() throws ManagementException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.register() called");
        }
    }

    @Override
    public void unregister() {
        if (log.canLogDebug()) {
            log.debug("JmsManager.unregister() called");
        }
        // A manager that is both default and named only clears the default singleton here; its id
        // registration is left in place.
        if (bDefault) {
            JmsManagerFactory.setNull();
        } else {
            JmsManagerFactory.remove(this, jmsManagerId);
        }
    }

    @Override
    public boolean getDefault() {
        return bDefault;
    }

    /**
     * Reports a failure of the connection made at connectionTime. Without startRecovery it only
     * discards JmsData.
     */
    protected void onException(JmsEpiException origError, long connectionTime, boolean startRecovery) {
        if (log.canLogDebug()) {
            log.debug("JmsManager.onException() called");
        }

        // This thread's and session's JmsData are always discarded, even when no recovery starts,
        // so the next call builds fresh sessions.
        cleanAllJmsData();

        if (startRecovery) {
            synchronized(destMap) {
                // No recovery after shutdown, and none while a recovery task is already active.
                if (isServiceActive() == false) {
                    return;
                }
                if (isRecovery()) {
                    return;
                }
                if (bConnected) {
                    // Failures from an older connection are ignored: if connect() ran at 2000 and
                    // a session created at 1000 fails, this returns without disconnecting the
                    // newer connection.
                    if (connectTimestamp > connectionTime) {
                        return;
                    }
                    // Marking disconnected under the lock means concurrent callers see the change
                    // before the task runs, and isConnected will not reconnect on its own while
                    // the task is active.
                    bConnected = false;
                    if (recoveryTask != null) {
                        recoveryTask.stop();
                    }
                    recoveryTask = new JmsRecoveryTask(this);
                    try {
                        EpiSessionContext.run(recoveryTask);
                    } catch (Throwable ex) {
                        // If the task cannot be started, it is dropped so that isRecovery is false
                        // and the next isConnected call tries to connect directly.
                        recoveryTask = null;
                        if (log.canLogError()) {
                            log.error(ex.getLocalizedMessage(), ex);
                        }
                    }
                }
           }
        }
    }

    // -------------------------------------------------------------------------
    //  InternalSessionEvent implementation.
    // -------------------------------------------------------------------------

    @Override
    public void activate(InternalSessionContext ctx) {
        if (log.canLogDebug()) {
            log.debug("JmsManager.activate() called");
        }
    }

    @Override
    public void passivate(InternalSessionContext ctx) {
        if (log.canLogDebug()) {
            log.debug("JmsManager.passivate() called");
        }
        // A passivated session drops its JmsData, so no JMS session is held across passivation.
        unset(ctx);
    }

    @Override
    public void remove(InternalSessionContext ctx) {
        if (log.canLogDebug()) {
            log.debug("JmsManager.remove() called");
        }
        unset(ctx);
    }

    @Override
    public void unset(InternalSessionContext ctx) {
        if (log.canLogDebug()) {
            log.debug("JmsManager.unset() called");
        }
        // Removes the session's whole JmsData map, closes every entry, and unregisters this
        // manager from the context so it is not called again for this session.
        EpiSessionContext sess = ctx.getEpiSessionContext();
        Map sessMap = sess.getInternalSessionStorage();
        Map map = (Map) sessMap.remove(jmsSessionDataMapTag);
        if (map != null) {
            java.lang.Thread.currentThread();
            cleanAllJmsData(map);
        }
        ctx.removeInternalSessionEvent(this);
    }

    // -------------------------------------------------------------------------
    //  JmsConsumerCls use.
    // -------------------------------------------------------------------------

    JmsConsumer createConsumer(javax.jms.Destination dest, MessageListener listener, boolean bTemp,
                               int waitForMsg)
        throws JmsEpiException {

        return createConsumer(dest, listener, bTemp, waitForMsg, false);
    }
    
    /**
     * Common path for all createConsumer variants; connTm is the manager's timestamp at call time
     * and is handed to the consumer for its own failure reports.
     */
    JmsConsumer createConsumer(javax.jms.Destination dest, MessageListener listener, boolean bTemp,
                               int waitForMsg, boolean asyncFlag)
        throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createConsumer(" + String.valueOf(dest) + ", " + String.valueOf(listener) + ", " +
                      String.valueOf(bTemp) + ", " + String.valueOf(waitForMsg) + ", " + String.valueOf(asyncFlag) + ") called");
        }
        // A null destination is a caller error and throws an unchecked exception rather than a
        // JmsEpiException.
        if (dest == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "dest"));
        }
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }
        Queue queue = getQueueFromDestination(dest);
        JmsQueueConsumerCls consumer = null;
        try {
            consumer = new JmsQueueConsumerCls(this, queue, bTemp, waitForMsg, connTm, asyncFlag);
            consumer.setAutoStartXact(false);
            consumer.setMessageListener(listener, true);

        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;

        }
        // Only non-temporary consumers are tracked, under the list's own lock, so disconnect can
        // close them.
        if (bTemp == false) {
            synchronized (consumerList) {
                consumerList.add(consumer);
            }
        }
        return consumer;
    }
    
    void removeConsumer(JmsConsumer consumer) {
        synchronized (consumerList) {
            consumerList.remove(consumer);
        }
    }
    
    /**
     * Fetch a QueueConnection appropriate for this JMS queue connection.
     * If credentials were supplied to be used in creating the queue connection, this code will use
     * them, otherwise the connection is created without credentials.
     * @return The JMS <code>QueueConnection</code>.
     * @throws JMSException      If thrown by JMS or JNDI.
     */
    QueueConnection getQueueConnection(ClientConnection conn) 
    throws ClientConnectionException, JMSException {
        // The factory is looked up lazily when connect() has not set it or disconnect() cleared
        // it. The check is repeated under this object's lock so only one thread performs the
        // lookup.
        QueueConnectionFactory factory = queueConnFactory;
        if (factory == null) {
            synchronized(this) {
                if (queueConnFactory == null) {
                    queueConnFactory = (QueueConnectionFactory) conn.lookup();
                }
                factory = queueConnFactory;
            }
        }
        // Credentials are passed only when enabled and the user is non-empty; otherwise the
        // factory's no-argument method is used.
        if ((useConnectionCredentials) &&
            (connectionUser != null) && (connectionUser.length() != 0)) {
            return factory.createQueueConnection(connectionUser, connectionPassword);
        } else {
            return factory.createQueueConnection();
        }
    }
    
    /**
     * Return the name of the ClientConnection in the Resource Adapter for this JMS instance
     * @return the name of the ClientConnection in the Resource Adapter for this JMS instance
     */
    public String getClientConnectionName() {
        return clientConnectionName;
    }
    
    boolean isRecovery() {
        // Reads the field once because connect, shutdown and onException can set it to null at any
        // moment.
        JmsRecoveryTask rTask = recoveryTask;
        return ((rTask != null) && (rTask.isActive()));
    }
    
    /**
     * Switches the current thread into or out of thread-local storage. Entering first closes the
     * thread's and session's existing JmsData; leaving closes and drops the thread-local map.
     */
    static void saveInThreadLocal(boolean flag) {
        if (flag) {
            cleanAllJmsData();
            saveInThread.set(Boolean.TRUE);
        } else {
            saveInThread.set(null);
            Map map = (Map) threadJmsData.get();
            if (map != null) {
                threadJmsData.set(null);
                cleanAllJmsData(map);
            }
        }
    }
    
    /**
     * Same as the one-argument form, except that with cleanJmsData false the thread-local map is
     * dropped without closing its JmsData, leaving them to whoever holds them.
     */
    static void saveInThreadLocal(boolean flag, boolean cleanJmsData) {
        if (flag) {
            cleanAllJmsData();
            saveInThread.set(Boolean.TRUE);
        } else {
            saveInThread.set(null);
            Map map = (Map) threadJmsData.get();
            if (map != null) {
                if (cleanJmsData) {
                    cleanAllJmsData(map);
                }
                threadJmsData.set(null);
            }
        }
    }
    
    @Override
    public boolean isConnected() {
        // While disconnected, each call tries a synchronous connect unless a recovery task is
        // active or the service was shut down. Connect errors are only logged, and the result
        // reflects the flag afterwards.
        if (bConnected) {
            return true;
        }
        if (isRecovery() == false) {
            if (isServiceActive()) {
                try {
                    connect();
                } catch (JmsEpiException ex) {
                    if (log.canLogError()) {
                        log.error(ex.getLocalizedMessage(), ex);
                    }
                }
            }
        }
        return bConnected;
    }
    
    public long getRetryInterval() {
        return retryInterval;
    }
    
    boolean isServiceActive() {
        return isServiceActive;
    }

    ClientConnection getClientConnection() throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.getClientConnection() called");
        }
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }
        try {
            // Returns the ClientConnection held by this thread's or session's JmsData, creating
            // that JmsData if needed.
            JmsData jmsData = getJmsData();
            connTm = jmsData.getConnectionTime();
            return jmsData.getClientConnection();
        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;
        }
    }
        
    QueueReceiver createReceiver(QueueSession queueSess, Queue queue) throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createReceiver() called");
        }
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }

        try {
            JmsData jmsData = getJmsData();
            connTm = jmsData.getConnectionTime();
            // The receiver is created on the caller's current JmsData session, not on the
            // queueSess argument.
            QueueSession qSess = jmsData.getQueueSession();
            return qSess.createReceiver(queue);
        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;
        }
    }
    
    QueueSession getQueueSession() throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsManager.createReceiver() called");
        }
        long connTm = connectTimestamp;
        if (isConnected() == false) {
            throw new JmsEpiException(Msg.def.get(Msg.errRecoveryInProgressCN));
        }

        try {
            JmsData jmsData = getJmsData();
            connTm = jmsData.getConnectionTime();
            // Returns the session of the caller's JmsData; it stays owned by that JmsData, which
            // closes it on cleanup.
            QueueSession qSess =jmsData.getQueueSession();
            return qSess;
        } catch (JmsEpiException ex) {
            onException(ex, connTm, true);
            throw ex;
        } catch (Exception ex) {
            JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
            onException(jmsEx, connTm, true);
            throw jmsEx;
        }
    }

    protected long getConnectTimestamp() {
        return connectTimestamp;
    }
    
    protected JmsData getJmsData() throws JmsEpiException {
        // Creates the JmsData when missing, without a ClientConnection argument.
        return getJmsData(null, true);
    }

    /**
     * In thread-local mode, removes and returns this manager's JmsData so the caller takes
     * ownership and it is not closed by later cleanup. In session mode it returns null.
     */
    JmsData removeJmsDataFromThread() {
        Boolean inThread = (Boolean) saveInThread.get();
        if ((inThread != null) && inThread.booleanValue()) {
            Map map = (Map) threadJmsData.get();
            if (map != null) {
                return (JmsData) map.remove(this);
            }
        }
        return null;
    }
    
    /**
     * Chooses the store: the thread-local map when saveInThread is TRUE, otherwise the session
     * map, creating it and registering this manager for session events. With createNew false, a
     * missing map or entry gives null without any side effects.
     */
    protected JmsData getJmsData(ClientConnection conn, boolean createNew) throws JmsEpiException {
        JmsData jmsData = null;
        Map map = null;
        Boolean inThread = (Boolean) saveInThread.get();
        if ((inThread != null) && inThread.booleanValue()) {
            map = (Map) threadJmsData.get();
            if (map == null) {
                if (createNew == false) {
                    return null;
                }
                map = new HashMap();
                threadJmsData.set(map);
            }
        } else {
            EpiSessionContext ctx = EpiSessionContext.getCurrentSession();
            Map sessMap = ctx.getInternalSessionStorage();
            map = (Map) sessMap.get(jmsSessionDataMapTag);
            if (map == null) {
                if (createNew == false) {
                    return null;
                }
                ctx.addInternalSessionEvent(this);
                map = new HashMap();
                sessMap.put(jmsSessionDataMapTag, map);
            }
        }
        jmsData = (JmsData) map.get(this);
        if (jmsData == null) {
            if (createNew == true) {
                jmsData = new JmsData(this);
                jmsData.init(conn);
                map.put(this, jmsData);
            }
        } else {
            // A JmsData created before the last connect is stale; for example, data from time 4000
            // with connectTimestamp 5000 is closed and re-initialised in place.
            if (jmsData.getConnectionTime() < connectTimestamp) {
                jmsData.close();
                jmsData.init(conn);
            }
        }
        return jmsData;
    }

    /**
     * Static, so it discards the JmsData of every manager for the current thread and, when a
     * session is set, for the current session.
     */
    static void cleanAllJmsData() {
        Map map = (Map) threadJmsData.get();
        if (map != null) {
            threadJmsData.set(null);
            cleanAllJmsData(map);
        }
        if (EpiSessionContext.isSessionSet()) {
            EpiSessionContext ctx = EpiSessionContext.getCurrentSession();
            Map sessMap = ctx.getInternalSessionStorage();
            map = (Map) sessMap.remove(jmsSessionDataMapTag);
            if (map != null) {
                cleanAllJmsData(map);
            }
        }
    }
    
    /**
     * Each close error is logged separately so the remaining entries are still closed.
     */
    private static void cleanAllJmsData(Map map) {
        Collection value = map.values();
        Iterator it = value.iterator();
        while (it.hasNext()) {
            JmsData jmsData = (JmsData) it.next();
            try {
                if (jmsData != null) {
                    jmsData.close();
                }
            } catch (Throwable ex) {
                if (log.canLogError()) {
                    log.error(ex.getLocalizedMessage(), ex);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    //  Private methods.
    // -------------------------------------------------------------------------
    
    private Destination lookupDestinationInternal(String name, String jndiName, Class jndiClass) throws Exception {
        // The cache check and the insert take the lock separately, so two threads may both look up
        // the same name; the later put wins.
        Destination dest = null;
        synchronized(destMap) {
            dest = (Destination) destMap.get(name);
        }
        if (dest != null) {
            return dest;
        }
        JmsData jmsData = getJmsData();
        dest = (Destination) jmsData.getClientConnection().lookup(jndiName, jndiClass);
        synchronized(destMap) {
            // Only Queue results are accepted; anything else is rejected before it is cached.
            if (!(dest instanceof Queue)) {
                throw new JmsEpiException(Msg.def.get(Msg.errQueueDestOnlyCN));
            }
            destMap.put(name, dest);
            // Indexed by provider queue name so getQueueFromDestination can map a caller's Queue
            // back to the cached instance.
            queueToNameMap.put(((Queue) dest).getQueueName(), dest);
        }
        return dest;
    }

    private QueueSender createQueueSender(final QueueSession queueSess, final Queue queue,
                                          final long connTm, 
                                          ClientConnection conn) throws JmsEpiException {
        final JmsManagerCls jmsManagerCls = this;
        PrivilegedAction pa = new PrivilegedAction() {
            @Override
            public Object run() {
                try {
                    return queueSess.createSender(queue);
                } catch (JMSException e) {
                    JmsEpiException jmsException = new JmsEpiException(e.getLocalizedMessage(), e);
                    //don't try to recover if we have an error here
                    if (!jmsManagerCls.isRecovery()) {
                        jmsManagerCls.onException(jmsException, connTm, true);
                    }
                    return jmsException;
                }
            }
        };
        try {
            Object ret = conn.doAs(pa);
            // Anything other than a sender is the JmsEpiException returned by the action.
            if (!(ret instanceof QueueSender)) {
                throw (JmsEpiException) ret;
            }
            return (QueueSender) ret;
        } catch (ClientConnectionException e) {
            throw new JmsEpiException(e.getLocalizedMessage(), e);
        }
    }

    private Message internalCreateMessage(final QueueSession queueSess, 
                                          final MessageType msgType, final Object msgParam,
                                          final long connTm, 
                                          ClientConnection conn) 
    throws JmsEpiException {
        final JmsManagerCls jmsManagerCls = this;
        PrivilegedAction pa = new PrivilegedAction() {
            @Override
            public Object run() {
                try {
                    // Dispatches on the type's value; any value not listed, including text, yields
                    // a TextMessage, so an object payload must be Serializable and a text payload
                    // a String.
                    switch (msgType.value) {
                    case MessageType.genericEnumValCN: //generic
                        return queueSess.createMessage();
                    case MessageType.byteEnumValCN: //bytes
                        return queueSess.createBytesMessage();
                    case MessageType.mapEnumValCN: //map
                        return queueSess.createMapMessage();
                    case MessageType.objectEnumValCN: //object
                        if (msgParam == null) {
                            return queueSess.createObjectMessage();
                        } else {
                            return queueSess.createObjectMessage((Serializable) msgParam);
                        }
                    case MessageType.streamEnumValCN: //stream
                        return queueSess.createStreamMessage();
                    default: //text
                        if (msgParam == null) {
                            return queueSess.createTextMessage();
                        } else {
                            return queueSess.createTextMessage((String) msgParam);
                        }
                    }
                } catch (JMSException e) {
                    JmsEpiException jmsException = new JmsEpiException(e.getLocalizedMessage(), e);
                    //don't try to recover if we have an error here
                    if (!jmsManagerCls.isRecovery()) {
                        jmsManagerCls.onException(jmsException, connTm, true);
                    }
                    return jmsException;
                }
            }
        };
        try {
            Object ret = conn.doAs(pa);
            // Anything other than a Message is the JmsEpiException returned by the action;
            // ClientConnectionException from doAs is wrapped.
            if (!(ret instanceof Message)) {
                throw (JmsEpiException) ret;
            }
            return (Message) ret;
        } catch (ClientConnectionException e) {
            throw new JmsEpiException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Rejects non-Queue destinations; for example, a caller's Queue named "Q1" is replaced by the
     * instance cached for "Q1" when one exists, and is used as it is otherwise.
     */
    private Queue getQueueFromDestination(Destination dest) throws JmsEpiException {
        if (!(dest instanceof Queue)) {
            throw new JmsEpiException(Msg.def.get(Msg.errQueueDestOnlyCN));
        }
        String qName;
        try {
            qName = ((Queue) dest).getQueueName();
        } catch (JMSException ex) {
            throw new JmsEpiException(ex.getLocalizedMessage(), ex);
        }
        Queue queue = null;
        synchronized(destMap) {
            queue = (Queue) queueToNameMap.get(qName);
        }
        if (queue == null) {
            queue = (Queue) dest;
        }
        return queue;
    }

    /**
     * One queued send: the destination, the JMS priority and the runnable to wrap in an
     * ObjectMessage.
     */
    private static class MsgToBeSent {
        Destination dest;
        int         priority;
        MsgRunnable msg;
    }
    
    private class TxnBeforeCommitNotify implements EventConsumer {
        @Override
        public void eventAvailable(Event event) throws Exception {
            TransactionBeforeCommitEvent txnEvent = ((TransactionBeforeCommitEvent) event);
            Transaction txn = txnEvent.getTransaction();
            Map txnLocalMap = txn.getTransactionLocalStorage();
            final JmsManagerCls mng = JmsManagerCls.this;
            // Transactions that never called sendToJmsRunBean on this manager have no list, and
            // nothing is sent.
            final List msgs = (List) txnLocalMap.get(JmsManagerCls.this);
            if (msgs == null) {
                return;
            }
            PrivilegedAction pa = new PrivilegedAction() {
                @Override
                public Object run() {
                    Destination lastDest = null;
                    JmsProducer jmsProducer = null;
                    try {
                        try {
                            int numM = msgs.size();
                            for (int m=0; m < numM; ++m) {
                                MsgToBeSent mtbs = (MsgToBeSent) msgs.get(m);
                                // Destinations are compared by reference, so a producer is reused
                                // only across consecutive messages to the same object; for
                                // example, A, A, B, A creates three producers.
                                if (lastDest != mtbs.dest) {
                                    if (jmsProducer != null) {
                                        jmsProducer.close();
                                    }
                                    jmsProducer = mng.createProducer(mtbs.dest);
                                    lastDest = mtbs.dest;
                                }
                                mng.sendMsg(mtbs.msg, jmsProducer, mtbs.priority);
                            }
                        } finally {
                            if (jmsProducer != null) {
                                jmsProducer.close();
                            }
                        }
                    } catch (JmsEpiException e) {
                        return e;
                    }
                    return null;
                }};

            long connTm = mng.getConnectTimestamp();
            try {
                // The whole batch runs under the ClientConnection's doAs. The first failure stops
                // the remaining sends, is reported with recovery requested, and is rethrown to the
                // event manager.
                Object ret = mng.getClientConnection().doAs(pa);
                if (ret instanceof JmsEpiException) {
                    throw (JmsEpiException) ret;
                }
            } catch (JmsEpiException ex) {
                mng.onException(ex, connTm, true);
                throw ex;
            } catch (Exception ex) {
                JmsEpiException jmsEx = new JmsEpiException(ex.getLocalizedMessage(), ex);
                mng.onException(jmsEx, connTm, true);
                throw jmsEx;
            }

        }
    }
}
