/*
 * Starts and stops the management services of an application. A constructor obtains a ConfReader,
 * either given or chosen from the file name or the active config type, registers itself as the
 * single Bootstrap in BootstrapFactory, and resolves the config URL. startServices then loads the
 * configuration, builds the service settings list with an internal shutdown service first, creates
 * a plain or JMX RegistryAgent and initializes it. The resulting StartupStatus is stored under the
 * Bootstrap.class monitor, which also wakes threads blocked in isStarted(true). stopServices sets
 * the shutdown flag and delegates to the agent or, lacking one, to the app server.
 */
package mellano.epi.management;

import mellano.epi.appserver.AppServerInfo;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.appserver.SimpleAppServerInfo;
import mellano.epi.configuration.ApmAppConfig;
import mellano.epi.configuration.AppConfig;
import mellano.epi.configuration.AscAppConfig;
import mellano.epi.configuration.ConfigType;
import mellano.epi.configuration.processor.ApmConfigManagerFactory;
import mellano.epi.configuration.processor.AscConfReader;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogLevel;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.services.JmxRegistryAgent;
import mellano.epi.management.services.RegistryAgent;
import mellano.epi.util.StringUtil;
import mellano.epi.util.TestUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

/**
 * Bootstrap of all Epi-management services,
 * or appconfig services
 *
 * Creates configReader (parsing xmlConf),
 * then creates registry and initiates all its services.
 */

public class Bootstrap {

    /**
     * Node name given through setNodeName; it may contain the ${NodeName} macro, which
     * computeFinalNodeName replaces with the app server's node name at start.
     */
    private String m_AppSpecifiedNodeName;
    /**
     * Static, so it must be set through setDeploymentName before a constructor runs; it is passed
     * to every AppConfig built in getDefaultConfReader and setXmlConfigUrl.
     */
    private static String s_OverriddenDeploymentName;
    private static final String NODE_NAME_MACRO_TEXT = "${NodeName}";

    /**
     * Set true by stopServices and reset false by setStarted; volatile so isInShutdown can read it
     * without taking the class lock.
     */
    private static volatile boolean startedShutdown = false;
    /**
     * Interval used by isStarted(true) both as the wait timeout and as the spacing of its progress
     * messages; zero or less means wait without a timeout and without logging.
     */
    private static int m_isStartedLogWaitSec = 300; // 5 minutes by default
    /**
     * Static boot timestamps; only startServicesFromConfig sets the start and markEndBootTime the
     * end, whose difference is logged.
     */
    private static long startBootTime;
    private static long endBootTime;
    /**
     * Collects errors reported from other threads by addStartupError during startup; set to null
     * once startup succeeds, after which further reports are ignored.
     */
    private StringBuffer m_OtherThreadStartupErrors = new StringBuffer();

    /**
     * Only consulted for client startup, and only when isUseJmxSetExplicitly is true; server
     * startup always uses the JMX agent.
     */
    private boolean useJmx = true;
    private boolean isUseJmxSetExplicitly = false;
    private RegistryAgent agent;
    private ConfReader confReader;
    /**
     * Stays null until a startup attempt has finished; a non-null value is what isStarted waits
     * for, and setStarted refuses to replace it.
     */
    private StartupStatus isStarted = null;
    private String xmlConfigUrl;
    /**
     * AppConfig supplied to a constructor, or created in setXmlConfigUrl when no URL was given.
     */
    private AppConfig m_apmConfigObj = null;
    private AppServerInfo appServer;
    private final static String fileNameCN = "appConfig.xml";
    private final static String appConfigCustomUrlCN = "classpath:/" + fileNameCN; 

    private static final Log log
        = LogManagerCls.findLog(Bootstrap.class);

    private boolean bAutoStartSvcs = true;
    
    // no args constructor
    public Bootstrap() throws ManagementException {

        // The reader type comes from the active config type in the classpath appConfig.xml, and
        // the URL is later taken from the AppConfig.
        init(getDefaultConfReader(),null);
    }

    //  constructor with one arg: location of xml config file
    public Bootstrap(String xmlConfigUrl) throws ManagementException {

        // A URL ending in ".conf" selects AscConfReader, any other ConfReader_2_0; null falls back
        // to the no-argument choice.
        init(getDefaultConfReader(xmlConfigUrl),xmlConfigUrl);
    }

