/*
 * Records one session's changes to objects between start and the outermost commit or rollback:
 * created, updated and deleted objects, conditional sets, increments and read-at-update requests.
 * It then writes them to the database and commits or rolls back each object. A start counter nests
 * start/commit/rollback pairs, and only the outermost call does the work. When a J2EE transaction
 * is found at start, commit leaves the write to beforeCompletion and afterCompletion; otherwise
 * commit runs a local one-phase commit that can retry. The trnStatus field moves through JTA
 * Status codes and gates every step. Static counters and timing accumulators gather statistics
 * across all instances, and ThreadLocals hold the per-thread current transaction, suspend count
 * and transaction count.
 */
package mellano.epi.datamanager;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.event.EventManager;
import mellano.epi.event.EventManagerFactory;
import mellano.epi.log.Log;
import mellano.epi.log.LogManager;
import mellano.epi.log.LogManagerCls;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.StatisticsContext;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeIncrementable;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.reflect.CanBeTransient;
import mellano.epi.reflect.DebugObject;
import mellano.epi.reflect.Persistent;
import mellano.epi.reflect.PersistentQuery;
import mellano.epi.reflect.Transactional;
import mellano.epi.reflect.XmlDebugObject;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiSessionNotSetException;
import mellano.epi.session.EpiThread;
import mellano.epi.session.RunTestAid;
import mellano.epi.session.tracking.DataManagerTraceType;
import mellano.epi.session.tracking.TraceUtility;
import mellano.epi.session.tracking.TransactionTraceType;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.params.IntegerHolder;

import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * NOT thread-safe. Represents the EPI Transaction.
 * For a transaction that is a part of the global J2EE transaction,
 * Transaction corresponds to the J2EE transaction participation and represents
 * EPI's participation state.
 */
public
class Transaction implements Synchronization {

      /**
       * WARNING: ThreadLocal must always be cleaned
       */
      private static ThreadLocal s_numTxnsTl = new ThreadLocal();

      private final static Log log = LogManagerCls.findLog(Transaction.class);
      /**
       * Width used to pad each figure printed by getStatistics. It is parsed from a message
       * default when the class loads, so a value that is not an integer makes class initialization
       * fail with a NumberFormatException.
       */
      static final int fieldLenCN = Integer.parseInt(Msg.def.get(Msg.xaStatsLenCN));
      /**
       * Lock for the timing accumulators (xaStats through M2DbStats), taken in setStatisticsLevel,
       * captureTransactionStats and getStatistics. The volatile counters below are incremented
       * without this lock.
       */
      private static final Object statsMutex = new Object();
      private volatile static int nestedXaStats = 0; // all levels
      /**
       * Deepest nesting seen by start. It starts at 1 because an unnested transaction has depth 1,
       * and a reset in getStatistics sets it back to 1.
       */
      private volatile static int nestedMaxStats = 1;
      /**
       * Despite the "outer-most" wording, start and commit increment these two counters on every
       * call at any depth, while rollback counts every rollback call. getStatistics reports starts
       * minus commits as still open.
       */
      private volatile static int startOMXACntr = 0; // number of outer-most start methods
      private volatile static int commitOMXACntr = 0; // number of outer-most commit calls
      private volatile static int rollbackOMXACntr = 0; // number of outer-most rollback methods
      /**
       * The 1PC counters count local one-phase commit attempts in onePhaseCommit, so each retry
       * adds a start and each failed attempt adds a rollback. The 2PC and CMT counters count
       * joined J2EE transactions, split by whether the session has container-managed transactions.
       */
      private volatile static int start1PCCntr = 0; // number of 1PC transaction starts
      private volatile static int commit1PCCntr = 0;
      private volatile static int rollback1PCCntr = 0;
      private volatile static int start2PCCntr = 0; // number of 2PC transaction starts
      private volatile static int commit2PCCntr = 0;
      private volatile static int rollback2PCCntr = 0;
      private volatile static int startCMTCntr = 0;
      private volatile static int commitCMTCntr = 0;
      private volatile static int rollbackCMTCntr = 0;
      /**
       * Object counts added by internalCommit only at levels above basic. The Prs counters count
       * the persistent subset chosen by filterPersistent, and getStatistics prints the difference
       * as the non-persistent count.
       */
      private volatile static int newObjCntr = 0;
      private volatile static int deletedObjCntr = 0;
      private volatile static int updatedObjCntr = 0;
      private volatile static int newPrsObjCntr = 0;
      private volatile static int deletedPrsObjCntr = 0;
      private volatile static int updatedPrsObjCntr = 0;
      // STATS
      private static int xaStats = 0; // number of captured transactions when statsLevel is ALL
      /**
       * Whole-transaction duration in milliseconds, from the first start to the end of the commit.
       * Min, max and total feed the averages, and the mean and M2 are kept with Welford's running
       * method for the standard deviation.
       */
      private static long maxTmStats = 0;
      private static long minTmStats = 0;
      private static long totalTmStats = 0;
      private static double meanStats = 0.;
      private static double M2Stats = 0.;
      /**
       * Same accumulators for the commit phase, measured from commitXATm to the commit time.
       */
      private static long maxCommitTmStats = 0;
      private static long minCommitTmStats = 0;
      private static long totalCommitTmStats = 0;
      private static double meanCommitStats = 0.;
      private static double M2CommitStats = 0.;
      /**
       * Same accumulators for the database write time measured around writeTransaction.
       */
      private static long maxDbTmStats = 0;
      private static long minDbTmStats = 0;
      private static long totalDbTmStats = 0;
      private static double meanDbStats = 0.;
      private static double M2DbStats = 0.;
      // per transaction
      private volatile long startXATm = 0;
      private volatile long commitXATm = 0;    // when the commit began
      private volatile long dbXATm = 0;   // the total db execution time
      /**
       * Counts transactions that reached the COMMITTING state in continueCommit. It is incremented
       * before the J2EE or local commit finishes.
       */
      private long m_NumCommittedTxns;
      private long m_NumRolledBackTxns;
      /**
       * Current statistics level, shared by all instances. The counters update only when it is not
       * none, and timings are captured only at all.
       */
      static StatisticsLevel statsLevel = StatisticsLevel.basicCN;
      /**
       * Per-thread suspend depth as an Integer. It holds null when the depth is zero, which is
       * what isSuspended tests.
       */
      private final static ThreadLocal suspended =
              new ThreadLocal();
      /**
       * Shared by all instances. When set, it receives the invalidation holders just before the
       * objects commit. While it is null, registerForInvalidation records nothing.
       */
      private static CommitCallback commitCallback = null;
      /**
       * If true, an active J2EE transaction is joined by
       * <code>getActiveTransaction</code> without an explicit start.
       */
      static boolean autoStart = false;
      /**
       * Owner session. The constructor rejects null, so every method may call it without a check.
       */
      private final EpiSessionContext session;
      /**
       * J2EE transaction joined by an outermost start or by getActiveTransaction. While it is set,
       * commit does not write. The write happens in beforeCompletion, or at once when per-session
       * caching is on. reset(true) clears it.
       */
      private UserTransaction globalTransaction = null;
      /**
       * Created lazily by getTransactionLocalStorage and dropped by reset, so each transaction
       * gets a fresh map.
       */
      private Map transactionLocalStorage;
      // localTransaction contains JTA transaction started by OM itself
      private UserTransaction localTransaction = null;
      /**
       * When set to the enabled value and info logging is on, internalRollback logs an XML dump of
       * the changed objects.
       */
      private static TransactionLogAnalysisType transactionLogAnalysisType;
      /**
       * Turns on row locking before constraint checks in writeTransaction, and through
       * retryingTransactions also turns on commit retries. lockObjContainers switches the locking
       * from objects to their containers.
       */
      private static boolean lockObjectsOnWrite = false;
      private static boolean lockObjContainers = false;
      /**
       * Extra attempts after the first in onePhaseCommit and in side transactions. The pause
       * before each retry is a random number of milliseconds below maxRetrySleep, which must be
       * positive for Random.nextInt.
       */
      private static int maxRetry = 30;
      private static int maxRetrySleep = 500;
      private static final Random retryRand = new Random();
      /**
       * Exception classes whose logging is suppressed while a retry is still possible, so failed
       * attempts that are retried do not flood the log.
       */
      private static final List SUPPRESSED_EXCEPTIONS_FOR_RETRY = Arrays.asList(new Class[] { DataManagerException.class, TransactionException.class });


      /**
       * The container for the Cardinality Constraints
       * which must be evaluated before commit of the transaction.
       * Set of <CODE>CardinalityConstraint</CODE>'s.
       */
      private final Set cConstr = new HashSet();
      /**
       * The container for the created objects
       * List of <CODE>Transactional</CODE>'s.
       */
      private final List allCreated = new ArrayList();
      /**
       * The container for the updated objects.
       * List of <CODE>Transactional</CODE>'s.
       */
      private final List allUpdated = new ArrayList();
      /**
       * The container for the deleted objects.
       * List of <CODE>Transactional</CODE>'s.
       */
      private final List allDeleted = new ArrayList();

      /**
       * ConditionalSet entries in the order they were added. writeTransaction runs them after the
       * batch commit, and hasData counts them as changes.
       */
      private final List condSets = new ArrayList();
      /**
       * One ReadAtUpdateRequest per object, holding every attribute to re-read from the database
       * after a successful write.
       */
      private final List readsAtUpdate = new ArrayList();
      /**
       * AttributeIncrementable objects. Their pending increments are read when the transaction is
       * written, and only non-zero ones go to the database.
       */
      private final Set incrObjects = new HashSet();

      /**
       * Objects excluded by ignoreSanityChecksFor. reset clears it.
       */
      private final Set ignoreSanityChecks = new HashSet();

      /**
       * Persistent, non-transient subsets of the three change lists, filled by filterPersistent
       * during each write. resetForRetry and reset clear them, so a retry does not add the same
       * objects twice.
       */
      private final List persistentUpdated = new ArrayList();
      private final List persistentDeleted = new ArrayList();
      private final List persistentCreated = new ArrayList();

      /**
       * Holders for invalidation notices. globalHolder takes entries registered without a JVM id,
       * and dedicatedHolders maps each JVM id to its own holder. Both go to commitCallback and are
       * cleared only by reset(true).
       */
      private final CommitNotificationHolder globalHolder = new CommitNotificationHolder();
      private final List invalidUpdated = new ArrayList();
      private final List invalidDeleted = new ArrayList();
      private final Map dedicatedHolders = new HashMap();

      /**
       * Nesting depth of start calls. Only the call that moves it between 0 and 1 does real work.
       */
      private int startCount = 0;

      /**
       * Results returned by the data manager for increments. continueCommit applies them to the
       * objects after the write, and it is null when there are none.
       */
      private List incrResults = null;

      /**
       * JTA Status code for this transaction. Flow: NO_TRANSACTION to ACTIVE at start, then
       * PREPARING at the outermost commit, PREPARED, COMMITTING after a successful write, and
       * COMMITTED. MARKED_ROLLBACK can replace it at any point.
       */
      private int trnStatus = Status.STATUS_NO_TRANSACTION;
      /**
       * Post-write callbacks grouped by table name. writeTransaction runs the groups in HashMap
       * order, which is not defined across tables.
       */
      private final Map postWriteCbs = new HashMap();

      /**
       * Transaction registered as current on each thread by setCurrentTransaction.
       */
      private final static ThreadLocal activeXA = new ThreadLocal();

      /**
       * If true the transaction isolation is checked against the
       * thread which set the current transaction.
       */
      static boolean xaIsolationPerThread = true;
      /**
       * Thread that last made this instance current. The per-thread isolation check compares it
       * with the calling thread.
       */
      private Thread xaThread = null;

      /**
       * Constructor.
       *
       * @param session the session.
       */
      public Transaction(EpiSessionContext session) {
            // A null session is rejected at once, because every later method dereferences it.
            if (session == null) {
                  String msg = Msg.def.get(Msg.expInvOrEmptyArgCN, "session");
                  throw new EpiIllegalArgumentException(msg);
            }
            this.session = session;
      }

      /**
       * Checks the isolation of this transaction against the current active transaction.
       *
       * @return true if isolation is correct.
       */
      public boolean checkTransactionIsolation() {
            // Compares with the transaction set as current on the calling thread, which may be
            // null.
            Transaction currXa = getCurrentTransaction();
            return checkTransactionIsolation(currXa);
      }

