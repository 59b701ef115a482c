/*
 * Receives JMS object messages that carry a MsgRunnable, runs them inside the bean's session
 * context, and rolls back the container's user transaction when something fails. ejbCreate marks
 * the instance as a message driven bean, creates its session, and decides once whether an XA
 * synchronization poll is needed. onMessage unwraps the payload, checks that the application is
 * started, and sets the session context. When polling is enabled, performXASynchronizationCheck
 * either lets the runnable run now or sleeps and resends it wrapped in an XaRetryRunMsg. Sleep
 * lengths come from adaptive searches kept per runnable class in a static map shared by all
 * instances, and the polling and ejbCreate hooks are static and replaceable.
 */
package mellano.epi.jms;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.Bootstrap;
import mellano.epi.management.BootstrapFactory;
import mellano.epi.management.ServiceStatus;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.session.EpiMessageDrivenBean;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiSessionException;
import mellano.epi.session.InvalidSessionIdException;
import mellano.epi.session.RunTestAid;
import mellano.epi.session.SessionManager;
import mellano.epi.session.SessionManagerFactory;
import mellano.epi.util.FirstTime;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.SearchUtil;

import java.io.Serializable;
import java.util.Map;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * MessageDriven bean that listens to a JMS queue
 */
public class JmsRunBean
        extends EpiMessageDrivenBean
        implements MessageListener
{
static final long serialVersionUID = 1L;
/**
 * Static and shared by all instances; ejbCreate later reassigns it to the class logger, so
 * checkForGlobalCache and didTimeOut may log under either name.
 */
private static Log log = LogManagerFactory.get().find("Temporary4JmsRunBean");
/**
 * Set to true only in ejbCreate; it decides whether a user transaction is fetched and whether the
 * session context is set and unset.
 */
private boolean isMDB = false;
/**
 * Computed in ejbCreate and read by the default J2eePollingHook.isPollingEnabled; it stays false
 * if createSession fails.
 */
private boolean bRequiredSyncCheck;
private String destinationName = "<unknown>";

private static final String SKEW_WARNING_KEY = "clockSkewWarning";
/**
 * A clock that moves backwards by more than these 5000 ms since a wrapper's birth produces a
 * one-time warning in didTimeOut.
 */
private static final int SKEW_MILLIS = 5 * 1000;
/**
 * Maps the real runnable class to its adaptive sleep search; a concurrent map because every bean
 * instance reads and fills it.
 */
private static final Map s_Class2SearchMap = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();
/**
 * Replaceable through setJ2eePollingHook, and consulted on every polled message.
 */
private static J2eePollingHook s_J2eePollingHook = new J2eePollingHook();

public void setDestinationName(String destinationName) {
   this.destinationName = destinationName;
}


// --------------------   setEjbCreateTestHook   ------------------------
private static volatile Runnable s_EjbCreateTestHook = new Runnable() {
   /**  run   */
   public void run() // implements Runnable
   {
   }
};
public static void setEjbCreateTestHook(Runnable job)
{
   // job must not be null, since ejbCreate calls run on it without a check.
   s_EjbCreateTestHook = job;
}


// --------------------   ejbCreate   ------------------------
public void ejbCreate()
{
   isMDB = true;
   try {
      // If this throws EpiSessionException, the hook, logger reassignment and sync check are all
      // skipped, so no polling happens for this instance.
      createSession();
      s_EjbCreateTestHook.run();

      log = LogManagerFactory.get().find(JmsRunBean.class);

      boolean hasGlobalCache = checkForGlobalCache();
      // Polling needs a positive timeout: with global caching but a timeout of 0, the result is
      // false.
      bRequiredSyncCheck = (hasGlobalCache
                            || AppServerInfoFactory.get().requiresXASynchronizationPoll())
                           && JmsManagerFactory.get().getJ2eePollingTimeout() > 0;
   } catch (EpiSessionException e) {
      if (log.canLogError()) {
         log.error(e.getLocalizedMessage(), e);
      }
   }
}


// --------------------   checkForGlobalCache   ------------------------
/**
 * Return true if there is non-per-session caching.
 */
private static boolean checkForGlobalCache()
{
   // Defaults to true, so a StepInst class that cannot be loaded is treated as global caching.
   boolean hasGlobalCache = true;
   Class stepInstClass = null;
   String stepInstClassName = "mellano.bpm.StepInst";
   try {
      // Throwable is caught so that linkage errors also fall back to the default.
      stepInstClass = Class.forName(stepInstClassName);
   } catch (Throwable t) {
      if (log.canLogWarning()) {
         String m = Msg.def.get(Msg.wrnFailedToLoadStepInstCN, stepInstClassName);
         log.warning(m, t);
      }
   }
   if (stepInstClass != null) {
      hasGlobalCache = !CacheUtility.isPerSessionCaching(stepInstClass);
   }
   return hasGlobalCache;
}


// --------------------   onMessage   ------------------------
/**
 * Handle the message.
 * If the message is a MsgRunnable, then run it,
 * else log an error.
 */
public void onMessage(javax.jms.Message message)
{
// Any other message type goes to the else branch and is only logged, with no rollback.
if( message instanceof ObjectMessage ) {
   MsgRunnable runnable;
   try {
      // Unwrap the serializable and if it is a runnable - run it
      Serializable iObj = ((ObjectMessage)message).getObject();
      // A null payload also fails this test and is logged.
      if( !(iObj instanceof MsgRunnable) ) {
         log.error(Msg.def.get(Msg.expMsgObjectTypeCN, String.valueOf(iObj))); // for debugging, add the object to msg
         return;  // BUGBUG throw here?
      }

      runnable = (MsgRunnable)iObj;
   }
   catch (Exception e)
   {
      log.error(e.getLocalizedMessage(), e);
      return;  // BUGBUG throw here?
   }

   MessageListenerTest.get().testsd(null);

   Bootstrap.isStarted(getInitializationBlock());

   // only a message driven bean has a user transaction
   UserTransaction ut = isMDB ? getMessageDrivenContext().getUserTransaction() : null;

   // check that application is started
   ServiceStatus applicationStatus = BootstrapFactory.get().getAgent().getStatus();
   // When the application is not started, the rollback below throws EpiIllegalStateException, so
   // nothing after it in onMessage runs.
   if (applicationStatus != ServiceStatus.startedCN)
   {
      log.error(Msg.def.get(Msg.errGotJmsMessageButApplicationNotStartedCN));
      // wait before rolling back so the message is not redelivered right away
      try{
         SessionManager sm = SessionManagerFactory.get();
         // With no session manager the wait is 0 ms.
         Thread.sleep( sm != null ? sm.getShutdownTimeout() : 0 );
      }
      catch(InterruptedException e) {}

      rollback(ut, true, null);
   }

   // Set the session context
   if (isMDB) {
      try {
         // A failure rolls back and throws before the try below is reached, so the finally block
         // does not unset the context.
         setEpiSessionContext();
      } catch (InvalidSessionIdException e) {
         rollback(ut, true, e);
      }
      catch ( EpiSessionException e ) {
         rollback(ut, true, e);
      }
   }

   EpiSessionContext.getCurrentSession();

   try {
      boolean shouldRun = true;
      // The default hook returns bRequiredSyncCheck.
      if (s_J2eePollingHook.isPollingEnabled(this)) {
         JmsManager mgr = JmsManagerFactory.get();
         // false means the message was either resent or timed out; in both cases the runnable is
         // skipped and this delivery ends normally.
         shouldRun = performXASynchronizationCheck(runnable, mgr, message);
      }

      RunTestAid.sgl().beforeDequeue(message);
      if (shouldRun && log.canLogDebug()) {
         log.debug("JmsRunBean about to run "+runnable.toString());
      }
      if (shouldRun)
      {
         // The message is set before run so the runnable can read it while it runs.
         runnable.setMessage(message);
         runnable.run();
      }
   }
   catch (Exception e) {
      // Any exception from the check or from run rolls back and throws to the container; the
      // finally block still runs.
      rollback(ut, true, e);
   }
   finally {
      // Runs on both success and failure, so the session context is unset even after a rollback.
      RunTestAid.sgl().afterDequeue(message);
      if (isMDB)
       try {
         unsetEpiSessionContext();
      } catch (InvalidSessionIdException e) {
         if (log.canLogError()) {
            log.error(e.getLocalizedMessage(), e);
         }
      }
   }
} // if runnable instanceOf Runnable
else {
   log.error(Msg.def.get(Msg.expMessageTypeCN, String.valueOf(message)));    // for debugging, add the message
}
}   // onMessage


private void rollback(UserTransaction ut, boolean doThrowException, Throwable lowLevelExp) {
   rollback(new UserTransactionHolder(ut), doThrowException, lowLevelExp);
}

private void rollback(UserTransactionHolder ut_H, boolean doThrowException, Throwable lowLevelExp) {
   try {
      UserTransaction ut = ut_H.value;
      // The holder is cleared before rolling back, so a second call with the same holder does
      // nothing.
      ut_H.value = null;
      // Only an active transaction is rolled back; a null transaction (not a message driven bean)
      // is skipped.
      if (ut != null && ut.getStatus() == Status.STATUS_ACTIVE)
      {
         ut.rollback();
      } // if get state
   }
   catch (Throwable t) { // e.g. NotSupportedException, SystemException
      if (log.canLogError()) {
         log.error(t.getLocalizedMessage(), t);
      } // if canLog
   }
   // The exception is thrown whether or not a rollback happened or succeeded.
   if (doThrowException) {
      throw new EpiIllegalStateException(Msg.def.get(Msg.expRollbackCN), lowLevelExp);
   }
}   // rollback

private boolean performXASynchronizationCheck(MsgRunnable msgRunnable, JmsManager jmsMgr, Message jmsMessage)
                                              throws Exception
{
   boolean isDataAvailable = msgRunnable.canRunNow();   //J2EE poll waiting for non-DB components
   SearchUtil.AdaptiveTooHighSearch sleepSearch = null;
   if (msgRunnable instanceof XaRetryRunMsg) { // feed the result of a retry back into the sleep search
      sleepSearch = getSleepDurationSearch(msgRunnable, jmsMgr);
      // For a retry, available data means the previous sleep was long enough (true) and
      // unavailable means it was too short (false); only retries feed the search, because a first
      // delivery did not sleep.
      boolean wasTooLong = isDataAvailable;
      sleepSearch.addExperimentalResult(wasTooLong);
   }
   if (isDataAvailable) {
      return true;
   }
   else {
      // Not available yet: time out, or sleep and resend the wrapped message.
      XaRetryRunMsg wrapper = null;
      if( msgRunnable instanceof XaRetryRunMsg) {
         wrapper = (XaRetryRunMsg) msgRunnable;
      }
      else {
         // The first failure wraps the runnable and stamps its birth now; a retry keeps its
         // original birth, so the timeout counts from the first failed check.
         wrapper = new XaRetryRunMsg(msgRunnable);
      }
      long timeoutDuration = s_J2eePollingHook.getJ2eePollingTimeout(jmsMgr);
      // Example: birth at 10,000, now at 70,000 and timeout 50,000 gives an elapsed time of 60,000
      // ms, so the check times out.
      boolean didTimeOut = didTimeOut(wrapper.getMillisAtBirth(), timeoutDuration);
      if (didTimeOut) {
         if (log.canLogError()) {
            String m = Msg.def.get(Msg.errJmsRetryTimedOutCN, String.valueOf(timeoutDuration), String.valueOf(msgRunnable));
            log.error(m);
         }

         // The default hook calls pollTimeout, which a wrapper delegates; the message is neither
         // run nor resent.
         s_J2eePollingHook.didTimeOut(msgRunnable);
      }
      else {
         if (sleepSearch == null) {
            sleepSearch = getSleepDurationSearch(msgRunnable, jmsMgr);
         }
         // The first estimate is 0 ms and later adapts to the results fed back from retries.
         int sleepMillis = sleepSearch.getEstimatedSolution();
         s_J2eePollingHook.isPolling(sleepMillis);
         // Blocks this listener thread for the whole sleep before the resend.
         Thread.currentThread().sleep(sleepMillis);
         if (log.canLogDebug()) {
            log.debug("JmsRunBean: resending a message: "+wrapper);
         }
         // Resent to the same destination with the same priority.
         jmsMgr.sendToJmsRunBean(jmsMessage.getJMSDestination(), jmsMessage.getJMSPriority(), wrapper);
      }
   }
   return false;
}


/**
 * The absolute elapsed time is used, so a backward clock jump still counts toward the timeout.
 * Example: a birth 8,000 ms in the future logs a skew warning and compares 8,000 against the
 * timeout.
 */
public static boolean didTimeOut(long millisAtBirth, long timeoutDurationMillis) {
   long millisNow = System.currentTimeMillis();
   long  elapsed = millisNow - millisAtBirth;
   long absElapsed = Math.abs(elapsed);
   if (elapsed < 0 && absElapsed > SKEW_MILLIS) {
      // FirstTime limits the warning to the first occurrence for this class and key.
      if (log.canLogWarning() && FirstTime.isFirst(JmsRunBean.class, SKEW_WARNING_KEY)) {
         String m = Msg.def.get(Msg.wrnClockSkewDetectedInAsyncReturnCN, String.valueOf(SKEW_MILLIS));
         log.warning(m);
      }
   }
   boolean didTimeOut = absElapsed > timeoutDurationMillis;
   return didTimeOut;
}


private static SearchUtil.AdaptiveTooHighSearch getSleepDurationSearch(MsgRunnable message, JmsManager jmsMgr)
{
   SearchUtil.AdaptiveTooHighSearch retval = null;
   Class cls = message.getClass();
   // Keyed by the wrapped class, so retries share the search of the original runnable class.
   if (message instanceof XaRetryRunMsg) {
      cls = ((XaRetryRunMsg)message).getRealMsgRunnable().getClass();
   }
   retval = (SearchUtil.AdaptiveTooHighSearch) s_Class2SearchMap.get(cls);
   if (retval == null) {
      SearchUtil.TooHighSearchParameters sParams = new SearchUtil.TooHighSearchParameters();
      // The search range is 0 up to the manager's maximum polling sleep.
      sParams.setInitialGuess(0); // guess that the resources are already available
      sParams.setMinimumAnswer(0);
      sParams.setMaximumAnswer(jmsMgr.getJ2eePollingMaxSleep());
      // Wrapped as synchronized because concurrent deliveries of the same class share one search.
      retval = SearchUtil.synchronizedTooHighAdaptiveSearch(SearchUtil.newAdaptiveTooHighSearch(sParams));
      s_Class2SearchMap.put(cls, retval);
   }
   return retval;
}

public static class J2eePollingHook {
   public boolean isPollingEnabled(JmsRunBean jmsRunBean) {
      return jmsRunBean.bRequiredSyncCheck;
   }

   public long getJ2eePollingTimeout(JmsManager jmsMgr) {
      return jmsMgr.getJ2eePollingTimeout();
   }

   /**
    * Does nothing by default; an override can observe each chosen sleep length.
    */
   public void isPolling(int currentSleepMillis) {
   }

   public void didTimeOut(MsgRunnable msgRunnable) {
      msgRunnable.pollTimeout();
   }

}

/**
 * Returns the previous hook so the caller can restore it.
 */
public static J2eePollingHook setJ2eePollingHook(J2eePollingHook newHook) {
   J2eePollingHook retval = s_J2eePollingHook;
   s_J2eePollingHook = newHook;
   return retval;
}

/**
 * Mutable box that lets rollback clear the transaction reference it was given.
 */
private static class UserTransactionHolder {
   public UserTransaction value;
   public UserTransactionHolder(UserTransaction ut) {
      value = ut;
   }
}

}   // JmsRunBean
