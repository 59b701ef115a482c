/*
 * Records lock, unlock, data-manager, transaction and session events as delimited text lines,
 * buffers them per session, and appends them to rolling log files in a configured directory. Each
 * trace method first checks isEnabled against a copy-on-write map of concrete trace types to
 * {enabled, stackTraceEnabled} flags. That map is built from configuration by
 * resetEnabledTraceTypes or changed at runtime by setTraceTypeIsEnabled. Records go into the
 * session's local storage through trace and saveTrace. dumpSessionTrace drains them to the log
 * file, either on the scheduler's periodic doSerialScheduledTask, at session end or on
 * deactivation. When stack capture is enabled, each distinct caller stack gets a numeric id, and
 * the stacks are written to a separate file ahead of the records that cite them.
 */
package mellano.epi.session.tracking;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.lock.EpiSharedSession;
import mellano.epi.lock.LockType;
import mellano.epi.lock.LockUtility;
import mellano.epi.lock.Lockable;
import mellano.epi.lock.util.Message;
import mellano.epi.lock.util.MutableLong;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.SerialSchedulableCls;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.reflect.NonTransactional;
import mellano.epi.reflect.Transactional;
import mellano.epi.session.EpiSession;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.JdkCompatibilityHelper;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Registered as the process-wide trace manager through register(). Configuration comes from the
 * settings map passed to the constructor; the inherited scheduler drives periodic flushing.
 */
public class TraceManager extends SerialSchedulableCls implements TraceManagerMBean, Registerable {

    private static final Log s_Log = LogManagerFactory.get().find(TraceManager.class);

    /**
     * Identity-only key under which each session's list of pending trace lines is kept in its
     * session-local storage; no other code can build an equal key.
     */
    private static final Object s_sessionLocalStorageKeyCN = new Object();
    /**
     * Static locks, so writes to the log file and to the stack-trace file are serialized across
     * all instances, not just this one.
     */
    private static final Object s_fileMutexCN = new Object();
    private static final Object s_stackTraceFileMutexCN = new Object();

    /**
     * Setting keys read by the constructor.
     */
    private static final String LOGDIR_KEY = "TraceLogDirectory";
    private static final String TRACEITEMS_KEY = "TraceItems";
    private static final String LOG_VERBOSE_DATA_KEY = "LogVerboseData";
    private static final String IS_ACTIVE_KEY = "IsActive";
    private static final String SAVE_FLUSH_INDEX_KEY = "SaveFlushIndex";
    private static final String ROLLOVER_MEGABYTES_KEY = "RolloverSizeInMegaBytes";

    /**
     * Marker written in place of any null value, so the field count of a record stays fixed.
     */
    public static final String nullCN = "!NULL!";

    private File m_LogDir;
    /**
     * Size limit in megabytes; writeData and writeStackTraceData start a new file once the current
     * one is larger than this.
     */
    private int m_RolloverMegaBytes = 5;

    /**
     * File name prefixes fixed once per instance from the node name and construction time. The
     * rollover counters are appended to them to form each file name.
     */
    private String m_LogFileBaseName;
    private String m_StackTraceFileBaseName;
    private int m_RolloverCounter = 0;
    private int m_StackTarceRolloverCounter = 0;

    /**
     * Trace configuration exactly as given in the constructor settings, keyed by TraceConfigType;
     * resetEnabledTraceTypes expands it into m_TraceTypesMap.
     */
    private Map m_configuredTraceTypes = new TreeMap(new TypeComparator());
    /**
     * Concrete trace type to Boolean[]{enabled, stackTraceEnabled}. It is never mutated after
     * publication: writers build a new TreeMap and assign it, so readers in isEnabled see either
     * the old map or the new one, never a half-built one.
     */
    private volatile Map m_TraceTypesMap = new TreeMap(new TypeComparator());

    private boolean m_showLongFormat = true;

    /**
     * Serves both as the flush counter and as the lock guarding its increment in dumpSessionTrace.
     */
    private final MutableLong m_flushCounterMutex = new MutableLong(0);

    private volatile boolean m_isActive = true;
    private boolean m_saveFlushIndex = true;

    /**
     * Stack text to id for stacks already written to the stack-trace file. New stacks wait in
     * m_newStackTracesMap until dumpStackTraces writes them. Both maps are guarded by the lock on
     * m_stackTraceMap.
     */
    private Map m_stackTraceMap = new HashMap();
    private Map m_newStackTracesMap = new HashMap();

    /**
     * Field delimiter placed before every field by surround, and the header text for each stack in
     * the stack-trace file; both come from the message bundle.
     */
    public static String delimitterCN = Msg.def.get(Msg.traceLogDelimiterCN);
    public static String stackTraceCN = Msg.def.get(Msg.traceStackTraceCN);

    private static final String emptyStringCN = "";
    private static final String trackingPackageCN = "mellano.epi.session.tracking";

