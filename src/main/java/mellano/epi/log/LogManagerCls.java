package mellano.epi.log;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.Unregisterable;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.ClassUtil;
import mellano.epi.util.StringUtil;
import mellano.epi.util.TwoKeyMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;

/**
 * The default implementation of {@link LogManager}.
 */
public final class LogManagerCls
		implements LogManagerClsMBean, LogManager, Registerable, Unregisterable {
	// this is the default Log every request falls back to if no more specific Log could be found
	private Log defaultLog = new LogCls("default", LogLevel.infoCN);

	private static boolean allowVerboseLogging = false;
	private static final char delimiterCN = '.';

	private Map filterMap = Collections.synchronizedMap(new LinkedHashMap());
	private Map perfFilterMap = Collections.synchronizedMap(new LinkedHashMap());
	private boolean childFiltersEnabled = true;
	private boolean exceptionLoggingEnabled = true;
	private Map loggedExceptionsMap = new LinkedHashMap();

	private static final ThreadLocal suppressExceptionLoggingThread = new ThreadLocal();

	// name of log level field in HashMap
	public static final String logLevelFieldName = "LogLevel";
	// name of logging field in HashMap
	public static final String perfLoggingFieldName = "PerformanceLogging";
	// name of defaultLevel field in HashMap
	public static final String defaultLevel = "DefaultLogLevel";
	// name of DefaultFormatterClassName field in HashMap
	public static final String defaultFormatterClassName = "DefaultFormatterClassName";
	// name of DefaultLoggerClassName field in HashMap
	public static final String defaultLoggerClassName = "DefaultLoggerClassName";
	// name of logException field in HashMap
	public static final String logException = "ExceptionLoggingEnabled";
	// name of logExceptionList field in HashMap
	public static final String logExceptionList = "LogExceptions";
	// name of filterChild field in HashMap
	public static final String filterChild = "ChildFilterEnabled";

	/**
	 * name of session-based localization enabled field in configuration of {@link mellano.epi.log.LogManagerCls}
	 */
	public static final String enablePerSessionLocalizationTagCN =
			"EnablePerSessionLocalization";

	private static final String falseFlag = "false";
	private static final String includeFlag = "include";
	private static final String excludeFlag = "exclude";
	private static final String showClassNames = "ShowClassNames";

	private String description;
	private String name;
	private String domainName;
	private boolean verbose;
	private boolean isMandatory = true;

	private boolean eachClassGetsOwnLog = false;
	private boolean m_isPerSessionLocalizationEnabled = false;

	private static final TwoKeyMap s_LoggerMap = new TwoKeyMap();
	private static final Map class2Formatter = new HashMap();
	private boolean m_HandleMellanoCoreLogging = false;
	private boolean m_AllowMellanoCoreExceptions = false;
	private static boolean s_HasLogServiceInitialized = false;

	private Map config = null;

	/**
	 * constructs a new object
	 * 
	 * @param initialSettings
	 *            initial settings for new object
	 * @throws ManagementException
	 *             if the settings are missing or a required setting is not set
	 */
	public LogManagerCls(HashMap initialSettings)
			throws ManagementException {
		// Only the last missing attribute is reported. They are checked in the order name,
		// domainName, verbose, so a missing verbose hides a missing name.
		String errAtrStr = null;
		if (initialSettings == null) {
			String msg = Msg.def.get(Msg.expNullArgCN, "initialSettings");
			throw new ManagementException(msg);
		}
		// Read-only view of the caller's map; later changes to that map show through
		// getInitialSettings.
		config = Collections.unmodifiableMap(initialSettings);

		this.name = (String)initialSettings.get("name");
		if (name == null || name.equals("")) {
			errAtrStr = "name";
		}

		this.domainName = (String)initialSettings.get("domainName");
		if (domainName == null || domainName.equals("")) {
			errAtrStr = "domainName";
		}

		description = (String) initialSettings.get("description");
		if (description == null || description.equals("")) {
			description = Msg.def.get(Msg.noDescCN);
		}

		Boolean verboseBool = (Boolean) initialSettings.get("verbose");
		if (verboseBool == null) {
			errAtrStr = "verbose";
		}

		Boolean boolObj = (Boolean) initialSettings.get("Mandatory");
		if (boolObj != null) {
			isMandatory = boolObj.booleanValue();
		}

		// Reached before verboseBool is unboxed, so it is non-null at the assignment below.
		if (errAtrStr != null) {
			String msg = Msg.def.get(Msg.expConfMissingAtrCN, getName(), errAtrStr);
			throw new ManagementException(msg);
		}

		this.verbose = verboseBool.booleanValue();

		initialize(initialSettings);

		// load the core logging record class if it is available; a missing class is ignored
		try {
			// Only the load attempt matters; the resulting string is discarded.
			String.valueOf(ClassUtil.safeForName("mellano.core.logging.LogRecord"));
		} catch (ClassNotFoundException e) {
			// ignore
		}
	}

	public String displayConfiguration() {
		StringBuffer msg = new StringBuffer();
		return ConfigurableCls.displayConfigAttributes(msg, this.config, this.getName());
	}

	public final Map getInitialSettings() {
		return this.config;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public String getDomainName() {
		return domainName;
	}

	public boolean isSchedulable() {
		return false;
	}

	public boolean isServiceable() {
		return false;
	}

	public boolean isBalanceable() {
		return false;
	}

	/**
	 * @return the verbose
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * @return the isMandatory
	 */
	public boolean isMandatory() {
		return isMandatory;
	}

	/**
	 * @see mellano.epi.log.LogManager#isChildFiltersEnabled()
	 */
	public synchronized boolean isChildFiltersEnabled() {
		return childFiltersEnabled;
	}

	/**
	 * @see mellano.epi.log.LogManager#setChildFiltersEnabled(boolean)
	 */
	public void setChildFiltersEnabled(boolean val) {
		// Unsynchronised early return when nothing changes; the write itself is locked.
		if (val == childFiltersEnabled)
			return;
		synchronized (this) {
			childFiltersEnabled = val;
		}
	}

	/**
	 * @see mellano.epi.log.LogManager#isExceptionLoggingEnabled()
	 */
	public synchronized boolean isExceptionLoggingEnabled() {
		return exceptionLoggingEnabled;
	}

	/**
	 * @see mellano.epi.log.LogManager#setExceptionLoggingEnabled(boolean)
	 */
	public synchronized void setExceptionLoggingEnabled(boolean val) {
		exceptionLoggingEnabled = val;
	}

	/**
	 * sets the filter level of the default log, creating the default log if there is none
	 */
	public synchronized void setDefaultLogLevel(LogLevel defLevel) {
		// A missing default log is recreated at the given level. Setting the level it already has
		// is a no-op.
		if (defaultLog == null) {
			defaultLog = new LogCls(Msg.def.get(Msg.strDefaultCN), defLevel);
			return;
		} else if (defaultLog.getFilterLevel() == defLevel) {
			return;
		}
		defaultLog.setFilterLevel(defLevel);
	}

	/**
	 * @see mellano.epi.log.LogManager#getDefaultLogLevel()
	 */
	public synchronized String getDefaultLogLevel() {
		return (defaultLog.getFilterLevel().toString());
	}

	/**
	 * @see mellano.epi.log.LogManager#setDefaultLogLevel(java.lang.String)
	 */
	public void setDefaultLogLevel(String defLevelStr) {
		LogLevel defLevel = LogLevel.valueOf(defLevelStr);
		setDefaultLogLevel(defLevel);
	}

	/**
	 * @see mellano.epi.log.LogManagerClsMBean#listAllLogs()
	 */
	public String listAllLogs() {
		StringBuffer buf = new StringBuffer();

		for (Iterator iterator = filterMap.values().iterator(); iterator.hasNext();) {
			Log log = (Log)iterator.next();

			buf.append("\t\t");
			buf.append(Msg.def.get(Msg.strLogNameCN, log.getName()));
			buf.append(Msg.def.get(Msg.strLogLevelCN, log.getEffectiveFilterLevel().toString()));
			buf.append(Msg.def.get(Msg.strLogFormatterCN, log.getLogger().getFormatter().getClass().getName()));
			buf.append(Msg.def.get(Msg.strLoggerCN, log.getLogger().getClass().getName()));
			buf.append('\n');
		}

		for (Iterator perfIterator = perfFilterMap.values().iterator(); perfIterator.hasNext();) {
			Log log = (Log)perfIterator.next();

			buf.append("\t\t");
			buf.append(Msg.def.get(Msg.strLogNameCN, log.getName()));
			buf.append(Msg.def.get(Msg.strLogLevelCN, log.getEffectiveFilterLevel().toString()));
			buf.append(Msg.def.get(Msg.strLogFormatterCN, log.getLogger().getFormatter().getClass().getName()));
			buf.append(Msg.def.get(Msg.strLoggerCN, log.getLogger().getClass().getName()));
			buf.append('\n');
		}

		return buf.toString();
	}

	/**
	 * @see mellano.epi.log.LogManagerClsMBean#getDefaultLogger()
	 */
	public String getDefaultLogger() {
		return (Log.getDefaultLogger().getClass().getName());
	}

	/**
	 * @see mellano.epi.log.LogManagerClsMBean#getDefaultFormatter()
	 */
	public String getDefaultFormatter() {
		return (Log.getDefaultLogger().getFormatter().getClass().getName());
	}

	/**
	 * @see mellano.epi.log.LogManagerClsMBean#listLoggedExceptions(boolean)
	 */
	public synchronized String listLoggedExceptions(boolean bLogged) {
		StringBuffer buf = new StringBuffer();

		String[] keys = (String[])loggedExceptionsMap.keySet().toArray(new String[0]);
		for (int i = 0; i < keys.length; i++) {
			// bLogged picks the included (true) or excluded (false) entries. Output follows
			// insertion order, one name per line.
			Boolean bool = (Boolean)loggedExceptionsMap.get(keys[i]);
			if (bool != null && bool.booleanValue() == bLogged) {
				buf.append(keys[i] + " \n");
			}
		}

		return buf.toString();
	}

	/**
	 * @see mellano.epi.log.LogManagerClsMBean#addLoggedException(java.lang.String, boolean)
	 */
	public synchronized void addLoggedException(String name, boolean bLogged) {
		loggedExceptionsMap.put(name, bLogged ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * @see mellano.epi.log.LogManagerClsMBean#removeLoggedException(java.lang.String)
	 */
	public synchronized void removeLoggedException(String name) {
		loggedExceptionsMap.remove(name);
	}

	/**
	 * @see mellano.epi.log.LogManagerClsMBean#isExceptionClassLogged(java.lang.String)
	 */
	public boolean isExceptionClassLogged(String name) {
		return isExceptionLoggable(name);
	}

	/**
	 * returns <code>null</code> if child filters are enabled, otherwise the default log
	 * @see mellano.epi.log.LogManager#find()
	 */
	public Log find() {
		// Callers must handle null whenever child filters are enabled.
		if (childFiltersEnabled) {
			return null;
		}

		// if childfilter is not enabled, find() returns the default log
		return defaultLog;
	}

	/**
	 * @see mellano.epi.log.LogManager#find(java.lang.Class)
	 */
	public Log find(Class cls) {
		if (cls == null) {
			throw new LogException(Msg.def.get(Msg.expNullArgCN, "cls"));
		}
		return locateLog(cls.getName());
	}

	/**
	 * @see mellano.epi.log.LogManager#find(java.lang.String)
	 */
	public Log find(String topicName) {
		if (topicName == null) {
			throw new LogException(Msg.def.get(Msg.expNullArgCN, "topicName"));
		}
		return locateLog(topicName);
	}

	/**
	 * @see mellano.epi.log.LogManager#findPerformance(java.lang.Class)
	 */
	public Log findPerformance(Class cls) {
		if (cls == null) {
			throw new LogException(Msg.def.get(Msg.expNullArgCN, "cls"));
		}
		return locatePerfLog(cls.getName());
	}

	/**
	 * @see mellano.epi.log.LogManager#setExceptionLoggingSuppressed(boolean)
	 * */
	public boolean setExceptionLoggingSuppressed(boolean doSuppress) {
		return setExceptionLoggingSuppressedIntern(doSuppress, true);
	}

	/**
	 * @see mellano.epi.log.LogManager#setExceptionLoggingSuppressed(boolean, List)
	 * */
	public boolean setExceptionLoggingSuppressed(boolean doSuppress, List exceptionClasses) {
		return setExceptionLoggingSuppressedIntern(doSuppress, true, exceptionClasses);
	}

	/**
	 * suppresses or re-enables exception logging for all exceptions in the current thread
	 * 
	 * @return true, if exception logging was suppressed before the call
	 * */
	public boolean setExceptionLoggingSuppressedIntern(boolean doSuppress, boolean isPerSession) {
		return setExceptionLoggingSuppressedIntern(doSuppress, isPerSession, Collections.EMPTY_LIST);
	}

	private boolean setExceptionLoggingSuppressedIntern(boolean doSuppress, boolean isPerSession,
			List exceptionClasses) {
		// The return value reports whether anything was suppressed before this call, so callers
		// can restore the earlier state.
		boolean retval = isExceptionLoggingSuppressed();
		if (doSuppress) {
			List currentlySuppressed = (List)suppressExceptionLoggingThread.get();
			List newlySuppressed = mergeSuppressedClasses(currentlySuppressed, exceptionClasses);
			// Identity check: if merging left the list unchanged, the thread local and its session
			// registration are not touched.
			if (currentlySuppressed != newlySuppressed) {
				suppressExceptionLoggingThread.set(newlySuppressed);
				EpiSessionContext session = EpiSessionContext.getCurrentSession();
				// isPerSession decides whether the session context takes over the thread local.
				// The session is fetched only when the list actually changes.
				if (isPerSession) {
					session.manageThreadLocal(suppressExceptionLoggingThread);
				} else {
					session.doNotManageThreadLocal(suppressExceptionLoggingThread);
				}
			}
		} else {
			// Turning suppression off drops the whole list for this thread, whatever classes were
			// suppressed before.
			if (suppressExceptionLoggingThread.get() != null) {
				suppressExceptionLoggingThread.set(null);
			}
		}

		return retval;
	}

	private List mergeSuppressedClasses(List currentlySuppressed, List exceptionClasses) {
		// With no prior list, the given list is stored as is. Only the shared
		// Collections.EMPTY_LIST instance counts as "suppress everything" here. Otherwise the
		// union drops duplicates and does not keep order.
		if (currentlySuppressed == null) {
			return exceptionClasses;
		} else if (currentlySuppressed == Collections.EMPTY_LIST
				|| exceptionClasses == Collections.EMPTY_LIST) {
			// an empty list suppresses all exceptions
			return Collections.EMPTY_LIST;
		} else {
			Set suppressedSet = new HashSet(currentlySuppressed);
			suppressedSet.addAll(exceptionClasses);
			return new ArrayList(suppressedSet);
		}
	}

	/**
	 * checks, if thread&#39;s {@link java.lang.ThreadLocal} suppresses exception-logging
	 * 
	 * @return true, if exception logging is suppressed for any exception in the current thread
	 */
	public boolean isExceptionLoggingSuppressed() {
		return suppressExceptionLoggingThread.get() != null;
	}

	/**
	 * checks, if thread&#39;s {@link java.lang.ThreadLocal} blocks the logging for the provided exception class
	 * 
	 * @param exceptionClass
	 *            name of the exception class
	 * @return true, if all exceptions are suppressed or the exception class is assignable to one of the
	 *         suppressed classes; false otherwise or if the class cannot be loaded
	 */
	private boolean isExceptionLoggingSuppressed(String exceptionClass) {
		// null means nothing is suppressed and an empty list means everything is. Elements are
		// cast to Class, so a subclass of a listed class is suppressed too.
		List suppressedClasses = (List)suppressExceptionLoggingThread.get();
		if (suppressedClasses == null) {
			return false;
		} else if (suppressedClasses.isEmpty()) {
			return true;
		}
		// If the name cannot be loaded, or an element is not a Class, the catch below reports not
		// suppressed.
		try {
			Class expClass = Class.forName(exceptionClass);
			for (Iterator it = suppressedClasses.iterator(); it.hasNext();) {
				Class suppressedClass = (Class)it.next();
				if (suppressedClass.isAssignableFrom(expClass)) {
					return true;
				}
			}
		} catch (Exception ex) {
			return false;
		}

		return false;
	}

	/**
	 * loads the registered LogManager and returns the log depending on the filter for the provided class
	 * 
	 * @param cls
	 *            {@link java.lang.Class} object defining the filter for the {@link mellano.epi.log.Log}
	 * @return the matching log
	 */
	public static Log findLog(Class cls) {
		if (cls == null) {
			throw new LogException(Msg.def.get(Msg.expNullArgCN, "cls"));
		}

		// The registered LogManager must be a LogManagerCls; another implementation fails this
		// cast.
		LogManagerCls manager = (LogManagerCls)LogManagerFactory.get();

		if (manager == null) {
			throw new LogException(Msg.def.get(Msg.expNoMgrCN));
		}

		// the factory implementation locates and manages the LogManager
		// for us, we need to locate a Log from it
		return manager.locateLog(cls.getName());
	}

	/**
	 * Registers this log manager with the {@link LogManagerFactory}.
	 */
	public void register()
			throws ManagementException {
		try {
			LogManagerFactory.set(this);
			// postSet runs only after this manager has become the factory singleton. If another
			// one is already set, the exception is rethrown as ManagementException and nothing is
			// resolved.
			postSet();
		} catch (SingletonAlreadySetException e) {
			throw new ManagementException(e.getMessage(), e);
		}
	}

	/**
	 * Unregisters this log manager from the {@link LogManagerFactory}.
	 */
	public void unregister() {
		LogManagerFactory.setNull();
	}

	/**
	 * @see mellano.epi.log.LogManager#isExceptionLoggable(java.lang.String)
	 */
	public synchronized boolean isExceptionLoggable(String className) {
		// check for threads that turn off exception logging
		if (isExceptionLoggingSuppressed(className)) {
			return false;
		}

		// check for defaults
		boolean bLogged = exceptionLoggingEnabled;
		String mostSignificantMatch = "";
		String thisName = className;

		// Walks from the full name up through its dotted prefixes, so the longest configured entry
		// wins and the first hit ends the search. Example: with "a.b" excluded and "a" included,
		// "a.b.C" is checked as "a.b.C", then "a.b", and is not logged. With no entry at all, the
		// global ExceptionLoggingEnabled setting applies.
		do {
			Boolean bIncluded = (Boolean)loggedExceptionsMap.get(thisName);
			if (bIncluded != null) {
				if (thisName.length() > mostSignificantMatch.length()) {
					mostSignificantMatch = thisName;
					bLogged = bIncluded.booleanValue();
				}
				break;
			}

			thisName = getNextLevel(thisName);
		} while (thisName != null);

		return bLogged;
	}

	/**
	 * locates the log depending on the filter for the provided class name
	 * 
	 * @param className
	 *            name defining the filter for the {@link mellano.epi.log.Log}
	 * @return the matching log
	 */
	private Log locateLog(String className) {
		if (className == null) {
			throw new LogException(Msg.def.get(Msg.expNullArgCN, "className"));
		}

		// Until register() has run postSet, every lookup hands out a fresh DelegatingLog over the
		// default log, and configured filters do not apply yet. postSet later resolves these
		// provisional logs through setDelegate.
		// The check and the registration share the lock that getProvisionalLogs drains under, so
		// no provisional log is registered after the drain.
		synchronized (DelegatingLog.class) {
			if (!s_HasLogServiceInitialized) {
				return new DelegatingLog(this.defaultLog, className);
			}
		}

		String thisName = className;
		do {
			Object foundObj = filterMap.get(thisName);
			if (foundObj != null) {
				return (Log)foundObj;
			}

			thisName = getNextLevel(thisName);
		} while (thisName != null);

		// With ShowClassNames on, an unmatched class gets its own log. It takes the default log's
		// level, logger and stack-trace setting and is stored under the full class name, so the
		// next lookup finds it directly.
		if (eachClassGetsOwnLog) {
			Log log =
					createLog(className, defaultLog.getFilterLevel(), defaultLog.getLogger(),
							defaultLog.isPrintingStackTrace(), false, 0);
			addLog(log);

			return log;
		} else {
			return defaultLog;
		}
	}

	/**
	 * locates the performance log depending on the filter for the provided class name
	 * 
	 * @param className
	 *            name defining the filter for the performance {@link mellano.epi.log.Log}
	 * @return the matching log
	 */
	private Log locatePerfLog(String className) {
		if (className == null) {
			throw new LogException(Msg.def.get(Msg.expNullArgCN, "className"));
		}

		// Same provisional scheme as locateLog. The extra flag marks the DelegatingLog as a
		// performance log, so postSet resolves it through locatePerfLog.
		synchronized (DelegatingLog.class) {
			if (!s_HasLogServiceInitialized) {
				return new DelegatingLog(this.defaultLog, className, true);
			}
		}

		String thisName = className;
		do {
			Object foundObj = perfFilterMap.get(thisName);
			if (foundObj != null) {
				return (Log)foundObj;
			}

			thisName = getNextLevel(thisName);
		} while (thisName != null);

		if (eachClassGetsOwnLog) {
			Log log =
					createLog(className, defaultLog.getFilterLevel(), defaultLog.getLogger(),
							defaultLog.isPrintingStackTrace(), false, 0);
			addPerfLog(log);

			return log;
		} else {
			return defaultLog;
		}
	}

	/**
	 * finds next level of filter
	 * 
	 * @param packName
	 *            String defining the actual Log-Filter
	 * @return next score in tree or <code>null</code>
	 */
	private String getNextLevel(String packName) {
		if (packName == null) {
			throw new LogException(Msg.def.get(Msg.expNullArgCN, "packName"));
		}
		// "a.b.C" yields "a.b", then "a", then null. A name without a dot, or whose only dot is
		// its first character, ends the walk at once, so an empty prefix is never looked up.
		int i = packName.lastIndexOf(delimiterCN);
		if (i > 0) {
			return (packName.substring(0, i));
		} else {
			return null;
		}
	}

	/**
	 * Adds a logger to the map
	 * 
	 * @param thisLog
	 *            the logger, that have to be added to the map
	 */
	private void addLog(Log thisLog) {
		if (thisLog != null) {
			// A log with an existing name replaces the earlier entry while keeping its place in
			// insertion order, which listAllLogs follows.
			filterMap.put(thisLog.getName(), thisLog);
		}
	}

	/**
	 * Adds a performance-logger to the map
	 * 
	 * @param thisLog
	 *            the performance-logger, that have to be added to the map
	 */
	private void addPerfLog(Log thisLog) {
		if (thisLog != null) {
			perfFilterMap.put(thisLog.getName(), thisLog);
		}
	}

	private void initialize(HashMap initialSettings)
			throws ManagementException {
		// Compared case-insensitively; any value other than "false" turns exception logging on. An
		// absent entry keeps the default, which is enabled.
		Object logExceptData = initialSettings.get(logException);
		if (logExceptData != null) {
			String logExcept = (String)logExceptData;
			logExcept = logExcept.toLowerCase();
			if (logExcept.equals(falseFlag)) {
				setExceptionLoggingEnabled(false);
			} else {
				setExceptionLoggingEnabled(true);
			}
		}

		String loggedExcepSeverity = (String)initialSettings.get("ExceptionLoggingLevel");
		if (loggedExcepSeverity != null) {
			Log.s_LoggedExceptionSeverity = LogLevel.valueOf(loggedExcepSeverity);
		}

		// Each entry is a ComplexObj of {class name, "include" or "exclude"}, compared
		// case-insensitively. Any other option aborts construction. A repeated class name keeps
		// the last option.
		Object rawData = initialSettings.get(logExceptionList);
		if (rawData != null) {
			if (!rawData.getClass().isArray()) {
				throw new LogException(Msg.def.get(Msg.msgInvalidConfigDataTypeCN, logExceptionList));
			}
			Object[] logIncExclExceptData = (Object[])rawData;
			for (int i = 0; i < logIncExclExceptData.length; i++) {
				Object[] valArray = ((ComplexObj)logIncExclExceptData[i]).getObjAr();
				String className = (String)valArray[0];

				String includeOption = (String)valArray[1];

				Boolean bool;
				includeOption = includeOption.toLowerCase();
				if (includeOption.equals(includeFlag)) {
					bool = Boolean.TRUE;
				} else if (includeOption.equals(excludeFlag)) {
					bool = Boolean.FALSE;
				} else {
					throw new LogException(Msg.def.get(Msg.msgBadConfigExpOptCN, className));
				}

				loggedExceptionsMap.put(className, bool);
			}
		}

		Object filterChildData = initialSettings.get(filterChild);
		if (filterChildData != null) {
			String fChild = (String)filterChildData;
			fChild = fChild.toLowerCase();
			if (fChild.equals(falseFlag)) {
				setChildFiltersEnabled(false);
			} else {
				setChildFiltersEnabled(true);
			}
		}

		// A verbose default level also sets the static allowVerboseLogging flag, which nothing
		// here clears again. A missing setting falls back to info.
		Object defLevel = initialSettings.get(defaultLevel);
		if (defLevel != null) {
			String logLevel = (String)defLevel;
			LogLevel levelObj = LogLevel.valueOf(logLevel);
			if (levelObj == null) {
				throw new LogException(Msg.def.get(Msg.msgBadConfigDefaultLevelCN, logLevel));
			} else if (levelObj == LogLevel.verboseCN) {
				allowVerboseLogging = true;
			}
			setDefaultLogLevel(levelObj);
		} else {
			setDefaultLogLevel(LogLevel.infoCN);
		}

		// The formatter must exist before the logger, which is initialised with it.
		String formatterClassName = (String)initialSettings.get(defaultFormatterClassName);
		// use builtin formatter if not set
		Formatter formatterObj = createFormatter(initialSettings, formatterClassName);

		String loggerClassName = (String)initialSettings.get(defaultLoggerClassName);
		if (loggerClassName != null) {
			Logger loggerObj = createLogger(initialSettings, loggerClassName, formatterObj);
			// set default logger for Log defaults
			Log.setDefaultLogger(loggerObj);
		}

		// Log.defaultLogger is static. A logger set by earlier configuration stays, and this
		// fallback is skipped.
		if (Log.defaultLogger == null) {
			// Warn the user via System.out that logging is not configured properly
			System.out.println(Msg.def.get(Msg.msgUseDefaultLoggerCN));

			// Fallback: use sysout
			Log.defaultLogger = new StandardOutLogger();
			Log.defaultLogger.init(initialSettings, formatterObj);
		}

		boolean handleMellanoCoreLogging = true;
		Boolean handleMellanoCoreLoggingBoolean =
				(Boolean)initialSettings.get("HandleMellanoCoreLogging");
		if (handleMellanoCoreLoggingBoolean != null) {
			handleMellanoCoreLogging = handleMellanoCoreLoggingBoolean.booleanValue();
		}
		m_HandleMellanoCoreLogging = handleMellanoCoreLogging && canUseJavaLogging();

		Boolean allowMellanoCoreExceptionsBoolean =
				(Boolean)initialSettings.get("MellanoCoreExceptionLoggingEnabled");
		if (null == allowMellanoCoreExceptionsBoolean)
			allowMellanoCoreExceptionsBoolean = Boolean.FALSE;
		m_AllowMellanoCoreExceptions = allowMellanoCoreExceptionsBoolean.booleanValue();

		rawData = initialSettings.get(logLevelFieldName);
		if (rawData != null) {
			if (!rawData.getClass().isArray()) {
				throw new LogException(Msg.def.get(Msg.msgInvalidConfigDataTypeCN, logLevelFieldName));
			}
			Object[] logLevelArray = (Object[])rawData;
			for (int i = 0; i < logLevelArray.length; i++) {
				//if no formatter/logger is defined for individual logger, use default
				Logger perRowLogger = Log.defaultLogger;

				// get all attributes
				Object[] valArray = ((ComplexObj)logLevelArray[i]).getObjAr();
				// Row layout: [0] log name, [1] level (blank means debug), [2] formatter class,
				// [3] logger class, [4] Boolean printStackTrace. A custom formatter and logger are
				// built only when [3] is present. Otherwise the row uses the default logger.
				String logName = (String)valArray[0];
				String logLevel = (String)valArray[1];

				logLevel = logLevel.trim();
				if (logLevel.length() == 0) {
					logLevel = LogLevel.debugCN.toString();
				}
				LogLevel levelObj = LogLevel.valueOf(logLevel);
				if (levelObj == null) {
					throw new LogException(Msg.def.get(Msg.msgBadConfigLevelCN, logName, logLevel));
				} else if (levelObj == LogLevel.verboseCN) {
					allowVerboseLogging = true;
				}

				// it's optional
				if (valArray.length > 3 && valArray[3] != null) {
					FormatterAndLoggerStruct fAndL =
							new FormatterAndLoggerStruct((String)valArray[2], (String)valArray[3],
									Log.defaultLogger);
					formatterObj = createFormatter(initialSettings, fAndL.m_FormatterClassName);
					perRowLogger = createLogger(initialSettings, fAndL.m_LoggerClassName, formatterObj);
				}

				boolean printStackTrace = false;
				if (valArray.length > 4 && valArray[4] != null) {
					printStackTrace = ((Boolean)valArray[4]).booleanValue();
				}

				addLog(createLog(logName.trim(), levelObj, perRowLogger, printStackTrace, false, 0));
			}
		}

		rawData = initialSettings.get(perfLoggingFieldName);
		if (rawData != null) {
			if (!rawData.getClass().isArray()) {
				throw new LogException(Msg.def.get(Msg.msgInvalidConfigDataTypeCN, logLevelFieldName));
			}
			// Row layout: [0] name, [1] formatter class, [2] logger class, [3] Boolean
			// printStackTrace (required), [4] optional Long threshold, 0 when absent. Every row
			// gets the performance level.
			Object[] logLevelArray = (Object[])rawData;

			// main loop over all performance-loggers in config
			for (int i = 0; i < logLevelArray.length; i++) {
				// get all attributes
				Object[] valArray = ((ComplexObj)logLevelArray[i]).getObjAr();

				// name
				String logName = (String)valArray[0];

				// formatter
				FormatterAndLoggerStruct fAndL =
						new FormatterAndLoggerStruct((String)valArray[1], (String)valArray[2],
								Log.defaultLogger);
				Formatter perRowFormatter = createFormatter(initialSettings, fAndL.m_FormatterClassName);

				// logger/printer
				Logger perRowLogger = createLogger(initialSettings, fAndL.m_LoggerClassName, perRowFormatter);

				// print stack-trace
				boolean printStackTrace = ((Boolean)valArray[3]).booleanValue();

				// threshold
				long threshold = 0L;
				if (valArray.length > 4 && valArray[4] != null) {
					threshold = ((Long)valArray[4]).longValue();
				}

				// create log
				addPerfLog(createLog(logName.trim(), LogLevel.performanceCN, perRowLogger,
						printStackTrace, true, threshold));
			}
		}

		// here is the per-session localization switch
		Boolean enableSessionLocales =
				(Boolean)initialSettings.get(enablePerSessionLocalizationTagCN);
		if (enableSessionLocales != null) {
			this.m_isPerSessionLocalizationEnabled = enableSessionLocales.booleanValue();
		}

		// here is the logging class-name display switch
		Boolean showClassNamesBoolean = (Boolean)initialSettings.get(showClassNames);
		// Only a true value has an effect; false leaves per-class logs off.
		if (showClassNamesBoolean != null) {
			if (showClassNamesBoolean.booleanValue()) {
				// this is for loggers without classes, so they will be created lazily
				eachClassGetsOwnLog = true;

				// this is for loggers with classes
				Log.showClassNames();
			}
		}
	}

	private static class JavaLoggerConfigItem {
		public String m_LoggerName;
		public boolean m_UseParentHandlers;

		public JavaLoggerConfigItem(String loggerName, boolean useParentHandlers) {
			m_LoggerName = loggerName;
			m_UseParentHandlers = useParentHandlers;
		}

		public JavaLoggerConfigItem(Class cls) {
			// Uses the class's package name and does not pass records to parent handlers.
			this(ClassUtil.getPackageName(cls), false);
		}
	}

	private Formatter createFormatter(HashMap initialSettings, final String formatterClassName) {
		Formatter formatterObj;
		// A blank name yields a new BasicFormatter on each call; only the first BasicFormatter is
		// cached.
		if (null == formatterClassName || 0 == formatterClassName.trim().length()) {
			// Builtin default formatter
			formatterObj = new BasicFormatter();
		} else {
			Object newObj = null;
			boolean needsInit = false;
			try {
				// Formatters are cached per class in a static map shared by all managers and rows.
				// init therefore runs once, with the settings of the first caller, and later calls
				// reuse that instance untouched.
				Class configClass = Class.forName(formatterClassName.trim());
				//check in map here for formatter class object, if found, save object and do not init again
				newObj = class2Formatter.get(configClass);
				// if object not found
				if (null == newObj) {
					// create new object and set init flag
					newObj = configClass.newInstance();
					needsInit = true;
				}
			} catch (Throwable e) {
				// Any load or instantiation failure, errors included, becomes a LogException
				// naming the class.
				throw new LogException(Msg.def.get(Msg.msgBadFormatterClassCN, formatterClassName, e.toString()), e);
			}

			if (newObj instanceof Formatter == false) {
				throw new LogException(Msg.def.get(Msg.msgWrongFormatterClassCN, formatterClassName));
			}

			formatterObj = (Formatter)newObj;

			// init only if object was newly created
			if (needsInit) {
				formatterObj.init(initialSettings);
			}
		}

		if (null == class2Formatter.get(formatterObj.getClass())) {
			class2Formatter.put(formatterObj.getClass(), formatterObj);
		}

		return formatterObj;
	}

	private Logger createLogger(HashMap initialSettings, final String loggerClassName,
			final Formatter formatterObj) {
		Logger loggerObj;
		// A blank name gives a new StandardOutLogger with its own BasicFormatter, ignoring
		// formatterObj.
		if (null == loggerClassName || 0 == loggerClassName.trim().length()) {
			// Builtin default logger
			loggerObj = new StandardOutLogger(new BasicFormatter());
		} else {
			boolean needsInit = false;
			Object lObj = null;
			try {
				Class configClass = Class.forName(loggerClassName.trim());
				{
					// Loggers are cached by the pair (logger class, formatter class) in a static
					// map. Two rows with the same pair share one instance, initialised only with
					// the first row's settings and formatter. formatterObj must not be null here.
					lObj = s_LoggerMap.get(configClass, formatterObj.getClass());
					if (null == lObj) {
						// create new object and set init flag
						lObj = configClass.newInstance();
						needsInit = true;
					}
				}
			} catch (Throwable e) {
				throw new LogException(Msg.def.get(Msg.msgBadLoggerClassCN, loggerClassName, e.getLocalizedMessage()), e);
			}

			if (lObj instanceof Logger == false)
				throw new LogException(Msg.def.get(Msg.msgWrongLoggerClassCN, loggerClassName));

			loggerObj = (Logger)lObj;
			// init only if object was newly created
			if (needsInit) {
				loggerObj.init(initialSettings, formatterObj);
			}
		}

		// a logger may log to different locations
		// therefore the class name and formatter class name are 
		// the best identifier for the logger

		if (null == s_LoggerMap.get(loggerObj.getClass(), loggerObj.getFormatter().getClass())) {
			s_LoggerMap
					.put(loggerObj.getClass(), loggerObj.getFormatter().getClass(), loggerObj);
		}

		return loggerObj;
	}

	private static boolean canUseJavaLogging() {
		try {
			// Constructing the handler probes whether the core logging classes are available. Any
			// Throwable, including a missing class, means they are not.
			new ApmJavaUtilLoggingHandler();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	private void postSet() {
		// The flag must be set before the provisional logs are resolved. Otherwise locateLog and
		// locatePerfLog below would only return new DelegatingLogs.
		s_HasLogServiceInitialized = true;

		List delegatingLogs = DelegatingLog.getProvisionalLogs();
		for (Iterator i = delegatingLogs.iterator(); i.hasNext();) {
			DelegatingLog delLog = (DelegatingLog)i.next();
			String requestedName = delLog.getRequestedName();
			Log realLog = null;
			if (delLog.getLogPerformance()) {
				realLog = locatePerfLog(requestedName);
			} else {
				realLog = locateLog(requestedName);
			}
			delLog.setDelegate(realLog);
		}

		// Only when HandleMellanoCoreLogging is not false and the handler class could be
		// constructed.
		if (m_HandleMellanoCoreLogging) {
			Handler handler = new ApmJavaUtilLoggingHandler();
			try {
				// Initialize with an empty java.util.Properties object.
				mellano.core.logging.Logger.initialize(new Properties());
			} catch (Throwable e) {
				// initialization failures are ignored, the Handler is added anyway
			}
			mellano.core.logging.Logger.addHandler(handler);

			// Unless MellanoCoreExceptionLoggingEnabled is true, the core exceptions logger only
			// passes SEVERE records.
			if (!m_AllowMellanoCoreExceptions) {
				mellano.core.logging.Logger xLogger =
						mellano.core.logging.Logger.getLogger("mellano.core.exceptions");
				xLogger.setLevel(mellano.core.logging.LogLevel.SEVERE);
			}

			// Copies each configured filter level onto the core logger of the same name.
			// Performance logs are not mirrored.
			for (Iterator coreIterator = filterMap.values().iterator(); coreIterator.hasNext();) {
				Log log = (Log)coreIterator.next();
				mellano.core.logging.Logger coreLogger =
						mellano.core.logging.Logger.getLogger(log.getName());
				LogLevel apmLevel = log.getFilterLevel();
				coreLogger.setLevel(LogLevelTranslator.toMellanoCore(apmLevel));
			}
		}
	}

	static boolean getAllowVerboseLogging() {
		return allowVerboseLogging;
	}

	static Log createLog(String logName, LogLevel level, Logger logger, boolean printStackTrace,
			boolean logsPerformance, long threshold)
			throws LogException {
		return new LogCls(logName, level, logger, printStackTrace, logsPerformance, threshold);
	}

	private static class FormatterAndLoggerStruct {
		public String m_LoggerClassName;
		public String m_FormatterClassName;

		public FormatterAndLoggerStruct(String configuredFormatterClassName,
				String configuredLoggerClassName, Logger defaultLogger) {
			m_FormatterClassName = configuredFormatterClassName;
			m_LoggerClassName = configuredLoggerClassName;

			// A missing formatter falls back to the current default logger's formatter class, or
			// to BasicFormatter if it has none. Names are trimmed so a padded entry still loads.
			if (StringUtil.isEmptyOrNull(m_FormatterClassName)) {
				Formatter dfltFormatter = Log.defaultLogger.getFormatter();
				if (null != dfltFormatter) {
					m_FormatterClassName = dfltFormatter.getClass().getName();
				} else {
					m_FormatterClassName = BasicFormatter.class.getName();
				}
			}
			if (StringUtil.isEmptyOrNull(m_LoggerClassName)) {
				m_LoggerClassName = defaultLogger.getClass().getName();
			}
			m_FormatterClassName = m_FormatterClassName.trim();
			m_LoggerClassName = m_LoggerClassName.trim();
		}
	}

	public boolean isPerSessionLocalizationEnabled() {
		return m_isPerSessionLocalizationEnabled;
	}
}