    //  constructor with two args: ConfReader and xml config file location
    public Bootstrap(ConfReader reader, String xmlConfigUrl) throws ManagementException {

        init(reader, xmlConfigUrl);
    }

    // a test constructor with one arg: configReaderObj
    public Bootstrap(ConfReader reader) throws ManagementException {

        init(reader,null);
    }

    /**
     * An ascCN active type gets an AscConfReader, every other type a ConfReader_2_0.
     */
    public Bootstrap(AppConfig configObj) throws ManagementException {
        this(configObj, configObj.getActiveConfigType() == ConfigType.ascCN ? 
                new AscConfReader() : new ConfReader_2_0());
    }

    public Bootstrap(AppConfig configObj, ConfReader reader) throws ManagementException {

        // Assigned before init so that setXmlConfigUrl reuses this AppConfig instead of building
        // one from the classpath file.
        m_apmConfigObj = configObj;
        init(reader, null);
    }
    

    // a test constructor with one arg: an array of service settings maps
    // usable in test mode only
    public Bootstrap(HashMap[] services) throws ManagementException {

        // Test-only path: it skips init and the configuration file, and builds the registry
        // directly from the given setting maps.
        if (!TestUtil.IsInTestCN) {
            throw new UnsupportedOperationException();
        }
        try {
            // Registers an app server with empty settings; this fails if an AppServerInfo
            // singleton is already set.
            AppServerInfoFactory.set(new SimpleAppServerInfo(Collections.EMPTY_MAP));
        } catch (SingletonAlreadySetException e) {
            throw new ManagementException(e.getLocalizedMessage(), e);
        }
        appServer = AppServerInfoFactory.get();
        // A null requested name means the node name is simply the app server's.
        String nodeName = computeFinalNodeName(null, appServer);

        ArrayList settingsAr = new ArrayList();
        // The shutdown service is placed first, ahead of the caller's settings, as in
        // startServicesFromConfig.
        settingsAr.add(createInvisibleService());
        settingsAr.addAll(Arrays.asList(services));

        this.agent = new RegistryAgent("test", settingsAr, "test", nodeName);

        StartupStatus startupStatus = new StartupStatus("test");
        try {
            startupStatus = agent.init(null);
            // Unlike startServicesFromConfig, errors from other threads fail startup here whether
            // or not the agent reported success.
            if (m_OtherThreadStartupErrors.length() > 0) {
                throw new EpiIllegalStateException(Msg.def.get(Msg.expOtherThreadFailureCN, m_OtherThreadStartupErrors.toString()));
            }
            if (startupStatus.getSuccessStatus()) {
                m_OtherThreadStartupErrors = null;
                markEndBootTime();
            }
        } catch (Throwable any) {
                // The resolver, when present, decides the shutdown type recorded for the failure;
                // otherwise graceful is used, and the error is rethrown as a ManagementException.
                ManagementResolver mr = agent.getManagementResolver();
                ShutdownType st = ShutdownType.gracefulCN;
                if (mr != null )
                    st = mr.onStartupFailure(null, null, any);
                startupStatus.failStartup(any, st);
                if (any instanceof ManagementException) {
                    throw (ManagementException) any;
                }
                else {
                    throw new ManagementException(any.getLocalizedMessage(), any);
                }
        } finally {
                // Runs on success and failure alike: registers this instance and records the
                // status so waiting threads are released.
                try {
                    BootstrapFactory.set(this);
                } catch (SingletonAlreadySetException e) {
                    throw new ManagementException(e.getLocalizedMessage(), e);
                }

                setStarted(startupStatus);
        }
    }

    public static void addStartupError(String err) {

        // BootstrapFactory.get throws when no Bootstrap has been registered; once startup has
        // succeeded the buffer is null and the error is dropped.
        StringBuffer buf = BootstrapFactory.get().m_OtherThreadStartupErrors;
        if (buf == null) {
            return;
        }
        // A separator line goes between reports, so two errors "a" and "b" read "a", separator,
        // "b".
        if (buf.length() > 0)
            buf.append("\n\n===============================================================================\n\n");
        buf.append(err);
    }