    public TraceManager(HashMap settings) throws ManagementException {
        super(settings);

        // An empty or blank directory setting falls back to the JVM temp directory. A directory
        // that does not exist aborts construction rather than failing later on the first write.
        final String logDir;
        {
            String ld = (String) settings.get(LOGDIR_KEY);
            if (ld == null || ld.trim().length() == 0) {
                logDir = System.getProperty("java.io.tmpdir");
            } else {
                logDir = ld;
            }
        }

        m_LogDir = new File(logDir);
        if (!m_LogDir.exists()) {
            final String msg = Msg.def.get(Msg.expLogDirMissingCN, getName(), m_LogDir.toString());
            throw new ManagementException(msg);
        }

        {
            Integer rolloverMegaBytesObj = (Integer) settings.get(ROLLOVER_MEGABYTES_KEY);
            if (rolloverMegaBytesObj != null) {
                this.m_RolloverMegaBytes = rolloverMegaBytesObj.intValue();
            }
        }

        {
            final String nodeName = AppServerInfoFactory.get().getNodeName();
            final long timestamp = System.currentTimeMillis();
            // The construction timestamp keeps file names from different runs on the same node
            // apart; the two prefixes share it, so a log file and its stack-trace file can be
            // matched.
            this.m_LogFileBaseName = Msg.def.get(Msg.traceLogFileNamePrefixCN) + "_" + nodeName + "_" + timestamp + "_";
            this.m_StackTraceFileBaseName =  Msg.def.get(Msg.traceStackTraceFileNamePrefixCN) + "_" + nodeName + "_" + timestamp + "_";
        }

        if (s_Log.canLogInfo()) {
            final String msg = Msg.def.get(Msg.msgServiceInitedCN,
                getName(),
                m_LogDir.toString(),
                m_LogFileBaseName,
                String.valueOf(getPeriod() / 1000),
                String.valueOf(m_RolloverMegaBytes));
            s_Log.info(msg);
        }

        {
            // The verbose flag selects between readable values (class names, thread names,
            // formatted dates) and compact ones (numeric codes, thread ids, epoch milliseconds)
            // throughout record formatting.
            this.m_showLongFormat = ((Boolean) settings.get(LOG_VERBOSE_DATA_KEY)).booleanValue();
        }

        {
            final Boolean isActive = (Boolean) settings.get(IS_ACTIVE_KEY);
            // Tracing and flush indexing both default to on when their settings are absent.
            this.m_isActive = isActive != null ? isActive.booleanValue() : true;
        }

        {
            final Boolean saveFlushIndex = (Boolean) settings.get(SAVE_FLUSH_INDEX_KEY);
            this.m_saveFlushIndex = saveFlushIndex != null ? saveFlushIndex.booleanValue() : true;
        }

        {
            // Each trace item is a ComplexObj whose array holds the config type name, the enabled
            // flag and an optional stack-trace flag. Items with a null name or null enabled flag
            // are skipped, and unknown names are logged and skipped. If TraceItems is absent, the
            // map stays empty and isEnabled returns false for every type.
            final Object rawData = settings.get(TRACEITEMS_KEY);
            if (rawData != null) {
                if (!rawData.getClass().isArray()) {
                    throw new ManagementException(Msg.def.get(Msg.expNoParamCN, TRACEITEMS_KEY));
                }

                final Object[] traceItems = (Object[]) rawData;
                Object[] itemValues;

                for (int i = 0; i < traceItems.length; ++i) {
                    itemValues = ((mellano.epi.management.ComplexObj) traceItems[i]).getObjAr();

                    String traceType = (String) itemValues[0];
                    Boolean isEnabled = (Boolean) itemValues[1];

                    if (traceType != null && isEnabled != null) {
                        traceType = traceType.trim();

                        try {
                            TraceConfigType traceConfigType = TraceConfigType.valueOf(traceType);

                            if (traceConfigType != null && isEnabled != null) {
                                // Stack capture defaults to off when the item has only two values
                                // or a null third value.
                                Boolean isStackTraceEnabled = Boolean.FALSE;
                                if (itemValues.length > 2 && itemValues[2] != null) {
                                    isStackTraceEnabled = (Boolean) itemValues[2];
                                }
                                m_configuredTraceTypes.put(
                                    traceConfigType,
                                    new Boolean[] { isEnabled, isStackTraceEnabled });
                            }
                        }
                        catch (NoSuchElementException e) {
                            s_Log.error(Msg.def.get(Msg.errUnknownTraceTypeCN, traceType), e);
                        }
                    }
                }
                // The configured items only take effect once they are expanded into concrete types
                // here.
                resetEnabledTraceTypes();
            }
        }
    }

    /**
     * Makes this instance the one returned by TraceManagerFactory; a second registration fails
     * with the factory's exception wrapped as a ManagementException.
     */
    public void register() throws ManagementException {
        try {
            TraceManagerFactory.set(this);
        }
        catch (SingletonAlreadySetException e) {
            throw new ManagementException(e.getMessage(), e);
        }
    }

    /**
     * Periodic flush: drains the buffered trace lines of every live session into the log file. It
     * does not check m_isActive, so lines buffered before a deactivation are still written.
     */
    protected void doSerialScheduledTask() {
        final Collection sessions = EpiSessionContext.getAllSessions();
        Iterator i = sessions.iterator();
        EpiSession session;

        while (i.hasNext()) {
            session = (EpiSession) i.next();

            dumpSessionTrace(session, true);
        }
    }

    /**
     * Returns the name the next log write would use before any size check; writeData may still
     * roll over to the next counter if this file is already too large.
     */
    public File getCurrentLogFile() {
        return makeLogFile();
    }

    private File makeLogFile() {
        return new File(m_LogDir, m_LogFileBaseName + paddedRolloverCounter() + ".txt");
    }

    private File makeStackTraceLogFile() {
        return new File(m_LogDir, m_StackTraceFileBaseName + paddedStackTraceRolloverCounter() + ".txt");
    }

    private String paddedRolloverCounter() {
        final int i = m_RolloverCounter;
        return pad(i, 4);
    }

    private String paddedStackTraceRolloverCounter() {
        final int i = m_StackTarceRolloverCounter;
        return pad(i, 4);
    }

    /**
     * Zero-pads the counter to the given width using the JDK helper; the long overload is used for
     * the flush counter.
     */
    private static String pad(final int value, final int length) {
        JdkCompatibilityHelper helper = JdkCompatibilityHelperFactory.get();
        return helper.padWithLeadingZeros(helper.makeInteger(value), length);
    }

    private static String pad(final long value, final int length) {
        JdkCompatibilityHelper helper = JdkCompatibilityHelperFactory.get();
        return helper.padWithLeadingZeros(helper.makeLong(value), length);
    }

