/*
 * Defines the serializable messages exchanged with the registry: an abstract base with a type tag
 * and an optional failure, and one nested subclass per request or reply type. Each subclass fixes
 * its type in its constructor and carries its payload in public fields that the sender fills in
 * and the receiver reads. RegistryRedirector deserializes these from multicast datagrams and
 * writes them to the registry stream. InvokeOperationRequest can also run itself to send its reply
 * through an agent.
 */
package mellano.epi.management.services;

import mellano.epi.management.ManagementException;
import mellano.epi.management.NodeInfo;
import mellano.epi.management.ShutdownType;
import mellano.epi.management.load.BalanceData;
import mellano.epi.management.load.BalanceTarget;
import mellano.epi.util.SerializableRunnable;
import mellano.epi.util.TestUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Map;

abstract public class RegistryRequest implements Serializable
{
    /**
     * Changing any serialVersionUID here or in a nested class makes streams written with the
     * previous value fail to deserialize with InvalidClassException.
     */
    static final long	serialVersionUID	= -4482893691151115885L;

    /**
     * Set once by the constructor; RedirectorThread compares it to decide when to cast to
     * LocateRequest.
     */
    private RegistryRequestType requestType;
    /**
     * Serialized with the request, so the exception's whole cause chain must be serializable for
     * the request to be written.
     */
    private ManagementException mgmtException;
    private boolean failed;

    /**
     * Package-private, so only classes in this package can define request types.
     */
    RegistryRequest (RegistryRequestType requestType) {
        this.requestType = requestType;
        failed = false;
    }

    public RegistryRequestType getRequestType () {
        return requestType;
    }

    /**
     * Marks the request failed even for a null argument: setMgmtException(null) gives isFailed
     * true while getMgmtException returns null.
     */
    public void setMgmtException (ManagementException mgmtException) {
        this.mgmtException = mgmtException;
        failed = true;
    }

    public ManagementException getMgmtException () {
        return mgmtException;
    }

    public boolean isFailed () {
        return failed;
    }
    // ///////////////////////////Static Classes /////////////////////////////////

    static class LocateRequest extends RegistryRequest {
        static final long	serialVersionUID	= 1395866230375350532L;
        /**
         * Overwritten by RedirectorThread with the datagram's source address before the request is
         * forwarded.
         */
        public  InetAddress       addr = null;
        public  int               port;
        public  String            appName   = null;
        public  String            nodeName  = null;
        public  String            appserverName  = null;
        public  long              startupTime;
        public  String            epiConfiguration;
        public  String            hostName = null;
        public String toString() {
            // RedirectorThread uses this text as its key for logging each distinct locate request
            // once. Changing the fields shown here changes which requests count as duplicates.
            return "RegistryRequest.LocateRequest() host = " + hostName + ":" + port + " appName = " + appName + " nodeName = " + nodeName;
        }

        LocateRequest () {
            super (RegistryRequestType.locateCN);
        }
    }

    /**
     * Its toString reports registryListenerPort, not port, next to the host name.
     */
    static class InitRequest extends RegistryRequest {
        static final long	serialVersionUID	= -2901841590835841883L;
       	public  InetAddress addr = null;
        public  int    port;
        public  int    registryListenerPort;
        public  String nodeId;
        public  String appName   = null;
        public  String nodeName  = null;
        public  String appserverName  = null;
        public  long   startupTime;
        public  String epiConfiguration;
        public  String hostName = null;
        public  String  appDescription = null;
        public String toString() {
        	return "RegistryRequest.InitRequest() host = " + hostName + ":" + registryListenerPort + " appName = " + appName + " nodeName = " + nodeName;
        }

        InitRequest () {
            super(RegistryRequestType.initRequestCN);
        }
    }

    static class InitReply extends RegistryRequest {
        static final long	serialVersionUID	= -2104534899783112714L;
        public String appDescription = null;
        public String toString() {
        	return "RegistryRequest.InitReply() appDesc = " + appDescription;
        }

        InitReply () {
            super(RegistryRequestType.initReplyCN);
        }
    }