    // switch the JMX mode of operation. By default JMX is on
    public void setUseJmx(boolean doUseJmx) {

        // Marks the choice as explicit; only then does startServicesFromConfig honour it for
        // client startup.
        this.useJmx = doUseJmx;
        isUseJmxSetExplicitly = true;
    }

    // entry point to Application Services mode
    public static void main(String[] args) {

        // get url of appconfig xml file
        String configUrl = null;
        // Scans for "-url"; the value after the last "-url" wins, and a missing or empty value
        // leaves null, which selects the default reader and URL.
        for (int x = 0; x<args.length; x++){
            if (args[x].compareTo("-url") == 0) {
                if ((x+1) >= args.length)
                    configUrl = null;
                else if (args[x+1].length() <= 0)
                    configUrl = null;
                else
                    configUrl = args[x+1];
            }
        }
        try {
            Bootstrap bs = new Bootstrap(configUrl);
            bs.startServices();
        }
        catch(ManagementException e) {
            // Failures are only logged; main returns normally and does not exit with an error
            // status.
            if (log.canLogError())
                log.error(Msg.def.get(Msg.errStartAppCN), e);
        }
    }

    public static boolean isInShutdown() {
        return startedShutdown;
    }

    public void stopServices(){
        // Deprecated entry point: logs a warning and stops with the application shutdown type.
        if (log.canLogWarning())
            log.warning(Msg.def.get(Msg.warningDeprecatedMethodCN, mellano.epi.management.Bootstrap.class.getName() + "::" + "stopServices()"));
        stopServices(ShutdownType.applicationCN);
    }

    public void stopServices(ShutdownType shutdownType) {

        if (log.canLogInfo()) {
            log.info(Msg.def.get(Msg.staShuttingDownServicesCN));
        }

        try {
            // Does nothing when no startup status was ever recorded.
            if (isStarted != null) {
                synchronized(Bootstrap.class) {
                    startedShutdown = true;
                }
                // A null type means the one recorded in the startup status, for example the type
                // chosen by the resolver on failure.
                if (shutdownType == null)
                    shutdownType = isStarted.getShutdownType();


                // The agent receives the app server so it can shut it down; with no agent only the
                // app server is de-initialised.
                if (agent != null) {
                    agent.stop(shutdownType, appServer);
                }
                else {
                    if (appServer != null)
                        appServer.deInit();
                }
            }
        }
        catch (Throwable err) {

            // Errors during shutdown are logged and printed but not rethrown, so callers always
            // return normally.
            if (log.canLogFatal()) {
                log.fatal(err.getLocalizedMessage(), err);
            }
            err.printStackTrace();
        }
    }

    public void startClientServices() throws ManagementException{
            // Client mode names the app server "Generic" and uses the non-JMX agent unless
            // setUseJmx was called.
            confReader.setAppServerName("Generic");
            startServicesFromConfig(null, true);
    }

    public void stopClientServices() {
            stopServices(ShutdownType.applicationCN);
    }

    public void startServices() throws ManagementException {

        startServices(null);
    }

    /**
     * startServicesFromConfig throws when startup throws, so the status check below only handles a
     * failed status that agent.init returned without throwing.
     */
    public void startServices(SessionContext sessCtx) throws ManagementException {
            	
        	startServicesFromConfig(sessCtx, false);

               StartupStatus startupSts = isStarted;
                if (startupSts != null && !startupSts.getSuccessStatus()) { // Failed with possible stop
                    ShutdownType shutdownTp = startupSts.getShutdownType();
	            // A failed startup whose shutdown type is neither none nor noop is stopped with
	            // that type; otherwise its error is only logged and printed.
	            if (shutdownTp != ShutdownType.noneCN && shutdownTp != ShutdownType.noopCN) {
					stopServices(shutdownTp);
	            }
	            else {
                                Throwable err = startupSts.getError();
	                        if (log.canLogFatal())
	                            log.fatal(err.getLocalizedMessage(), err);
				err.printStackTrace();
	            }
        }
    }


    public String getAppConfigUrl() {

        return this.xmlConfigUrl;
    }

