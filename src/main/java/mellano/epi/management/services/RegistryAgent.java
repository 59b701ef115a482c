/*
 * Builds, starts and tears down an application's management services from a list of settings maps.
 * init reloads the log and calls initServices. For each map, initServices creates the service
 * through its HashMap constructor and drives it by the interfaces it implements: configure,
 * register, start, add to statistics and unblock communication. Each service is then cached in a
 * creation-ordered list and a name-keyed map. stop asks the ManagementResolver whether to stop
 * services, runs stopServices if so, and calls the resolver's stopServer in every case. Startup
 * failures go to the resolver, whose ShutdownType decides whether the returned StartupStatus is
 * marked failed. Several protected methods are empty hooks that do nothing in this class.
 */
package mellano.epi.management.services;

import mellano.epi.appserver.AppServerInfo;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.CommunicationBlocker;
import mellano.epi.management.Configurable;
import mellano.epi.management.ManagementException;
import mellano.epi.management.ManagementResolver;
import mellano.epi.management.ManagementRuntimeException;
import mellano.epi.management.NodeInfo;
import mellano.epi.management.NoopManagementResolver;
import mellano.epi.management.Registerable;
import mellano.epi.management.SchedulableCls;
import mellano.epi.management.SchedulerManagerFactory;
import mellano.epi.management.ServiceStatus;
import mellano.epi.management.Serviceable;
import mellano.epi.management.ServiceableCls;
import mellano.epi.management.ShutdownType;
import mellano.epi.management.StartupStatus;
import mellano.epi.management.StatisticsContext;
import mellano.epi.management.StatisticsHandler;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.management.StatisticsReporter;
import mellano.epi.management.Unregisterable;
import mellano.epi.management.load.Balanceable;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.SerializableRunnable;
import mellano.epi.util.ServerStatistics;
import mellano.epi.util.SharedTimer;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ejb.SessionContext;

public class RegistryAgent
{

	/**
	 * Static and non-final so reloadLog can swap in a logger from a log manager installed while
	 * services start.
	 */
	private static Log log = LogManagerFactory.get().find(RegistryAgent.class);

	private final String appName;
	/**
	 * One HashMap per service, each read for at least "name" and "class"; processed in list order
	 * by initServices.
	 */
	private final ArrayList factorySettings;
	/**
	 * Services in creation order, including any auto-created scheduler manager; stopServices walks
	 * it backwards and then clears it.
	 */
	private final ArrayList svcObjList = new ArrayList();
	private final String hostName;
	private String appDescription = null;
	private String nodeName = null;
	/**
	 * Name to service, used by getServiceByName to resolve blocking services; a repeated name
	 * overwrites the earlier map entry while the list keeps both objects.
	 */
	private HashMap svcObjMap = new HashMap();
	/**
	 * Blocking service name to the list of CommunicationBlockers still waiting for a service of
	 * that name to be created.
	 */
	private HashMap activationMap = new HashMap();
	/**
	 * Set true only at the end of a full initServices pass; after that, further init calls do no
	 * work.
	 */
	private volatile boolean bInitialized;

	private volatile ServiceStatus status = ServiceStatus.inactiveCN;
	/**
	 * Milliseconds; setMaxWaitTime accepts only positive values.
	 */
	private int maxWaitTime = 60000; // =1minute
	/**
	 * Static, so one instance is shared by every agent in the class loader.
	 */
	private static BpmRegistryAgent bpmAgent;

	private long startupTime = System.currentTimeMillis();
	private int port;
	/**
	 * Collects reporters while services start; after startup it is handed to serverStatsSvc and
	 * replaced with Collections.EMPTY_LIST, which rejects adds.
	 */
	private List statisticsReporter = new ArrayList();
	private ServerStatistics serverStatsSvc;
	/**
	 * Starts as a no-op; setManagementResolver replaces it at most while it is still a
	 * NoopManagementResolver.
	 */
	protected ManagementResolver mgmtResolver = new NoopManagementResolver();