    public static class GetServiceInfoRequest extends RegistryRequest {
        static final long	serialVersionUID	= 6578853222523605124L;
        public String serviceName;
        public boolean bInternalMethods = false;
        public String toString() {
        	return "RegistryRequest.GetServiceInfoRequest() serviceName = " + serviceName;
        }

        public GetServiceInfoRequest () {
            super(RegistryRequestType.infoRequestCN);
        }
    }

    public static class GetServiceInfoReply extends RegistryRequest {
        static final long	serialVersionUID	= 6211120303752019798L;
        public ServiceAttribute[] serviceAttributes;
        public ServiceOperation[] serviceOperations;
        public String toString() {
        	return "RegistryRequest.GetServiceInfoReply()";
        }

        GetServiceInfoReply () {
            super(RegistryRequestType.infoReplyCN);
        }
    }

    public static class ApplyAttributeChangesRequest extends RegistryRequest {
        static final long	serialVersionUID	= -1451217181888009318L;
        public String serviceName;
        public ServiceAttribute[] serviceAttributes;
        public String toString() {
        	return "RegistryRequest.ApplyAttributeChangesRequest() serviceName = " + serviceName;
        }

        public ApplyAttributeChangesRequest () {
            super(RegistryRequestType.applyRequestCN);
        }
    }

    static class ApplyAttributeChangesReply extends RegistryRequest {
        static final long	serialVersionUID	= -4575356043858157822L;
        public String toString() {
        	return "RegistryRequest.ApplyAttributeChangesReply()";
        }

        ApplyAttributeChangesReply () {
            super(RegistryRequestType.applyReplyCN);
        }
    }

    /**
     * Runnable so that the receiving side can send the invoke reply on another thread. The
     * transient fields belong to that side and are not written to the stream.
     */
    public static class InvokeOperationRequest extends RegistryRequest implements Runnable   {
        static final long	serialVersionUID	= 1988117202061970443L;
        public String serviceName;
        public ServiceOperation serviceOperation;
        public boolean getObject = false;
        /**
         * Transient fields are not serialized and their initializers do not run on
         * deserialization. A received instance therefore has agent, oos and error null and
         * isActive false until they are assigned.
         */
        public transient  JmxRegistryAgent	 agent;
        public transient  ObjectOutputStream oos;
        public transient IOException error = null;
        public transient boolean isActive = true;

        public String toString() {
        	// Dereferences serviceOperation, so toString throws NullPointerException while it is
        	// unset.
        	return "RegistryRequest.InvokeOperationRequest() serviceName = " + serviceName + " method = " + serviceOperation.getName();
        }

        public InvokeOperationRequest () {
            super(RegistryRequestType.invokeRequestCN);
        }

        public boolean isActive()
        {
                // Not synchronized. A thread waiting for run can hold this object's monitor and
                // wait while this returns true; the notifyAll in run ends that wait.
                return isActive;
        }

        public void run()
        {
                try {
                        // Test hook, invoked only while TestUtil.IsInTestCN is set and before the
                        // reply is sent.
                        if(TestUtil.IsInTestCN) {
                                TestUtil.get().onRequest();
                        }
                        // Requires agent and oos to have been assigned after deserialization; the
                        // agent writes the reply for this request to oos.
                        agent.sendInvokeReply(this, this.oos);

                } catch (IOException e) {
                        // An IOException is kept in error rather than thrown, since run cannot
                        // throw checked exceptions. Unchecked exceptions still propagate after the
                        // finally block.
                        error = e;
                } finally {
                        // isActive is cleared and waiters are notified under this object's monitor
                        // on every exit. A thread in wait on this object is therefore woken on
                        // success and on failure alike.
                        synchronized(this) {
                                isActive = false;
                                notifyAll();
                        }
                }
        }//run
    }

    public static class InvokeOperationReply extends RegistryRequest {
        static final long	serialVersionUID	= -58933636864453363L;
        public String[]  operationReturn;
        /**
         * Whatever is stored here must be serializable, or writing the reply throws
         * NotSerializableException.
         */
        public Object    objectReturn;
        public String toString() {
        	return "RegistryRequest.InvokeOperationReply()";
        }

        public InvokeOperationReply () {
            super(RegistryRequestType.invokeReplyCN);
        }
    }

