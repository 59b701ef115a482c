/*
 * Exposes services as JMX MBeans and lets registries reach them over sockets. When the group port
 * is not -1, enableCommunication opens a server socket; a listener thread accepts registry
 * connections and hands each one to a RequestHandlerThread, and a broadcaster thread multicasts a
 * LocateRequest so registries can find that listener. A registry's InitRequest makes the agent
 * open an outbound RegistryConnNode back to it, which the agent uses for its own requests such as
 * getNodes, remote dependency queries and service announcements. Incoming requests go to reply
 * methods that read or change MBean attributes and invoke operations, converting values to and
 * from string arrays; the same methods serve local calls, which pass a null stream. With a group
 * port of -1 and a multicast host set, init registers the agent and its services directly with the
 * Registry from RegistryFactory.
 */
package mellano.epi.management.services;

import mellano.epi.appserver.AppServerInfo;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.management.NodeInfo;
import mellano.epi.management.ServiceStatus;
import mellano.epi.management.ShutdownType;
import mellano.epi.management.StartupStatus;
import mellano.epi.management.load.BalanceData;
import mellano.epi.management.load.Balanceable;
import mellano.epi.net.MulticastSocketConfig;
import mellano.epi.net.SocketConfig;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiThread;
import mellano.epi.session.SessionManager;
import mellano.epi.session.SessionManagerFactory;
import mellano.epi.session.SyncExecutor;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.SerializableRunnable;
import mellano.epi.util.TestUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.ejb.SessionContext;
import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * The registry agent will contact a registry and register all its services.
 *
 */
public class JmxRegistryAgent extends RegistryAgent {

	/**
	 * Static so the nested thread classes can log too; reloadLog reassigns it so that later calls
	 * use the reloaded log configuration.
	 */
	private static Log log = LogManagerFactory.get().find(JmxRegistryAgent.class);

	/**
	 * Handlers for accepted inbound registry connections. Code synchronizes on the list itself
	 * before touching it, and stopRequestHandlers empties it.
	 */
	private ArrayList requestHandlers = new ArrayList();
	private RegistryListenerThread acceptThread = null;
	private BroadcasterThread findRedirectorThread = null;
	/**
	 * While open, the server socket is also listed in Registry.serverSockets;
	 * RegistryListenerThread.stop removes it from there and closes it.
	 */
	private ServerSocket serverSocket = null;

	/**
	 * Created by initializeMBeanServer. Every MBean registration, attribute read or write and
	 * operation call goes through it, so it must exist before addServiceObjectToCache runs.
	 */
	private MBeanServer server = null;
	/**
	 * JMX domain of every ObjectName that addServiceObjectToCache builds.
	 */
	private String myDomainName = "Mellano Process Manager";
	/**
	 * -1 turns off the network: enableCommunication opens nothing and invokeRunnableOnAllNodes
	 * runs commands in this process.
	 */
	private int groupPort;
	private String multicastHost;

	/**
	 * Service name to the ObjectName it was registered under. Its key set is the service list
	 * announced to registries, and lookups here decide whether a requested service exists.
	 */
	private HashMap serviceMap = new HashMap();
	/**
	 * Per service, the readable non-internal attributes sorted by name. It is built once at
	 * registration and updated by sendApplyReply as changes are applied.
	 */
	private HashMap<String, TreeMap<String, ServiceAttribute>> serviceAttrMap = new HashMap<String, TreeMap<String, ServiceAttribute>>();
	/**
	 * Service name to the operations whose names do not start with strInternalPrefix;
	 * serviceAllOperMap below holds every operation, internal ones included.
	 */
	private HashMap serviceOperMap = new HashMap();
	private HashMap serviceAllOperMap = new HashMap();

	private static long REGISTRYLOCATE_DELAY = 20000; // once in 20 seconds.

	/**
	 * Outbound RegistryConnNode connections, one added per InitRequest received. Code synchronizes
	 * on the list, and a connection whose send or read fails is closed and removed.
	 */
	private ArrayList registryConnections = new ArrayList();

	/**
	 * BalanceData for each balanceable service, sent to registries with the service names.
	 */
	private ArrayList balanceNodes = new ArrayList();

	/**
	 * Set by ackQSR from a registry's QueryServiceReply; checkRemoteDependencies loops until it
	 * becomes true.
	 */
	private boolean remoteSvcStarted = false;

	public static final String strInternalPrefix = "___EPI___";

	public static final String strInternalAttr = "InitialSettings";

	/**
	 * Names of remote services this agent waited for, announced in every AddServicesRequest.
	 */
	private ArrayList remoteDepSvcList = new ArrayList();

	/**
	 * Last node list fetched by getNodes; threads that waited for a fetch in progress get this
	 * value.
	 */
	private NodeInfo[] allNodes = null;

	/**
	 * Monitor for gettingNodes and for the waits of concurrent getNodes callers.
	 */
	private final Object syncCall = new Object();

	private boolean gettingNodes = false;

	/**
	 * Both configs are taken from the Registry in enableCommunication and stay null when no
	 * Registry is set.
	 */
	private MulticastSocketConfig multicastSocketConfig = null;

	private SocketConfig socketConfig = null;

	public JmxRegistryAgent(String appName, ArrayList factorySettings, int groupPort, String multicastHost, String appDescription, String nodeName) {
		super(appName, factorySettings, appDescription, nodeName);
		this.groupPort = groupPort;
		this.multicastHost = multicastHost;
	}

	/**
	 * The startup status comes from initServices. On any failure the resolver decides: unless it
	 * answers noneCN, the failure is recorded in the status and returned; with noneCN it is
	 * rethrown as a ManagementException.
	 */
	public StartupStatus init(SessionContext sessCtx) throws ManagementException {
		reloadLog();
		StartupStatus startupStatus = new StartupStatus(getAppName());
		try {
			startupStatus = initServices(sessCtx);
		} catch (Throwable ex) {
			ShutdownType shutdownStatus = mgmtResolver.onStartupFailure(null, null, ex);
			if (shutdownStatus != ShutdownType.noneCN) {
				startupStatus.failStartup(ex, shutdownStatus);
				return startupStatus;
			}
			throw new ManagementException(ex.getLocalizedMessage(), ex);
		}

		if (startupStatus.getSuccessStatus()) {
			if (RegistryFactory.isSet()) {
				Registry registry = RegistryFactory.get();
				// A multicast host with group port -1 means no socket communication, so the agent
				// registers itself and its services with the Registry directly.
				if ((multicastHost != null) && (groupPort == -1)) {
					// As over a connection: the agent is added first, then its services and balanceable
					// services come with an AddServicesRequest.
					String nodeId = registry.addAgent(this
							, AppServerInfoFactory.get().getConfNodeName()
							, getAppName()
							, getAppDescription()
							, new String[] { }
							, getStartupTime()
					);
					// The node id returned by addAgent ties these services and balance data to
					// this agent's entry.
					RegistryRequest.AddServicesRequest req = new RegistryRequest.AddServicesRequest();
					req.balanceData = (BalanceData[]) balanceNodes.toArray(new BalanceData[balanceNodes.size()]);
					req.services = (String[]) serviceMap.keySet().toArray(new String[] { });
					req.nodeId = nodeId;
					req.remoteDepSvcs = (String[]) remoteDepSvcList.toArray(new String[remoteDepSvcList.size()]);
					registry.addAgentSvc(req);
				}
			}
		}

		return startupStatus;
	}

	/**
	 * Enable remote communication with the agent - create server socket and start
	 * acceptThread and a broadcaster thread that will connect and register itself to Registry.
	 *
	 * @return true if remote communication was enabled, false if not.
	 */
	boolean enableCommunication() throws ManagementException {
		// The socket configs are read first because openServerSocket, the listener and the
		// broadcaster all use them.
		if (RegistryFactory.isSet()) {
			Registry registry = RegistryFactory.get();
			multicastSocketConfig = registry.getMulticastSocketConfig();
			socketConfig = registry.getSocketConfig();
			if (log.canLogInfo()) {
				log.info(Msg.def.get(Msg.infoStartSocketsCN, getNodeName(),
						(socketConfig == null) ? "null" : socketConfig.display(),
								(multicastSocketConfig == null) ? "null" : multicastSocketConfig.display()));
			}
			// The server socket is opened before the broadcaster starts because it sets the
			// listener port that the broadcaster copies into its LocateRequest.
			if (groupPort != -1) {
				openServerSocket();

				acceptThread = new RegistryListenerThread(this);
				Thread thrd = new Thread(acceptThread);
				thrd.start();

				findRedirectorThread = new BroadcasterThread(this);
				thrd = new Thread(findRedirectorThread);
				thrd.start();

				return true;

			}
		}
		return false;
	}

	public SocketConfig getSocketConfig() {
		return socketConfig;
	}

	public MulticastSocketConfig getMulticastSocketConfig() {
		return multicastSocketConfig;
	}

	/**
	 * With bClose false handlers are only marked stopped and interrupted; with true their streams
	 * and sockets are also closed. Clearing the list means a later call finds no handlers.
	 */
	private void stopRequestHandlers(boolean bClose) {
		synchronized (requestHandlers) {
			for (Iterator iterator = requestHandlers.iterator(); iterator.hasNext();) {
				RequestHandlerThread requestHandler = (RequestHandlerThread) iterator.next();
				requestHandler.stop(bClose);
			}
			requestHandlers.clear();
		}
	}

