/*
 * Listens on a multicast group for serialized registry requests and relays each one over a TCP
 * object stream to a registry host. The constructor reads ports, hosts and mode from the settings
 * map and resolves socket configs by the NetConfig id. It opens the multicast and registry sockets
 * only when not in local mode. start launches a RedirectorThread on the open multicast socket,
 * which reads datagrams, filters and deserializes them, stamps locate requests with the sender
 * address and hands each to forwardRequest. shutdown stops that thread, which wakes it with a
 * heartbeat datagram, then closes both sockets.
 */
package mellano.epi.management.services;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ManagementException;
import mellano.epi.management.ManagementRuntimeException;
import mellano.epi.management.ServiceableCls;
import mellano.epi.net.MulticastSocketConfig;
import mellano.epi.net.SocketConfig;
import mellano.epi.net.SocketManager;
import mellano.epi.net.SocketManagerFactory;
import mellano.epi.session.EpiThread;
import mellano.epi.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistryRedirector extends ServiceableCls implements RegistryRedirectorMBean
{
    /**
     * Keys for the constructor's settings map. groupPort and httpPort must map to Integer,
     * localMode to Boolean and the host keys to String, or the casts throw ClassCastException.
     */
    public static final String groupPortTagCN = "groupPort";
    public static final String redirectorPortTagCN = "httpPort";
    public static final String localModeTagCN = "localMode";
    public static final String registryHostTagCN = "registryHost";
    public static final String multicastHostTagCN = "multicastHost";

    /**
     * Shared by every instance and by RedirectorThread; reloadLog can replace it at any time.
     */
    private static Log log;
    /**
     * This is the group address that the multicast socket joins and that RedirectorThread.stop
     * sends to. It is replaced by a non-blank multicastHost setting only outside local mode.
     */
    private String multicastGroup;
    private String registryHostName;
    private int registryPortNum;
    /**
     * Non-null only when the constructor joined the group; start uses that as its signal to launch
     * the listener thread.
     */
    private MulticastSocket multicastSocket;
    private Socket registrySocket;
    private ObjectOutputStream registryOOS;
    private RedirectorThread redirThrd;
    /**
     * Stays -1 in local mode, and a groupPort setting of -1 itself forces local mode.
     */
    private int groupPortNum;
    private boolean blocalMode;
    protected SocketConfig socketConfig;
    protected MulticastSocketConfig multicastSocketConfig;

    public int getGroupPort() {
        return groupPortNum;
    }
    public String getMulticastHost() {
    	return multicastGroup;
    }
    public int getRedirectorPort() {
        return registryPortNum;
    }
    public String getRegistryHost() {
        return registryHostName;
    }

    public boolean isLocalMode() {
        return blocalMode;
    }

    // /////////////////////////// Construction //////////////////////////////////
    public RegistryRedirector (HashMap initialSettings) throws ManagementException {
        super(initialSettings);
        multicastGroup = "234.123.234.1"; // default Multicast Address
        registryHostName = null;
        multicastSocket = null;
        registrySocket = null;
        registryOOS = null;
        redirThrd = null;
        groupPortNum = -1;
        blocalMode = false;
        socketConfig = null;
        multicastSocketConfig = null;

        // groupPort is required even in local mode, where its value is then ignored.
        Integer tempInt = (Integer)initialSettings.get(groupPortTagCN);
        if (tempInt == null) {
            throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "RegistryRedirector.groupPort"));
        }

        String tempStr = (String)initialSettings.get(multicastHostTagCN);
        Boolean tempBool = (Boolean) initialSettings.get(localModeTagCN);
        if (tempBool != null)
        	blocalMode = tempBool.booleanValue();
        // Outside local mode the group port is taken and may switch local mode on. For example,
        // groupPort -1 with localMode absent leaves blocalMode true and groupPortNum -1, so no
        // socket is opened and start does nothing.
        if(!blocalMode) {
        	groupPortNum = tempInt.intValue();
        	if(groupPortNum == -1) blocalMode = true;
            if (tempStr != null) {
            	// A blank or whitespace-only multicastHost keeps the default group address.
            	tempStr = tempStr.trim();
            	if (tempStr.length() > 0) multicastGroup = tempStr;
            }
        }
        // set Redirector Port- if not Internal
        if (!internalRedirector()) {
	        // internalRedirector is called from this constructor, so a subclass override runs
	        // before that subclass's own field initializers.
	        tempInt = (Integer)initialSettings.get(redirectorPortTagCN);
	        if (tempInt == null) {
	            throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "RegistryRedirector.redirectorPort"));
	        }
	        registryPortNum = tempInt.intValue();
        	// Port and host are both checked before any socket is opened, so a missing value fails
        	// with ManagementException and nothing has to be closed.
        	registryHostName = (String)initialSettings.get(registryHostTagCN);
	        if (registryHostName == null) {
	            throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "RegistryRedirector.registryHost"));
	        }
        }

        // The NetConfig id may be null; it is passed to the socket manager as is.
        String netConfigId = (String)initialSettings.get("NetConfig");

        // set socket config
        SocketManager sm = SocketManagerFactory.get();
        socketConfig = sm.getSocketConfig(netConfigId);
        multicastSocketConfig = sm.getMulticastSocketConfig(netConfigId);

        // create sockets for connecting to the Registry as well as the multicast
        // socket for listening
        if(!blocalMode && groupPortNum != -1) {
        	// Reached only outside local mode, so in local mode multicastSocket stays null and
        	// start launches no thread.
        	try {
	            multicastSocket = new MulticastSocket(groupPortNum);
	            // Options from the multicast config are applied before the group is joined.
	            if (multicastSocketConfig != null)
	                multicastSocketConfig.initSocket(multicastSocket);
	            if (log.canLogDebug()) {
	                log.debug("The " + this.toString() +
	                          " has created the new MulticastSocket - "  + MulticastSocketConfig.displaySocket(multicastSocket));
	            }
                multicastSocket.joinGroup(InetAddress.getByName(multicastGroup));

	            // registryHostName is null here only when internalRedirector returns true; then no
	            // registry socket or stream is opened.
	            if (registryHostName != null) {
		            registrySocket = socketConfig.createSocket(registryHostName, registryPortNum);
		            registryOOS = new ObjectOutputStream(registrySocket.getOutputStream());
	            }
        	} catch (Throwable ie) {
        		// Any failure, such as an unknown group host or a refused registry connection,
        		// closes the multicast socket so the group port is released before the error is
        		// rethrown.
        		if (multicastSocket != null) multicastSocket.close();
        		ie.printStackTrace ();
        		throw new ManagementException(ie.toString(), ie);
        	}
        }
    }//ctor

    static {
        // Runs once when the class is initialized, before any instance exists, so log is set
        // before the constructor uses it.
        reloadLog ();
    }//static

    public String getNetConfigId () {
        // Prefers the TCP socket config's id and falls back to the multicast config's; the result
        // is null when neither config exists or both ids are null.
        String id = null;
        if (socketConfig != null)
            id = socketConfig.getId();
        if (id == null && multicastSocketConfig != null)
            id = multicastSocketConfig.getId();
        return id;
    }

    public SocketConfig getSocketConfig () {
        return socketConfig;
    }

    public MulticastSocketConfig getMulticastSocketConfig () {
        return multicastSocketConfig;
    }

    // /////////////////////////// Methods from base /////////////////////////////////
    protected void start () {
        if (log.canLogDebug()) {
            log.debug("RegistryRedirector.start()");
        }
        // Nothing starts in local mode or when the constructor opened no multicast socket.
        if(multicastSocket != null) initRedir();
    }//start

    protected void shutdown () {
        if (log.canLogDebug()) {
            log.debug("RegistryRedirector.shutdown()");
        }
        // The thread is stopped before the multicast socket is closed. bRunning is therefore
        // already false when the blocked receive fails, and run exits without logging an error.
        if(redirThrd != null) redirThrd.stop();
        if(multicastSocket != null) multicastSocket.close();
        if(registrySocket != null) {
            try {
                // A close failure is rethrown unchecked after the multicast socket has already
                // been closed.
                registrySocket.close();
            }
            catch (IOException ie) {
                throw new ManagementRuntimeException(ie.toString(), ie);
            }
        }
    }//shutdown

    // /////////////////////////// Methods for subclasses /////////////////////////////////
    protected boolean autostartRedirectorSupported () {
        // When a subclass returns false, start leaves the multicast socket open but nothing reads
        // from it.
        return true;
    }

    protected void forwardRequest (final RegistryRequest request) throws ManagementException {
        try {
            // Requires registryOOS, which exists only when the constructor opened the registry
            // connection. It is called from RedirectorThread.run, so a thrown ManagementException
            // ends that thread's loop.
            registryOOS.writeObject (request);
            // reset clears the stream's handle table after each write. The next request is then
            // written in full rather than as a back-reference, and the table does not grow with
            // every request.
            registryOOS.reset();
        } catch (IOException ie) {
            throw new ManagementException(ie.toString(), ie);
        }
    }
    protected boolean internalRedirector () {
        // A subclass returning true skips the httpPort and registryHost settings and gets no
        // registry connection.
        return false;
    }
    // ///////////////////////////  Other private stuff //////////////////////////////////
    static void reloadLog() {
      // Replaces the shared logger with the one the current log manager returns for this class.
      log = LogManagerFactory.get().find(RegistryRedirector.class);
    }

    private void initRedir() {
        // The listener runs on a new Thread, which inherits daemon status from the caller of
        // start. It ends when stop is called or when receiving or forwarding throws.
        if (autostartRedirectorSupported()) {
            redirThrd = new RedirectorThread(this, multicastSocket, multicastSocketConfig);
            Thread thrd = new Thread(redirThrd);
            thrd.start();
        }
    }

    /**
     * Reads datagrams from the redirector's multicast socket and forwards each decoded request;
     * one instance is created per started redirector.
     */
    private static class RedirectorThread implements Runnable{
        private RegistryRedirector redirector;
        private MulticastSocket multicastSocket;
        private MulticastSocketConfig netConf;
        /**
         * volatile, so the flag that stop clears on another thread is seen by the loop in run.
         */
        private volatile boolean bRunning = true;
        /**
         * Set by run to its own thread so that stop can interrupt it; it stays null if stop runs
         * before run has started.
         */
        private Thread thread;
        /**
         * Static, so the texts of locate requests already logged at info are shared by every
         * RedirectorThread and kept for the life of the class.
         */
        static CopyOnWriteArrayList locateRequest = new CopyOnWriteArrayList();

        // ///////////////////////////Create///////////////////////////////////
        public RedirectorThread (RegistryRedirector redirector, MulticastSocket ms, MulticastSocketConfig config) {
            this.redirector = redirector;
            this.netConf = config;
            this.multicastSocket = ms;
        }

        public void stop () {
            if (log.canLogDebug()) {
                log.debug("RegistryRedirector.RedirectorThread.stop()");
            }
            bRunning = false;
            // The heartbeat datagram sent below gives the receive blocked in run a packet to
            // return with, after which the loop sees bRunning false.
            EpiThread.interrupt(thread);
            MulticastSocket sendSocket = null;
            try {
                InetAddress groupAddr = InetAddress.getByName(redirector.multicastGroup);
                // A separate socket on the group port sends the wakeup; it is built from the
                // multicast config when one exists.
                sendSocket = netConf != null ? netConf.createSocket(redirector.groupPortNum) : new MulticastSocket(redirector.groupPortNum);
                RegistryRequest.HeartbeatRequest	request = new RegistryRequest.HeartbeatRequest();

                ByteArrayOutputStream baOS = new ByteArrayOutputStream();
                // The heartbeat is serialized into the same Java serialization form that run
                // decodes, so it travels the same path as real requests.
                ObjectOutputStream oOS = new ObjectOutputStream(baOS);
                oOS.writeObject(request);
                oOS.reset();
                byte [] buf = baOS.toByteArray();
                DatagramPacket pack = new DatagramPacket(buf, buf.length, groupAddr, redirector.groupPortNum);
                // Send failures are ignored; run then ends only when shutdown closes the multicast
                // socket and receive throws. The wakeup socket is closed on every path.
                sendSocket.send(pack);
            }
            catch (IOException e) {}
            finally {
                if (sendSocket != null) sendSocket.close();
            }
        }

        // ///////////////////////////Implementation///////////////////////////////////
        public void run() {
            if (log.canLogDebug()) {
                log.debug("RegistryRedirector.RedirectorThread started");
            }
            this.thread = Thread.currentThread();
            RegistryRequest request;

            try {
                while (bRunning) {
                    // A fresh 4096-byte buffer per datagram. A longer datagram is truncated to the
                    // buffer by receive, then fails to deserialize and is skipped.
                    byte [] buf = new byte[4096];
                    DatagramPacket pack = new DatagramPacket(buf, buf.length);
                    // receive may throw IOException
                    multicastSocket.receive(pack);
                    // de-serialize request
                    try {
                        // Only the first getLength bytes hold this datagram, so the stream is
                        // bounded to them.
                        ObjectInputStream oIS = new ObjectInputStream (new ByteArrayInputStream(pack.getData(), 0, pack.getLength()));
                        // The filter is set before readObject, so a class it refuses makes
                        // readObject throw and the datagram is skipped.
                        oIS.setObjectInputFilter(IoUtil.serialFilterCN);
                        request = (RegistryRequest)oIS.readObject();
                    } catch (Exception e) {
                        continue; // not a request (or of a refused class): the datagram is skipped, the next ones are still read
                    }
                    // Rechecked after the blocking receive, so a datagram arriving after stop,
                    // such as stop's own heartbeat, is dropped instead of forwarded.
                    if (bRunning) {
                        if (log.canLogDebug()) {
                            log.debug("RegistryRedirector.RedirectorThread.run() received request: " + request.toString());
                        }
                        // For a locate request, the packet's source address overwrites any addr
                        // the sender put in the request.
                        if(request.getRequestType() == RegistryRequestType.locateCN) {
                        	((RegistryRequest.LocateRequest)request).addr = pack.getAddress();
                        	if (log.canLogInfo()) {
                                String reqStr = request.toString();
                        	    // Deduplicates on LocateRequest.toString (host, port, appName,
                        	    // nodeName), so each distinct combination is logged at info once.
                        	    // The list is filled only while info logging is on.
                        	    if(!locateRequest.contains(reqStr)) {
                                    log.info("RegistryRedirector.RedirectorThread.run() received request: " + reqStr);
                                    locateRequest.add(reqStr);
                        	    }
                        	}
                        }
                        // A ManagementException from forwarding leaves the loop through the outer
                        // catch and ends the thread.
                        redirector.forwardRequest (request);
                    } // if(bRunning)
                } // while
            } catch (Exception e) {
                // Errors are logged only while running; exceptions caused by stop and by the
                // socket close during shutdown stay silent.
                if (bRunning && (log.canLogError())) {
                    log.error (e.getLocalizedMessage(), e); 
                }
            }
            if (log.canLogDebug()) {
                log.debug("RegistryRedirector.RedirectorThread stopped");
            }
        }
    }

}//class