    /**
     * Carries no payload; RedirectorThread.stop multicasts one to wake its own receive loop.
     */
    public static class HeartbeatRequest extends RegistryRequest {
        static final long	serialVersionUID	= -730728467313956126L;

        public String toString() {
        	return "RegistryRequest.HeartbeatRequest()";
        }

        public HeartbeatRequest () {
            super(RegistryRequestType.heartbeatRequestCN);
        }
    }

    static class AddRemDepServiceRequest extends RegistryRequest {
        static final long	serialVersionUID	= 7375579579557818771L;
        public String svcName;
        public String nodeId;
        public boolean remoteDep;

        public String toString() {
        	return "RegistryRequest.AddRemDepServiceRequest()";
        }

        AddRemDepServiceRequest() {
            super(RegistryRequestType.addRemDepServiceRequestCN);
        }
    }

    static class AddRemDepServiceReply extends RegistryRequest {
        static final long	serialVersionUID	= 8869556029060209881L;
        public String toString() {
        	return "RegistryRequest.AddRemDepServiceReply()";
        }

        AddRemDepServiceReply () {
            super(RegistryRequestType.addRemDepServiceReplyCN);
        }
    }

    static class QueryServiceRequest extends RegistryRequest {
        static final long	serialVersionUID	= -399422376967484909L;
        public String svcName;
        public String nodeId;

        public String toString() {
        	return "RegistryRequest.QueryServiceRequest()";
        }

        QueryServiceRequest() {
            super(RegistryRequestType.queryServiceRequestCN);
        }
    }

    static class QueryServiceReply extends RegistryRequest {
        static final long	serialVersionUID	= -4859371397526564215L;
        public boolean bSvcStarted;
        public String toString() {
        	return "RegistryRequest.QueryServiceReply()";
        }

        QueryServiceReply () {
            super(RegistryRequestType.queryServiceReplyCN);
        }
    }

    static class AddServicesRequest extends RegistryRequest {
        static final long	serialVersionUID	= 1235865434936756145L;
        public String[]  services;
        public String nodeId;
        public String[] remoteDepSvcs;
        public BalanceData[] balanceData;
        public String toString() {
        	return "RegistryRequest.AddServicesRequest()";
        }

        AddServicesRequest () {
            super(RegistryRequestType.addServicesRequestCN);
        }
    }

    static class RefreshBalanceTargetRequest extends RegistryRequest {
        static final long	serialVersionUID	= 1425775714371977768L;
        public String svcName;
        public String toString() {
        	return "RegistryRequest.RefreshBalanceTargetRequest()";
        }

        RefreshBalanceTargetRequest() {
            super(RegistryRequestType.refreshBalanceTargetRequestCN);
        }
    }

    static class RefreshBalanceTargetReply extends RegistryRequest {
        static final long	serialVersionUID	= 8046883960601551008L;
        public BalanceTarget balanceTarget;
        public String toString() {
        	return "RegistryRequest.RefreshBalanceTargetReply()";
        }

        RefreshBalanceTargetReply() {
            super(RegistryRequestType.refreshBalanceTargetReplyCN);
        }
    }

    static class StopSessionsRequest extends RegistryRequest {
        static final long	serialVersionUID	= 809538801730099106L;
        public int timeout;
        public String toString() {
        	return "RegistryRequest.StopSessionsRequest()";
        }

        StopSessionsRequest() {
            super(RegistryRequestType.stopSessionsRequestCN);
        }
    }

    static class StopSessionsReply extends RegistryRequest {
        static final long	serialVersionUID	= -7920638809726467880L;
        public boolean  bAllStopped = false;
        public String toString() {
        	return "RegistryRequest.StopSessionsRequest()";
        }

        StopSessionsReply() {
            super(RegistryRequestType.stopSessionsReplyCN);
        }
    }

    static class ShutdownRequest extends RegistryRequest {
        static final long	serialVersionUID	= 8562639902832062338L;
       	public ShutdownType shutdownType;
        public String toString() {
        	return "RegistryRequest.ShutdownRequest()";
        }

        ShutdownRequest() {
            super(RegistryRequestType.shutdownRequestCN);
        }
    }