    public RegistryAgent getAgent() {

        return agent;
    }

    /**
     * Returns null before a start method or the test constructor has created the agent.
     */
    public ManagementResolver getManagementResolver() {
        if (agent != null)
            return agent.getManagementResolver();

        return null;
    }


    /**
     * This and the next two getters delegate to the agent and so require that a start method has
     * already created it.
     */
    public final String getAppName() {
	return agent.getAppName();
    }

    public String getNodeName() {

        return agent.getNodeName();
    }


    public List getServices() {

        return agent.getServices();
    }

    public static void setIsStartedLogWaitSec(int waitTimeInSeconds) {
        m_isStartedLogWaitSec = waitTimeInSeconds;
    }

    /**
     * Returns true after a successful startup, throws EpiIllegalStateException for a recorded
     * failure that carries an error, and returns false when startup has not finished and bWait is
     * false, or the failure has no error. Waiting happens on the Bootstrap.class monitor, which
     * setStarted notifies.
     */
    public static boolean isStarted(boolean bWait) {

        int counter = 0;

	Log currentLog = LogManagerCls.findLog(mellano.epi.management.Bootstrap.class);
        Bootstrap bObj = BootstrapFactory.getNoCheck();
        StartupStatus statusObj = null;

        // The same lock guards isStarted in setStarted and setUnStarted; wait releases it while
        // blocked.
        synchronized(Bootstrap.class) {
            if (bObj != null)
                statusObj = bObj.isStarted;

            if (statusObj == null && bWait) {
                if (m_isStartedLogWaitSec <= 0) {
                    // Unbounded wait; the status is re-read after every wake-up because notifyAll
                    // can come before the status is set.
                    do {
                        try {
                            Bootstrap.class.wait();
                        }
                        catch(InterruptedException e){
                            // An interrupt ends the wait with an unchecked
                            // EpiIllegalStateException.
                            throw new EpiIllegalStateException(e.getLocalizedMessage(), e);
                        }
                        bObj = BootstrapFactory.getNoCheck();
                        if (bObj != null)
                            statusObj = bObj.isStarted;
                    } while(statusObj == null);
                    
                }
                else {
                    long cumulativeWaitTimeSeconds;
                    long startWaitTime = System.currentTimeMillis();
                    String threadName = Thread.currentThread().getName();
                    // With the default 300 seconds, a caller waiting 650 seconds logs a debug
                    // message at 0, a warning with a diagnostic stack trace near 300, a plain
                    // warning near 600, then a "started" warning with 650.
                    do {
                        counter++;
                        if (counter == 1) {
                            if (currentLog.canLogDebug())
                                currentLog.debug(Msg.def.get(Msg.infServicesWaitingCN, threadName, String.valueOf(m_isStartedLogWaitSec)));
                        }
                        else if (counter == 2) {
                            if (currentLog.canLogWarning()) {
                                cumulativeWaitTimeSeconds = (System.currentTimeMillis() - startWaitTime)/1000;
                                // The exception is not thrown; it only attaches the waiting
                                // caller's stack trace to the warning.
                                currentLog.warning(Msg.def.get(Msg.errServicesWaitingCN, threadName, String.valueOf(cumulativeWaitTimeSeconds)), new Exception(Msg.def.get(Msg.infDebugStackTraceCN)));
                            }
                        }
                        else {
                            if (currentLog.canLogWarning()) {
                                cumulativeWaitTimeSeconds = (System.currentTimeMillis() - startWaitTime)/1000;
                                currentLog.warning(Msg.def.get(Msg.errServicesStillWaitingCN, threadName, String.valueOf(cumulativeWaitTimeSeconds)));
                            }
                        }

                        try {
                            Bootstrap.class.wait(m_isStartedLogWaitSec*1000);
                        }
                        catch(InterruptedException e){
                            throw new EpiIllegalStateException(e.getLocalizedMessage(), e);
                        }

                        bObj = BootstrapFactory.getNoCheck();
                        if (bObj != null)
                            statusObj = bObj.isStarted;
                    } while(statusObj == null);

                    // One pass means startup finished within the first interval, so the completion
                    // message stays at debug level; longer waits report it as a warning.
                    if (counter == 1) {
                        if (currentLog.canLogDebug()) {
                            cumulativeWaitTimeSeconds = (System.currentTimeMillis() - startWaitTime)/1000;
                            currentLog.debug(Msg.def.get(Msg.infServicesStartedCN, threadName, String.valueOf(cumulativeWaitTimeSeconds)));
                        }
                    }
                    else if (counter > 1) {
                        if (currentLog.canLogWarning()) {
                            cumulativeWaitTimeSeconds = (System.currentTimeMillis() - startWaitTime)/1000;
                            currentLog.warning(Msg.def.get(Msg.infServicesStartedCN, threadName, String.valueOf(cumulativeWaitTimeSeconds)));
                        }
                    }
                }
            }
            if (statusObj != null) {
                if(statusObj.getSuccessStatus())
                    return true;
                Throwable err = statusObj.getError();
                if (err != null)
                    throw new EpiIllegalStateException(err.getLocalizedMessage(), err);
            }
        }

        return false;
    }