    /**
     * Writes one record per lockable, carrying its 1-based position and the collection size after
     * non-transactional entries are pruned. For example, three lockables with one NonTransactional
     * yield two records, marked 1 of 2 and 2 of 2. A null collection is ignored.
     */
    public void traceLockRequest(final EpiSession session, final LockTraceType type, final LockType lockType, Collection lockables) {
        if (!isEnabled(type)) {
            return;
        }
        if (lockables == null) {
            return;
        }

        lockables = pruneNonTransactional(lockables);

        String data;
        final int sz = lockables.size();
        String lockTypeStr = getFormattedLockType(lockType);
        int idx = 0;
        for (final Iterator i = lockables.iterator(); i.hasNext(); ) {
            ++idx;
            data = getFormattedTraceDataForCollection(((Lockable) i.next()), idx, sz);
            trace(session, type, lockTypeStr + data);
        }
    }

    /**
     * The lock type field is the LockType's string form in verbose mode and its numeric value
     * otherwise; a null lock type becomes the null marker.
     */
    private String getFormattedLockType(final LockType lockType) {
        if (lockType == null) {
            return surround(TraceManager.nullCN);
        } else {
            String retval;
            if (showLongFormat()) {
                retval = surround(String.valueOf(lockType));
            }
            else {
                retval = surround(String.valueOf(lockType.value));
            }
            return retval;
        }
    }

    /**
     * NonTransactional lockables are never traced. A single lockable is recorded with index and
     * size 0, which marks it as not part of a collection.
     */
    public void traceLockRequest(final EpiSession session, final LockTraceType type, final LockType lockType, final Lockable lockable) {
        if (!isEnabled(type)) {
            return;
        }

        if (lockable instanceof NonTransactional) {
            return;
        }
        final String lockTypeStr = getFormattedLockType(lockType);
        final String data = getFormattedTraceData(lockable);
        trace(session, type, lockTypeStr + data);
    }

    /**
     * Same per-element scheme as the lock variant: the index counts from 1 over the pruned
     * collection.
     */
    public void traceUnlockRequest(final EpiSession session, final UnlockTraceType type, final LockType lockType, Collection lockables) {
        if (!isEnabled(type)) {
            return;
        }
        if (lockables == null) {
            return;
        }
        final String lockTypeStr = getFormattedLockType(lockType);
        lockables = pruneNonTransactional(lockables);
        String data;

        final int sz = lockables.size();
        int idx = 0;
        for (final Iterator i = lockables.iterator(); i.hasNext(); ) {
            ++idx;
            data = getFormattedTraceDataForCollection(((Lockable)i.next()), idx, sz);
            trace(session, type, lockTypeStr + data);
        }
    }

    public void traceUnlockRequest(final EpiSession session, final UnlockTraceType type, final LockType lockType, final Lockable lockable) {
        if (!isEnabled(type)) {
            return;
        }

        if (lockable instanceof NonTransactional) {
            return;
        }

        String lockTypeStr = getFormattedLockType(lockType);

        final String data = getFormattedTraceData(lockable);
        trace(session, type, lockTypeStr + data);
    }

    /**
     * Data-manager events use the thread's current session; if looking it up throws, the error is
     * logged and the event dropped. A null session is passed on, and saveTrace then discards the
     * record.
     */
    public void traceDataManager(final DataManagerTraceType type, final Lockable lockable) {
        if (!isEnabled(type)) {
            return;
        }
        EpiSession session = null;

        try {
            session = EpiSessionContext.getCurrentSession();
        }
        catch (Throwable t) {
            s_Log.error(t.getLocalizedMessage(), t);
            return;
        }

        final String data = getFormattedTraceData(lockable);
        trace(session, type, data);
    }

    /**
     * Single-attribute variant: the attribute name is placed before the lockable fields.
     */
    public void traceDataManager(final DataManagerTraceType type, final Lockable lockable, final Attribute atr) {
        if (!isEnabled(type)) {
            return;
        }
        EpiSession session = null;

        try {
            session = EpiSessionContext.getCurrentSession();
        }
        catch (Throwable t) {
            s_Log.error(t.getLocalizedMessage(), t);
            return;
        }

        final String data = getFormattedTraceData(lockable, atr);
        trace(session, type, data);
    }

    /**
     * One record per attribute, all with the same lockable; a null or empty attribute array
     * produces nothing, and the session lookup is skipped.
     */
    public void traceDataManager(final DataManagerTraceType type, final Lockable lockable, final Attribute[] atrs) {
        if (!isEnabled(type)) {
            return;
        }

        if (atrs == null || atrs.length == 0) {
            return;
        }

        EpiSession session = null;

        try {
            session = EpiSessionContext.getCurrentSession();
        }
        catch (Throwable t) {
            s_Log.error(t.getLocalizedMessage(), t);
            return;
        }

        for (int i = 0; i < atrs.length; ++i) {
            trace(session, type, getFormattedTraceData(lockable, atrs[i]));
        }
    }

    /**
     * Only Lockable instances can be formatted; anything else is logged as an error instead of
     * traced.
     */
    public void traceDataManager(final EpiSession session, final DataManagerTraceType type, final Transactional transactional) {
        if (!isEnabled(type)) {
            return;
        }

        if (transactional instanceof Lockable) {
            trace(session, type, getFormattedTraceData((Lockable) transactional));
        }
        else if (transactional != null) {
            s_Log.error(Msg.def.get(Msg.errNonLockableObjCN, TraceManager.surround(transactional.toString())));
        }
        else {
            s_Log.error(Msg.def.get(Msg.errNonLockableObjNullCN));
        }
    }