    static class ShutdownReply extends RegistryRequest {
        static final long	serialVersionUID	= 5771855951255258339L;
        public String nodeId;
        public String toString() {
        	return "RegistryRequest.ShutdownRequest()";
        }

        ShutdownReply() {
            super(RegistryRequestType.shutdownReplyCN);
        }
    }

    static class RegistryStopRequest extends RegistryRequest {
        static final long	serialVersionUID	= -1827695756736149759L;
       	public int timeout;
        public String toString() {
        	return "RegistryRequest.RegistryStopRequest()";
        }

        RegistryStopRequest() {
            super(RegistryRequestType.registryStopRequestCN);
        }
    }

    static class BpmRefreshRequest extends RegistryRequest {
        static final long	serialVersionUID	= 8647800389841171811L;

    	public String toString() {
            return "RegistryRequest.BpmRefreshRequest()";
        }

        BpmRefreshRequest() {
            super(RegistryRequestType.bpmRefreshRequestCN);
        }
    }

    static class BpmRefreshReply extends RegistryRequest {
        static final long	serialVersionUID	= -4752745738985206494L;
        public String response;
        public String toString() {
        	return "RegistryRequest.BpmRefreshReply()";
        }

        BpmRefreshReply() {
            super(RegistryRequestType.bpmRefreshReplyCN);
        }
    }

    public static class GetServiceSettingsRequest extends RegistryRequest {
		static final long	serialVersionUID	= 7165800890136912805L;
		public String serviceName;
        public String toString() {
            return "RegistryRequest.GetServiceSettingsRequest() serviceName = " + serviceName;
        }

        public GetServiceSettingsRequest () {
            super(RegistryRequestType.getServiceSettingsRequestCN);
        }
    }

    public static class GetServiceSettingsReply extends RegistryRequest {
		static final long	serialVersionUID	= -1147266887483399448L;
		/**
		 * A raw Map, so every key and value must be serializable for the reply to be written.
		 */
		public Map initialSettings;
        public String toString() {
            return "RegistryRequest.GetServiceSettingsReply()";
        }

        GetServiceSettingsReply () {
            super(RegistryRequestType.getServiceSettingsReplyCN);
        }
    }

    /**
     * Defines no toString, so logging it prints the default class name and hash code.
     */
    public static class BroadcastRunnableRequest extends RegistryRequest {
        static final long	serialVersionUID	= 1L;
        /**
         * The runnable is serialized with the request, together with any state it holds.
         */
        public SerializableRunnable runnable;
        BroadcastRunnableRequest () {
            super(RegistryRequestType.broadcastRunnableRequestCN);
        }
    }

    public static class BroadcastRunnableReply extends RegistryRequest {
        static final long	serialVersionUID	= 1L;
        public Object reply;
        BroadcastRunnableReply () {
            super(RegistryRequestType.broadcastRunnableReplyCN);
        }
    }

    public static class InvokeRunnableRequest extends RegistryRequest {
        static final long	serialVersionUID	= 1L;
        public SerializableRunnable runnable;
        InvokeRunnableRequest () {
            super(RegistryRequestType.invokeRunnableRequestCN);
        }
    }

    public static class InvokeRunnableReply extends RegistryRequest {
        static final long	serialVersionUID	= 1L;
        public Object reply;
        InvokeRunnableReply () {
            super(RegistryRequestType.invokeRunnableReplyCN);
        }
    }

    static class GetNodesRequest extends RegistryRequest {
        static final long	serialVersionUID	= 1L;
        /**
         * A Class is written as a descriptor and resolved by the reader, so the named class must
         * be loadable on the receiving side.
         */
        public Class nodeInfoCls;
        public String sessInfoCls;
        public String toString() {
        	return "RegistryRequest.GetNodesRequest()";
        }

        GetNodesRequest() {
            super(RegistryRequestType.getNodesRequestCN);
        }
    }

    static class GetNodesReply extends RegistryRequest {
        static final long	serialVersionUID	= 1L;
        public NodeInfo[] allNodes;
        public String toString() {
            return "RegistryRequest.GetNodesReply()";
        }

        GetNodesReply () {
            super(RegistryRequestType.getNodesReplyCN);
        }
    }
    
}