	/**
	 * The resolver decides whether to shut down; if it throws, startShutdown stays true and
	 * shutdown goes ahead. Each step sits in its own try so a failure in one does not skip the
	 * rest, and stopServer is called on every path.
	 */
	public void stop(ShutdownType shutdownType, AppServerInfo serverInfo) {
		if (log.canLogInfo()) {
			log.info(Msg.def.get(Msg.infoRegistryShutdownCN, shutdownType.toString()));
		}
		boolean startShutdown = true;
		try {
			startShutdown = mgmtResolver.stopApplication(getAppName(), shutdownType, serverInfo);
		} catch (final Throwable err) {
			if (log.canLogFatal()) {
				log.fatal(err.getLocalizedMessage(), err);
			}
			err.printStackTrace();
			// keep shutting down even if this fails
		}
		if (startShutdown) {
			try {
				// close all the request handlers AND stops the RequestHandlerThreads.
				stopRequestHandlers(true);
				// Wakes threads paused in sendToRegistry's wait on this agent so they do not sit
				// out their full two seconds.
				synchronized (this) {
					notifyAll();
				}
				if (findRedirectorThread != null) {
					findRedirectorThread.stop();
					findRedirectorThread = null;
				}
				if (acceptThread != null) {
					acceptThread.stop();
					acceptThread = null;
				}
			} catch (final Throwable err) {
				if (log.canLogFatal()) {
					log.fatal(err.getLocalizedMessage(), err);
				}
				err.printStackTrace();
				// keep shutting down even if this fails
			}
			try {
				stopServices();
			} catch (final Throwable err) {
				if (log.canLogFatal()) {
					log.fatal(err.getLocalizedMessage(), err);
				}
				err.printStackTrace();
				// keep shutting down even if this fails
			}
			try {
				closeRegistryConnections();
			} catch (final Throwable err) {
				if (log.canLogFatal()) {
					log.fatal(err.getLocalizedMessage(), err);
				}
				err.printStackTrace();
				// keep shutting down even if this fails
			} finally {
				// Runs even when closing the connections throws, so balance data is always dropped
				// and the server stop always requested.
				balanceNodes.clear();
				mgmtResolver.stopServer(getAppName(), shutdownType, serverInfo);
			}

		} else {
			mgmtResolver.stopServer(getAppName(), shutdownType, serverInfo);
		}
	}

	/**
	 * Only one thread queries a registry at a time. The first caller sets gettingNodes and sends
	 * the request; later callers wait on syncCall, waking each second, and return allNodes once
	 * the flag clears, or throw after getMaxWaitTime milliseconds. A waiter gets whatever allNodes
	 * holds then, which is the earlier list when the active fetch threw.
	 */
	public NodeInfo[] getNodes(final Class nodeInfoCls, final String sessionInfoClsName) throws ManagementException {
		if (log.canLogDebug()) {
			log.debug("JmxRegistryAgent.getNodes called for service");
		}
		long waitTime = getMaxWaitTime();
		synchronized (syncCall) {
			long start = System.currentTimeMillis();
			if (gettingNodes) {
				while (true) {
					try {
						syncCall.wait(1000);
					} catch (InterruptedException e) {
						throw new ManagementException(e.getMessage(), e);
					}
					long diff = (System.currentTimeMillis() - start);
					if ((diff > waitTime) && gettingNodes) {
						throw new ManagementException(Msg.def.get(Msg.expWaitTimeoutCN, "" + getMaxWaitTime()));
					}
					if (!gettingNodes) {
						return allNodes;
					}
				}
			}
			gettingNodes = true;
		}

		if (TestUtil.IsInTestCN) {
			TestUtil.get().onRequest();
		}
		try {
			// The connection count at the start bounds the number of attempts, even though failed
			// connections are removed during the loop.
			int connSize = registryConnections.size();

			// no registry found.
			if (connSize == 0) {
				throw new ManagementException(Msg.def.get(Msg.expNoRegistryConnectionsCN));
			}

			boolean bSuccess = false;
			int i = 0;
			Object rt = null;
			// Each attempt uses a randomly chosen connection. For example, with three connections
			// where the first pick fails, that one is closed and removed and the second attempt
			// picks one of the other two.
			while (!bSuccess && (i < connSize)) {
				++i;
				final RegistryConnNode regNd = getRegistryConnection();
				RegistryRequest.GetNodesRequest request = new RegistryRequest.GetNodesRequest();
				request.nodeInfoCls = nodeInfoCls;
				request.sessInfoCls = sessionInfoClsName;
				try {
					regNd.lock();
					// With true, sendToRegistry pauses up to two seconds on the agent's monitor
					// before the reply is read from the same connection; the connection lock keeps
					// other threads off these streams until the read is done.
					sendToRegistry(regNd, request, true);
					rt = regNd.getRegistryOis().readObject();
					bSuccess = true;
				} catch (final Exception e) {
					regNd.close();
					synchronized (registryConnections) {
						registryConnections.remove(regNd);
					}
				} finally {
					regNd.unlock();
				}
			}

			// If every attempt failed, rt is still null and the error text reports null.
			if (!(rt instanceof RegistryRequest.GetNodesReply)) {
				throw new ManagementException(Msg.def.get(Msg.expInvocCN, "getNodes", String.valueOf(rt)));
			}
			final RegistryRequest.GetNodesReply obj = (RegistryRequest.GetNodesReply) rt;
			allNodes = obj.allNodes;
			return allNodes;

		} finally {
			// Done in finally so waiters are released and stop polling even when the fetch threw.
			synchronized (syncCall) {
				gettingNodes = false;
				syncCall.notifyAll();
			}
		}
	}

	protected void stopServices() {
		super.stopServices();
	}

	/**
	 * Calls a no-argument MBean operation by name. An unknown service is logged as an error and an
	 * invocation failure only at debug level; nothing is thrown to the caller.
	 */
	private void invokeAgentMethod(String serviceName, String methodName) {
		try {
			if (server != null) {
				ObjectName srvcON = (ObjectName) serviceMap.get(serviceName);
				if (srvcON == null) {
					if (log.canLogError()) {
						log.error(Msg.def.get(Msg.expSvcNotFoundCN, serviceName));
					}
				} else {
					server.invoke(srvcON, methodName, null, null);
				}
			} else {
				if (log.canLogDebug()) {
					log.debug("Agent not ready.");
				}
			}
		} catch (Exception e) {
			if (log.canLogDebug()) {
				log.debug("Exception occured during invocation: " + e.getLocalizedMessage());
			}
		}
	}

	protected void reloadLog() {
		super.reloadLog();
		log = LogManagerFactory.get().find(JmxRegistryAgent.class);
	}

	/**
	 * An EOFException means the peer closed its side; it is reported as null so the handler loop
	 * ends quietly. A class that cannot be loaded becomes a ManagementException.
	 */
	private RegistryRequest getRequest(final ObjectInputStream ois) throws IOException, ManagementException {
		try {
			return (RegistryRequest) ois.readObject();
		} catch (final EOFException eofE) {
			// Reader was closed.
			return null;
		} catch (final ClassNotFoundException cnfe) {
			throw new ManagementException(cnfe.getLocalizedMessage(), cnfe);
		}
	}

	/**
	 * Port 0 lets the system pick a free port; that port is then stored with
	 * setRegistryListenerPort for the broadcaster to announce.
	 */
	private void openServerSocket() throws ManagementException {
		SocketConfig scConf = getSocketConfig();
		try {
			serverSocket = scConf.createServerSocket(0);
			synchronized (Registry.serverSockets) {
				Registry.serverSockets.add(serverSocket);
			}
		} catch (IOException ie) {
			throw new ManagementException(ie.toString(), ie);
		}
		setRegistryListenerPort(serverSocket.getLocalPort());
		if (log.canLogInfo()) {
			log.info(Msg.def.get(Msg.msgServerSocketBoundCN, "JMXRegistryAgent", "" + getRegistryListenerPort()));
		}
	}

	/**
	 * The handler's constructor builds its object streams before its thread starts; an IOException
	 * there goes back to the listener, which closes the socket.
	 */
	private void addRegistryConnection(Socket socket) throws IOException {
		final RequestHandlerThread requestHandler = new RequestHandlerThread(this, socket);
		synchronized (requestHandlers) {
			requestHandlers.add(requestHandler);
		}
		final Thread thrd = new Thread(requestHandler);
		thrd.start();
	}

	private void removeRegistryConnection(RequestHandlerThread requestHandler) {
		synchronized (requestHandlers) {
			requestHandlers.remove(requestHandler);
		}
	}