	public RegistryAgent(
		String appName,
		ArrayList factorySettings,
		String appDescription,
		String nodeName)
	{

		this.appName = appName;
		this.factorySettings = factorySettings;
		this.appDescription = appDescription;
		this.nodeName = nodeName;
		this.bInitialized = false;

		try
		{
			// Looked up once; an UnknownHostException becomes an unchecked
			// ManagementRuntimeException, so construction fails.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e)
		{
			throw new ManagementRuntimeException(e.getLocalizedMessage(), e);
		}

	}

	
	public ManagementResolver getManagementResolver()
	{
		return mgmtResolver;
	} //getManagementResolver()


	/**
	 * Succeeds only while the current resolver is a no-op one; if the new resolver is itself a
	 * NoopManagementResolver, a later call can still replace it.
	 */
	public boolean setManagementResolver(ManagementResolver resolver)
	{
		if( mgmtResolver instanceof NoopManagementResolver ){
			mgmtResolver = resolver;
			return true;
		}
		return false;
	} //setManagementResolver(ManagementResolver)

	

	public String getHostName()
	{
		return hostName;
	}

	public int getRegistryListenerPort()
	{
		return port;
	}

	protected void setRegistryListenerPort(int socketPort)
	{
		this.port = socketPort;
	}

	public final long getStartupTime()
	{
		return startupTime;
	}

	public final String getAppName()
	{
		return appName;
	}
	protected final String getAppDescription()
	{
		return appDescription;
	}
	public final String getNodeName()
	{
		return nodeName;
	}

	protected final List getFactorySettings()
	{
		return factorySettings;
	}
	protected final boolean isInitialized()
	{
		return bInitialized;
	}

	public int getMaxWaitTime()
	{
		return this.maxWaitTime;
	}
	public void setMaxWaitTime(int t)
	{
		// Zero or negative values throw EpiIllegalArgumentException and leave the old value.
		if (t > 0)
			this.maxWaitTime = t;
		else
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.strInvalidNumCN));
	}

	public StartupStatus init(SessionContext sessCtx) throws ManagementException
	{

		reloadLog();
		// A Throwable here reaches the resolver with null service name and settings; noneCN
		// rethrows it wrapped in ManagementException, any other type returns a failed status.
		try
		{
			return initServices(sessCtx);
		}catch(Throwable ex){
			StartupStatus startupStatus = new StartupStatus(getAppName());
			ShutdownType shutdownStatus = mgmtResolver.onStartupFailure(null,null,ex); 
			if( shutdownStatus != ShutdownType.noneCN ){ 
				startupStatus.failStartup(ex, shutdownStatus);
				return startupStatus; 
			}else
				throw new ManagementException(ex.getLocalizedMessage(),ex);
		}

	}

	public void stop(ShutdownType shutdownType, AppServerInfo serverInfo)
	{

		if (log.canLogInfo())
		{
			log.info(Msg.def.get(Msg.infoRegistryShutdownCN, shutdownType.toString()));
		}

		// Stays true if the resolver throws, so services still stop.
		boolean startShutdown = true;
		try{
			startShutdown = mgmtResolver.stopApplication(getAppName(), shutdownType, serverInfo);
		}catch( Throwable err ){
				if (log.canLogFatal())
					log.fatal(err.getLocalizedMessage(), err);
				err.printStackTrace();
		} //try-catch 

		try
		{

			if( startShutdown )
				stopServices();

		} catch (Throwable t)
		{
			if (log.canLogFatal())
				log.fatal(t.getLocalizedMessage(), t);
			t.printStackTrace();
		}finally{
			// In finally so the resolver's stopServer runs even when stopping services throws.
			mgmtResolver.stopServer(getAppName(), shutdownType, serverInfo);
		} //try-catch-finally 
	}

	public ServiceStatus getStatus()
	{
		return this.status;
	}

	public List getServices()
	{
		// A copy, so callers cannot change the agent's list.
		return new ArrayList(svcObjList);
	}

	protected void stopServices()
	{
		// Status test and update share one lock, so of concurrent or repeated calls only the first
		// tears down; later ones log a warning and return.
		synchronized (this)
		{
			if (status == ServiceStatus.stoppedCN)
			{
				if (log.canLogWarning())
				{
					String m = Msg.def.get(Msg.wrnIgnoringStopServicesNotStartedCN);
					log.warning(m);
				}
				return;
			}
			status = ServiceStatus.stoppedCN;
		}

		try
		{
			// A failure to cancel the shared timer is only logged, so service shutdown still
			// proceeds.
			SharedTimer.cancel();
		} catch (Exception e)
		{
			if (log.canLogWarning())
			{
				String m = Msg.def.get(Msg.wrnFailedToStopSharedTimerCN);
				log.warning(m, e);
			}
		}

		// bump the first service to the end of the list so it is stopped last
		Object invService = svcObjList.remove(0);
		svcObjList.add(invService);

		Object[] svcObjs = svcObjList.toArray(new Object[svcObjList.size()]);
		// Walking from the end: with creation order A, B, C the list is now B, C, A, so A stops
		// first, then C, then B.
		for (int i = svcObjs.length - 1; i >= 0; i--)
		{
			Object svcObj = svcObjs[i];

			// ServiceableCls objects get stopService then shutdownService; Unregisterable objects
			// are also unregistered, so an object implementing both gets all three calls. An
			// exception propagates to stop, which logs it.
			if (svcObj instanceof ServiceableCls)
			{
				ServiceableCls service = (ServiceableCls) svcObj;
				if (log.canLogInfo())
				{
					log.info(Msg.def.get(Msg.infStopSvcCN, service.getName()));
				}
				service.stopService();
				service.shutdownService();
			}

			if (svcObj instanceof Unregisterable)
				((Unregisterable) svcObj).unregister();
		}

		svcObjList.clear();
		svcObjMap.clear();
	}

	protected void reloadLog()
	{
		log = LogManagerFactory.get().find(RegistryAgent.class);
	}

	/**
	 * Returns true unconditionally in this class.
	 */
	boolean enableCommunication() throws ManagementException
	{
		return true;
	}

	/**
	 * Runs its steps only until bInitialized is true; the inner synchronized blocks re-enter the
	 * monitor this method already holds.
	 */
	protected final synchronized StartupStatus initServices(SessionContext sessionContext)
	{
		String svcName = null;
		boolean isInitialized; 
		synchronized (this){
			isInitialized = this.bInitialized;
		}
		StartupStatus startupStatus = new StartupStatus(getAppName());
		if (!isInitialized)
		{
			try
			{
				// Key passed to the next service. It advances by one per settings entry plus one
				// per auto-created scheduler manager: if entry 1 is schedulable and no scheduler
				// manager exists, entry 1 gets key 1, the scheduler manager gets 2, and entry 2
				// gets 3.
				int indexKey = 1;
				boolean bLogReloaded = false;

				initializeMBeanServer();

				Iterator iterator = factorySettings.iterator();
				while (iterator.hasNext())
				{
					HashMap initialSettings = (HashMap) iterator.next();

					svcName = (String) initialSettings.get("name");
					if (log.canLogInfo())
					{
						log.info(Msg.def.get(Msg.infStartSvcCN,svcName));
					}

					checkRemoteDependencies(initialSettings);

					try{	
						// If the resolver answers noneCN, this service is skipped and the loop
						// goes on; any other answer ends startup with a failed status.
						indexKey = initServiceFromHashMap(initialSettings,indexKey);
					}catch( Throwable ex ){
						ShutdownType shutdownStatus = mgmtResolver.onStartupFailure(svcName,initialSettings,ex); 
						if( shutdownStatus != ShutdownType.noneCN ){ 
								startupStatus.failStartup(ex, shutdownStatus);
								return startupStatus; 
						} //if 
					} //try-catch

					// Once, after the first service that leaves LogManagerFactory set, loggers
					// here and in dependent classes are reloaded and a new session context is
					// bound to sessionContext.
					if (!bLogReloaded && LogManagerFactory.hasBeenSet())
					{
						bLogReloaded = true;

						this.reloadLog();
						AppServerInfoFactory.get().reloadLog();
						RegistryRedirector.reloadLog();

						// reload thread if exists, and reset session object
						if (EpiSessionContext.isSessionSet())
						{
							// Any existing session is terminated before a new one replaces it.
							EpiSessionContext.getCurrentSession().terminate();
						}
						EpiSessionContext gsc = EpiSessionContext.create();
						gsc.setCurrentSession(sessionContext);

					}
					indexKey++;
				}

				//
				//	Activate blockers whose blocking service was never started
				//
				if (activationMap.size() > 0){

					// Each leftover blocker is activated with a warning naming its blocking
					// service, and the map is emptied.
					Collection values = activationMap.values();
					Iterator it = values.iterator(); 
					while( it.hasNext() ){

						List prevSrvs = (List) it.next();
						if (prevSrvs != null)
						{
							int n = prevSrvs.size();
							for (int i = 0; i < n; i++)
							{
								CommunicationBlocker cb = (CommunicationBlocker) prevSrvs.get(i);
								cb.activateCommunication();
								if (log.canLogWarning())
									log.warning(Msg.def.get(Msg.wrnDelayedActivationCN, cb.toString(), cb.getBlockerServiceName()));
							}
						}
					}
					activationMap.clear();
				}
				sendSvcToRegistry();

				// Reporters go to the last ServerStatistics service created, if any; both fields
				// are then released.
				if (this.serverStatsSvc != null)
					this.serverStatsSvc.setStatisticsReporters(statisticsReporter);
				this.serverStatsSvc = null;
				this.statisticsReporter = Collections.EMPTY_LIST;

				synchronized (this)
				{
					// Only reached after every settings entry was processed or skipped by the
					// resolver.
					bInitialized = true;
					status = ServiceStatus.startedCN;
					return startupStatus;
				} //synchronized

			} catch (Throwable err){
				// Covers failures outside the per-service try, such as in the hooks or the log
				// reload; svcName is the last name read, or null. On noneCN the returned status is
				// not failed and bInitialized stays false.
				ShutdownType shutdownStatus = mgmtResolver.onStartupFailure(svcName,null,err); 
				if( shutdownStatus != ShutdownType.noneCN ){ 
					startupStatus.failStartup(err, shutdownStatus);
					return startupStatus; 
				} 
				return startupStatus;
			} //try-catch
		} 
		// Already initialized: a fresh status, with nothing started.
		return startupStatus;
	}

	/**
	 * return the last key used.
	 */
	private int initServiceFromHashMap(HashMap initialSettings, int key) throws Exception
	{
		long startServiceInitTime = System.currentTimeMillis(); // To get each service init time

		// The whole settings map is the only argument to the service class's public HashMap
		// constructor.
		Object[] svcInitParams = { initialSettings };

		String svcClassName = (String) initialSettings.get("class");
		String svcName = (String) initialSettings.get("name");
		Class[] svcHashMapParam = { HashMap.class };

		Object svcObj;
		try
		{
			// A missing class, a missing HashMap constructor or a throwing constructor becomes a
			// ManagementException naming the class and service.
			Class svcClass = Class.forName(svcClassName);
			Constructor svcConstructor = svcClass.getConstructor(svcHashMapParam);

			svcObj = svcConstructor.newInstance(svcInitParams);
		} catch (Throwable err)
		{
			if (err instanceof ManagementException)
				throw (ManagementException) err;
			else
				throw new ManagementException(
					Msg.def.get(Msg.expCreateServiceCN,
						svcClassName, svcName, err.getLocalizedMessage()), err);
		}

		int lastKeyUsed = key;

		if (svcObj instanceof Configurable)
		{
			Configurable configObj = (Configurable) svcObj;

			// A failure while rendering the configuration is logged as an error and does not stop
			// the service's startup.
			if (configObj.isVerbose())
			{
				if (log.canLogInfo())
				{
					try
					{
						log.info(
							Msg.def.get(Msg.infSvcConfigCN,
								configObj.getName(),
								configObj.displayConfiguration()));
					} catch (Throwable t)
					{
						log.error(
							Msg.def.get(Msg.expServiceConfCN, configObj.getName(), t.getLocalizedMessage()),
							t);
					}
				}

			}

		}

		if (svcObj instanceof Registerable)
			((Registerable) svcObj).register();

		/* if there is at least one schedulable service, create the scheduler manager service by default */
		if (svcObj instanceof SchedulableCls)
		{
			// A schedulable service seen while no scheduler manager is set causes one to be
			// created recursively with fixed settings and the next key; it is cached before the
			// schedulable service itself.
			if (!SchedulerManagerFactory.isSet())
			{
				lastKeyUsed++;

				HashMap sMgrSettings = new HashMap();
				sMgrSettings.put("name", "Scheduler Manager");
				sMgrSettings.put("class", "mellano.epi.management.SchedulerManagerCls");
				sMgrSettings.put("domainName", "EPI");
				sMgrSettings.put("IsEnabled", Boolean.TRUE);
				sMgrSettings.put("Verbose", Boolean.FALSE);
				sMgrSettings.put("AutoStart", Boolean.TRUE);

				lastKeyUsed = initServiceFromHashMap(sMgrSettings, lastKeyUsed);
			}
		}

		// startupService always runs for ServiceableCls; startService follows only when
		// isAutoStart is true.
		if (svcObj instanceof ServiceableCls)
		{

			((ServiceableCls) svcObj).startupService();

			if (((ServiceableCls) svcObj).isAutoStart())
			{

				((ServiceableCls) svcObj).startService();
			}

		}

		if (svcObj instanceof Balanceable)
			this.addBalanceableSvc((Balanceable) svcObj, svcName);

		// A StatisticsHandler is wrapped and logged as deprecated; the else-if keeps an object
		// that is both kinds from being added twice.
		if (svcObj instanceof StatisticsHandler)
		{
			log.warning(Msg.def.get(Msg.wrnDeprecatedStatsAPICN, svcName));
			statisticsReporter.add(new StatisticsReporterDelegator((StatisticsHandler) svcObj));
		} else if (svcObj instanceof StatisticsReporter)
		{
			statisticsReporter.add(svcObj);
		}

		// If several services implement ServerStatistics, the last one created wins.
		if (svcObj instanceof ServerStatistics)
			this.serverStatsSvc = (ServerStatistics) svcObj;

		// Cached only after the steps above succeed, so a service that throws earlier is neither
		// in the list nor findable by name.
		this.addServiceObjectToCache(svcName, key, svcObj);

		// Releases blockers waiting on this service's name; removing the entry keeps them from
		// being activated again after the loop.
		List prevSrvs = (List) activationMap.remove(svcName);
		if (prevSrvs != null)
		{
			int n = prevSrvs.size();
			for (int i = 0; i < n; i++)
			{
				CommunicationBlocker cb = (CommunicationBlocker) prevSrvs.get(i);
				cb.activateCommunication();
			}
		}

		// A blocker with no blocking name, or whose blocking service is already cached, activates
		// now; otherwise it waits under that name. A blocker naming itself activates at once,
		// since it was just cached.
		if (svcObj instanceof CommunicationBlocker)
		{

			CommunicationBlocker cb = (CommunicationBlocker) svcObj;

			String blockerSvcName = cb.getBlockerServiceName();
			if (blockerSvcName == null)
				cb.activateCommunication();
			else
			{

				if (getServiceByName(blockerSvcName) != null)
					cb.activateCommunication();
				else
				{
					prevSrvs = (List) activationMap.get(blockerSvcName);
					if (prevSrvs == null)
					{
						prevSrvs = new ArrayList();
						activationMap.put(blockerSvcName, prevSrvs);
					}
					prevSrvs.add(cb);
				} //if-else
			} //	if-else
		} //		if (svcObj instanceof CommunicationBlocker)

		long endServiceInitTime = System.currentTimeMillis(); // To get each service init time

		try
		{
			long difference = endServiceInitTime - startServiceInitTime; // Calculate each service
			// init time

			if (log.canLogInfo())
			{
				// For example, 2345 ms logs as 2 seconds and 345 milliseconds.
				int seconds = (int) (difference / 1000); // get whole seconds
				int milliseconds = (int) (difference % 1000); // get remainder of miliseconds

				log.info(Msg.def.get(Msg.strSvcInitTimeCN, svcName, String.valueOf(seconds), String.valueOf(milliseconds)));
				// Display each service init time (in seconds + milliseconds)
			} //if
		} catch (Throwable t)
		{
			t.printStackTrace();
		} //try-catch
		return lastKeyUsed;
	}

	/**
	 * The base version ignores key and keeps duplicates in the list.
	 */
	protected void addServiceObjectToCache(String svcName, int key, Object svcObj) throws Exception{
		this.svcObjList.add(svcObj);
		this.svcObjMap.put(svcName, svcObj);
	} //addServiceObjectToCache(String, int, Object) 

	protected final Object getServiceByName(String svcName){
		return svcObjMap.get(svcName);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	protected final java.util.Map getServiceMap(){
		return this.svcObjMap;
	}

	/**
	 * Empty hooks; initServices calls checkRemoteDependencies, initializeMBeanServer,
	 * addBalanceableSvc and sendSvcToRegistry during startup.
	 */
	protected void checkRemoteDependencies(HashMap initialSettings){ } 
	protected void initializeMBeanServer(){ } 
	protected void addBalanceableSvc(Balanceable balanceable, String svcName){ } 
	protected void sendSvcToRegistry() throws ManagementException{ } 
	protected RegistryRequest invokeLocalRequest(RegistryRequest request) throws ManagementException{ return null; }
	protected java.io.Serializable invokeRequest(RegistryRequest request) throws ManagementException{ return null; } 

	public static void setBpmRegistryAgent(BpmRegistryAgent agent)
	{
		bpmAgent = agent;
	}

	protected static BpmRegistryAgent getBpmRegistryAgent()
	{
		return bpmAgent;
	}

	public static interface BpmRegistryAgent
	{
		public java.lang.String refreshBusProcs() throws Exception;
	}

	/**
	 * Not supported in this class; it throws on every call.
	 */
	public void invokeRunnableOnAllNodes(SerializableRunnable command) throws ManagementException{
		throw new ManagementException(Msg.def.get(Msg.expNotSupportedNonJmxCN));
	} //invokeRunnableOnAllNodes(SerializableRunnable )

	public NodeInfo[] getNodes(Class nodeInfoCls,String sessionInfoClsName) throws ManagementException{
		throw new ManagementException(Msg.def.get(Msg.expNotSupportedNonJmxCN));
	} //getNodes(Class, String)


	/**
	 * Adapts a StatisticsHandler to StatisticsReporter: it forwards every descriptive call to the
	 * handler and adds its own statistics level, which starts at allCN.
	 */
	private static class StatisticsReporterDelegator implements StatisticsReporter
	{
		private final StatisticsHandler handler;
		private StatisticsLevel statsLvl = StatisticsLevel.allCN;
		StatisticsReporterDelegator(StatisticsHandler svc)
		{
			this.handler = svc;
		}

		public java.lang.String getDescription()
		{
			return handler.getDescription();
		}
		public java.lang.String getDomainName()
		{
			return handler.getDomainName();
		}
		public java.lang.String getName()
		{
			return handler.getName();
		}
		public boolean isServiceable()
		{
			return handler.isServiceable();
		}
		public boolean isSchedulable()
		{
			return handler.isSchedulable();
		}
		public boolean isBalanceable()
		{
			return handler.isBalanceable();
		}
		public boolean isVerbose()
		{
			return handler.isVerbose();
		}
		public boolean isMandatory()
		{
			return handler.isMandatory();
		}
		public java.lang.String displayConfiguration()
		{
			return handler.displayConfiguration();
		}
		public java.util.Map getInitialSettings()
		{
			return handler.getInitialSettings();
		}

		public void addStatistics(PrintStream reportStream, StatisticsContext context)
		{
			// At level noneCN the handler is not asked for statistics; any other level forwards
			// the call.
			if (statsLvl != StatisticsLevel.noneCN)
				handler.addStatistics(reportStream, context);
		}

		public void setStatisticsLevel(mellano.epi.management.StatisticsLevel level)
		{
			this.statsLvl = level;
		}
		
		public mellano.epi.management.StatisticsLevel getStatisticsLevel()
		{
			return this.statsLvl;
		}

	}
} //RegistryAgent