      /**
       * Checks the isolation of this transaction against the transaction of the given session.
       *
       * @param gsc a session.
       * @return true if isolation is correct.
       */
      public boolean checkTransactionIsolation(EpiSessionContext gsc) {
            // gsc must not be null. Its transaction may be null, which the check below handles.
            Transaction tran = gsc.getTransaction();
            return checkTransactionIsolation(tran);
      }

      /**
       * Checks the isolation of this transaction against the specified transaction.
       *
       * @param currXa current xa.
       * @return true if isolation is correct.
       */
      public boolean checkTransactionIsolation(Transaction currXa) {
            // The same instance always passes. Any other transaction passes only when all of these
            // hold: per-thread checking is on, the other transaction is non-null, this one has
            // joined a J2EE transaction, and the calling thread is the one that last made this
            // instance current. For example, a second session used on the same thread inside the
            // same J2EE transaction passes, but two local transactions never do.
            if (this.equals(currXa)) {
                  return true;
            } else {
                  return xaThread != null && xaIsolationPerThread &&
                          currXa != null && globalTransaction != null &&
                          xaThread.equals(Thread.currentThread());
            }
      }

      /**
       * Get current active transaction.
       *
       * @return current transaction.
       */
      public static Transaction getCurrentTransaction() {
            // Returns null when this thread has no current transaction.
            return (Transaction) activeXA.get();
      }

      /**
       * Set/reset the current active transaction.
       *
       * @param isSet true; false - to reset.
       */
      public void setCurrentTransaction(boolean isSet) {
            // The thread is kept in this instance's xaThread, and the
            // transaction in a per-thread slot. Resetting clears only the slot; reset() clears
            // xaThread.
            if (isSet) {
                  // Only the outermost start calls this with true; reset calls it with false.
                  xaThread = Thread.currentThread();
                  activeXA.set(this);
            } else {
                  activeXA.set(null);
            }
      }

      static void setStatisticsLevel(StatisticsLevel level) {
            // The timing accumulators are reset only when switching into level all from another
            // level, so the timings cover only the time spent at all. The plain counters are not
            // reset. The new level is assigned after the lock is released.
            if (level == StatisticsLevel.allCN && statsLevel != StatisticsLevel.allCN) {
                  // reset the statistics's
                  synchronized (statsMutex) {
                        xaStats = 0;
                        maxTmStats = minTmStats = totalTmStats = 0;
                        meanStats = M2Stats = 0.;
                        maxCommitTmStats = minCommitTmStats = totalCommitTmStats = 0;
                        meanCommitStats = M2CommitStats = 0.;
                        maxDbTmStats = minDbTmStats = totalDbTmStats = 0;
                        meanDbStats = M2DbStats = 0.;
                  }
            }
            statsLevel = level;
      }

      static StatisticsLevel getStatisticsLevel() {
            return statsLevel;
      }

      /**
       * @return number of committed (written to the DB) transactions
       * on this instance of the session context
       */
      public long getNumCommittedTxns() {
            // Per-instance counts, incremented in continueCommit and internalRollback, and never
            // reset by this class.
            return m_NumCommittedTxns;
      }

      /**
       * @return number of rolled back transactions
       * on this instance of the session context
       */
      public long getNumRolledBackTxns() {
            return m_NumRolledBackTxns;
      }

      /**
       * Sets callback
       *
       * @param value Callback implementation instance
       */
      public static void setCommitCallback(CommitCallback value) {
            // Static, so the value replaces the callback for every transaction. null stops
            // invalidation notices being collected.
            commitCallback = value;
      }