	/**
	 * Each parameter arrives as a string plus its JMX type name and is converted to a typed object
	 * before the MBean server invokes the operation. The result is returned as the raw object when
	 * getObject is set, otherwise as a string array. Errors are placed in the reply rather than
	 * thrown, and when oos is non-null the finally block writes the reply on every path.
	 */
	public RegistryRequest sendInvokeReply(RegistryRequest.InvokeOperationRequest irequest, ObjectOutputStream oos) throws IOException {

		RegistryRequest.InvokeOperationReply reply = new RegistryRequest.InvokeOperationReply();
		ObjectName srvcON = (ObjectName) serviceMap.get(irequest.serviceName);
		String operName = irequest.serviceOperation.getName();
		String[] parameterTypes = irequest.serviceOperation.getParameterTypes();
		Object[] objValues = null;
		try {
			if (srvcON == null) {
				reply.setMgmtException(new ManagementException(Msg.def.get(Msg.expSvcNotFoundCN, irequest.serviceName)));
			} else {
				// A value count that differs from the type count, or missing values, is rejected
				// before any conversion.
				if (parameterTypes.length > 0) {
					String[] strValues = irequest.serviceOperation.getParameterValues();
					String[] strTypes = irequest.serviceOperation.getParameterTypes();
					if ((strValues == null) || (parameterTypes.length != strValues.length)) {
						throw new ManagementException(Msg.def.get(Msg.expWrongInvocSignatureCN, irequest.serviceName, operName, Arrays.toString(parameterTypes), Arrays.toString(strValues)));
					}
					ArrayList objValueArray = new ArrayList();
					for (int i = 0; i < strValues.length; i++) {
						String strValue = strValues[i];
						String strType = strTypes[i];
						String[] strValueValues = convertCSVtoStringArray(strType, strValue);
						objValueArray.add(typedObjVal(strValueValues, strType));
					}
					objValues = objValueArray.toArray(new Object[objValueArray.size()]);
				} else {
					// With no parameters, null is passed for both the values and the signature.
					parameterTypes = null;
				}
				Object retVal = server.invoke(srvcON, operName, objValues, parameterTypes);
				String returnType = irequest.serviceOperation.getReturnType();
				reply.operationReturn = null;
				reply.objectReturn = null;
				if (irequest.getObject) {
					reply.objectReturn = retVal;
				} else {
					reply.operationReturn = convertTypedToStringArray(retVal, returnType);
				}
			}
		} catch (ManagementException me) {
			if (log.canLogError()) {
				log.error(me.getLocalizedMessage(), me);
			}
			reply.setMgmtException(me);
			return reply;
		} catch (Exception e) {
			if (log.canLogError()) {
				log.error(e.getLocalizedMessage(), e);
			}
			reply.setMgmtException(new ManagementException(Msg.def.get(Msg.expInvocCN, operName, e.toString()), e));
			return reply;
		} finally {
			if (oos != null) {
				if ((reply.operationReturn != null) && (!(reply.operationReturn instanceof Serializable))) {
					throw new EpiIllegalStateException(Msg.def.get(Msg.expNonSerializableReturnCN, reply.operationReturn));
				}
				send(reply, oos);
			}
		}
		return reply;
	}

	private String[] convertCSVtoStringArray(final String strType, final String strValue) {
		ArrayList strValueArray = new ArrayList();
		if (strType.indexOf("[") == 0) {
			StringTokenizer st = new StringTokenizer(strValue, ",");
			while (st.hasMoreTokens())
				strValueArray.add(st.nextToken().trim());
		} else {
			strValueArray.add(strValue);
		}
		String[] strValueValues = (String[]) strValueArray.toArray(new String[strValueArray.size()]);
		return strValueValues;
	}

	/**
	 * Only attributes flagged as modified are converted and set on the MBean, and each successful
	 * set replaces the cached ServiceAttribute so later info replies show the new value. The first
	 * failing set stops the loop, leaving earlier sets applied, and returns the
	 * EpiIllegalArgumentException itself; the finally block still writes the reply carrying the
	 * same error. Callers check whether the result is a Throwable.
	 */
	private Serializable sendApplyReply(RegistryRequest.ApplyAttributeChangesRequest arequest, ObjectOutputStream oos) throws IOException {

		RegistryRequest.ApplyAttributeChangesReply reply = new RegistryRequest.ApplyAttributeChangesReply();
		try {
			final ObjectName srvcON = (ObjectName) serviceMap.get(arequest.serviceName);

			if (srvcON == null) {
				reply.setMgmtException(new ManagementException(Msg.def.get(Msg.expSvcNotFoundCN, arequest.serviceName)));
				return reply;
			}
			TreeMap<String, ServiceAttribute> srvcAtrs = serviceAttrMap.get(arequest.serviceName);
			for (int i = 0; i < arequest.serviceAttributes.length; i++) {
				ServiceAttribute srvAtr = arequest.serviceAttributes[i];
				// check if the current service attribute was modified by the user
				if (srvAtr.isModified()) {
					Attribute mngAtr = typedAtrVal(srvAtr.getValue(), srvAtr.getExpectedType(), srvAtr.getAtrName());
					try {
						server.setAttribute(srvcON, mngAtr);
					} catch (final Throwable ex) {
						if (log.canLogError()) {
							log.error(ex.getLocalizedMessage(), ex);
						}
						final EpiIllegalArgumentException err = new EpiIllegalArgumentException(Msg.def.get(Msg.expApplyAttrCN, arequest.serviceName, srvAtr.getAtrName(), srvAtr.getValue()[0]), null);
						reply.setMgmtException(new ManagementException(err.getLocalizedMessage(), err));
						return err;
					}
					// stores the applied attribute in the service attribute map.
					srvcAtrs.put(srvAtr.getAtrName(), srvAtr);
				}
			}
			return reply;
		} catch (Exception e) {
			reply.setMgmtException(new ManagementException(Msg.def.get(Msg.expInfoReplyCN), e));
			return reply;
		} finally {
			// if oos is null, the request was invoked locally.
			// no need for sending a reply to registry in this case.
			if (oos != null)
				send(reply, oos);
		}
	}

	/**
	 * Converts strings to a value of the named JMX type. An empty or null first string yields
	 * null, even for a whole array. Names starting with [ build an array, the eight primitive
	 * names use the wrapper valueOf methods, and any other class needs a public constructor taking
	 * one String. Malformed numbers throw NumberFormatException from valueOf, outside the try.
	 */
	private Object typedObjVal(String[] initargs, String type) throws ManagementException {
		if ((initargs.length > 0) && ((initargs[0].compareTo("") == 0) || (initargs[0].compareTo("null") == 0)))
			return null;
		if (type.indexOf('[') == 0)
			return typedArrayVal(initargs, type);
		if (type.compareTo("long") == 0)
			return Long.valueOf(initargs[0]);
		if (type.compareTo("int") == 0)
			return Integer.valueOf(initargs[0]);
		if (type.compareTo("boolean") == 0)
			return Boolean.valueOf(initargs[0]);
		if (type.compareTo("double") == 0)
			return Double.valueOf(initargs[0]);
		if (type.compareTo("char") == 0) {
			return JdkCompatibilityHelperFactory.get().makeCharacter(initargs[0].charAt(0));
		}
		if (type.compareTo("byte") == 0)
			return Byte.valueOf(initargs[0]);
		if (type.compareTo("short") == 0)
			return Short.valueOf(initargs[0]);
		if (type.compareTo("float") == 0)
			return Float.valueOf(initargs[0]);

		// initargs are passed as the constructor's arguments, so anything other than exactly one
		// string, or a class without such a constructor, ends in a ManagementException.
		try {
			Class typedCls = Class.forName(type);
			Class[] parameterTypes = new Class[] { String.class };
			Constructor stringConstructor = typedCls.getConstructor(parameterTypes);
			return stringConstructor.newInstance((Object[]) initargs);
		} catch (Exception e) {
			throw new ManagementException(Msg.def.get(Msg.expParamValueCN), e);
		}
	}

	/**
	 * Class.forName on the JVM array name gives the array class. Each element is converted on its
	 * own using the component type's name, which is a primitive name such as int for primitive
	 * arrays, and Array.set unwraps the wrapper. A null element put into a primitive array makes
	 * Array.set throw, which is reported as a ManagementException.
	 */
	private Object typedArrayVal(String[] initargs, String type) throws ManagementException {
		try {
			Class componentCls = Class.forName(type).getComponentType();
			Object arr = Array.newInstance(componentCls, initargs.length);
			for (int i = 0; i < initargs.length; i++) {
				Array.set(arr, i, typedObjVal(new String[] { initargs[i] }, componentCls.getName()));
			}
			return arr;
		} catch (ManagementException me) {
			throw me;
		} catch (Exception e) {
			throw new ManagementException(Msg.def.get(Msg.expParamValueCN), e);
		}
	}

	/**
	 * Same conversion as typedObjVal, but the result is wrapped in an Attribute named atrName.
	 * There is no array branch, and enum types are resolved through their static valueOf. Only the
	 * first string is used, except when it is passed to a String constructor.
	 */
	private Attribute typedAtrVal(String[] initargs, String type, String atrName) throws ManagementException {
		if ((initargs[0].compareTo("") == 0) || (initargs[0].compareTo("null") == 0))
			return new Attribute(atrName, null);
		if (type.compareTo("long") == 0)
			return new Attribute(atrName, Long.valueOf(initargs[0]));
		if (type.compareTo("int") == 0)
			return new Attribute(atrName, Integer.valueOf(initargs[0]));
		if (type.compareTo("boolean") == 0)
			return new Attribute(atrName, Boolean.valueOf(initargs[0]));
		if (type.compareTo("double") == 0)
			return new Attribute(atrName, Double.valueOf(initargs[0]));
		if (type.compareTo("char") == 0)
			return new Attribute(atrName, JdkCompatibilityHelperFactory.get().makeCharacter(initargs[0].charAt(0)));
		if (type.compareTo("byte") == 0)
			return new Attribute(atrName, Byte.valueOf(initargs[0]));
		if (type.compareTo("short") == 0)
			return new Attribute(atrName, Short.valueOf(initargs[0]));
		if (type.compareTo("float") == 0)
			return new Attribute(atrName, Float.valueOf(initargs[0]));
		try {
			Class typedCls = Class.forName(type);
			if (mellano.epi.reflect.Enum.class.isAssignableFrom(typedCls)) {
				Object myEnum = getEnumObjectFromStringVal(initargs[0], typedCls);
				return new Attribute(atrName, myEnum);
			} else {
				Class[] parameterTypes = new Class[] { String.class };
				Constructor stringConstructor = typedCls.getConstructor(parameterTypes);
				return new Attribute(atrName, stringConstructor.newInstance((Object[]) initargs));
			}
		} catch (final Exception e) {
			throw new ManagementException(Msg.def.get(Msg.expAttribValueCN, atrName), e);
		}
	}