    /**
     * The data fields are the reference counter and the J2EE indicator written as 1 or 0.
     */
    public void traceTransaction(final EpiSession session, final TransactionTraceType type, final int referenceCounter, final boolean j2eeIndicator) {
        if (!isEnabled(type)) {
            return;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(surround(Integer.toString(referenceCounter)));
        buf.append(surround(j2eeIndicator ? "1" : "0"));
        final String data = buf.toString();
        trace(session, type, data);
    }

    /**
     * A session event carries no data fields. Type SECN always flushes the session's buffered
     * lines, even when SECN itself is not enabled, so nothing is left behind in a session that is
     * ending.
     */
    public void traceSession(final EpiSession session, final SessionTraceType type) {
        if (isEnabled(type)) {
            trace(session, type, emptyStringCN);
        }

        if (type == SessionTraceType.SECN) {
            dumpSessionTrace(session, true);
        }
    }

    /**
     * Field order of every record: optional stack id (not delimited, at the very start), JVM id,
     * thread id, session id, timestamp, trace type, then the caller's data. insertFlushIndex
     * relies on this order to find the type field.
     */
    public void trace(final EpiSession session, final LocalizedEnum type, final String data) {
        final StringBuffer buf = new StringBuffer();

        // When stack capture is enabled for this type, the record starts with the id of the
        // caller's stack; otherwise it starts directly with the first delimiter.
        buf.append(getStackTrace(type));

        buf.append(surround(getJvmId()));
        buf.append(surround(getThreadId()));
        if (session != null) {
            if (showLongFormat()) {
                // Verbose mode prefixes the session id with the session class name, joined by a
                // colon.
                buf.append(surround(session.getClass().getName() + ":" +  getSessionId(session)));
            }
            else {
                buf.append(surround(getSessionId(session)));
            }
        }
        else {
            buf.append(surround(TraceManager.nullCN));
        }

        buf.append(surround(getTimeStamp()));
        buf.append(surround(String.valueOf(type)));

        // Caller data is appended as given; callers have already wrapped each value with surround.
        if (data == null) {
            buf.append(surround(TraceManager.nullCN));
        }
        else {
            buf.append(data);
        }
        final String txt = buf.toString();
        saveTrace(session, txt);
    }

    /**
     * Returns the id under which the current call stack is kept, or an empty string when capture
     * is off for this type.
     */
    private String getStackTrace(final LocalizedEnum type) {
        String retval;
        if (isStackTraceEnabled(type)) {
            final String id = saveStackTrace();
            retval = id;
        }
        else
        {
            retval = emptyStringCN;
        }
        return retval;
    }

    public void setShowLongFormat(final boolean showLongFormat) {
        m_showLongFormat = showLongFormat;
    }

    public boolean showLongFormat() {
        return m_showLongFormat;
    }

    private String getFormattedTraceDataForCollection(final Lockable lockable, final int index, final int sz) {
        return getFormattedTraceData(lockable, index, sz);
    }

    private String getFormattedTraceData(final Lockable lockable) {
        return getFormattedTraceData(lockable,0,0);
    }

    /**
     * Produces the fields index, size, class name, key. For a null lockable the class and key
     * fields become two null markers. If reading the class name throws, "XX" is written in its
     * place.
     */
    private String getFormattedTraceData(final Lockable lockable, final int idx, final int sz) {
        final StringBuffer buf = new StringBuffer();

        buf.append(surround(String.valueOf(idx)));
        buf.append(surround(String.valueOf(sz)));

        if (lockable == null) {
            return buf.append(surround(TraceManager.nullCN) + surround(TraceManager.nullCN)).toString();
        }

        try {
            buf.append(surround(lockable.getClass().getName()));
        }
        catch (Throwable t) {
            buf.append(surround("XX"));
        }
        // A String primary key is always written as text. Other keys are written through toString
        // in verbose mode and as the marshalled key otherwise; non-business lockables follow the
        // same verbose versus marshalled choice using the lockable itself.
        if (lockable instanceof BusinessObject) {
            final Serializable pk = ((BusinessObject)lockable).getPrimaryKey();
            if (pk instanceof String) {
                buf.append(surround(pk.toString()));
            }
            else if (showLongFormat()) {
                buf.append(surround(pk.toString()));
            }
            else {
                buf.append(surround(getMarshalledKey(lockable)));
            }
        }
        else {
            if (showLongFormat()) {
                buf.append(surround(lockable.toString()));
            }
            else {
                buf.append(surround(getMarshalledKey(lockable)));
            }
        }
        return buf.toString();
    }

    /**
     * Renders the lockable's marshalled key bytes with Message.toString; a null key becomes the
     * null marker.
     */
    private static String getMarshalledKey(final Lockable lockable) {
        String retval;
        final byte[] key = lockable.getMarshalledKey();
        if (key == null) {
            retval = TraceManager.nullCN;
        } else {
            retval = Message.toString(key);
        }
        return retval;
    }

    private String getFormattedTraceData(final Lockable lockable, final Attribute atr) {
        StringBuffer buf = new StringBuffer();
        if (atr != null) {
            buf.append(surround(atr.getName()));
        } else {
            buf.append(surround(TraceManager.nullCN));
        }
        buf.append(getFormattedTraceData(lockable));

        return buf.toString();
    }

    /**
     * Appends the line to the session's pending list, creating the list on first use. The list is
     * locked while adding because dumpSessionTrace drains it from the scheduler thread. Lines with
     * a null session are dropped.
     */
    private void saveTrace(final EpiSession session, final String data) {
        if (session == null) {
            return;
        }

        final Map storage = session.getSessionLocalStorage();
        List entries = (List)storage.get(s_sessionLocalStorageKeyCN);
        if (entries == null) {
            entries = new ArrayList();
            storage.put(s_sessionLocalStorageKeyCN, entries);
        }
        synchronized (entries) {
            entries.add(data);
        }
    }

    /**
     * Captures the stack at this point and keeps only the frames outside this package that lie
     * beyond the first run of frames inside it. In practice that means the caller frames after the
     * tracking calls, joined by newlines. The same stack text always maps to the same id.
     */
    private String saveStackTrace() {
        final StackTraceElement [] elements = (new Exception()).getStackTrace();

        final StringBuffer buf = new StringBuffer();

        boolean tracking = false;
        boolean adding = false;
        boolean trackingLine;
        for (int i = 0; i < elements.length; ++i)
        {
           // Once the first frame outside the package has been found after the tracking frames,
           // every later frame is kept, including any that re-enter the package.
           if (adding)
           {
               buf.append(elements[i]);
           }
           else
           {
             trackingLine = elements[i].getClassName().startsWith(TraceManager.trackingPackageCN);
             if (tracking && !trackingLine)
             {
                tracking = false;
                adding = true;
                buf.append(elements[i]);
             }
             else if (trackingLine && !tracking)
             {
                 tracking = true;
             }
           }
           if (adding && i < (elements.length - 1))
           {
               buf.append('\n');
           }
        }
        final String stack = buf.toString();

        // Look up the id of the stack, first among the already written
        // stacks and then among the new ones; an unknown stack gets the
        // next free id and is queued for writing by dumpStackTraces().
        stack.hashCode();
        synchronized (m_stackTraceMap) {
            String id = (String)m_stackTraceMap.get(stack);

            if (id != null) {
                return id;
            }

            id = (String)m_newStackTracesMap.get(stack);
            if (id != null) {
                return id;
            }

            // Ids run 0, 1, 2, ... across both maps. For example, with 3 written stacks and 1
            // pending one, the next stack gets id "4". dumpStackTraces only moves entries from one
            // map to the other, so the sum never shrinks and ids are not reused.
            final int nextId = m_stackTraceMap.size() + m_newStackTracesMap.size();
            id = String.valueOf(nextId);
            m_newStackTracesMap.put(stack, id);
            return id;
        }
    }


    /**
     * Stacks are flushed first, so the stack-trace file already holds every id that the records
     * about to be written may cite. With flush indexing on, each drain of a non-null list takes
     * the next flush counter value, and each line receives its 1-based position within that drain.
     * Lines are removed as they are written, so each line is flushed at most once. The method
     * returns the text it drained, or an empty string when nothing was drained.
     */
    private String dumpSessionTrace(final EpiSession session, final boolean writeToFile) {
        dumpStackTraces();

        if (session == null) {
            return TraceManager.nullCN;
        }
        final Map storage = session.getSessionLocalStorage();
        String output = null;
        List entries = (List)storage.get(s_sessionLocalStorageKeyCN);
        if (entries != null) {
            int idx;
            long flushCounter;
            String line;

            String paddedFlushCounter = null;
            if (m_saveFlushIndex) {
                flushCounter = 0;

                // Concurrent flushes of different sessions each get a distinct counter value.
                synchronized(m_flushCounterMutex) {
                    flushCounter = m_flushCounterMutex.inc();
                }
                paddedFlushCounter = pad(flushCounter, 4);
            }

            StringBuffer buf = new StringBuffer();
            synchronized (entries) {
                idx = 1;
                for (final Iterator i = entries.iterator(); i.hasNext(); ) {
                    line = (String)i.next();
                    if (m_saveFlushIndex) {
                        buf.append(insertFlushIndex(line, paddedFlushCounter, idx));
                        ++idx;
                    }
                    else {
                        buf.append(line);
                    }
                    buf.append("\n");
                    i.remove();
                }
            }
            // No file write happens when the list exists but is empty.
            if (buf.length() > 0) {
                output = buf.toString();
                if (writeToFile) {
                    writeData(output);
                }
            }
        }
        return (output == null ? emptyStringCN : output);
    }

    /**
     * Moves pending stacks to the written map under the lock, then formats and writes them outside
     * the lock, so trace callers are not blocked by file I/O. Each entry is written as the stack
     * header, the id in brackets and a newline, then the frames. Ids come out in HashMap order,
     * not numeric order.
     */
    private void dumpStackTraces()
    {
        Map id2stack = null;
        synchronized (m_stackTraceMap) {
            if (!m_newStackTracesMap.isEmpty()) {
                id2stack = inverseMap(m_newStackTracesMap);

                m_stackTraceMap.putAll(m_newStackTracesMap);
                m_newStackTracesMap.clear();
            }
        }
        if (id2stack != null) {
            final StringBuffer buf = new StringBuffer();
            for (final Iterator it = id2stack.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry entry = (Map.Entry)it.next();
                final String id = (String)entry.getKey();
                final String stack = (String)entry.getValue();
                buf.append(TraceManager.stackTraceCN);
                buf.append('[');
                buf.append(id);
                buf.append("]\n");
                buf.append(stack);
                buf.append('\n');
            }
            final String data = buf.toString();
            writeStackTraceData(data);
        }
    }

    /**
     * Inserts the padded flush counter and line index as two new fields just before the fifth
     * delimiter, which with trace's field order is the one before the trace type. Thus ...Dsession
     * Dtimestamp Dtype... becomes ...Dsession Dtimestamp Dflush Dindex Dtype..., where D is the
     * delimiter. A line with fewer than five delimiters is returned unchanged.
     */
    private String insertFlushIndex(final String line, final String paddedFlushCounter, final int idx) {
        int fromIndex = -1;
        for (int i = 0; i < 5; ++i) {
            fromIndex = line.indexOf(TraceManager.delimitterCN, fromIndex + 1);
            if (fromIndex < 0) { break; }
        }

        if (fromIndex < 0) {
            return line;
        }

        StringBuffer buf = new StringBuffer(line.length() + 5);

        buf.append(line.substring(0, fromIndex));
        buf.append(surround(paddedFlushCounter));
        buf.append(surround(TraceManager.pad(idx, 4)));
        buf.append(line.substring(fromIndex, line.length()));

        return buf.toString();
    }

    /**
     * Rollover is checked before appending, and the size is cut by integer division. With the
     * default 5, a file of 5,999,999 bytes counts as 5 MB and is still appended to; at 6,000,000
     * bytes the counter advances and this data opens the next file. A file can therefore grow past
     * the limit by one write.
     */
    private void writeData(final String data) {
        synchronized (s_fileMutexCN) {
            File file = makeLogFile();
            if (file.exists()) {
                if (file.length() / 1000 / 1000 > m_RolloverMegaBytes) {
                    ++m_RolloverCounter;
                    file = makeLogFile();
                }
            }
            appendToFile(file, data);
        }
    }

    /**
     * Same rollover rule as writeData, with its own counter and lock, so the stack-trace files
     * roll independently of the log files.
     */
    private void writeStackTraceData(final String data) {
        synchronized (s_stackTraceFileMutexCN) {
            File file = makeStackTraceLogFile();
            if (file.exists()) {
                if (file.length() / 1000 / 1000 > m_RolloverMegaBytes) {
                    ++m_StackTarceRolloverCounter;
                    file = makeStackTraceLogFile();
                }
            }
            appendToFile(file, data);
        }
    }

    /**
     * Opens the file in append mode for every write and always closes it. PrintStream does not
     * throw IOException, so checkError is read after the flush to detect write failures. Failures
     * of either kind are only logged, and the traced data is lost.
     */
    private static void appendToFile(final File file, final String data) {

        PrintStream rpt = null;
        try {
            final FileOutputStream fos = new FileOutputStream(file, true); // turn append on
            final BufferedOutputStream bos = new BufferedOutputStream(fos);

            rpt = new PrintStream(bos);
            rpt.print(data);
            rpt.flush();
            if (rpt.checkError() && s_Log.canLogError()) {
                s_Log.error(Msg.def.get(Msg.errLoggingFailedCN, file.toString()));
            }
        }
        catch (Exception e) {
            if (s_Log.canLogError()) {
                final String msg = Msg.def.get(Msg.errLoggingFailedCN, file.toString());
                s_Log.error(msg, e);
            }
        }
        finally {
            if (rpt != null) {
                rpt.close();
            }
        }
    }

    /**
     * Puts the delimiter before the text and nothing after it. A record is therefore a run of
     * delimiter-prefixed fields, and a null text becomes the null marker.
     */
    public static String surround(String text) {
        if (text == null) text = TraceManager.nullCN;

        StringBuffer buf = new StringBuffer(text.length() + 2);
        buf.append(TraceManager.delimitterCN);
        buf.append(text);

        return buf.toString();
    }

    /**
     * A new SimpleDateFormat per call, because that class is not thread-safe and trace runs on
     * many threads. The pattern writes milliseconds after a colon rather than a dot.
     */
    private static String format(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SS");
        df.setTimeZone(TimeZone.getDefault());
        final String dateStr = df.format(date);

        return dateStr;
    }

    private String getTimeStamp() {
        if (showLongFormat()) {
            return format(new Date(System.currentTimeMillis()));
        }
        else {
            return Long.toString(System.currentTimeMillis());
        }
    }

    private String getThreadId() {
        if (showLongFormat()) {
            return Thread.currentThread().getName();
        }
        else {
            return JdkCompatibilityHelperFactory.get().getCurrentThreadId();
        }
    }

    /**
     * The lock layer's modifier id takes precedence; the application server's node name is used
     * only when that id is null.
     */
    private String getJvmId() {
        final String modifiedId = LockUtility.getModifierId();
        if (modifiedId != null) {
            return modifiedId;
        }
        else {
            return AppServerInfoFactory.get().getNodeName();
        }
    }

    /**
     * Session contexts are identified by their numeric id and shared sessions by "S"; any other
     * session falls back to its toString.
     */
    private String getSessionId(final EpiSession session) {
        if (session instanceof EpiSessionContext) {
            return Integer.toString(((EpiSessionContext)session).getSessionId().getId());
        }
        else if (session instanceof EpiSharedSession) {
            return "S";
        }
        else if (session == null) {
            return TraceManager.nullCN;
        }
        else {
            return session.toString();
        }
    }

    /**
     * Expands the configured items into concrete types in two passes: aggregate items first, then
     * the rest. A specific item therefore overrides an aggregate for the same concrete type. For
     * example, LifeCycleAllLocksCN off plus LifeCycleExplicitLockCN on leaves ELCN and EUCN
     * enabled. The result replaces m_TraceTypesMap, which discards any runtime changes made
     * through setTraceTypeIsEnabled.
     */
    public void resetEnabledTraceTypes() {
        Map newTypesMap = new TreeMap(new TypeComparator());
        final Set keys = m_configuredTraceTypes.keySet();
        LocalizedEnum e;
        Iterator i = keys.iterator();

        Boolean[] flags;

        while (i.hasNext()) {
            e = (LocalizedEnum)i.next();

            flags = (Boolean[])m_configuredTraceTypes.get(e);

            // The Boolean[] flags array is put under each included type, so every type expanded
            // from one item shares the same array instance.
            if (isAggregateType(e)) {
                List included = getIncludedTypes(e);
                for (int j = 0; j < included.size(); ++j) {
                    newTypesMap.put(included.get(j), flags);
                }
            }
        }

        i = keys.iterator();

        while (i.hasNext()) {
            e = (LocalizedEnum)i.next();

            flags = (Boolean[])m_configuredTraceTypes.get(e);

            if (! isAggregateType(e)) {
                List included = getIncludedTypes(e);
                for (int j = 0; j < included.size(); ++j) {
                    newTypesMap.put(included.get(j), flags);
                }
            }
        }

        m_TraceTypesMap = newTypesMap;
    }


    /**
     * The four lifecycle groups that expand to whole enum families are the only aggregates; the
     * remaining config types name one or a few concrete types.
     */
    protected boolean isAggregateType(final LocalizedEnum e) {
        boolean retval = false;
        if ( e == TraceConfigType.LifeCycleAllLocksCN ||
            e == TraceConfigType.LifeCycleDataManagerCN ||
            e == TraceConfigType.LifeCycleSessionCN ||
            e == TraceConfigType.LifeCycleTransactionCN ) {
            retval = true;
        }
        return retval;
    }


    /**
     * Maps a config type to the concrete trace types it controls. Any value not listed, including
     * a concrete trace type, maps to itself, and null maps to an empty list.
     */
    public static List getIncludedTypes(final LocalizedEnum e) {
        if (e == null) {
            return Collections.EMPTY_LIST;
        }

        List retval;

        {
            retval = new ArrayList();
            if (e == TraceConfigType.LifeCycleAllLocksCN) {
                retval.addAll(Arrays.asList(LockTraceType.getObjects()));
                retval.addAll(Arrays.asList(UnlockTraceType.getObjects()));
            }
            else if (e == TraceConfigType.LifeCycleExplicitLockCN) {
                retval.add(LockTraceType.ELCN);
                retval.add(UnlockTraceType.EUCN);
            }
            else if (e == TraceConfigType.LifeCycleExplicitLockCollCN) {
                retval.add(LockTraceType.ELCCN);
                retval.add(UnlockTraceType.EUCCN);
                retval.add(UnlockTraceType.EUACN);
            }
            else if (e == TraceConfigType.LifeCycleImplicitLockCN) {
                retval.add(LockTraceType.ILCN);
                retval.add(UnlockTraceType.IUCN);
            }
            else if (e == TraceConfigType.LifeCycleImplicitLockCollCN) {
                retval.add(LockTraceType.ILCCN);
                retval.add(UnlockTraceType.IUCCN);
                retval.add(UnlockTraceType.IUACN);
            }
            else if (e == TraceConfigType.LifeCycleSharedLockCN) {
                retval.add(LockTraceType.SLCN);
                retval.add(UnlockTraceType.SUCN);
            }
            else if (e == TraceConfigType.LifeCycleSharedLockCollCN) {
                retval.add(LockTraceType.SLCCN);
                retval.add(UnlockTraceType.SUCCN);
                retval.add(UnlockTraceType.SUACN);
            }
            else if (e == TraceConfigType.LifeCycleDataManagerCN) {
                retval.addAll(Arrays.asList(DataManagerTraceType.getObjects()));
            }
            else if (e == TraceConfigType.LifeCycleSessionCN) {
                retval.addAll(Arrays.asList(SessionTraceType.getObjects()));
            }
            else if (e == TraceConfigType.LifeCycleTransactionCN) {
                retval.addAll(Arrays.asList(TransactionTraceType.getObjects()));
            }
            else if (e == TraceConfigType.DataManagerDOCN) {
                retval.add(DataManagerTraceType.DOCN);
            }
            else if (e == TraceConfigType.DataManagerIOCN) {
                retval.add(DataManagerTraceType.IOCN);
            }
            else if (e == TraceConfigType.DataManagerNOCN) {
                retval.add(DataManagerTraceType.NOCN);
            }
            else if (e == TraceConfigType.DataManagerROCN) {
                retval.add(DataManagerTraceType.ROCN);
            }
            else if (e == TraceConfigType.DataManagerUOCN) {
                retval.add(DataManagerTraceType.UOCN);
            }
            else { // this did not hit the paths above
                retval = new ArrayList();
                retval.add(e);
            }
        }

        return retval;
    }

    /**
     * Reads the volatile map once, so a concurrent replacement cannot split the lookup. Types that
     * are absent count as disabled, and so does every type while tracing is inactive.
     */
    public boolean isEnabled(final LocalizedEnum someEnum) {
        if (!m_isActive) {
            return false;
        }

        if (someEnum == null) {
            return false;
        }

        final Boolean[] isEnabled = (Boolean[]) m_TraceTypesMap.get(someEnum);
        return isEnabled != null && isEnabled[0].booleanValue();
    }

    /**
     * Same lookup as isEnabled, reading the second flag of the pair.
     */
    public boolean isStackTraceEnabled(final LocalizedEnum someEnum) {
        if (!m_isActive) {
            return false;
        }

        if (someEnum == null) {
            return false;
        }

        final Boolean[] isEnabled = (Boolean[]) m_TraceTypesMap.get(someEnum);
        return isEnabled != null && isEnabled[1].booleanValue();
    }

    /**
     * Orders trace types by their getValue converted through makeInteger. Types with equal values,
     * even from different enum classes, therefore share one TreeMap key. Any non-LocalizedEnum
     * compares equal to everything.
     */
    public static class TypeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            if (o1 instanceof LocalizedEnum && o2 instanceof LocalizedEnum) {

                final LocalizedEnum e1 = (LocalizedEnum) o1;
                final LocalizedEnum e2 = (LocalizedEnum) o2;

                final Integer order1 = JdkCompatibilityHelperFactory.get().makeInteger(e1.getValue());
                final Integer order2 = JdkCompatibilityHelperFactory.get().makeInteger(e2.getValue());

                return order1.compareTo(order2);
            } else {
                return 0;
            }
        }
    }

    /**
     * Renders the current type map as one tab-separated line per type (name, enabled, stack flag)
     * below a header, into an in-memory buffer decoded with the platform default charset.
     */
    public String showTraceTypes() {

        final ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 8);
        final PrintStream rpt = new PrintStream(bos);

        dumpTraceTypes(rpt);

        return bos.toString();
    }

    private void dumpTraceTypes(final PrintStream rpt) {
        rpt.println(Msg.def.get(Msg.traceTypesHeaderCN));

        final Set keys = m_TraceTypesMap.keySet();

        Iterator i = keys.iterator();

        LocalizedEnum e;
        Boolean[] b;

        while (i.hasNext()) {
            e = (LocalizedEnum) i.next();
            b = (Boolean[]) m_TraceTypesMap.get(e);
            rpt.print(String.valueOf(e));
            rpt.print("\t");
            rpt.print(b[0]);
            rpt.print("\t");
            rpt.print(b[1]);
            rpt.println();
        }

        rpt.flush();
    }


    /**
     * Runtime change of one type or group. A TraceConfigType name is expanded with
     * getIncludedTypes, while a concrete type name changes only itself. The map is copied, updated
     * and republished, and m_configuredTraceTypes is left untouched. The method returns an empty
     * string on success or the unknown-type message.
     */
    public String setTraceTypeIsEnabled(final String traceTypeName, final boolean isEnabled, final boolean isStackTraceEnabled) {
        String retval = emptyStringCN;

        final LocalizedEnum e = getEnum(traceTypeName);

        if (e == null) {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 8);
            final PrintStream rpt = new PrintStream(bos);

            rpt.println(Msg.def.get(Msg.errUnknownTraceTypeCN, traceTypeName));
            rpt.flush();

            retval = bos.toString();
        }
        else {
            List l;
            if (e instanceof TraceConfigType) {
                l = getIncludedTypes(e);
            } else {
                l = new ArrayList(1);
                l.add(e);
            }
            final Map newTypesMap = new TreeMap(new TypeComparator());
            newTypesMap.putAll(m_TraceTypesMap);
            for (int i = 0; i < l.size(); ++i) {
                newTypesMap.put(l.get(i), makeBooleanPair(isEnabled, isStackTraceEnabled));
            }
            m_TraceTypesMap = newTypesMap;
        }

        return retval;
    }

    /**
     * A type whose name getEnum resolves goes through the string variant, so resolution follows
     * getEnum's order. Any other type is stored directly under the given instance.
     */
    public void setTraceTypeIsEnabled(final LocalizedEnum traceType, final boolean isEnabled, final boolean isStackTraceEnabled) {
        final LocalizedEnum e = getEnum(traceType.toString());
        if (e != null) {
            setTraceTypeIsEnabled(traceType.toString(), isEnabled, isStackTraceEnabled);
        }
        else {
            final Map newTypesMap = new TreeMap(new TypeComparator());
            newTypesMap.putAll(m_TraceTypesMap);
            newTypesMap.put(traceType, makeBooleanPair(isEnabled, isStackTraceEnabled));
            m_TraceTypesMap = newTypesMap;
        }
    }

    /**
     * Turning tracing back on after a pause advances both rollover counters, so the new session of
     * tracing starts fresh files. Turning it off flushes every session's buffered lines right
     * away. The method returns the current log file path either way.
     */
    public String activate(final boolean isActive) {

        if (!m_isActive && isActive) {
            ++m_RolloverCounter;
            ++m_StackTarceRolloverCounter;
        }
        m_isActive = isActive;

        if (!isActive) {
            doSerialScheduledTask();
        }

        return makeLogFile().toString();
    }

    /**
     * Tries each enum family's valueOf in a fixed order and returns the first match; failures of
     * any kind are swallowed. A name defined in two families resolves to the earlier one, and an
     * unknown name yields null.
     */
    public static LocalizedEnum getEnum(final String traceType) {
        LocalizedEnum retval = null;

        try {retval = DataManagerTraceType.valueOf(traceType);} catch (Throwable e) {}
        if (retval != null) return retval;

        try {retval = LockTraceType.valueOf(traceType);} catch (Throwable e) {}
        if (retval != null) return retval;

        try {retval = SessionTraceType.valueOf(traceType);} catch (Throwable e) {}
        if (retval != null) return retval;

        try {retval = TransactionTraceType.valueOf(traceType);} catch (Throwable e) {}
        if (retval != null) return retval;

        try {retval = UnlockTraceType.valueOf(traceType);} catch (Throwable e) {}
        if (retval != null) return retval;

        try {retval = TraceConfigType.valueOf(traceType);} catch (Throwable e) {}
        if (retval != null) return retval;

        return retval;
    }

    /**
     * Swaps keys and values; used to turn stack-to-id into id-to-stack for writing. Stack ids are
     * distinct, so no entries collapse.
     */
    private static Map inverseMap(final Map map) {
        final Map ret = new HashMap(map.size());
        for (final Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry entry = (Map.Entry)it.next();
            ret.put(entry.getValue(), entry.getKey());
        }
        return ret;
    }

    private static Boolean[] makeBooleanPair(final boolean enabled, final boolean stackTraceEnabled) {
        return new Boolean[] { enabled ? Boolean.TRUE : Boolean.FALSE, stackTraceEnabled ? Boolean.TRUE : Boolean.FALSE };
    }

    /**
     * A first pass checks whether anything needs removing, so the common case returns the caller's
     * collection without copying. Otherwise it returns a new list of the transactional elements in
     * iteration order. The capacity of size minus one cannot go negative here, because at least
     * one element was found.
     */
    private Collection pruneNonTransactional(Collection lockables) {
        boolean needsToRemove = false;
        for (final Iterator it = lockables.iterator(); it.hasNext(); ) {
            final Lockable obj = (Lockable)it.next();
            if (obj instanceof NonTransactional) {
                needsToRemove = true;
                break;
            }
        }
        if (needsToRemove) {
            final Collection pruned = new ArrayList(lockables.size() - 1);
            for (final Iterator it = lockables.iterator(); it.hasNext(); ) {
                final Lockable obj = (Lockable)it.next();
                if ( ! (obj instanceof NonTransactional)) {
                    pruned.add(obj);
                }
            }
            return pruned;
        }
        return lockables;
    }
}