      /**
       * Start the transaction.
       * Each start call must be followed with either
       * <code>commit</code> or <code>rollback</code> calls.
       */
      public void start() {
            // Checks run in this order: terminated session, then rollback-only. A rollback-only
            // transaction must be fully rolled back before it can start again.
            if (!session.isValidSession()) {
                  throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expTerminatedSessionCN, session.toString()));
            }
            if (isRollbackOnly()) {
                  throw new EpiIllegalStateException(Msg.def.get(Msg.expStartOnRollbackCN));
            }
            // If transaction already started, use it.
            Object xaId = session.checkXATransaction();
            // If the session reports a J2EE transaction id, it is recorded. Otherwise a nested
            // start is refused under per-session caching, where only unnested transactions are
            // allowed.
            if (xaId != null) {
                  session._setTransactionId(xaId);
            } else if (startCount > 0 && CacheUtility.isPerSessionCaching()) {
                  throw new EpiIllegalStateException(Msg.def.get(Msg.expPerSessionStartCN));
            }

            // The call returns whether the thread was already interrupted. Blocking is always
            // lifted in the finally, including when the check below throws.
            final boolean interruptedStatus = EpiThread.blockThreadInterruption(true);
            try {
                  if (interruptedStatus) {
                        throw new EpiIllegalStateException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.errorThreadInterruptionCN, "Transaction.start()"));
                  }

                  // The depth is raised before the statistics so the nesting check sees the new
                  // depth. For example, the third nested start sets nestedMaxStats to 3 if it was
                  // lower.
                  startCount++;
                  if (statsLevel != StatisticsLevel.noneCN) {
                        startOMXACntr++;
                        if (startCount > 1) {
                              nestedXaStats++;
                              if (startCount > nestedMaxStats) {
                                    nestedMaxStats = startCount;
                              }
                        }
                        // Set only while it is zero, so nested starts keep the time of the
                        // outermost one.
                        if (statsLevel == StatisticsLevel.allCN && startXATm == 0) {
                              startXATm = System.currentTimeMillis();
                        }
                  }
                  if (log.canLogDebug()) {
                        log.debug("Transaction.start() - " + startCount);
                  }
                  // Saved so a failed outermost start can put the status back as it was.
                  final int prevStatus = trnStatus;
                  // Only depth 1 joins or starts anything. Deeper starts just count.
                  if (startCount == 1) { // outermost transaction
                        setCurrentTransaction(true);
                        boolean hasPassed = false;
                        try {
                              // With no J2EE transaction kept from earlier, the active one is
                              // looked up, which may be none. internalStart then marks the status
                              // active and tells the session. Events are deferred until the commit
                              // or rollback undefers them.
                              if (globalTransaction == null) {
                                    globalTransaction = J2EETransaction.getActiveJ2EETransaction(this);
                                    internalStart(true);
                                    EventManagerFactory.get().defer();
                                    if (globalTransaction != null && statsLevel != StatisticsLevel.noneCN) {
                                          if (session.hasCMT()) {
                                                startCMTCntr++;
                                          } else {
                                                start2PCCntr++;
                                          }
                                    }
                              } else { // continue work in the previous active J2EE transaction
                                    // A J2EE transaction kept from an earlier round can be reused
                                    // in three cases. First, after a commit that returned false
                                    // and left the status PREPARING. Second, under per-session
                                    // caching after an early write left it COMMITTED. Third, with
                                    // auto start while it is still ACTIVE. For example, start,
                                    // commit (returns false), start again restarts in the same
                                    // J2EE transaction, and calls session.onStartTransaction only
                                    // under per-session caching.
                                    if ((prevStatus == Status.STATUS_PREPARING ||
                                            (CacheUtility.isPerSessionCaching() && prevStatus == Status.STATUS_COMMITTED))) {
                                          internalStart(CacheUtility.isPerSessionCaching());
                                    } else if (!(autoStart && prevStatus == Status.STATUS_ACTIVE)) {
                                          throw new EpiIllegalStateException(Msg.def.get(Msg.expUncommitedXATransactionCN));
                                    }
                              }
                              trnStatus = Status.STATUS_ACTIVE;
                              hasPassed = true;
                        } finally {
                              // On any failure the depth goes back to zero and the status is
                              // restored. A J2EE transaction looked up by this call is dropped
                              // only when nothing was open before.
                              if (!hasPassed) {
                                    startCount = 0;
                                    trnStatus = prevStatus;
                                    if (prevStatus == Status.STATUS_NO_TRANSACTION) {
                                          globalTransaction = null;
                                    }
                              }
                        }
                  }
            } finally {
                  EpiThread.blockThreadInterruption(false);
            }
            // Traced after the interruption block is lifted, with the new depth and whether a J2EE
            // transaction is joined.
            TraceUtility.traceTransaction(session, TransactionTraceType.TSCN, startCount, globalTransaction != null);
      }

      /**
       * Checks whether the transaction is active. With auto start, an active
       * J2EE transaction is joined when no transaction is opened.
       *
       * @return true if the transaction is active.
       */
      public boolean getActiveTransaction() {
            if (!session.isValidSession()) {
                  throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expTerminatedSessionCN, session.toString()));
            }
            final boolean interruptedStatus = EpiThread.blockThreadInterruption(true);
            try {
                  if (interruptedStatus) {
                        throw new EpiIllegalStateException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.errorThreadInterruptionCN, "Transaction.getActiveTransaction()"));
                  }

                  // An open transaction, including a rollback-only one, is reported without
                  // changing the depth.
                  if (isActive()) {
                        return true;
                  }
                  // Auto join happens only when auto start is on and nothing is open. The depth
                  // stays at zero, so a later commit skips the decrement and commits straight
                  // away, and beforeCompletion treats the transaction as fully committed by its
                  // caller.
                  if (!autoStart || trnStatus != Status.STATUS_NO_TRANSACTION) return false;
                  globalTransaction = J2EETransaction.getActiveJ2EETransaction(this);
                  if (globalTransaction == null) {
                        return false;
                  }
                    internalStart(true);
                    EventManagerFactory.get().defer();
                  return true;
            } finally {
                  EpiThread.blockThreadInterruption(false);
            }
      }

      /**
       * @return current status.
       */
      public int getTransactionStatus() {
            return trnStatus;
      }

      /**
       * @return current status name.
       */
      public String getTransactionStatusName() {
            return getStatusName(trnStatus);
      }

      /**
       * @return current J2EE status name.
       */
      public String getJ2EETransactionStatusName() {
            return getStatusName(getJ2EETransactionStatus());
      }

      /**
       * @return current J2EE transaction status
       */
      public int getJ2EETransactionStatus() {
            try {
                  // The joined J2EE transaction is preferred and the local one is used as a
                  // fallback. Failures to read the status are logged as warnings and reported as
                  // NO_TRANSACTION.
                  UserTransaction j2eeTrn = globalTransaction;
                  if (j2eeTrn == null) {
                        j2eeTrn = localTransaction;
                        if (j2eeTrn == null) {
                              return Status.STATUS_NO_TRANSACTION;
                        }
                  }
                  return j2eeTrn.getStatus();
            } catch (Exception ex) {
                  if (log.canLogWarning()) {
                        log.warning(ex.getLocalizedMessage(), ex);
                  }
                  return Status.STATUS_NO_TRANSACTION;
            }
      }

      /**
       * @return true if the transaction was started and is still open
       */
      public boolean isActive() {
            // A rollback-only transaction still counts as active, so rollback and the completion
            // callbacks can still finish it.
            return trnStatus == Status.STATUS_ACTIVE ||
                    trnStatus == Status.STATUS_MARKED_ROLLBACK;
      }

      /**
       * @return true if the transaction has an owner
       */
      public boolean isOpened() {
            // True in every state except NO_TRANSACTION, including the PREPARING state left by a
            // commit that handed off to J2EE.
            return trnStatus != Status.STATUS_NO_TRANSACTION;
      }

      /**
       * Commit the transaction.
       *
       * @return true if the changes were really committed
       * @throws TransactionException if could not commit the transaction.
       */
      public boolean commit() throws TransactionException {
            if (!session.isValidSession()) {
                  throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expTerminatedSessionCN, session.toString()));
            }

            // Rollback-only is checked before activity, so a marked transaction fails with the
            // rollback-only message rather than the illegal-state one.
            if (isRollbackOnly()) {
                  throw new TransactionException(Msg.def.get(Msg.expXARollbackOnlyCN));
            }
            if (!isActive()) {
                  throw new TransactionException(Msg.def.get(Msg.expXAIllegalStateCN));
            }

            final boolean interruptedStatus = EpiThread.blockThreadInterruption(true);
            try {
                  if (interruptedStatus) {
                        throw new TransactionException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.errorThreadInterruptionCN, "Transaction.commit()"));
                  }
                  // The depth is lowered only when positive, so an auto-joined transaction at
                  // depth zero goes straight to the outermost commit.
                  if (startCount > 0) {
                        startCount--;
                        if (statsLevel != StatisticsLevel.noneCN) {
                              commitOMXACntr++;
                        }
                  }
                  if (log.canLogDebug()) {
                        log.debug("Transaction.commit() - " + startCount);
                  }

                  // An inner commit returns false and changes nothing but the depth.
                  if (startCount != 0) {
                        return false;
                  }

                  // From here the write is pending. This status is the one that start,
                  // onePhaseCommit and the retry checks look for.
                  trnStatus = Status.STATUS_PREPARING;

                  // Without a J2EE transaction the commit is done locally in one phase.
                  if (globalTransaction == null) {
                        // Without a J2EE transaction the write and commit happen here. Retries are
                        // allowed only when lockObjectsOnWrite is on, with up to maxRetry extra
                        // attempts.
                        onePhaseCommit(retryingTransactions() ? maxRetry : 0);
                        return true;
                  } else if (CacheUtility.isPerSessionCaching()) {
                        if (log.canLogDebug()) {
                              log.debug("Transaction.commit(): Write with no delay - for incr or readAtUpdate.");
                        }
                        try {
                              beforeCompletion();
                        } catch (Exception e) {
                              // Depth 1 lets the caller's rollback get past its zero-depth guard
                              // and roll back the objects. The status was already made
                              // rollback-only by beforeCompletion.
                              startCount = 1; // pretend that it is still opened
                              if (e instanceof TransactionException) {
                                    throw (TransactionException) e;
                              } else {
                                    throw new TransactionException(e.getLocalizedMessage(), e);
                              }
                        }
                        if (log.canLogDebug()) {
                              log.debug("Transaction.commit(): because we are in 'early-write' mode, also committing the objects to the cache.");
                        }

                        // reset(false) keeps the J2EE link, and the COMMITTED status set next
                        // makes beforeCompletion a no-op. afterCompletion then only finishes the
                        // reset, and a new start under per-session caching may reuse the J2EE
                        // transaction.
                        internalCommit(System.currentTimeMillis(), false);
                        trnStatus = Status.STATUS_COMMITTED;
                        return true;
                  }
                  // Joined J2EE transaction without early write: nothing is written yet. The work
                  // happens in beforeCompletion and afterCompletion, and the status stays
                  // PREPARING.
                  return false;
            } finally {
                  // Traced in finally, so failed commits are traced too.
                  TraceUtility.traceTransaction(session, TransactionTraceType.TCCN, startCount, globalTransaction != null);
                  EpiThread.blockThreadInterruption(false);
            }
      }

      /**
       * Called before the global J2EE transaction completes; prepares the
       * changes of this transaction for commit or marks it for rollback.
       *
       * @see javax.transaction.Synchronization
       */
      public void beforeCompletion() {
            // The thread context class loader is switched to this class's loader for the callback
            // and restored in the outer finally if a switch was made.
            ClassLoader threadClassLoader = setClassLoader();
            try {
                  // COMMITTED here means the early-write path in commit already wrote and
                  // committed the objects.
                  if (trnStatus == Status.STATUS_COMMITTED) {
                        if (log.canLogDebug()) {
                              log.debug("Transaction.beforeCompletion(): OM changes have been already written. It is NOOP.");
                        }
                        return;
                  }
                  if (log.canLogDebug()) {
                        log.debug("Transaction.beforeCompletion() - " + startCount);
                  }
                  if (statsLevel == StatisticsLevel.allCN) {
                        commitXATm = System.currentTimeMillis();
                  }
                  final boolean interruptedStatus = EpiThread.blockThreadInterruption(true);
                  try {
                        // These checks run inside the try, so a terminated session or an
                        // interrupted thread makes both transactions rollback-only and raises
                        // TransactionRuntimeException.
                        if (!session.isValidSession()) {
                              throw new EpiSessionNotSetException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.expTerminatedSessionCN, session.toString()));
                        }
                        if (interruptedStatus) {
                              throw new EpiIllegalStateException(mellano.epi.session.Msg.def.get(mellano.epi.session.Msg.errorThreadInterruptionCN, "Transaction.beforeCompletion()"));
                        }
                        // The owner session is made current for the callbacks below and popped in
                        // the finally.
                        session._hiddenPushCurrentSession();
                        if (trnStatus == Status.STATUS_NO_TRANSACTION) {
                              if (log.canLogDebug()) {
                                    log.debug("Transaction.beforeCompletion(): OM Transaction has been reset. It is NOOP.");
                              }
                              return;
                        }
                        // A J2EE rollback mark is copied onto this transaction. While the J2EE
                        // transaction is active, a rollback mark here is copied back to J2EE. If
                        // start calls were never closed by commit, both are marked rollback-only
                        // with a warning. Otherwise the write runs, unless continueCommit already
                        // reached COMMITTING. Any other J2EE status does nothing.
                        if (globalTransaction.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                              internalSetRollbackOnly();
                        } else if (globalTransaction.getStatus() == Status.STATUS_ACTIVE) {
                              if (isRollbackOnly()) {
                                    globalTransaction.setRollbackOnly();
                              } else if (startCount != 0) {
                                    if (log.canLogWarning()) {
                                          log.warning(Msg.def.get(Msg.warningUncommitedOMCN));
                                    }
                                    internalSetRollbackOnly();
                                    globalTransaction.setRollbackOnly();
                              } else if (trnStatus != Status.STATUS_COMMITTING) {
                                    prepareForCommit();
                              }
                        }
                  } catch (Throwable ex) {
                        // Any failure, including an Error, marks both transactions rollback-only
                        // before being wrapped and rethrown, so the J2EE transaction cannot commit
                        // without the write.
                        if (log.canLogError() && !LogManagerFactory.get().isExceptionLoggingSuppressed()) {
                              log.error(ex.toString(), ex);
                        }
                        if (globalTransaction != null) {
                              try {
                                    globalTransaction.setRollbackOnly();
                              } catch (Throwable ignored) {
                                    if (log.canLogError()) {
                                          log.error(ignored.toString(), ignored);
                                    }
                              }
                        }
                        internalSetRollbackOnly();
                        throw new TransactionRuntimeException(Msg.def.get(Msg.expCommitCallbackFailedCN), ex);
                  } finally {
                        EpiThread.blockThreadInterruption(false);
                        try {
                              // The session is told of a rollback-only outcome here, before
                              // completion. afterCompletion tells it again, and failures are only
                              // logged. The pop sits in an inner finally so the session stack
                              // always stays balanced.
                              if (isRollbackOnly()) {
                                    try {
                                          session.onRollbackTransaction();
                                    } catch (final Throwable t) {
                                          if (log.canLogError()) {
                                                log.error(t.getLocalizedMessage(), t);
                                          }
                                    }
                              }
                        } finally {
                              session._hiddenPopCurrentSession();
                        }
                  }
            } finally {
                  // setClassLoader always returns the old loader. It differs from the current one
                  // only when a switch was made, so only then is it restored.
                  if (threadClassLoader != Thread.currentThread().getContextClassLoader()) {
                        resetClassLoader(threadClassLoader);
                  }
            }
      }

      /**
       * Called after the global J2EE transaction completed; commits or rolls
       * back the changes of this transaction according to the status.
       *
       * @param status the transaction status
       * @see javax.transaction.Synchronization
       */
      public void afterCompletion(int status) {
            ClassLoader threadClassLoader = setClassLoader();
            try {
                  if (log.canLogDebug()) {
                        log.debug("Transaction.afterCompletion( " + status + ") - " + startCount);
                  }
                  try {
                        session._hiddenPushCurrentSession();
                        // finish the session transaction
                        if (trnStatus == Status.STATUS_NO_TRANSACTION) {
                              if (log.canLogDebug()) {
                                    log.debug("Transaction.afterCompletion(): OM Transaction has been reset. It is NOOP.");
                              }
                              return;
                        }
                        // If the J2EE outcome is not committed and all starts are closed, the
                        // objects are rolled back. If starts are still open, the transaction is
                        // only marked rollback-only and logged, so the caller's outstanding
                        // rollback finishes it.
                        if (status != Status.STATUS_COMMITTED) {
                              if (startCount == 0) {
                                    internalRollback();
                              } else if (!isRollbackOnly()) {
                                    setRollbackOnly();
                                    log.error(Msg.def.get(Msg.expXARollbackOnlyCN));
                              }
                        } else {
                              if (trnStatus != Status.STATUS_COMMITTED) {
                                    // J2EE committed without this transaction having written: any
                                    // status other than COMMITTING means continueCommit never
                                    // completed. The changes are rolled back or marked, and the
                                    // mismatch is logged as fatal.
                                    if (trnStatus != Status.STATUS_COMMITTING) {
                                          if (startCount == 0) {
                                                internalRollback();
                                          } else {
                                                setRollbackOnly();
                                          }
                                          log.fatal(Msg.def.get(Msg.expIncosistentXAStatusCN, "" + trnStatus));
                                    } else {
                                          // COMMITTING means the write succeeded in
                                          // beforeCompletion. The invalidation callback runs
                                          // first, and internalCommit sits in a finally so the
                                          // objects still commit and events are released if the
                                          // callback throws.
                                          trnStatus = Status.STATUS_COMMITTED;
                                          final long commitTm = System.currentTimeMillis();
                                          try {
                                                if (commitCallback != null) {
                                                      commitCallback.invalidate(session, globalHolder, dedicatedHolders.values());
                                                }
                                          } finally {
                                                internalCommit(commitTm, true);
                                                EventManagerFactory.get().undefer(session);
                                                incrNumTxns();
                                          }
                                    }
                              } else {
                                    // COMMITTED means the early-write path already committed the
                                    // objects with reset(false). Only the full reset, the release
                                    // of events and the per-thread count remain.
                                    reset(true);
                                    EventManagerFactory.get().undefer(session);
                                    incrNumTxns();
                              }
                        }
                        if (isRollbackOnly()) {
                              try {
                                    session.onRollbackTransaction();
                              } catch (final Throwable t) {
                                    if (log.canLogError()) {
                                          log.error(t.getLocalizedMessage(), t);
                                    }
                              }
                        }
                  } finally {
                        try {
                              // The transaction id is always cleared, even after the no-op return
                              // above, and the session pop is nested so it runs even if the clear
                              // throws.
                              session._setTransactionId(null);
                        } finally {
                              session._hiddenPopCurrentSession();
                        }
                  }
            } finally {
                  if (threadClassLoader != Thread.currentThread().getContextClassLoader()) {
                        resetClassLoader(threadClassLoader);
                  }
            }
      }

      public static int getNumTxnsSinceSessionBind() {
          // Per-thread count incremented after each successful commit. It is zero on a thread
          // where none has committed since the ThreadLocal was last cleaned.
          IntegerHolder numTxnsHolder = (IntegerHolder) s_numTxnsTl.get();
          if (numTxnsHolder == null) return 0;
          return numTxnsHolder.value;
      }

        /**
         * Starts the EPI Transaction.
         */
        private void internalStart(boolean callOnStart) {

            // With no J2EE transaction the status is treated as active. A failure to read the J2EE
            // status is wrapped, and a J2EE transaction already marked for rollback cannot be
            // started on.
            int j2eeStatus = Status.STATUS_ACTIVE;

            try {
                if (globalTransaction != null) {
                    j2eeStatus = globalTransaction.getStatus();
                }
            } catch (final Exception ex) {
                throw new EpiIllegalStateException(Msg.def.get(Msg.expXAFailedCN), ex);
            }

            if (j2eeStatus == Status.STATUS_MARKED_ROLLBACK) {
                throw new EpiIllegalStateException(Msg.def.get(Msg.expStartOnJ2EERollbackCN));
            }

            trnStatus = Status.STATUS_ACTIVE;

            // Callers pass false when restarting inside an existing J2EE transaction, so the
            // session is not notified of a new start.
            if (callOnStart) {
                session.onStartTransaction();
            }
        }

        /**
         * Commit changes of the EPI transaction to the objects
         */
        private void internalCommit(long commitTm, boolean fullReset) {
            try {
                // Created, updated and deleted objects are committed in that order, all with the
                // same commit time.
                commitObjects(allCreated, commitTm);
                commitObjects(allUpdated, commitTm);
                commitObjects(allDeleted, commitTm);
                // Counters are updated by kind. Timings at level all are measured from the stored
                // starts: with startXATm 1000, commitXATm 1400 and commitTm 1500, the transaction
                // took 500 ms and the commit phase 100 ms.
                if (statsLevel != StatisticsLevel.noneCN) {
                      if (globalTransaction != null) {
                            if (session.hasCMT()) {
                                  commitCMTCntr++;
                            } else {
                                  commit2PCCntr++;
                            }
                      } else {
                            commit1PCCntr++;
                      }
                      if (statsLevel != StatisticsLevel.basicCN) {
                            newObjCntr += allCreated.size();
                            updatedObjCntr += allUpdated.size();
                            deletedObjCntr += allDeleted.size();
                            newPrsObjCntr += persistentCreated.size();
                            updatedPrsObjCntr += persistentUpdated.size();
                            deletedPrsObjCntr += persistentDeleted.size();
                            if (statsLevel == StatisticsLevel.allCN) {
                                  captureTransactionStats(commitTm - startXATm, commitTm - commitXATm, dbXATm);
                            }
                      }
                }
            } finally {
                // The session is notified and the state reset even if an object's commit throws.
                // fullReset false keeps the J2EE link and the status, which the early-write path
                // relies on.
                session.onCommitTransaction();
                reset(fullReset);
            }
        }


        private void incrNumTxns() {
            // The holder is created lazily and handed to the session's ThreadLocal management
            // before use, as the warning on s_numTxnsTl requires.
            IntegerHolder numTxnsHolder = (IntegerHolder) s_numTxnsTl.get();
            if (numTxnsHolder == null) {
                numTxnsHolder = new IntegerHolder(0);
                session.manageThreadLocal(s_numTxnsTl);
                s_numTxnsTl.set(numTxnsHolder);
            }
            numTxnsHolder.value++;
        }

        private void prepareForCommit() throws TransactionException {

            // PREPARED marks the start of the session's commit work. The session must drive
            // continueCommit, which leaves COMMITTING. Any other status afterwards is treated as
            // an unfinished commit.
            trnStatus = Status.STATUS_PREPARED;
            try {
                session.beginCommit();
            } catch (final TransactionException tran_ex) {
                throw tran_ex;
            } catch (final CardinalityConstraintException cc_ex) {
                throw cc_ex;
            } catch (final Exception any) {
                throw new TransactionException(Msg.def.get(Msg.expCommitCallbackFailedCN), any);
            }

            if (trnStatus != Status.STATUS_COMMITTING) {
                throw new TransactionException(Msg.def.get(Msg.warningUncommitedOMCN));
            }
        }

        private void onePhaseCommit(int retryCount) throws TransactionException {
            boolean xaStarted = false;
            long commitTm = 0;
            Boolean exceptionLoggingSuppressed = null;
            // Logging of the retried exception classes is suppressed only while retries remain.
            // The previous setting is restored in the finally.
            if (retryCount > 0) {
                exceptionLoggingSuppressed = LogManagerFactory.get().setExceptionLoggingSuppressed(true, SUPPRESSED_EXCEPTIONS_FOR_RETRY);
            }
            try { // start the local JTA
                // A local J2EE transaction already begun by beginJ2EETransaction is reused.
                // Otherwise a new one is begun, and a begin that returns false means no J2EE
                // transaction can be started here.
                if (localTransaction == null) {
                    localTransaction = J2EETransaction.getJ2EETransaction();
                    if (!J2EETransaction.begin(localTransaction)) {
                        throw new TransactionException(Msg.def.get(Msg.expOutOfScopeDTPCN, session.toString()));
                    }
                }
                xaStarted = true;
                // Counted per attempt, so each retry adds one more 1PC start.
                if (statsLevel != StatisticsLevel.noneCN) {
                    start1PCCntr++;


                    if (statsLevel == StatisticsLevel.allCN) {
                        commitXATm = System.currentTimeMillis() ;
                    }

                }

                // Only an attempt still in PREPARING runs the write. prepareForCommit must leave
                // COMMITTING before the local J2EE commit may run.
                if (trnStatus == Status.STATUS_PREPARING) {
                    prepareForCommit();
                }

                if (trnStatus != Status.STATUS_COMMITTING) {
                    throw new TransactionException(Msg.def.get(Msg.warningUncommitedOMCN));
                }
                // The commit time is taken after the J2EE commit succeeds and is passed to every
                // object in internalCommit.
                J2EETransaction.commit(localTransaction);
                commitTm = System.currentTimeMillis();
                trnStatus = Status.STATUS_COMMITTED;
            } catch (Throwable e) {
                // Retry only when attempts remain, the status is still PREPARING and the data
                // manager calls the failure retriable. PREPARING here means the failure came
                // during the database write: continueCommit sets it after the pre-commit
                // callbacks. A failure in the session's commit work before that leaves PREPARED,
                // and one after the write leaves COMMITTING, so neither is retried.
                boolean retry = retryCount > 0;
                retry = retry && (trnStatus == Status.STATUS_PREPARING);
                retry = retry && isTransactionRetriable(e, false);

                if (xaStarted) {
                    if (statsLevel != StatisticsLevel.noneCN) {
                        rollback1PCCntr++;
                    }
                    // A transaction that will be retried is not marked rollback-only, and failures
                    // of its local rollback are not logged.
                    if (!retry) {
                        internalSetRollbackOnly();
                    }
                    try {
                        J2EETransaction.rollback(localTransaction);
                    } catch (Throwable ignored) {
                        if (log.canLogError() && !retry) {
                            log.error(ignored.getMessage(), ignored);
                        }
                    }
                }
                // Cleared so the next attempt begins its own local J2EE transaction.
                localTransaction = null;

                if (retry) {
                    // Derived lists and increment results are cleared so the retry rebuilds them
                    // from the unchanged change lists, then sleeps and recurses with one fewer
                    // attempt. Only the innermost successful attempt runs the invalidation and
                    // object commit below; each outer attempt returns right after its debug line.
                    // With maxRetry 30, a success on the third attempt logs attempt 2 and then
                    // attempt 1 as the attempts unwind.
                    resetForRetry();
                    resetJ2eeTransactionForRetry();
                    sleepBetweenRetries();
                    onePhaseCommit(retryCount - 1);
                    if (log.canLogDebug()) {
                        log.debug("Transaction retry successful on attempt " + (maxRetry - retryCount + 1));
                    }
                    return;
                } else {
                    // Without a retry the objects are rolled back and the failure rethrown,
                    // unwrapped if it is a transaction or cardinality failure.
                    internalRollback();
                    if (e instanceof TransactionException) {
                        throw (TransactionException) e;
                    } else if (e instanceof CardinalityConstraintException) {
                        throw (CardinalityConstraintException) e;
                    } else {
                        throw new TransactionException(Msg.def.get(Msg.expXAPersistCN), e);
                    }
                }
            } finally {
                localTransaction = null;
                if (exceptionLoggingSuppressed != null) {
                    LogManagerFactory.get().setExceptionLoggingSuppressed(exceptionLoggingSuppressed.booleanValue());
                }
            }
            // Reached only after a successful J2EE commit. internalCommit runs in a finally so the
            // objects commit even if the invalidation callback throws.
            try {
                if (commitCallback != null) {
                      commitCallback.invalidate(session, globalHolder, dedicatedHolders.values());
                }
            } finally {
                internalCommit(commitTm, true);
            }
            EventManagerFactory.get().undefer(session);
            incrNumTxns();
        }


        /**
         * Writes the transaction and completes the post-write steps.
         *
         * @throws Exception if writing fails
         */
        public void continueCommit() throws Exception {
            // Same as writing and then doing the post-write steps in one call.
            continueCommit(true, true);
        }

        /**
         * Writes the transaction and completes the post-write steps.
         *
         * @param writeChanges     whether the changes are written to the database
         * @param postWriteChanges whether the post-write steps are performed
         * @throws Exception if writing fails
         */
        public void continueCommit(boolean writeChanges, boolean postWriteChanges) throws Exception {
            boolean hasChanges;
            if (writeChanges) {
                // The status is ACTIVE while pre-commit callbacks run, so they still see an open
                // transaction, and it returns to PREPARING even if they throw. Changes are checked
                // after the callbacks because they may add some.
                trnStatus = Status.STATUS_ACTIVE;
                try {
                    session.firePreCommitCallbacks();
                } finally {
                    trnStatus = Status.STATUS_PREPARING;
                }
                hasChanges = hasData();
                if (hasChanges) {
                    writeTransaction();
                }
            } else {
                hasChanges = hasData();
            }
            // When asked, the method stops after the write, before COMMITTING is set. The caller
            // must run the post-write steps later or the commit is seen as unfinished.
            if (!postWriteChanges) {
                return;
            }

            if (hasChanges) {
                // The result list is detached before applying it, so the increment values are set
                // on the objects only once.
                if (incrResults != null) { // fix the objects that participated in the increments
                    final List results = incrResults;
                    incrResults = null;
                    final int numK = results.size();
                    for (int i = 0; i < numK; i++) {
                        ((IncrResult) results.get(i)).setResultInObj();
                    }
                }

                // For each request, every attribute is marked undetermined and then read again
                // from the database, so the objects show values changed in the write. For example,
                // one request for obj with attributes a and b clears both and reads both in one
                // call.
                int n = readsAtUpdate.size();
                if (n > 0) {
                    final DataManager dm = DataManagerFactory.get();
                    for (int i = 0; i < n; i++) {
                        ReadAtUpdateRequest raur = (ReadAtUpdateRequest) readsAtUpdate.get(i);
                        Attribute[] atrs = (Attribute[]) raur.atrs.toArray(new Attribute[raur.atrs.size()]);
                        for (int j = 0; j < atrs.length; j++) {
                            raur.obj.setUndetermined(atrs[j]);
                        }
                        dm.readAttributes(raur.obj, atrs);
                    }
                }
            }

            EventManager ec = EventManagerFactory.get();
            // The event is built only when something listens for it.
            if (ec.hasConsumers(TransactionBeforeCommitEvent.type)) {
                ec.report(new TransactionBeforeCommitEvent(this, session));
            }

            // Newly created objects get their pre-commit step only when there was something to
            // write.
            if (hasChanges) { // cache the previously new objects
                cachedNewObjects(allCreated);
            }
            // COMMITTING is the status that prepareForCommit, onePhaseCommit and afterCompletion
            // accept as a finished write.
            trnStatus = Status.STATUS_COMMITTING;
            m_NumCommittedTxns++;
        }

      /**
       * Roll back the transaction. The outermost call rolls back
       * the changes to the objects.
       */
      public void rollback() {
            // With nothing started this does nothing. Unlike commit, it does not check the
            // session.
            if (startCount == 0) return;

            // The first rollback at any depth marks both this and the J2EE transaction
            // rollback-only. For example, start, start, rollback leaves depth 1, and a commit then
            // throws because of the mark. A second rollback reaches depth 0 and rolls back the
            // objects.
            if (!isRollbackOnly()) {
                setRollbackOnly();
                if (globalTransaction != null) {
                    try {
                        globalTransaction.setRollbackOnly();
                    } catch (SystemException e) {
                        if (log.canLogError()) {
                            log.error(e.toString(), e);
                        }
                    }
                }
            }
            startCount--;
            if (statsLevel != StatisticsLevel.noneCN) {
                rollbackOMXACntr++;
            }
            if (log.canLogDebug()) {
                log.debug("Transaction.rollback() - " + startCount);
            }
            if (startCount == 0) {
                internalRollback();
            }

            TraceUtility.traceTransaction(session, TransactionTraceType.TRCN, startCount, globalTransaction != null);
      }

        /**
         * Performs the actual rollback of the changes.
         */
        private void internalRollback() {
            // Any local J2EE transaction is rolled back and dropped first, even when the status
            // shows nothing open. Failures are only logged.
            if (localTransaction != null) {
                try {
                    J2EETransaction.rollback(localTransaction);
                } catch (Throwable ignored) {
                    if (log.canLogError()) {
                        log.error(ignored.getMessage(), ignored);
                    }
                } finally {
                    localTransaction = null;
                }
            }
            // A transaction already reset has nothing more to undo.
            if (trnStatus == Status.STATUS_NO_TRANSACTION) return;

            try {
                session.onRollbackTransaction();
            } catch (final Throwable t) {
                if (log.canLogError()) {
                    log.error(t.getLocalizedMessage(), t);
                }
            }

            if (transactionLogAnalysisType == TransactionLogAnalysisType.enableTransactionLogAnalysisCN && log.canLogInfo()) {
                String stringToDump = buildStringRepresentingEpiTransaction();
                log.info(stringToDump);
            }

            // Objects are rolled back in the same order as they are committed: created, updated,
            // then deleted.
            rollbackObjects(allCreated);
            rollbackObjects(allUpdated);
            rollbackObjects(allDeleted);

            // Only joined J2EE rollbacks are counted here; local ones are counted in
            // onePhaseCommit.
            if (globalTransaction != null && statsLevel != StatisticsLevel.noneCN) {
                if (session.hasCMT()) {
                    rollbackCMTCntr++;
                } else {
                    rollback2PCCntr++;
                }
            }

            reset(true);
            // Deferred events are discarded only for a session that is still valid, and undefer is
            // called only when discardEvents returns true.
            if (session.isValidSession()) {
                EventManager evtMgr = EventManagerFactory.get();
                if (evtMgr.discardEvents(session)) {
                    evtMgr.undefer(session);
                }
            }
            m_NumRolledBackTxns++;
      }


        /**
         * Return true if the specified session is the
         * owner of this transaction.
         *
         * @param gsc the session to check.
         * @return true if the specified session is the owner of this transaction or false otherwise.
         */
        public boolean isOwner(EpiSessionContext gsc) {
            // gsc must not be null, since equals is called on it.
            return gsc.equals(session);
        }

        /**
         * The session which produced this transaction.
         *
         * @return the session.
         */
        public EpiSessionContext getOwner() {
            return session;
        }

        /**
         * The list of created objects.
         *
         * @return the list.
         */
        public List getCreated() {
            // Read-only views over the live lists, so later changes to the transaction show
            // through them.
            return Collections.unmodifiableList(allCreated);
        }

        /**
         * The set of currently active Cardinality Constraints
         *
         * @return the set
         */
        public Set getCardinalityConstraints() {
            return Collections.unmodifiableSet(cConstr);
        }

        /**
         * The list of updated objects.
         *
         * @return the list.
         */
        public List getUpdated() {
            return Collections.unmodifiableList(allUpdated);
        }

        /**
         * The list of deleted objects.
         *
         * @return the list.
         */
        public List getDeleted() {
            return Collections.unmodifiableList(allDeleted);
        }

        /**
         * Get the reference counter.
         *
         * @return the counter.
         */
        public int getRefCount() {
            // Current nesting depth of start calls; zero when nothing is started or when a J2EE
            // transaction was joined automatically.
            return startCount;
        }

        /**
         * Check if all changes to be saved in this transaction are to
         * be rolled back upon commit.
         *
         * @return yes or no.
         */
        public boolean isRollbackOnly() {
            return trnStatus == Status.STATUS_MARKED_ROLLBACK;
        }

        /**
         * Set the transaction to be rolled back.
         * The API does not rollback the objects - it only prevent them to
         * be persisted on commit.
         *
         * @return true if able to set (only if opened).
         */
        public boolean setRollbackOnly() {
            // Returns false when nothing is open. Nothing is undone here; the objects are rolled
            // back by rollback or afterCompletion.
            if (trnStatus == Status.STATUS_NO_TRANSACTION) return false;
            if (log.canLogDebug()) {
                // With debug logging on, a stack trace showing who set rollback-only is printed to
                // standard error.
                new Throwable("Transaction.setRollbackOnly()").printStackTrace();
            }
            RunTestAid.sgl().beforeSetRollbackOnly();
            internalSetRollbackOnly();
            RunTestAid.sgl().afterSetRollbackOnly();
            return true;
        }

        /**
         * Do not use.
         * Begins a local J2EE transaction when the started transaction has
         * no J2EE transaction associated.
         *
         * @return true if a local J2EE transaction was begun.
         */
        public boolean beginJ2EETransaction() throws TransactionException {
            // A local J2EE transaction is begun only when a start is open and no J2EE transaction
            // of either kind exists. onePhaseCommit later reuses and commits it.
            if (startCount == 0) {
                return false;
            }
            if (globalTransaction == null && localTransaction == null) {
                boolean isStarted = false;
                try { // start the local JTA
                    localTransaction = J2EETransaction.getJ2EETransaction();
                    isStarted = J2EETransaction.begin(localTransaction);
                } catch (Throwable any) {
                    // On any failure the field is cleared, so a later onePhaseCommit begins a
                    // fresh transaction.
                    localTransaction = null;
                    throw new TransactionException(Msg.def.get(Msg.expXAFailedCN), any);
                }
                if (!isStarted) {
                    localTransaction = null;
                    throw new TransactionException(Msg.def.get(Msg.expXAFailedCN));
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Do not use.
         * Makes the local J2EE transaction the global one.
         *
         * @return the suspended J2EE transaction
         */
        public UserTransaction suspendForceJ2eeTransactionCompletion() {
            // Moving the local transaction into globalTransaction makes commit take the J2EE path,
            // which leaves the write to the completion callbacks. The returned object is what the
            // resume call expects back.
            if (localTransaction == null) return null;
            globalTransaction = localTransaction;
            localTransaction = null;
            return globalTransaction;
        }

        /**
         * Do not use.
         * Restores the J2EE transaction as the local one, or rolls it back
         * if it is marked for rollback.
         *
         * @param usrTxn User Transaction object resumed
         */
        public void resumeForceJ2eeTransactionCompletion(UserTransaction usrTxn) {
            // The J2EE link and the session's transaction id are dropped. A rollback-marked
            // transaction is rolled back; any other is kept as the local transaction, which
            // onePhaseCommit then commits.
            if (usrTxn != null) {
                globalTransaction = null;
                session._setTransactionId(null);
                try {
                    if (usrTxn.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                        localTransaction = null;
                        J2EETransaction.rollback(usrTxn);
                    } else {
                        localTransaction = usrTxn;
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        /**
         * Internal API. Do not use.
         * Forcing transaction to rollback.
         *
         * @param isRollback not used
         * @throws TransactionException exception.
         */
        public void forceCommit(boolean isRollback) throws TransactionException {
            // Always calls the two-argument form with rollback and ignoreRefCounter both true,
            // whatever the argument.
            forceCommit(true, false);
        }

        /**
         * Internal API. Do not use.
         * Forcing transaction to be committed or rolled back.
         *
         * @param isRollback       true to roll back instead of commit
         * @param ignoreRefCounter true to proceed even when the transaction was not started
         * @throws TransactionException if current status is"rollback only" or the commit fails
         */
        public void forceCommit(boolean isRollback, boolean ignoreRefCounter) throws TransactionException {
            // The depth is forced to 1 so the single commit or rollback below acts as the
            // outermost call. For example, at depth 3 a forced commit writes at once. With
            // ignoreRefCounter the call proceeds even at depth zero, though commit still needs an
            // active status.
            if (!ignoreRefCounter && startCount == 0) {
                return;
            }
            startCount = 1;
            if (isRollback) {
                rollback();
            } else {
                commit();
            }
        }


        /**
         * Force the rollback-only setting.
         */
        private void internalSetRollbackOnly() {
            trnStatus = Status.STATUS_MARKED_ROLLBACK;
        }

        /**
         * Provide a string representing this instance.
         *
         * @return the string representing the class.
         */
        public String toString() {
            return "Transaction[" + session + "]";
        }

        /**
         * Increments the suspend count of the current thread.
         */
        public static void suspend() {
            // Suspends nest: each call adds one to this thread's depth.
            Integer state = (Integer) suspended.get();
            suspended.set(JdkCompatibilityHelperFactory.get().makeInteger(state == null ? 1 : state.intValue() + 1));
        }

        /**
         * Decrements the suspend count of the current thread. If called without suspend then the operation is ignored.
         */
        public static void resume() {
            // The entry is removed when the depth reaches zero, so isSuspended turns false. A
            // resume without a matching suspend does nothing.
            Integer state = (Integer) suspended.get();
            if (state != null) {
                int st = state.intValue();
                suspended.set(st == 1 ? null : JdkCompatibilityHelperFactory.get().makeInteger(st - 1));
            }
        }

        /**
         * @return true when the current thread is suspended
         */
        public static boolean isSuspended() {
            return suspended.get() != null;
        }

        /**
         * Notifies the transaction of a "create" operation.
         *
         * @param obj the created <code>Transactional</code>.
         */
        public void create(Transactional obj) {
            if (obj == null)
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvOrEmptyArgCN, "obj"));

            // Duplicates are not checked, and the list order is the insert order in
            // writeTransaction and the commit order of the objects.
            allCreated.add(obj);

            TraceUtility.traceDataManager(session, DataManagerTraceType.NOCN, obj);
        }

        /**
         * Internal API. Do not use. Notifies the transaction of a "uncreate" operation.
         *
         * @param obj the object to be removed from the create list.
         */
        public void uncreate(Transactional obj) {
            if (obj == null)
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvOrEmptyArgCN, "obj"));
            // Removes only the first equal entry and throws the invalid-argument error when none
            // is present.
            int i = allCreated.indexOf(obj);
            if (i == -1)
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvOrEmptyArgCN, "obj"));
            allCreated.remove(i);
        }

        /**
         * Notifies the transaction of an "update" operation.
         *
         * @param obj the updated <code>Transactional</code>
         */
        public void update(Transactional obj) {
            if (obj == null)
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvOrEmptyArgCN, "obj"));
            // An object may be added more than once; filterPersistent and commitObjects then visit
            // it once per entry.
            allUpdated.add(obj);

            TraceUtility.traceDataManager(session, DataManagerTraceType.UOCN, obj);
        }

        /**
         * Excludes the object from the sanity checks.
         */
        public void ignoreSanityChecksFor(Persistent obj) {
            if (obj == null) {
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvOrEmptyArgCN, "obj"));
            }
            // Cleared on every reset, so the exclusion lasts only for this transaction.
            ignoreSanityChecks.add(obj);
        }

        /**
         * @return true unless the object is excluded from the sanity checks
         */
        public boolean doSanityChecksFor(Persistent obj) {
            return !ignoreSanityChecks.contains(obj);
        }

        /**
         * Remove the object from the list of updated objects.
         *
         * @param obj the object to be removed.
         */
        public void unupdate(Transactional obj) {
            if (obj == null)
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvOrEmptyArgCN, "obj"));
            // Removes the first equal entry and throws when the object is not present.
            int i = allUpdated.indexOf(obj);
            if (i == -1)
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvOrEmptyArgCN, "obj"));
            allUpdated.remove(i);
        }

        /**
         * Notifies the transaction of an "delete" operation.
         *
         * @param obj the deleted <code>Transactional</code>
         */
        public void delete(Transactional obj) {
            if (obj == null)
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvOrEmptyArgCN, "obj"));
            // Deleted objects are written last in the batch, after creates and updates.
            allDeleted.add(obj);

            TraceUtility.traceDataManager(session, DataManagerTraceType.DOCN, obj);
        }

        public static TransactionLogAnalysisType getTransactionLogAnalysisType() {
            return transactionLogAnalysisType;
        }

        public static void setTransactionLogAnalysisType(
                TransactionLogAnalysisType transactionLogAnalysisType) {
            Transaction.transactionLogAnalysisType = transactionLogAnalysisType;
        }

        public String buildStringRepresentingEpiTransaction() {
            // Objects are dumped in the order created, then updated, then deleted. With none, the
            // result is the empty string.
            List totalList = new ArrayList(allCreated);
            totalList.addAll(allUpdated);
            totalList.addAll(allDeleted);
            StringBuffer dumpInfo = new StringBuffer();
            dumpInfo.append("");
            if (!totalList.isEmpty()) {
                Iterator iter = totalList.iterator();
                Map idMap = new HashMap();
                Element objectListElement = new Element("ObjectList");
                try {
                    // The root is labelled with the transaction of the session current on this
                    // thread, not necessarily this one. If that fails, the dump stops with a
                    // warning and returns the empty buffer.
                    objectListElement.setAttribute(new org.jdom.Attribute("Transaction", getCurrTran().toString()));
                } catch (Throwable t) {
                    if (log.canLogWarning()) {
                        String msg = Msg.def.get(Msg.wrnFailedToDumpTransactionCN, String.valueOf(getCurrTran()));
                        log.warning(msg, t);
                    }
                    return dumpInfo.toString();
                }
                XMLOutputter outPutter = new XMLOutputter();
                while (iter.hasNext()) {
                    Transactional transactional = (Transactional) iter.next();
                    try {
                        // Business objects that can dump themselves as XML share one id map across
                        // the dump. Other debug objects dump alone, and everything else is added
                        // as its toString text. A failing object is logged and skipped.
                        if (transactional instanceof XmlDebugObject && transactional instanceof BusinessObject) {
                            objectListElement.addContent(((XmlDebugObject) transactional).dumpObject(idMap));
                        } else if (transactional instanceof DebugObject && transactional instanceof BusinessObject) {
                            objectListElement.addContent(((DebugObject) transactional).dumpObject());
                        } else {
                            objectListElement.addContent(transactional.toString());
                        }
                    } catch (Throwable t) {
                        if (log.canLogWarning()) {
                            String msg = Msg.def.get(Msg.wrnFailedToDumpTransactionCN, String.valueOf(getCurrTran()));
                            log.warning(msg, t);
                        }
                    }

                }
                dumpInfo.append(outPutter.outputString(objectListElement));
                try {
                    // Only exceptions that escape validation are logged here. Failures that
                    // validateGeneratedXml catches come back as a message instead.
                    validateGeneratedXml(dumpInfo);
                } catch (Throwable t) {
                    if (log.canLogWarning()) {
                        String msg = Msg.def.get(Msg.wrnFailedToValidateXmlCN, String.valueOf(getCurrTran()));
                        log.warning(msg, t);
                    }
                }
            }
            return dumpInfo.toString();
        }

        private Transaction getCurrTran() {
            // Uses the session bound to the calling thread, which may not be this transaction's
            // owner.
            EpiSessionContext gsc = EpiSessionContext.getCurrentSession();

            return gsc.getTransaction();
        }

        private String validateGeneratedXml(StringBuffer dumpInfo) throws SAXException, IOException {
            // Parses the dump with JAXP schema validation against the TransactionLog.xsd resource
            // next to this class. Configuration, parse and I/O failures are returned as message
            // text rather than thrown, and a successful parse returns an empty result.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(true);
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", Transaction.class.getResourceAsStream("TransactionLog.xsd"));
            Document doc = null;
            try {
                DocumentBuilder parser = factory.newDocumentBuilder();
                doc = parser.parse(new StringBufferInputStream(dumpInfo.toString()));
                return "";
            } catch (ParserConfigurationException e) {
                return Msg.def.get(Msg.wrnParserNotConfiguredCN, e.getMessage());
            } catch (SAXException e) {
                return Msg.def.get(Msg.wrnParsingXmlFailedCN, e.getClass().getName(), e.getMessage());
            } catch (IOException e) {
                return e.getMessage();
            }
        }

        public boolean hasTransactional(Transactional t) {
            // Linear search with equals over all three change lists.
            if (allCreated.contains(t) || allDeleted.contains(t) || allUpdated.contains(t))
                return true;
            return false;
        }

      /**
       * Add the cardinality constraint to a list of constraints
       * that must be evaluated during commit.
       *
       * @param cc the <code>CardinalityConstraint</code> to add.
       */
      public void addCardinalityConstraint(CardinalityConstraint cc) {
            if (cc == null) {
                String msg = Msg.def.get(Msg.expInvOrEmptyArgCN, "cc");
                throw new EpiIllegalArgumentException(msg);
            }
            // The set collapses constraints that are equal. An empty set skips the database
            // constraint check.
            cConstr.add(cc);
      }

      /**
       * Remove the cardinality constraint from the list of constraints
       * that must be evaluated during commit.
       *
       * @param cc the <code>CardinalityConstraint</code> to remove.
       */
      public void unAddCardinalityConstraint(CardinalityConstraint cc) {
            if (cc == null) {
                String msg = Msg.def.get(Msg.expInvOrEmptyArgCN, "cc");
                throw new EpiIllegalArgumentException(msg);
            }
            // Removing a constraint that is not present does nothing.
            cConstr.remove(cc);
      }

        public void addIncrementable(AttributeIncrementable ai) {
            if (ai == null) {
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvOrEmptyArgCN, "ai"));
            }
            // The object is kept once, and its pending increment values are read only when the
            // transaction is written.
            incrObjects.add(ai);
        }

      /**
       * Add callback to be called after successful update to the table
       *
       * @param tableName name of the table to register the callback on
       * @param pkColName name of the primary key column in the table
       * @param callback  to be executed
       */
      public void addPostWriteCallback(String tableName, String pkColName, PostWriteCallback callback) {
            // Callbacks are grouped per table, and the first primary-key column name given for a
            // table is kept. For example, a second call for the same table with a different key
            // column adds its callback to the existing group.
            PostWriteCbInfo pwInfo = (PostWriteCbInfo) postWriteCbs.get(tableName);
            if (pwInfo == null) {
                  pwInfo = new PostWriteCbInfo(tableName, pkColName);
                  postWriteCbs.put(tableName, pwInfo);
            }
            pwInfo.cbs.add(callback);
      }

        /**
         * Writes the transaction to the database.
         *
         * @throws DataManagerException if writing fails
         */
        private void writeTransaction()
                throws DataManagerException {

            // Statistics read the clock only at level all; dbXATm is set only after a successful
            // write.
            long currTm = 0;
            if (statsLevel == StatisticsLevel.allCN) {
                  currTm = System.currentTimeMillis();
            }
            DataManager dm = DataManagerFactory.get();

            // Constraints, persistent changes, increments and conditional sets are validated
            // before any database work starts.
            TransactionValidator.validate(
                    cConstr,
                    persistentCreated,
                    persistentUpdated,
                    persistentDeleted,
                    incrObjects,
                    condSets);

            try {
                dm.writeTransactionBegin();

                // PREPARE
                DataManagerHook.get().prepareTransaction(this);

                // filterPersistent appends without clearing, so the persistent lists must be empty
                // here. reset and resetForRetry ensure that.
                filterPersistent();

                // Both lock helpers return true when they took the locks, and then constraints are
                // checked without further locking. Otherwise checkConstraints is asked to lock.
                // Objects and containers are locked in sorted order, so concurrent writers take
                // them in the same order.
                boolean lockConstraints = true;
                if (lockObjectsOnWrite) {
                    if (lockObjContainers) {
                        lockConstraints = !lockObjContainers(dm);
                    } else {
                        lockConstraints = !lockObjs(dm);
                    }
                }
                if (cConstr.size() > 0) {
                    dm.checkConstraints(cConstr, lockConstraints);
                }

                boolean committed = false;
                try {
                    // Creates, sorted updates and deletes share one batch. Increments, conditional
                    // sets and post-write callbacks run after the batch commit.
                    dm.batchStart();

                    // CREATE
                    if (persistentCreated.size() > 0) {
                        dm.insertObjects(persistentCreated);
                    }

                    // UPDATE
                    int n = persistentUpdated.size();
                    if (n > 0) {
                        TransactionSortManagerFactory.get().sortForUpdate(persistentUpdated);
                        for (int i = 0; i < n; i++) {
                            Persistent obj = (Persistent) persistentUpdated.get(i);
                            // Only the attributes each object reports as modified are sent to the
                            // database.
                            dm.updateAttributes(obj, ((Transactional) obj).getModifiedAttributes());
                        }
                    }

                    // DELETE
                    if (persistentDeleted.size() > 0) {
                        dm.deleteObjects(persistentDeleted);
                    }
                    dm.batchCommit();
                    if (incrObjects.size() > 0) {
                        incrementAttributes(dm);
                    }

                    // CONDITIONAL SET
                    n = condSets.size();
                    for (int i = 0; i < n; i++) {
                        ConditionalSet cs = (ConditionalSet) condSets.get(i);
                        dm.conditionalSet(cs.obj, cs.setClause, cs.cond, cs.bindVals);
                    }

                    for (Iterator it = postWriteCbs.values().iterator(); it.hasNext();) {
                        PostWriteCbInfo pwInfo = (PostWriteCbInfo) it.next();
                        dm.postWriteCallback(pwInfo.tableName, pwInfo.pkColName, pwInfo.cbs);
                    }
                    committed = true;
                } finally {
                    // The batch is rolled back only when a step before the flag threw, including
                    // steps after batchCommit.
                    if (!committed) {
                        dm.batchRollback();
                    }
                }
            } finally {
                // The write bracket is always closed, even on failure.
                dm.writeTransactionEnd();
            }

            if (statsLevel == StatisticsLevel.allCN) {
                dbXATm = System.currentTimeMillis() - currTm; // in mili
            }
      }

        /**
         * Perform final commit of all changed objects
         *
         * @param objs the list of updated objects
         * @param commitTime the commit time passed to the objects
         */
      private void commitObjects(List objs, long commitTime) {
            // The size is read once, so the list must not change while the objects commit.
            int n = objs.size();
            for (int i = 0; i < n; i++) {
                ((Transactional) objs.get(i)).commit(commitTime);
            }
      }

      /**
       * Each created object gets its pre-commit step in creation order.
       */
      private void cachedNewObjects(List objs) {
            int n = objs.size();
            for (int i = 0; i < n; i++) {
                ((Transactional) objs.get(i)).preCommitNew();
            }
      }

      /**
       * Perform rollback of all changed objects
       *
       * @param objs the list.
       */
      private void rollbackObjects(List objs) {
            // Each object undoes its own changes. The lists are cleared afterwards by reset.
            int n = objs.size();
            for (int i = 0; i < n; i++) {
                ((Transactional) objs.get(i)).rollback();
            }
      }

      /**
       * Reset state of the transaction
       */
      private void reset(boolean resetInvalids) {
        // Clears everything gathered for the transaction and removes it as current on this thread.
        // With resetInvalids false the J2EE link, the status and the invalidation holders survive.
        // The early-write commit relies on this, so afterCompletion can still finish the
        // transaction.
        startCount = 0;
        // xaThread belongs to this instance, so clearing it affects only this transaction.
        setCurrentTransaction(false);
        xaThread = null;

        cConstr.clear();
        incrObjects.clear();
        incrResults = null;
        condSets.clear();
        readsAtUpdate.clear();
        allCreated.clear();
        allUpdated.clear();
        allDeleted.clear();

        transactionLocalStorage = null;

        persistentCreated.clear();
        persistentUpdated.clear();
        persistentDeleted.clear();

        postWriteCbs.clear();
        ignoreSanityChecks.clear();

        if (resetInvalids) {
            globalTransaction = null;
            trnStatus = Status.STATUS_NO_TRANSACTION;
            globalHolder.clear();
            dedicatedHolders.clear();
            session.resetTransaction();
        }

        // Zeroed so the next outermost start records a new start time.
        startXATm = 0;
        commitXATm = 0;
        dbXATm  = 0;
      }

      public void registerForInvalidation(String jvmId, PersistentQuery obj, boolean isDeleted) {
          // Nothing is recorded without a commit callback or for a transient object. A null jvmId
          // uses the shared holder; any other id gets its own holder, whose lists are created on
          // first use.
          if (commitCallback == null) return;

            if (obj instanceof CanBeTransient && ((CanBeTransient) obj).isTransient()) {
                return;
            }

            List objs;
            if (jvmId == null) {
                if (isDeleted) {
                    objs = globalHolder.deletedObjs;
                } else {
                    objs = globalHolder.modifiedObjs;
                }
            } else {
                CommitNotificationHolder cnh = (CommitNotificationHolder) dedicatedHolders.get(jvmId);
                if (cnh == null) {
                    cnh = new CommitNotificationHolder(jvmId);
                    dedicatedHolders.put(jvmId, cnh);
                }
                if (isDeleted) {
                    if (cnh.deletedObjs == null) {
                        cnh.deletedObjs = new ArrayList();
                    }
                    objs = cnh.deletedObjs;
                } else {
                    if (cnh.modifiedObjs == null) {
                        cnh.modifiedObjs = new ArrayList();
                    }
                    objs = cnh.modifiedObjs;
                }
            }
            objs.add(obj);
        }

        public boolean hasData() {
            // Conditional sets, read-at-update requests and increments count as changes, but
            // constraints and post-write callbacks do not. A transaction with only constraints
            // therefore skips writeTransaction.
            if (allCreated.size() > 0 ||
                    allUpdated.size() > 0 ||
                    allDeleted.size() > 0 ||
                    condSets.size() > 0 ||
                    readsAtUpdate.size() > 0 ||
                    incrObjects.size() > 0) {
                return true;
            } else {
                return false;
            }
        }

        private void filterPersistent() {
            // Keeps Persistent objects that are not transient, in list order, appending to the
            // persistent lists.
            int i = 0, n = allCreated.size();
            Object obj = null;
            for (; i < n; i++) {
                obj = allCreated.get(i);
                if (obj instanceof Persistent &&
                        !(obj instanceof CanBeTransient && ((CanBeTransient) obj).isTransient())) {
                    persistentCreated.add(obj);
                }
            }
            i = 0;
            n = allUpdated.size();
            for (; i < n; i++) {
                obj = allUpdated.get(i);
                if (obj instanceof Persistent &&
                        !(obj instanceof CanBeTransient && ((CanBeTransient) obj).isTransient())) {
                    persistentUpdated.add(obj);
                }
            }
            i = 0;
            n = allDeleted.size();
            for (; i < n; i++) {
                obj = allDeleted.get(i);
                if (obj instanceof Persistent &&
                        !(obj instanceof CanBeTransient && ((CanBeTransient) obj).isTransient())) {
                    persistentDeleted.add(obj);
                }
            }
        }

        private void incrementAttributes(DataManager dm) throws DataManagerException {
            // Two passes per object: first count the non-zero increments, then copy them with
            // their attributes into compact arrays. For example, values {0, 5, -2} over attributes
            // {a, b, c} send b+5 and c-2. The attribute array must be at least as long as the
            // values array.
            for (Iterator it = incrObjects.iterator(); it.hasNext();) {
                AttributeIncrementable objToIncr = (AttributeIncrementable) it.next();
                long[] incrVals = objToIncr.getIncrementValues();

                int numIncrd = 0;
                final int nInc = incrVals.length;
                for (int j = 0; j < nInc; j++) {
                    if (incrVals[j] != 0) numIncrd++;
                }
                if (numIncrd > 0) {
                    Attribute[] incrAtrs = objToIncr.getIncrementableAttributes();
                    long[] actualIncrVals = new long[numIncrd];
                    Attribute[] actualIncrAtrs = new Attribute[numIncrd];
                    for (int j = 0, actualCount = 0, numJ = incrVals.length; j < numJ; j++) {
                        if (incrVals[j] != 0) {
                            actualIncrVals[actualCount] = incrVals[j];
                            actualIncrAtrs[actualCount] = incrAtrs[j];
                            actualCount++;
                        }
                    }
                    // Results are gathered across all objects for continueCommit to apply after
                    // the write.
                    if (incrResults == null) incrResults = new ArrayList();

                    incrResults.addAll(
                            dm.incrementAttributes((Persistent) objToIncr, actualIncrAtrs, actualIncrVals));
                }
            }
        }

        public Map getTransactionLocalStorage() {
            // Created on first use and dropped by reset.
            if (transactionLocalStorage == null) {
                transactionLocalStorage = new HashMap();
            }
            return transactionLocalStorage;
        }

        public void condSetObjAtr(Persistent obj,
                                  Attribute atr,
                                  String setClause,
                                  String cond,
                                  Object[] bindVals) {
            // Entries for the same object and attribute are kept and run in the order they were
            // added.
            condSets.add(new ConditionalSet(obj, atr, setClause, cond, bindVals));
        }

        public boolean isCondSetObjAtr(Persistent obj, Attribute atr) {
            // Searches newest first. obj and atr must not be null, since equals is called on them.
            for (int i = condSets.size() - 1; i >= 0; i--) {
                ConditionalSet cs = (ConditionalSet) condSets.get(i);
                if (obj.equals(cs.obj) && atr.equals(cs.atr)) {
                    return true;
                }
            }
            return false;
        }

        public void removeCondSetObjAtr(Persistent obj, Attribute atr) {
            // Removes every matching entry, not only the first.
            for (Iterator i = condSets.iterator(); i.hasNext();) {
                ConditionalSet cs = (ConditionalSet) i.next();
                if (obj.equals(cs.obj) && atr.equals(cs.atr)) {
                    i.remove();
                }
            }
        }

        /**
         * Arguments for one conditional update. atr is used only to find the entry; the set
         * clause, condition and bind values go to the data manager.
         */
        private static class ConditionalSet {
            Persistent obj;
            Attribute atr;
            String setClause;
            String cond;
            Object[] bindVals;

            ConditionalSet(Persistent obj,
                           Attribute atr,
                           String setClause,
                           String cond,
                           Object[] bindVals) {
                this.obj = obj;
                this.atr = atr;
                this.setClause = setClause;
                this.cond = cond;
                this.bindVals = bindVals;
            }
        }

        /**
         * Attributes for an object already requested are appended to its existing request, found
         * newest first, so each object is read once. An attribute requested twice appears twice in
         * that request.
         */
        public void readAtUpdate(Persistent obj, Attribute atr) {
            ReadAtUpdateRequest rr;
            for (int i = readsAtUpdate.size() - 1; i >= 0; i--) {
                rr = (ReadAtUpdateRequest) readsAtUpdate.get(i);
                if (obj.equals(rr.obj)) {
                    rr.addAttribute(atr);
                    return;
                }
            }
            readsAtUpdate.add(new ReadAtUpdateRequest(obj, atr));
        }

        private static class ReadAtUpdateRequest {
            Persistent obj;
            List atrs;

            ReadAtUpdateRequest(Persistent obj, Attribute atr) {
                this.obj = obj;
                atrs = new ArrayList();
                addAttribute(atr);
            }

            void addAttribute(Attribute atr) {
                atrs.add(atr);
            }
        }

        /**
         * One table's callbacks with the key column name given when the group was created.
         */
        private static class PostWriteCbInfo {
            final String tableName;
            final String pkColName;
            final List cbs = new ArrayList();

            PostWriteCbInfo(String tableName, String pkColName) {
                this.tableName = tableName;
                this.pkColName = pkColName;
            }
        }

        public static String getStatusName(int status) {
            // Any code not listed, including STATUS_UNKNOWN itself, maps to STATUS_UNKNOWN.
            switch (status) {
                case Status.STATUS_ACTIVE:
                    return "STATUS_ACTIVE";
                case Status.STATUS_COMMITTED:
                    return "STATUS_COMMITTED";
                case Status.STATUS_COMMITTING:
                    return "STATUS_COMMITTING";
                case Status.STATUS_MARKED_ROLLBACK:
                    return "STATUS_MARKED_ROLLBACK";
                case Status.STATUS_NO_TRANSACTION:
                    return "STATUS_NO_TRANSACTION";
                case Status.STATUS_PREPARED:
                    return "STATUS_PREPARED";
                case Status.STATUS_PREPARING:
                    return "STATUS_PREPARING";
                case Status.STATUS_ROLLEDBACK:
                    return "STATUS_ROLLEDBACK";
                case Status.STATUS_ROLLING_BACK:
                    return "STATUS_ROLLING_BACK";
                default:
                    return "STATUS_UNKNOWN";
            }
        }

        private static void captureTransactionStats(long xaTm, long commitTm, long dbTm) {

          synchronized (statsMutex) {
                xaStats ++;
                // Negative durations are clamped to zero before use.
                if (xaTm < 0) {
                  xaTm = 0;
                }
                if (commitTm < 0) {
                  commitTm = 0;
                }

                if (dbTm < 0) {
                  dbTm = 0;
                }

                // XA R-T or CPU; the first sample sets the minimum
                if (xaStats == 1 || minTmStats > xaTm) minTmStats = xaTm;
                if (maxTmStats < xaTm) maxTmStats = xaTm;
                totalTmStats += xaTm;
                if (xaStats == 1 || minCommitTmStats > commitTm) minCommitTmStats = commitTm;
                if (maxCommitTmStats < commitTm) maxCommitTmStats = commitTm;
                totalCommitTmStats += commitTm;
                if (xaStats == 1 || minDbTmStats > dbTm) minDbTmStats = dbTm;
                if (maxDbTmStats < dbTm) maxDbTmStats = dbTm;
                totalDbTmStats += dbTm;
                // compute variance
                double delta = xaTm - meanStats;
                meanStats = meanStats + delta / xaStats;
                M2Stats = M2Stats + delta * (xaTm - meanStats);

                delta = commitTm - meanCommitStats;
                meanCommitStats =  meanCommitStats + delta / xaStats;
                M2CommitStats += delta * (commitTm - meanCommitStats);

                delta = dbTm - meanDbStats;
                meanDbStats =  meanDbStats + delta / xaStats;
                M2DbStats += delta * (dbTm - meanDbStats);
          }
        }

        public static String getStatistics(boolean reset) {
            // Returns null when statistics are off.
            if (statsLevel == StatisticsLevel.noneCN) {
                return null;
            }
            final StringBuffer buf = new StringBuffer(Msg.def.get(Msg.xaSummaryStatsHeaderCN));
            // Open transactions are shown as starts minus commits, clamped at zero. Rollbacks are
            // not subtracted. Each of the 1PC, 2PC and CMT sections appears only when that kind
            // had a start.
            int counter = startOMXACntr - commitOMXACntr;
            if (counter < 0) {
                counter = 0;
            }
            buf.append(Msg.def.get(Msg.xaOMStatsBodyCN, StatisticsContext.fixToString(commitOMXACntr, fieldLenCN), StatisticsContext.fixToString(rollbackOMXACntr, fieldLenCN),
                    StatisticsContext.fixToString(counter, fieldLenCN)));
            if (start1PCCntr > 0) {
                counter = start1PCCntr - commit1PCCntr;
                if (counter < 0) {
                    counter = 0;
                }
                buf.append(Msg.def.get(Msg.xa1PCStatsBodyCN, StatisticsContext.fixToString(commit1PCCntr, fieldLenCN), StatisticsContext.fixToString(rollback1PCCntr, fieldLenCN),
                        StatisticsContext.fixToString(counter, fieldLenCN)));
            }
            if (start2PCCntr > 0) {
                counter = start2PCCntr - commit2PCCntr;
                if (counter < 0) {
                    counter = 0;
                }
                buf.append(Msg.def.get(Msg.xa2PCStatsBodyCN, StatisticsContext.fixToString(commit2PCCntr, fieldLenCN), StatisticsContext.fixToString(rollback2PCCntr, fieldLenCN),
                        StatisticsContext.fixToString(counter, fieldLenCN)));
            }
              if (startCMTCntr > 0) {
                  counter = startCMTCntr - commitCMTCntr;
                  if (counter < 0) {
                      counter = 0;
                  }
                  buf.append(Msg.def.get(Msg.xaCMTStatsBodyCN, StatisticsContext.fixToString(commitCMTCntr, fieldLenCN), StatisticsContext.fixToString(rollbackCMTCntr, fieldLenCN),
                          StatisticsContext.fixToString(counter, fieldLenCN)));
            }
            if (nestedXaStats > 0) {
                buf.append(Msg.def.get(Msg.xaNestedStatsBodyCN, String.valueOf(nestedXaStats), String.valueOf(nestedMaxStats)));
            }
            // Counters are zeroed after they are formatted; the nested maximum returns to its base
            // of 1.
            if (reset) {
                startOMXACntr = commitOMXACntr = rollbackOMXACntr = 0;
                start1PCCntr =   commit1PCCntr = rollback1PCCntr = 0;
                start2PCCntr = commit2PCCntr = rollback2PCCntr = 0;
                startCMTCntr = commitCMTCntr = rollbackCMTCntr = 0;
                nestedXaStats = 0;
                nestedMaxStats = 1;
            }
            if (statsLevel != StatisticsLevel.basicCN) {
                buf.append(Msg.def.get(Msg.xaOMMStatsHeaderCN));
                // Each object line prints the persistent count, then total minus persistent as the
                // non-persistent count, clamped at zero.
                counter = newObjCntr - newPrsObjCntr;
                if (counter < 0) {
                    counter = 0;
                }
                buf.append(Msg.def.get(Msg.xaNewStatsBodyCN, StatisticsContext.fixToString(newPrsObjCntr, fieldLenCN), StatisticsContext.fixToString(counter, fieldLenCN)));
                counter = updatedObjCntr - updatedPrsObjCntr;
                if (counter < 0) {
                    counter = 0;
                }
                buf.append(Msg.def.get(Msg.xaUpdStatsBodyCN, StatisticsContext.fixToString(updatedPrsObjCntr, fieldLenCN), StatisticsContext.fixToString(counter, fieldLenCN)));
                counter = deletedObjCntr - deletedPrsObjCntr;
                if (counter < 0) {
                    counter = 0;
                }
                buf.append(Msg.def.get(Msg.xaDelStatsBodyCN, StatisticsContext.fixToString(deletedPrsObjCntr, fieldLenCN), StatisticsContext.fixToString(counter, fieldLenCN)));
                if (reset) {
                    newObjCntr = deletedObjCntr = updatedObjCntr = 0;
                    newPrsObjCntr = deletedPrsObjCntr = updatedPrsObjCntr = 0;
                }
                if (statsLevel == StatisticsLevel.allCN) {
                    long _minX = 0, _maxX = 0, _avgX = 0, _sdX = 0;
                    long _minC = 0, _maxC = 0, _avgC = 0, _sdC = 0;
                    long _minD = 0, _maxD = 0, _avgD = 0, _sdD = 0;
                    // Figures are copied under the lock so they match one another. Averages use
                    // integer division (total 1000 over 3 transactions prints 333), and the
                    // deviation is the population form sqrt(M2 / n).
                    synchronized (statsMutex) {
                        if (xaStats > 0) {
                            _avgX = totalTmStats / xaStats;
                            _avgC = totalCommitTmStats /xaStats;
                            _avgD = totalDbTmStats /xaStats;
                            _minX = minTmStats;
                            _minC = minCommitTmStats;
                            _minD = minDbTmStats;
                            _maxX = maxTmStats;
                            _maxC = maxCommitTmStats;
                            _maxD = maxDbTmStats;
                            _sdX = (long) Math.sqrt(M2Stats / xaStats);
                            _sdC = (long) Math.sqrt(M2CommitStats / xaStats);
                            _sdD = (long) Math.sqrt(M2DbStats / xaStats);
                        }
                        if (reset) {
                            xaStats = 0;
                            minTmStats = maxTmStats = totalTmStats = 0;
                            meanStats = M2Stats = 0.;
                            minCommitTmStats = maxCommitTmStats = totalCommitTmStats = 0;
                            meanCommitStats = M2CommitStats = 0.;
                            minDbTmStats = maxDbTmStats = totalDbTmStats = 0;
                            meanDbStats = M2DbStats = 0.;
                        }
                    }
                    buf.append(Msg.def.get(Msg.xaTimeStatsHeaderCN));
                    buf.append(Msg.def.get(Msg.xaDurationTmStatsBodyCN, StatisticsContext.fixToString(_minX, fieldLenCN),
                            StatisticsContext.fixToString(_avgX, fieldLenCN),
                            StatisticsContext.fixToString(_maxX, fieldLenCN),
                            StatisticsContext.fixToString(_sdX, fieldLenCN)));
                    buf.append(Msg.def.get(Msg.xaCommitTmStatsBodyCN, StatisticsContext.fixToString(_minC, fieldLenCN),
                            StatisticsContext.fixToString(_avgC, fieldLenCN),
                            StatisticsContext.fixToString(_maxC, fieldLenCN),
                            StatisticsContext.fixToString(_sdC, fieldLenCN)));
                    buf.append(Msg.def.get(Msg.xaDBTmStatsBodyCN, StatisticsContext.fixToString(_minD, fieldLenCN),
                            StatisticsContext.fixToString(_avgD, fieldLenCN),
                            StatisticsContext.fixToString(_maxD, fieldLenCN),
                            StatisticsContext.fixToString(_sdD, fieldLenCN)));

                }
            }
            return buf.toString();
        }

        private ClassLoader setClassLoader() {
            Thread currThread = Thread.currentThread();
            ClassLoader threadClassLoader = currThread.getContextClassLoader();
            // A class loaded by the bootstrap loader has a null loader, and then no switch is
            // made.
            ClassLoader classLoaderToUse = this.getClass().getClassLoader();
            // A switch is made only when this class has a loader that differs from the current
            // one. The old loader is always returned; callers restore it when the current one differs.
            if (classLoaderToUse != null && !classLoaderToUse.equals(threadClassLoader)) {
                if (log.canLogDebug()) {
                    log.debug("Setting the ClassLoader of the current thread (" + threadClassLoader + ") to " + classLoaderToUse.toString());
                }
                currThread.setContextClassLoader(classLoaderToUse);
                return threadClassLoader;
            }
            return threadClassLoader;
        }

        private void resetClassLoader(ClassLoader classLoader) {

            // Sets the given loader back as the thread's context loader.
            Thread currThread = Thread.currentThread();
            currThread.setContextClassLoader(classLoader);
        }

        private boolean lockObjs(DataManager dm) throws DataManagerException {
            // Locking happens only when there are both constraints and updates, or any increments
            // or conditional sets. For example, 2 constraints, 0 updates and no others give 0, so
            // nothing is locked and false is returned. Only objects with a primary key are
            // collected; the set removes duplicates, and more than one object is sorted before
            // locking. True is returned whenever the condition held, even if no object qualified.
            int ccsize = cConstr.size();
            int upsize = persistentUpdated.size();
            int othersize = incrObjects.size() + condSets.size();
            if (ccsize * upsize + othersize > 0) {
                Set objSet = new HashSet();
                for (Iterator it =
                        cConstr.iterator();
                     it.hasNext();
                ) {
                    CardinalityConstraint cc = (CardinalityConstraint) it.next();
                    Persistent obj = cc.getOnObj();
                    if (obj.getPrimaryKey() != null) {
                        objSet.add(obj);
                    }
                }
                for (Iterator it =
                        persistentUpdated.iterator();
                     it.hasNext();
                ) {
                    Persistent obj = (Persistent) it.next();
                    if (obj.getPrimaryKey() != null) {
                        objSet.add(obj);
                    }
                }
                for (Iterator it =
                        incrObjects.iterator();
                     it.hasNext();
                ) {
                    Persistent obj = (Persistent) it.next();
                    if (obj.getPrimaryKey() != null) {
                        objSet.add(obj);
                    }
                }
                for (Iterator it =
                        condSets.iterator();
                     it.hasNext();
                ) {
                    ConditionalSet cs = (ConditionalSet) it.next();
                    Persistent obj = cs.obj;
                    if (obj.getPrimaryKey() != null) {
                        objSet.add(obj);
                    }
                }
                Collection objsToLock = objSet;
                if (objsToLock.size() > 1) {
                    objsToLock = new ArrayList(objSet);
                    TransactionSortManagerFactory.get().sortForUpdate((List) objsToLock);
                }
                for (Iterator it =
                        objsToLock.iterator();
                     it.hasNext();
                ) {
                    Persistent obj = (Persistent) it.next();
                    dm.lockObj(obj);
                }
                return true;
            } else {
                return false;
            }
        }

        private boolean lockObjContainers(DataManager dm) throws DataManagerException {
            // Containers of every affected object are collected, including created and deleted
            // ones. A failure to collect one clears the flag but the loop goes on. Containers are
            // sorted by their natural order, so they must be mutually Comparable. The result is
            // true only if every collection and every lock succeeded.
            boolean locked = true;
            Collection containers = new HashSet();
            for (Iterator it =
                    cConstr.iterator();
                 it.hasNext();
            ) {
                CardinalityConstraint cc = (CardinalityConstraint) it.next();
                Persistent obj = cc.getOnObj();
                locked &= addContainer(dm, obj, containers);
            }
            for (Iterator it =
                    persistentCreated.iterator();
                 it.hasNext();
            ) {
                Persistent obj = (Persistent) it.next();
                locked &= addContainer(dm, obj, containers);
            }
            for (Iterator it =
                    persistentUpdated.iterator();
                 it.hasNext();
            ) {
                Persistent obj = (Persistent) it.next();
                locked &= addContainer(dm, obj, containers);
            }
            for (Iterator it =
                    persistentDeleted.iterator();
                 it.hasNext();
            ) {
                Persistent obj = (Persistent) it.next();
                locked &= addContainer(dm, obj, containers);
            }
            for (Iterator it =
                    incrObjects.iterator();
                 it.hasNext();
            ) {
                Persistent obj = (Persistent) it.next();
                locked &= addContainer(dm, obj, containers);
            }
            for (Iterator it =
                    condSets.iterator();
                 it.hasNext();
            ) {
                ConditionalSet cs = (ConditionalSet) it.next();
                Persistent obj = cs.obj;
                locked &= addContainer(dm, obj, containers);
            }

            if (containers.size() > 1) {
                ArrayList alst = new ArrayList(containers);
                Collections.sort(alst);
                containers = alst;
            }
            for (Iterator it =
                    containers.iterator();
                 it.hasNext();
            ) {
                Object container = it.next();
                locked &= dm.lockContainer(container);
            }
            return locked;
        }

        private static boolean addContainer(DataManager dm, Persistent obj, Collection containers) {
            // Objects without a primary key add no container and count as success. A collection
            // failure is logged and reported as false instead of thrown.
            if (obj.getPrimaryKey() != null) {
                try {
                    dm.addContainers(obj, containers);
                    return true;
                } catch (DataManagerException ex) {
                    if (log.canLogError()) {
                        log.error(ex.getLocalizedMessage(), ex);
                    }
                    return false;
                }
            }
            return true;
        }

        public static void setLockObjectsOnWrite(boolean val) {
            // Also turns commit retries on or off, since retryingTransactions returns this flag.
            lockObjectsOnWrite = val;
        }

        public static void setLockObjContainers(boolean val) {
            lockObjContainers = val;
        }

        private boolean isTransactionRetriable(Throwable t, boolean sideTransaction) {
            // Only Exceptions are checked; an Error is never retried.
            return t instanceof Exception && DataManagerFactory.get().isTransactionRetriable((Exception) t, sideTransaction);
        }

        private void resetForRetry() {
        // Only data derived during the write is cleared. The change lists, constraints, increments
        // and conditional sets stay, so the retry writes the same changes again.
        persistentCreated.clear();
        persistentUpdated.clear();
        persistentDeleted.clear();
        invalidUpdated.clear();
        invalidDeleted.clear();
        incrResults = null;
      }

      public static void setMaxRetry(int maxRetry) {
            // A value of zero or less turns off commit retries. Side transactions still make
            // maxRetry + 1 attempts.
            Transaction.maxRetry = maxRetry;
      }

      public static void setMaxRetrySleep(int maxRetrySleep) {
            Transaction.maxRetrySleep = maxRetrySleep;
      }

      public static boolean  retryingTransactions() {
            // Commit retries follow the lock-on-write setting.
            return lockObjectsOnWrite;
      }

      /**
       * Work run in its own transaction. RETRY and RETHROW are sentinels compared by identity from
       * onError; any other value onError returns becomes the result.
       */
      public interface SideTransaction {
            public static final Object RETRY = new Object();
            public static final Object RETHROW = new Object();

            public Object execute() throws Exception;

            public Object onError(Exception ex);
      }

      public Object executeSideTransactionWithRetry(SideTransaction sideTransaction) throws Exception {
            // Makes up to maxRetry + 1 attempts. A failure the data manager calls retriable is
            // retried. Otherwise onError decides: retry, rethrow, or return its own value, which
            // may be null. On the last attempt onError is not asked and the failure is rethrown.
            // For example, with maxRetry 2, a failure on the third attempt is thrown. Log
            // suppression is restored in every case.
            LogManager logMgr = LogManagerFactory.get();
            boolean suppress = logMgr.setExceptionLoggingSuppressed(true, SUPPRESSED_EXCEPTIONS_FOR_RETRY);
            Exception ex = null;
            try {
                  for (int i = 0; i < maxRetry + 1; i++) {
                        try {
                              return sideTransaction.execute();
                        } catch (Exception e) {
                              ex = e;
                              boolean retry = false;
                              if (i < maxRetry) {
                                    retry = DataManagerFactory.get().isTransactionRetriable(ex, true);
                                    if (!retry) {
                                          Object ret = sideTransaction.onError(ex);
                                          if (ret == SideTransaction.RETRY) {
                                                retry = true;
                                          } else if (ret != SideTransaction.RETHROW) {
                                                return ret;
                                          }
                                    }
                              }
                              if (retry) {
                                    resetJ2eeTransactionForRetry();
                                    sleepBetweenRetries();
                              } else {
                                    break;
                              }
                        }
                  }
                  throw ex;
            } finally {
                  logMgr.setExceptionLoggingSuppressed(suppress);
            }
      }

      private static void sleepBetweenRetries() {
            // Pauses a random 0 to maxRetrySleep - 1 milliseconds, spreading out competing
            // retries. An interruption ends the pause early and the retry goes on.
            try {
                  Thread.sleep(retryRand.nextInt(maxRetrySleep));
            } catch (InterruptedException ie) {
                  //ignored.
            }
      }

      private void resetJ2eeTransactionForRetry() {
            // Only done when no J2EE transaction is associated with this transaction
            if (globalTransaction == null && localTransaction == null && AppServerInfoFactory.get().resetJ2eeTransactionOnRetry()) {
                  try {
                        UserTransaction ut = J2EETransaction.getJ2EETransaction();
                        J2EETransaction.begin(ut);
                        J2EETransaction.commit(ut);
                  } catch (Exception ex) {
                        // ignored.
                  }
            }
      }

      public boolean isFree() {
            // True only when nothing is open and no J2EE transaction of either kind is held.
            return (trnStatus == Status.STATUS_NO_TRANSACTION &&
                    localTransaction == null &&
                    globalTransaction == null);
      }

}