	/**
	 * Calls the class's own static valueOf(String) reflectively; a missing method or a failing
	 * call is thrown to the caller.
	 */
	private Object getEnumObjectFromStringVal(String enumName, Class typedCls) throws Exception {
		Method valueOf = typedCls.getDeclaredMethod("valueOf", new Class[] { String.class });
		Object myEnum = valueOf.invoke(null, new Object[] { enumName });
		return myEnum;
	}

	/**
	 * Replies with the cached attributes and either every operation or only the external ones,
	 * depending on bInternalMethods. A field stays null when nothing was cached, and an unknown
	 * service gets a not-found error in the reply.
	 */
	private RegistryRequest sendInfoReply(RegistryRequest.GetServiceInfoRequest irequest, ObjectOutputStream oos) throws IOException {

		RegistryRequest.GetServiceInfoReply reply = new RegistryRequest.GetServiceInfoReply();
		ServiceAttribute[] srvcAtrs = null;
		ServiceOperation[] srvcOprs = null;
		try {
			String srvName = irequest.serviceName;
			if (serviceMap.get(srvName) == null) {
				reply.setMgmtException(new ManagementException(Msg.def.get(Msg.expSvcNotFoundCN, srvName)));
			} else {
				TreeMap<String, ServiceAttribute> atrs = serviceAttrMap.get(srvName);
				if (atrs != null) {
					Collection<ServiceAttribute> col = atrs.values();
					srvcAtrs = col.toArray(new ServiceAttribute[col.size()]);
				}

				if (irequest.bInternalMethods)
					srvcOprs = (ServiceOperation[]) serviceAllOperMap.get(srvName);
				else
					srvcOprs = (ServiceOperation[]) serviceOperMap.get(srvName);

			}
			reply.serviceAttributes = srvcAtrs;
			reply.serviceOperations = srvcOprs;
		} catch (Exception e) {
			if (log.canLogError()) {
				log.error(e.getLocalizedMessage(), e);
			}
			reply.setMgmtException(new ManagementException(Msg.def.get(Msg.expInfoReplyCN), e));
			return reply;
		} finally {
			if (oos != null)
				send(reply, oos);
		}
		return reply;
	}

	/**
	 * Errors go into the reply instead of being thrown, so when oos is set the reply is always
	 * written.
	 */
	private RegistryRequest bpmRefresh(final ObjectOutputStream oos) throws IOException {
		RegistryRequest.BpmRefreshReply reply = new RegistryRequest.BpmRefreshReply();
		try {
			BpmRegistryAgent bpmAgent = RegistryAgent.getBpmRegistryAgent();
			if (bpmAgent == null) {
				final String msg = Msg.def.get(Msg.wrnBpmAgentNotReadyCN);
				if (log.canLogWarning()) {
					log.warning(msg);
				}
				reply.setMgmtException(new ManagementException(msg));
			} else {
				reply.response = bpmAgent.refreshBusProcs();
			}
		} catch (Exception e) {
			if (log.canLogError()) {
				log.error(e.getLocalizedMessage(), e);
			}
			reply.setMgmtException(new ManagementException(e.getLocalizedMessage(), e));
		}
		if (oos != null) {
			send(reply, oos);
		}
		return reply;
	}

	/**
	 * Scans the factory settings maps for the one whose name entry equals the requested service.
	 * If several match, the last one is sent.
	 */
	private RegistryRequest ackGSSR(RegistryRequest.GetServiceSettingsRequest request, ObjectOutputStream oos) throws IOException {

		RegistryRequest.GetServiceSettingsReply reply = new RegistryRequest.GetServiceSettingsReply();
		boolean bFound = false;
		for (Iterator iterator = getFactorySettings().iterator(); iterator.hasNext();) {
			HashMap initialSettings = (HashMap) iterator.next();

			String svcName = (String) initialSettings.get("name");

			if (svcName.compareTo(request.serviceName) == 0) {
				bFound = true;
				reply.initialSettings = initialSettings;
			}

		}
		if (!bFound) {
			reply.setMgmtException(new ManagementException(Msg.def.get(Msg.expSvcNotFoundCN, request.serviceName)));
		}

		if (oos != null) {
			send(reply, oos);
		}
		return reply;
	}

	/**
	 * Utility method that returns true if the attribute is internal.
	 *
	 * @param name name of attribute.
	 * @return true if internal.
	 */
	public static boolean isInternalAttribute(String name) {
		// Only an exact match with strInternalAttr counts. strInternalPrefix applies to operation
		// names, not attributes.
		if (name.equals(strInternalAttr)) {
			return true;
		}

		return false;
	}

	/**
	 * Built only on the first call for a service; later calls keep the cached arrays. Each MBean
	 * operation becomes a ServiceOperation made of its name, return type and parameter type names.
	 */
	private void obtainServiceOperations(MBeanInfo bi, String srvName) {

		ServiceOperation[] srvcOprs = (ServiceOperation[]) serviceAllOperMap.get(srvName);
		if (srvcOprs == null) {
			MBeanOperationInfo[] mbopers = bi.getOperations();
			ArrayList allOpers = new ArrayList();
			ArrayList extOpers = new ArrayList();
			for (int i = 0; i < mbopers.length; i++) {
				MBeanOperationInfo mboper = mbopers[i];
				MBeanParameterInfo[] mbopersig = mboper.getSignature();
				String[] operSigTypes = new String[mbopersig.length];
				for (int j = 0; j < mbopersig.length; j++) {
					MBeanParameterInfo param = mbopersig[j];
					operSigTypes[j] = param.getType();
				}
				String operRetType = mboper.getReturnType();
				String operName = mboper.getName();
				ServiceOperation so = new ServiceOperation(operName, operRetType, operSigTypes);
				if (!operName.startsWith(strInternalPrefix)) {
					extOpers.add(so);
				}
				// An operation equal to one already collected only draws a warning; it is still
				// added to the list of all operations.
				if (log.canLogWarning() && allOpers.contains(so))
					log.warning(Msg.def.get(Msg.warningDuplicateMBeanMethodCN, srvName, operName));
				allOpers.add(so);
			}
			srvcOprs = (ServiceOperation[]) extOpers.toArray(new ServiceOperation[extOpers.size()]);
			serviceOperMap.put(srvName, srvcOprs);
			srvcOprs = (ServiceOperation[]) allOpers.toArray(new ServiceOperation[allOpers.size()]);
			serviceAllOperMap.put(srvName, srvcOprs);

		}

	}

	/**
	 * Built only once per service name. The current value of each readable attribute is read
	 * through the MBean server and turned into a string array. Write-only attributes and internal
	 * attributes are left out.
	 */
	private void obtainServiceAttributes(MBeanInfo bi, ObjectName srvcON, String srvName) throws ManagementException {

		TreeMap<String, ServiceAttribute> atrs = serviceAttrMap.get(srvName);

		if (atrs == null) {
			MBeanAttributeInfo[] mbatrs = bi.getAttributes();
			atrs = new TreeMap<String, ServiceAttribute>();
			for (int i = 0; i < mbatrs.length; i++) {
				MBeanAttributeInfo mbatr = mbatrs[i];

				if (mbatr.isReadable()) {
					String atrName = mbatr.getName();
					// internal attributes are not sent to the UI
					if (!isInternalAttribute(atrName)) {
						// convert the attribute value to String[]
						// so the UI will have a common structure ( service attribute )
						boolean atrWritable = mbatr.isWritable();
						String expectedType = mbatr.getType();
						// Enum-typed attributes get the extra true flag, and their value array
						// lists the current value first and then the other values.
						if (isEnumType(expectedType)) {
							String[] atrValue = convertAtrValToStringArray(srvcON, atrName, expectedType);
							ServiceAttribute anAtr = new ServiceAttribute(atrName, atrValue, atrWritable, expectedType, true);
							atrs.put(atrName, anAtr);
						} else {
							String[] atrValue = convertAtrValToStringArray(srvcON, atrName, expectedType);
							ServiceAttribute anAtr = new ServiceAttribute(atrName, atrValue, atrWritable, expectedType);
							atrs.put(atrName, anAtr);
						}
					}
				}
			}
			serviceAttrMap.put(srvName, atrs);

		}
	}

	/**
	 * Primitive names such as int, or unknown class names, make Class.forName throw, which counts
	 * as not an enum.
	 */
	private boolean isEnumType(String type) {
		try {
			Class typedCls = Class.forName(type);
			if (mellano.epi.reflect.Enum.class.isAssignableFrom(typedCls)) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable t) {
		}
		return false;
	}