    boolean isAutoStartServices() {
        return bAutoStartSvcs;
    }
    // ----- Private methods

    private void init(ConfReader reader, String xmlConfigUrl) throws ManagementException {

        // A null reader is rejected, and so is any attempt to build a second Bootstrap once one is
        // registered.
        if (reader == null) {
            throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "reader"));
        }

        if (BootstrapFactory.isSet()) {
            throw new ManagementException(Msg.def.get(Msg.expApmCannotRestartCN));
        }

        this.xmlConfigUrl = xmlConfigUrl;
        // The reader's environment is initialised before the reader is stored and before
        // setXmlConfigUrl gives it an AppConfig.
        reader.initializeEnvironment();
        confReader = reader;

        try {
            // Registration happens before the URL is resolved, so an exception from
            // setXmlConfigUrl leaves this instance registered.
            BootstrapFactory.set(this);
        }
        catch (SingletonAlreadySetException e) {

            throw new ManagementException(e.getLocalizedMessage(), e);
        }

        setXmlConfigUrl();
    }

    /**
     * Fallback for a ConfReader of neither known type: it has no custom URL and reports ascCN as
     * its active type.
     */
    private static class NullAppConfig extends AppConfig {

        public String getCustomApmUrl(){ return null; }
        public ConfigType getActiveConfigType(){ return ConfigType.ascCN; }
    }

    public void setAutostartServices(boolean bAutostart){
        bAutoStartSvcs = bAutostart;
    }

    /**
     * Returns the Config Manager Object for Bootstrap object.
     */
    public AppConfig getApmConfigObj(){
        return m_apmConfigObj;
    }

    /** Returns the default (default to use in constructor methods) ConfReader based on the config file name supplied.
     * That is: a name ending in ".conf" gives AscConfReader, any other name ConfReader_2_0; without a name the active type decides.
     */
    private static ConfReader getDefaultConfReader(String xmlConfigFile){

        ConfReader retval = null;

        // For example "svc.conf" gives an AscConfReader and "app.xml" a ConfReader_2_0; the test
        // is on the suffix only.
        if (xmlConfigFile != null){
            if (xmlConfigFile.endsWith(".conf")){
                retval = new AscConfReader();
            }else{
                retval = new ConfReader_2_0();
            }
        }else{
            retval = getDefaultConfReader();
        }

        return retval;
    }

    /**
     * Returns the default ConfReader instance based on the active type specified in the classpath:/appConfig.xml file
     */
    private static ConfReader getDefaultConfReader(){

        try{

            // The AppConfig is built only to read the active type from the classpath file and is
            // then discarded.
            AscAppConfig dummyAppConfig = new AscAppConfig(appConfigCustomUrlCN,s_OverriddenDeploymentName);

            ConfigType activeConfigType = dummyAppConfig.getActiveConfigType();

            if (activeConfigType == null) throw new EpiIllegalStateException("Unable to determine active configuration type to use (ASC or APM).  Type = "+activeConfigType);

            ConfReader defaultConfReader = null;

            // Only the ace and asc values map to a reader; any other value leaves it null and is
            // reported as unknown.
            switch (activeConfigType.value){
                case ConfigType.aceEnumValCN:
                    defaultConfReader = new ConfReader_2_0();
                    break;
                case ConfigType.ascEnumValCN:
                    defaultConfReader = new AscConfReader();
                    break;
            }

            if (defaultConfReader == null) throw new EpiIllegalStateException("Unknown active config type from: "+appConfigCustomUrlCN);

            return defaultConfReader;

        }catch (Throwable t){
            throw new EpiIllegalStateException("Error occurred during creation of default ConfReader",t);
        }
    }


    /**
     * Builds the settings map of the internal shutdown service with the same keys as a configured
     * service, auto-started and enabled, with no remote dependencies; a new mutable map is made on
     * every call.
     */
    private Map createInvisibleService() {
     
        Map serviceProps = new HashMap();
        serviceProps.put("name", "Shutdown Service");
        serviceProps.put("domainName", "APM");
        serviceProps.put("description", "Used to run shutdown callbacks.");
        serviceProps.put("verbose", Boolean.FALSE);
        serviceProps.put("auto-start", Boolean.TRUE);
        serviceProps.put("IsEnabled", Boolean.TRUE);
        serviceProps.put("remoteDeps", new ArrayList());
        serviceProps.put("class", "mellano.epi.management.InvisibleServiceCls");

        return serviceProps;
    }

    private void startServicesFromConfig(SessionContext sessCtx, boolean isClient) throws ManagementException {


        // Order matters: the configuration is loaded before the app server is initialised, and the
        // final node name must be known before service settings are requested for it.
        startBootTime = System.currentTimeMillis();
        confReader.loadAppConfiguration(xmlConfigUrl);

        appServer = AppServerInfoFactory.get();
        appServer.init(sessCtx);
        // The app-specified name, with ${NodeName} replaced, or the app server's own name when
        // none was set.
        String nodeName = computeFinalNodeName(m_AppSpecifiedNodeName, appServer);
        confReader.setNode(nodeName);
        appServer.setConfNodeName(confReader.getConfNodeName(nodeName));

        ArrayList settingsAr = new ArrayList();
        settingsAr.add(createInvisibleService());
        settingsAr.addAll(confReader.getAllServiceSettings(xmlConfigUrl, nodeName));

	String appDesc = confReader.getAppDescription();
        int groupPort = confReader.getAppGroupPort();
        String appName = confReader.getAppName();
        String multicastIP = confReader.getMulticastHost();

        StartupStatus startupStatus = new StartupStatus(appName);
        if (settingsAr == null) {

            throw new ManagementException(Msg.def.get(Msg.errAppSettingsNotPresentCN, appName, xmlConfigUrl));
        }
        // Create the registry agent
        // If we are lightweight client, use non - JMX version
        if ((isClient && !isUseJmxSetExplicitly) || (isClient && isUseJmxSetExplicitly && !useJmx)) {

                this.agent = new RegistryAgent(appName, settingsAr, appDesc, nodeName);
        }
        else {

                this.agent = new JmxRegistryAgent(appName, settingsAr, groupPort, multicastIP, appDesc, nodeName);
        }

        if (log.canLogInfo()) {
            log.info(Msg.def.get(Msg.staStartingDepNodeCN, confReader.getConfigAppServerName(), confReader.getConfigDeploymentName(), confReader.getConfigNodeName()));
        }

        // Clears the recorded status so that the setStarted call in the finally block can record
        // this attempt.
        setUnStarted();
        try {
            startupStatus = agent.init(sessCtx);
            // Errors from other threads fail startup only when the agent itself reported success;
            // the catch below hands them to the resolver.
            if (startupStatus.getSuccessStatus() && m_OtherThreadStartupErrors.length() > 0) {
                // Startup errors reported by other threads fail the startup
                // and are handed to the managementResolver below.
                throw new EpiIllegalStateException(Msg.def.get(Msg.expOtherThreadFailureCN, m_OtherThreadStartupErrors.toString()));
            }
            if (startupStatus.getSuccessStatus()) {
                m_OtherThreadStartupErrors = null;
                markEndBootTime();
            }
        }
        catch (Throwable any) {
                ManagementResolver mr = agent.getManagementResolver();
                ShutdownType st = ShutdownType.gracefulCN;
                if (mr != null )
                    st = mr.onStartupFailure(null, null, any);
                startupStatus.failStartup(any, st);
                if (any instanceof ManagementException) {
                    throw (ManagementException) any;
                }
                else {
                    throw new ManagementException(any.getLocalizedMessage(), any);
                }
        }
        finally {
            // Runs on success and failure: records the status, waking waiters, then clears the
            // config cache and drops the reader, so a start method can run only once per instance.
            setStarted(startupStatus);
            long total_used_before = MiscUtility.logMemoryStatus(LogLevel.debugCN, "Before ASC Clear Cache");
            ApmConfigManagerFactory.get().clearCache();
            confReader = null;
            long total_used_after = MiscUtility.logMemoryStatus(LogLevel.debugCN, "After  ASC Clear Cache");
            // The difference is logged only when both memory readings are positive.
            if (total_used_before > 0L && total_used_after > 0L)
                log.info(Msg.def.get(Msg.msgNetMemoryFreedCN, String.valueOf(total_used_after-total_used_before)));
        }
    }

    private void markEndBootTime() {
        endBootTime = System.currentTimeMillis();
        // For example, a 12345 ms boot is logged as 12 seconds and 345 milliseconds.
        long difference = endBootTime - startBootTime;
        if (log.canLogInfo()) {
            int seconds = (int)(difference/1000);
            int milliseconds = (int)(difference%1000);
            log.info(Msg.def.get(Msg.staServicesStartedCN, String.valueOf(seconds), String.valueOf(milliseconds)));
        }
    }

    private void setStarted(StartupStatus startupStatus) throws ManagementException{
        
        synchronized(Bootstrap.class) {
            // The notified threads cannot run until this block ends, so they see the status
            // assigned below.
            Bootstrap.class.notifyAll();
            // A second status is refused; startServicesFromConfig calls setUnStarted first so its
            // own attempt can be recorded.
            if (isStarted != null){
                throw new ManagementException(Msg.def.get(Msg.errMgmtAlreadyStartedCN));
            }
            isStarted = startupStatus;
            startedShutdown = false;
        }
    }

    private void setUnStarted() {

        synchronized(Bootstrap.class) {
            isStarted = null;
        }
    }

    /**
     * If no url was supplied, take it from the AppConfig object, creating one matching the ConfReader if needed.
     */
    private void setXmlConfigUrl() throws ManagementException {

        // An explicit URL skips this entirely; the reader then gets no AppConfig from here and
        // m_apmConfigObj stays as given.
        if (xmlConfigUrl == null){
            if (m_apmConfigObj == null ){
                if (confReader instanceof ConfReader_2_0){
                    m_apmConfigObj = new ApmAppConfig(appConfigCustomUrlCN,s_OverriddenDeploymentName);
                }else if (confReader instanceof AscConfReader){
                    m_apmConfigObj = new AscAppConfig(appConfigCustomUrlCN,s_OverriddenDeploymentName);
                }else{
                    m_apmConfigObj =  new NullAppConfig();
                }
            }

            confReader.setApmConfig(m_apmConfigObj);

            // The URL comes from the AppConfig; with NullAppConfig it stays null.
            xmlConfigUrl = m_apmConfigObj.getCustomApmUrl();
        }
    }

    public void setNodeName(String nodeName) {

        // Takes effect only if set before a start method; may contain the ${NodeName} macro.
        m_AppSpecifiedNodeName = nodeName;
    }

    public static void setDeploymentName(String deploymentName){
        // Static and read during construction, so it must be set before the Bootstrap is created.
        s_OverriddenDeploymentName = deploymentName;
    }

    /**
     * For example "web-${NodeName}" on an app server whose node is "n1" gives "web-n1", and null
     * gives "n1".
     */
    private static String computeFinalNodeName(String nodeName, AppServerInfo i_AppServer){

        String appServerNodeName = i_AppServer.getNodeName();

        if (nodeName == null) return appServerNodeName;
        else{
            return StringUtil.replaceAllLiterally(nodeName,NODE_NAME_MACRO_TEXT,appServerNodeName);
        }
    }
}