	/**
	 * Reads the live value from the MBean server. Any failure, including one in the conversion, is
	 * reported as a ManagementException naming the attribute.
	 */
	private String[] convertAtrValToStringArray(ObjectName srvcON, String atrName, String type) throws ManagementException {

		try {
			Object atrVal = server.getAttribute(srvcON, atrName);
			return convertTypedToStringArray(atrVal, type);
		} catch (final Exception e) {
			throw new ManagementException(Msg.def.get(Msg.expAttribValueCN, atrName), e);
		}
	}

	/**
	 * Turns a value into the String[] form, chosen by its JMX type name. String arrays and
	 * primitive arrays give one string per element, a String gives one element, other arrays use
	 * each element's toString, and a null value gives a one-element array holding null.
	 */
	private String[] convertTypedToStringArray(Object atrVal, String type) throws ManagementException {
		ArrayList retValue = new ArrayList();
		if (atrVal != null) {
			if (type.compareTo("[Ljava.lang.String;") == 0) {
				String[] rawVals = (String[]) atrVal;
				for (int i = 0; i < rawVals.length; i++) {
					retValue.add(rawVals[i]);
				}
			} else if (type.compareTo("java.lang.String") == 0) {
				retValue.add(atrVal);
			} else if (type.compareTo("[I") == 0) {
				int[] rawVals = (int[]) atrVal;
				for (int i = 0; i < rawVals.length; i++) {
					retValue.add(String.valueOf(rawVals[i]));
				}
			} else if (type.compareTo("[S") == 0) {
				short[] rawVals = (short[]) atrVal;
				for (int i = 0; i < rawVals.length; i++) {
					retValue.add(String.valueOf(rawVals[i]));
				}
			} else if (type.compareTo("[C") == 0) {
				char[] rawVals = (char[]) atrVal;
				for (int i = 0; i < rawVals.length; i++) {
					retValue.add(String.valueOf(rawVals[i]));
				}
			} else if (type.compareTo("[Z") == 0) {
				boolean[] rawVals = (boolean[]) atrVal;
				for (int i = 0; i < rawVals.length; i++) {
					retValue.add(String.valueOf(rawVals[i]));
				}
			} else if (type.compareTo("[F") == 0) {
				float[] rawVals = (float[]) atrVal;
				for (int i = 0; i < rawVals.length; i++) {
					retValue.add(String.valueOf(rawVals[i]));
				}
			} else if (type.compareTo("[D") == 0) {
				double[] rawVals = (double[]) atrVal;
				for (int i = 0; i < rawVals.length; i++) {
					retValue.add(String.valueOf(rawVals[i]));
				}
			} else if (type.compareTo("[J") == 0) {
				long[] rawVals = (long[]) atrVal;
				for (int i = 0; i < rawVals.length; i++) {
					retValue.add(String.valueOf(rawVals[i]));
				}
			} else if (type.compareTo("[B") == 0) {
				byte[] rawVals = (byte[]) atrVal;
				for (int i = 0; i < rawVals.length; i++) {
					retValue.add(String.valueOf(rawVals[i]));
				}
			} else if ((type.indexOf('[') == 0) || (type.endsWith("[]"))) {
				Object[] rawVals = (Object[]) atrVal;
				for (int i = 0; i < rawVals.length; i++) {
					retValue.add(rawVals[i].toString());
				}
			} else {
				// For enums the first element is the current value and the rest are the other
				// values in getObjects order. With values A, B and C and a current value of B, the
				// result is B, A, C.
				if (atrVal instanceof mellano.epi.reflect.Enum) {
					try {
						Class typedCls = atrVal.getClass();
						Method valueOf = typedCls.getDeclaredMethod("getObjects", new Class[] {});
						Object[] myEnum = (Object[]) valueOf.invoke(null, new Object[] {});
						Object myEnumVal = getEnumObjectFromStringVal(atrVal.toString(), typedCls);
						retValue.add(myEnumVal.toString());
						for (int i = 0; i < myEnum.length; i++) {
							if (!myEnumVal.toString().equals(myEnum[i].toString()))
								retValue.add(myEnum[i].toString());
						}
					} catch (Throwable t) {
						throw new ManagementException(t.getLocalizedMessage(), t);
					}
				} else {
					retValue.add(atrVal.toString());
				}
			}
		} else {
			retValue.add(null);
		}
		return (String[]) retValue.toArray(new String[retValue.size()]);
	}

	/**
	 * The registry's port comes from the request and its address from the accepted socket, so a
	 * new outbound RegistryConnNode is opened back to that registry. It is added to the list
	 * before replying, so that sendSvcToRegistry, called after the reply when the agent is
	 * initialized, finds it still unsent and announces the services on it.
	 */
	private void sendInitReply(RegistryRequest.InitRequest irequest, ObjectOutputStream oos) throws ManagementException {
		if (log.canLogDebug()) {
			log.debug("JmxRegistryAgent.sendInitReply() called");
		}
		final RegistryConnNode connNode = new RegistryConnNode(irequest, getSocketConfig());
		final RegistryRequest.InitReply rply = new RegistryRequest.InitReply();

		synchronized (registryConnections) {
			registryConnections.add(connNode);
		}

		rply.appDescription = getAppDescription();
		try {
			if (log.canLogDebug()) {
				log.debug("JmxRegistryAgent.sendInitReply() reply sent");
			}
			send(rply, oos);
		} catch (IOException e) {
			throw new ManagementException(e.getLocalizedMessage(), e);
		}

		if (isInitialized()) {
			sendSvcToRegistry();
		}
		if (RegistryFactory.isSet()) {
			RegistryFactory.get().addAgent(irequest);
		}

		if (log.canLogDebug()) {
			log.debug("JmxRegistryAgent.sendInitReply() complete");
		}
	}

	/**
	 * reset clears the stream's table of objects already written, so an object that is sent again,
	 * even one since changed, is written in full rather than as a back-reference, and the table
	 * does not grow over a long-lived connection.
	 */
	private void send(final RegistryRequest reply, ObjectOutputStream oos) throws IOException {
		oos.writeObject(reply);
		oos.reset();
	}

	/**
	 * Creates the MBean server only once; repeated calls keep the first one.
	 */
	protected void initializeMBeanServer() {
		if (server == null) {
			server = MBeanServerFactory.createMBeanServer();
		}
	}

	/**
	 * With bWait the caller pauses up to two seconds on this agent's monitor; ackQSR,
	 * ackAddRemDepSvc or stop can end the pause early with notifyAll. This method does not read
	 * any reply; callers that expect one read it afterwards. Callers hold the connection's lock
	 * around it.
	 */
	private void sendToRegistry(RegistryConnNode connNode, RegistryRequest request, boolean bWait) throws ManagementException, IOException {
		connNode.getRegistryOos().writeObject(request);
		connNode.getRegistryOos().reset();
		if (bWait) {
			synchronized (this) {
				try {
					wait(2000); // wait for 2 seconds
				} catch (InterruptedException e) {
					throw new ManagementException(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Sends each registry a ShutdownReply carrying that connection's node id, ignoring failed
	 * sends, then closes every connection and empties the list. The list lock is held throughout,
	 * so no other thread can pick a connection meanwhile.
	 */
	private void closeRegistryConnections() {
		final RegistryRequest.ShutdownReply reply = new RegistryRequest.ShutdownReply();

		synchronized (registryConnections) {
			for (Iterator iterator = registryConnections.iterator(); iterator.hasNext();) {
				RegistryConnNode connNode = (RegistryConnNode) iterator.next();

				reply.nodeId = connNode.getNodeId();

				try {
					connNode.lock();
					send(reply, connNode.getRegistryOos());
				} catch (final Exception e) {
					// ignore
				} finally {
					connNode.unlock();
				}
				connNode.close();
			}
			registryConnections.clear();
		}
	}

	/**
	 * Blocks with no time limit, checking every 500 milliseconds until some connection exists,
	 * then returns one chosen at random. The size is checked again under the lock because another
	 * thread may remove the last connection between the unlocked check and the pick.
	 */
	private RegistryConnNode getRegistryConnection() {
		while (true) {
			// no registry found.
			while (registryConnections.size() == 0) {
				if (log.canLogDebug()) {
					log.debug("Waiting for a registry connection");
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// ignore
				}
			}
			synchronized (registryConnections) {
				if (registryConnections.size() > 0) {
					Random rand = new Random(System.currentTimeMillis());
					int pos = rand.nextInt(registryConnections.size());
					return (RegistryConnNode) registryConnections.get(pos);
				}
			}
		}
	}

	/**
	 * Blocks until a registry reports every service named in the remoteDeps setting as started.
	 * For each name it sends a QueryServiceRequest, waits up to two seconds for ackQSR to set
	 * remoteSvcStarted, then sleeps a second before asking again; there is no time limit. Each
	 * name is also kept in remoteDepSvcList for later announcements.
	 */
	protected void checkRemoteDependencies(HashMap initialSettings) {
		Collection depServices = (Collection) initialSettings.get("remoteDeps");
		if (depServices != null && depServices.size() > 0) {
			Iterator iterator = depServices.iterator();
			while (iterator.hasNext()) {
				final RegistryRequest.QueryServiceRequest qsr = new RegistryRequest.QueryServiceRequest();
				qsr.svcName = (String) iterator.next();
				remoteDepSvcList.add(qsr.svcName);
				// Cleared for each name so that a true left over from the previous service does
				// not end this wait.
				remoteSvcStarted = false;
				if (log.canLogInfo()) {
					log.info(Msg.def.get(Msg.msgWaitForDepSvcCN, qsr.svcName));
				}
				RegistryConnNode regNode = null;
				while (!remoteSvcStarted) {
					if (regNode == null) {
						regNode = getRegistryConnection();
					}
					qsr.nodeId = regNode.getNodeId();
					boolean connectionLost = false;
					try {
						regNode.lock();
						sendToRegistry(regNode, qsr, true);
					} catch (Exception e) {
						if (log.canLogDebug()) {
							log.debug("lost connection to registry while waiting for dependent service to start");
						}
						regNode.close();
						synchronized (registryConnections) {
							registryConnections.remove(regNode);
						}
						if (log.canLogError()) {
							log.error(e.getLocalizedMessage(), e);
						}
						connectionLost = true;
					} finally {
						regNode.unlock();
					}
					// The failed connection was closed and removed, so the next attempt asks
					// getRegistryConnection for another one.
					if (connectionLost) {
						// pick another registry connection on the next attempt
						regNode = null;
					}
					if (!remoteSvcStarted) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// ignore
						}
					}

				}
			}
		}
	}

	/**
	 * The javax.management ObjectName constructor takes domain, key and value, so the numeric key
	 * becomes the property key and the service name its value. The service is put in serviceMap
	 * before registration, and its MBeanInfo is read after it; the attribute and operation caches
	 * need the registered MBean.
	 */
	protected void addServiceObjectToCache(String svcName, int key, Object svcObj) throws Exception {
		ObjectName service = new ObjectName(myDomainName, String.valueOf(key), svcName);
		serviceMap.put(svcName, service);
		super.addServiceObjectToCache(svcName, key, svcObj);
		server.registerMBean(svcObj, service);
		MBeanInfo bi = server.getMBeanInfo(service);
		obtainServiceAttributes(bi, service, svcName);
		obtainServiceOperations(bi, svcName);
	}

	/**
	 * Load balancer class, refresh interval and target are taken once, here; the data is sent to
	 * registries later.
	 */
	protected void addBalanceableSvc(Balanceable balanceable, String svcName) {
		BalanceData balData = new BalanceData();
		balData.svcName = svcName;
		balData.loadBalancerClass = balanceable.getLoadBalancer();
		balData.refreshInterval = balanceable.getRefreshInterval();
		balData.balanceTarget = balanceable.getTarget();
		balanceNodes.add(balData);
	}

	/**
	 * Sets each balance target's enabled flag from the Registry's view of its destination, then
	 * sends an AddServicesRequest to every connection not yet marked as sent. The list lock is
	 * held while sending, so connections are neither added nor removed during the pass.
	 */
	protected void sendSvcToRegistry() throws ManagementException {
		synchronized (registryConnections) {
			BalanceData[] balData = (BalanceData[]) balanceNodes.toArray(new BalanceData[balanceNodes.size()]);
			if (RegistryFactory.isSet()) {
				Registry registry = RegistryFactory.get();
				for (int i = 0; i < balData.length; i++) {
					String dest = balData[i].balanceTarget.getDestination();
					balData[i].balanceTarget.setEnabled(registry.isDestinationEnabled(dest));
				}
			}
			String[] svcNames = (String[]) serviceMap.keySet().toArray(new String[] { });
			for (Iterator iterator = registryConnections.iterator(); iterator.hasNext();) {
				RegistryConnNode connNode = (RegistryConnNode) iterator.next();

				if (!connNode.isSvcDataSent()) {
					final RegistryRequest.AddServicesRequest req = new RegistryRequest.AddServicesRequest();
					req.balanceData = balData;
					req.services = svcNames;
					req.nodeId = connNode.getNodeId();
					req.remoteDepSvcs = (String[]) remoteDepSvcList.toArray(new String[remoteDepSvcList.size()]);

					try {
						connNode.lock();
						sendToRegistry(connNode, req, false);
						// Marked only after a successful write, so a connection whose write threw
						// IOException is tried again on a later call.
						connNode.setSvcDataSent();
					} catch (IOException e) {
						// ignore
					} finally {
						connNode.unlock();
					}
				}
			}
		}
	}

	/**
	 * sendApplyReply can return the Throwable itself, which is rethrown wrapped; request types
	 * with no local handling give null.
	 */
	protected RegistryRequest invokeLocalRequest(final RegistryRequest request) throws ManagementException {
		final Serializable rt = invokeRequest(request);
		if (rt instanceof RegistryRequest) {
			return (RegistryRequest) rt;
		}
		if (rt instanceof Throwable) {
			final Throwable e = (Throwable) rt;
			throw new ManagementException(e.getLocalizedMessage(), e);
		}
		return null;
	}

	/**
	 * Local dispatch passes a null stream to each handler, so nothing is written to a socket.
	 * Types that only arise on a registry connection return null.
	 */
	protected Serializable invokeRequest(final RegistryRequest request) throws ManagementException {

		try {
			switch (request.getRequestType().value) {
			case RegistryRequestType.applyRequestEnumValCN:
				return sendApplyReply((RegistryRequest.ApplyAttributeChangesRequest) request, null);
			case RegistryRequestType.infoRequestEnumValCN:
				return sendInfoReply((RegistryRequest.GetServiceInfoRequest) request, null);
			case RegistryRequestType.getServiceSettingsRequestEnumValCN:
				return ackGSSR((RegistryRequest.GetServiceSettingsRequest) request, null);
			case RegistryRequestType.bpmRefreshRequestEnumValCN:
				return bpmRefresh(null);
			case RegistryRequestType.invokeRequestEnumValCN:
				return sendInvokeReply((RegistryRequest.InvokeOperationRequest) request, null);

			case RegistryRequestType.initRequestEnumValCN:
			case RegistryRequestType.heartbeatRequestEnumValCN:
			case RegistryRequestType.addRemDepServiceReplyEnumValCN:
			case RegistryRequestType.queryServiceReplyEnumValCN:
			case RegistryRequestType.refreshBalanceTargetRequestEnumValCN:
			case RegistryRequestType.stopSessionsRequestEnumValCN:
			case RegistryRequestType.shutdownRequestEnumValCN:
			case RegistryRequestType.registryStopRequestEnumValCN:
				return null;

			default:
				if (log.canLogDebug()) {
					log.debug("Unexpected request type = " + request.getRequestType().value);
				}
			}
		} catch (IOException e) {
			throw new ManagementException(e.getLocalizedMessage(), e);
		}
		return null;
	}

	/**
	 * Group port -1 means there are no registries, so the command runs here at once. Otherwise a
	 * registry is asked to broadcast it, and the call retries on another connection until one send
	 * and read succeed.
	 */
	public void invokeRunnableOnAllNodes(SerializableRunnable command) throws ManagementException {

		if (groupPort == -1) {
			command.run();
		} else {
			boolean bSuccess = false;

			while (!bSuccess) {
				// no registry found.
				if (registryConnections.size() == 0) {
					throw new ManagementException(Msg.def.get(Msg.expNoRegistryConnectionsCN));
				}

				final RegistryConnNode regNode = getRegistryConnection();
				RegistryRequest.BroadcastRunnableRequest request = new RegistryRequest.BroadcastRunnableRequest();

				request.runnable = command;

				try {
					regNode.lock();
					sendToRegistry(regNode, request, true);
					regNode.getRegistryOis().readObject();
					bSuccess = true;
				} catch (final Exception e) {
					regNode.close();
					synchronized (registryConnections) {
						registryConnections.remove(regNode);
					}
				} finally {
					regNode.unlock();
				}
			}
		}

	}

	/**
	 * Announces this agent to registries by multicasting a serialized LocateRequest with host,
	 * listener port, application and node names and startup time. It repeats every
	 * REGISTRYLOCATE_DELAY milliseconds until stopped.
	 */
	private static class BroadcasterThread implements Runnable {

		private volatile boolean bRunning = true;

		private JmxRegistryAgent registryAgent;

		private Thread thread;

		BroadcasterThread(JmxRegistryAgent registryAgent) {
			this.registryAgent = registryAgent;
		}

		/**
		 * The interrupt cuts the sleep short, so the loop sees bRunning false without waiting out
		 * the full delay.
		 */
		private void stop() {
			if (bRunning) {
				bRunning = false;
				EpiThread.interrupt(thread);
			}
		}

		public void run() {
			thread = Thread.currentThread();
			if (log.canLogDebug()) {
				log.debug("BroadcasterThread started");
			}
			try {
				AppServerInfo appServerInfo = AppServerInfoFactory.get();
				//============================================================================
				//create multicast socket.
				InetAddress groupAddr = InetAddress.getByName(registryAgent.multicastHost);
				MulticastSocket multicastSocket = new MulticastSocket(registryAgent.groupPort);
				MulticastSocketConfig netConf = registryAgent.getMulticastSocketConfig();
				if (netConf != null) {
					try {
						netConf.initSocket(multicastSocket);
					} catch (IOException e) {
						multicastSocket.close();
						throw e;
					}
					if (log.canLogDebug()) {
						log.debug("The " + toString() + " has created the new MulticastSocket - "
								+ MulticastSocketConfig.displaySocket(multicastSocket));
					}
				}

				final RegistryRequest.LocateRequest request = new RegistryRequest.LocateRequest();
				request.hostName = registryAgent.getHostName();
				request.port = registryAgent.getRegistryListenerPort();
				request.appName = registryAgent.getAppName();
				request.nodeName = registryAgent.getNodeName();
				request.appserverName = appServerInfo.getAppServerName() + " " + appServerInfo.getAppServerVersion();
				request.startupTime = registryAgent.getStartupTime();
				request.epiConfiguration = appServerInfo.getConfNodeName();

				if (log.canLogInfo()) {
					log.info(" JmxRegistryAgent has created the new MulticastSocket: " + MulticastSocketConfig.displaySocket(multicastSocket));
					log.info(request.nodeName
							+ " is waiting for remote Registers on "
							+ request.hostName
							+ ":"
							+ request.port
					);
				}

				// The request does not change while the loop runs, so it is serialized once and
				// the same packet is resent each round.
				ByteArrayOutputStream baOS = new ByteArrayOutputStream();
				ObjectOutputStream oOS = new ObjectOutputStream(baOS);
				oOS.writeObject(request);
				oOS.reset();
				byte[] buf = baOS.toByteArray();
				DatagramPacket pack = new DatagramPacket(buf, buf.length, groupAddr, registryAgent.groupPort);
				//============================================================================
				try {
					while (bRunning) {
						multicastSocket.send(pack);
						try {
							// An interrupt from stop lands here; the loop condition then ends the
							// thread.
							Thread.sleep(REGISTRYLOCATE_DELAY);
						} catch (InterruptedException e) {
							e.printStackTrace(System.out);
						}
					}
				} finally {
					try {
						multicastSocket.close();
					} catch (Exception e) {

					}
				}

			} catch (IOException ie) {
				ie.printStackTrace(System.out);
				// An IOException that arrives after stop is expected and is not logged as an
				// error.
				if (bRunning) {
					if (log.canLogError()) {
						log.error(ie.getLocalizedMessage(), ie);
					}
					bRunning = false;
				}
			}
			if (log.canLogDebug()) {
				log.debug("BroadcasterThread stopped");
			}
		}

	}

	/**
	 * Accepts inbound registry connections on the agent's server socket and starts a
	 * RequestHandlerThread for each one that passes the Registry's check.
	 */
	private static class RegistryListenerThread implements Runnable {

		private volatile boolean bRunning = true;

		private JmxRegistryAgent registryAgent;

		private Thread thread;

		RegistryListenerThread(JmxRegistryAgent registryAgent) {
			this.registryAgent = registryAgent;
		}

		/**
		 * accept blocks, so stop connects once to its own server socket to wake it; with bRunning
		 * already false, run closes that socket. Closing the server socket afterwards makes any
		 * pending accept fail, which run also ignores because bRunning is false.
		 */
		private void stop() {
			if (bRunning) {
				bRunning = false;
				try {
					SocketConfig sc = registryAgent.getSocketConfig();
					Socket s = sc.createSocket(InetAddress.getLocalHost(),
							registryAgent.serverSocket.getLocalPort());
					s.close();
				} catch (IOException ie) {
					if (log.canLogDebug()) {
						log.warning(ie.getLocalizedMessage(), ie);
					}
				} finally {
					synchronized (Registry.serverSockets) {
						Registry.serverSockets.remove(registryAgent.serverSocket);
					}
					try {
						registryAgent.serverSocket.close();
					} catch (IOException ie) {
						if (log.canLogDebug()) {
							log.warning(ie.getLocalizedMessage(), ie);
						}
					}
				}
				EpiThread.interrupt(thread);
			}
		}

		public void run() {
			int serverPort = registryAgent.serverSocket.getLocalPort();
			thread = Thread.currentThread();
			if (log.canLogDebug()) {
				log.debug("RegistryListenerThread started for port " + serverPort);
			}

			SocketConfig scConf = registryAgent.getSocketConfig();
			while (bRunning) {
				try {
					// Accept connections
					Socket socket = registryAgent.serverSocket.accept();
					// A connection accepted after stop is closed at once instead of being served.
					if (bRunning) {
						scConf.initSocket(socket);
						try {
							// Connections the Registry check rejects are closed without a handler.
							if (Registry.isValidateServerSocketConnection(registryAgent.serverSocket, socket,
									"JMXRegistryAgent"))
								registryAgent.addRegistryConnection(socket);
							else
								socket.close();
						} catch (Exception ie) {
							if (log.canLogError()) {
								log.error(ie.getLocalizedMessage(), ie);
							}
							try {
								socket.close();
							} catch (IOException ce) {
								// ignore
							}
						}
					} else {
						socket.close();
					}
				} catch (IOException ie) {
					if (bRunning) {
						if (log.canLogError()) {
							log.error(ie.getLocalizedMessage(), ie);
						}
						bRunning = false;
					}
				}
			}
			if (log.canLogDebug()) {
				log.debug("RegistryListenerThread stopped for port " + serverPort);
			}
		}

	}

	/**
	 * Serves one inbound registry connection. It reads RegistryRequest objects and dispatches each
	 * by type until the stream ends, a shutdown or registry stop request arrives, or an error
	 * occurs.
	 */
	private static class RequestHandlerThread implements Runnable {

		private JmxRegistryAgent agent;
		private Socket s;
		private volatile boolean bRunning = true;
		private ObjectInputStream ois;
		private ObjectOutputStream oos;
		private Thread thread;

		private boolean bInitialized = false;

		/**
		 * The ObjectInputStream constructor reads the peer's stream header, so this blocks until
		 * the registry has created its output stream.
		 */
		private RequestHandlerThread(JmxRegistryAgent agent, Socket s) throws IOException {
			this.agent = agent;
			this.s = s;
			ois = new ObjectInputStream(s.getInputStream());
			oos = new ObjectOutputStream(s.getOutputStream());
		}

		/**
		 * With bClose, output is flushed now, but the streams and socket are closed later by a
		 * task given to EpiSessionContext.runLater with 10000, so the peer can still read what was
		 * written just before.
		 */
		private void stop(boolean bClose) {
			if (bRunning) {
				if (log.canLogDebug()) {
					log.debug("JmxRegistryAgent.RequestHandlerThread stopped for port" + s.getPort());
				}
				bRunning = false;
				EpiThread.interrupt(thread);
			}
			if (bClose) {
				final Socket closeSocket = s;
				final ObjectOutputStream closeOos = oos;
				final ObjectInputStream closeOis = ois;
				if (closeOos != null) {
					try {
						closeOos.flush();
					} catch (IOException e) {
						/* ignore */
					}
				}
				EpiSessionContext.runLater(new Runnable() {
					public void run() {
						try {
							if (closeOos != null) {
								closeOos.close();
							}
						} catch (IOException e) { /* ignore*/
						}
						try {
							if (closeOis != null) {
								closeOis.close();
							}
						} catch (IOException e) { /* ignore*/
						}
						try {
							if (closeSocket != null) {
								closeSocket.close();
							}
						} catch (IOException e) { /* ignore*/
						}
					}
				}, 10000);
			}
		}

		/**
		 * Runs the read-dispatch loop; in every case the finally block closes the connection and
		 * removes this handler from the agent's list.
		 */
		public void run() {
			int sPort = s.getPort();
			thread = Thread.currentThread();
			if (log.canLogDebug()) {
				log.debug("JmxRegistryAgent.RequestHandlerThread started for port " + sPort);
			}
			try {
				while (bRunning) {
					RegistryRequest request = agent.getRequest(ois);
					if (request == null) {
						if (log.canLogDebug()) {
							log.debug("JmxRegistryAgent connection has been lost; port=" + s.getPort());
						}
						bRunning = false;
					} else {
						if (log.canLogDebug()) {
							log.debug("JmxRegistryAgent.RequestHandler thread process request = " + request.getRequestType());
						}
						switch (request.getRequestType().value) {

						case RegistryRequestType.heartbeatRequestEnumValCN:
							break;
						case RegistryRequestType.initRequestEnumValCN:
							// The socket's remote address is filled in so that sendInitReply can
							// connect back to the registry at the port named in the request.
							synchronized (this) {
								((RegistryRequest.InitRequest) request).addr = s.getInetAddress();
								agent.sendInitReply((RegistryRequest.InitRequest) request, oos);
								bInitialized = true;
							}
							break;
						case RegistryRequestType.infoRequestEnumValCN:
							agent.sendInfoReply((RegistryRequest.GetServiceInfoRequest) request, oos);
							break;
						case RegistryRequestType.applyRequestEnumValCN:
							Serializable rt = agent.sendApplyReply((RegistryRequest.ApplyAttributeChangesRequest) request, oos);
							if (rt instanceof Throwable) {
								Throwable e = (Throwable) rt;
								if (bRunning) {
									if (log.canLogError()) {
										log.error(e.getLocalizedMessage(), e);
									}
								}
							}
							break;
						case RegistryRequestType.invokeRequestEnumValCN:
							RegistryRequest.InvokeOperationRequest invReq = (RegistryRequest.InvokeOperationRequest) request;
							invReq.agent = agent;
							invReq.oos = oos;
							invReq.isActive = true;
							// The invocation runs through EpiSessionContext.run while this thread
							// waits on the request's monitor, rechecking isActive after each wake.
							// With a max wait of 30000 ms and a wake after 10000 ms while still
							// active, the next wait is 20000 ms; once the budget reaches zero a
							// timeout ManagementException ends this handler.
							synchronized (invReq) {
								EpiSessionContext.run(invReq);
								long waitTime = agent.getMaxWaitTime();
								long start = System.currentTimeMillis();
								while (invReq.isActive()) {
									invReq.wait(waitTime);
									if (!invReq.isActive()) {
										// the request has finished.
										break;
									}
									long currTm = System.currentTimeMillis();
									waitTime = waitTime - (currTm - start);
									if (waitTime <= 0) {
										throw new ManagementException(Msg.def.get(Msg.expWaitTimeoutCN, "" + agent.getMaxWaitTime()));
									}
									start = currTm;
								}
							}
							// The error is rethrown and caught below, which ends this handler.
							if (invReq.error != null) {
								throw invReq.error;
							}
							break;

						case RegistryRequestType.getServiceSettingsRequestEnumValCN:
							agent.ackGSSR((RegistryRequest.GetServiceSettingsRequest) request, oos);
							break;
						case RegistryRequestType.addRemDepServiceReplyEnumValCN:
							ackAddRemDepSvc();
							break;
						case RegistryRequestType.queryServiceReplyEnumValCN:
							ackQSR((RegistryRequest.QueryServiceReply) request);
							break;

						case RegistryRequestType.refreshBalanceTargetRequestEnumValCN:
							acknowledgeRBTR((RegistryRequest.RefreshBalanceTargetRequest) request);
							break;

						case RegistryRequestType.stopSessionsRequestEnumValCN:
							ackStopSessions(oos);
							break;

						case RegistryRequestType.shutdownRequestEnumValCN:
							bRunning = false;
							ackShutdown((RegistryRequest.ShutdownRequest) request, oos);
							break;
						case RegistryRequestType.registryStopRequestEnumValCN:
							bRunning = false;
							break;
						case RegistryRequestType.invokeRunnableRequestEnumValCN:
							ackInvokeRunnable((RegistryRequest.InvokeRunnableRequest) request, oos);
							break;
						case RegistryRequestType.bpmRefreshRequestEnumValCN:
							agent.bpmRefresh(oos);
							break;
						default:
							if (log.canLogDebug()) {
								log.debug("Unexpected request type = " + request.getRequestType().value);
							}
						}
						// A connection must begin with an InitRequest: a first request of any
						// other type is processed and then ends the handler.
						if (!bInitialized) {
							bRunning = false;
						}
					}
				}
			} catch (Throwable se) {
				// Errors are logged only while the handler was still running and the agent is not
				// stopped, so failures caused by shutdown stay quiet.
				ServiceStatus agentSt = null;
				agentSt = agent.getStatus();
				if (bRunning && (agentSt != ServiceStatus.stoppedCN)) {
					if (log.canLogError()) {
						log.error(se.getLocalizedMessage(), se);
					}
				}
			} finally {
				stop(true);
				agent.removeRegistryConnection(this);
			}
			if (log.canLogDebug()) {
				log.debug("JmxRegistryAgent.RequestHandlerThread stopped for port " + sPort);
			}
		}

		/**
		 * The balance target is sent only when the service is balanceable and in one of the four
		 * listed statuses; in every other case the reply carries an error.
		 */
		private void acknowledgeRBTR(final RegistryRequest.RefreshBalanceTargetRequest request) throws IOException {

			RegistryRequest.RefreshBalanceTargetReply reply = new RegistryRequest.RefreshBalanceTargetReply();

			Object srvObj = agent.getServiceMap().get(request.svcName);
			if (srvObj == null) {
				reply.setMgmtException(new ManagementException(Msg.def.get(Msg.expSvcNotFoundCN, request.svcName)));
			} else if (srvObj instanceof Balanceable) {
				Balanceable balSvc = (Balanceable) srvObj;
				ServiceStatus svcStatus = balSvc.getServiceStatus();
				if ((svcStatus == ServiceStatus.activeCN)
						|| (svcStatus == ServiceStatus.active_no_schCN)
						|| (svcStatus == ServiceStatus.sch_activeCN)
						|| (svcStatus == ServiceStatus.startedCN)
				) {
					reply.balanceTarget = balSvc.getTarget();
				} else {
					reply.setMgmtException(new ManagementException(Msg.def.get(Msg.wrnBalSvcNotRunningCN, request.svcName)));
				}
			} else {
				reply.setMgmtException(new ManagementException(Msg.def.get(Msg.expSvcNotBalCN, request.svcName)));
			}

			agent.send(reply, oos);
		}

		/**
		 * Replies whether the session manager's graceful shutdown stopped every session.
		 */
		private void ackStopSessions(final ObjectOutputStream oos) throws IOException {
			RegistryRequest.StopSessionsReply reply = new RegistryRequest.StopSessionsReply();
			final SessionManager sessionManager = SessionManagerFactory.get();
			reply.bAllStopped = sessionManager.gracefulShutdown();
			agent.send(reply, oos);
		}

		/**
		 * Handlers are first marked stopped without closing, which also empties the list, so
		 * agent.stop's own stopRequestHandlers(true) finds none. This handler's streams are closed
		 * later by its own finally.
		 */
		private void ackShutdown(final RegistryRequest.ShutdownRequest request, final ObjectOutputStream oos) {
			// close all the request handlers AND stops the RequestHandlerThreads.
			agent.stopRequestHandlers(false);
			agent.stop(request.shutdownType, AppServerInfoFactory.get());

		}

		/**
		 * Wakes any thread paused in sendToRegistry.
		 */
		private void ackAddRemDepSvc() {
			synchronized (agent) {
				agent.notifyAll();
			}
		}

		/**
		 * The flag is set before notifyAll, under the same monitor, so the woken
		 * checkRemoteDependencies loop sees the answer.
		 */
		private void ackQSR(final RegistryRequest.QueryServiceReply qsr) {
			synchronized (agent) {
				agent.remoteSvcStarted = qsr.bSvcStarted;
				agent.notifyAll();
			}
		}

		/**
		 * Runs the command on this handler thread before replying; an exception from it ends the
		 * handler without a reply.
		 */
		private void ackInvokeRunnable(final RegistryRequest.InvokeRunnableRequest qsr, final ObjectOutputStream oos) throws IOException {
			qsr.runnable.run();

			// TODO: error handling
			RegistryRequest.InvokeRunnableReply reply = new RegistryRequest.InvokeRunnableReply();

			agent.send(reply, oos);
		}
	}

	/**
	 * Outbound connection from this agent to one registry, opened when that registry's InitRequest
	 * arrives. The socket header is sent before the object streams are created, and the output
	 * stream is created before the input stream, whose constructor waits for the registry's
	 * header. lock and unlock use a SyncExecutor token so that one thread at a time uses the
	 * streams.
	 */
	private static class RegistryConnNode {

		private String nodeId;
		private InetAddress addr;
		private int port;
		private Socket registrySocket;
		private ObjectOutputStream registryOos;
		private ObjectInputStream registryOis;
		private boolean svcDataSent = false;

		private SyncExecutor syncExecutor = new SyncExecutor();

		RegistryConnNode(RegistryRequest.InitRequest request, SocketConfig config) throws ManagementException {
			this(request.nodeId, request.addr, request.port, config);

		}

		RegistryConnNode(String nodeId, InetAddress addr, int port, SocketConfig config) throws ManagementException {

			this.nodeId = nodeId;
			this.addr = addr;
			this.port = port;
			try {
				registrySocket = config.createSocket(addr, port);
				Registry.sendSocketHeader(registrySocket);
				registryOos = new ObjectOutputStream(registrySocket.getOutputStream());
				registryOis = new ObjectInputStream(registrySocket.getInputStream());
			} catch (IOException e) {
				// Anything already opened is closed before the failure is reported.
				close();
				throw new ManagementException(e.getLocalizedMessage(), e);
			}
		}

		String getNodeId() {
			return nodeId;
		}

		InetAddress getAddr() {
			return addr;
		}

		int getPort() {
			return port;
		}

		Socket getRegistrySocket() {
			return registrySocket;
		}

		ObjectOutputStream getRegistryOos() {
			return registryOos;
		}

		ObjectInputStream getRegistryOis() {
			return registryOis;
		}

		void setSvcDataSent() {
			this.svcDataSent = true;
		}

		boolean isSvcDataSent() {
			return this.svcDataSent;
		}

		public void lock() throws ManagementException {
			if (log.canLogDebug()) {
				log.debug("RegistryAgent(" + getNodeId() + ") ThrdId = " + Thread.currentThread().toString() + " lock() called");
			}
			syncExecutor.acquireToken(null, false);

		}

		public void unlock() {
			if (log.canLogDebug()) {
				log.debug("RegistryAgent(" + getNodeId() + ") ThrdId = " + Thread.currentThread().toString() + " unlock() called");
			}
			syncExecutor.releaseToken(null);
		}

		/**
		 * Fields are set to null as they are closed, so a second call skips them.
		 */
		void close() {
			try {
				if (registrySocket != null) {
					registrySocket.close();
					registrySocket = null;
				}
				if (registryOos != null) {
					registryOos.close();
					registryOos = null;
				}
				if (registryOis != null) {
					registryOis.close();
					registryOis = null;
				}
			} catch (IOException e) {
			}
		}
	}
}
