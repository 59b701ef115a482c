/*
 * Maps message identifiers to localized text: each int constant ending in CN is the position of
 * its key string in the values array, and getContents returns that array. Other code reads
 * messages through the static def instance, for example Msg.def.get(Msg.msgNoneCN), or with
 * arguments, as in Msg.def.get(Msg.RemoteLockOwnerNameCN, name, id, number). The constants and the
 * array must stay in step, because a mismatch makes a lookup by number fetch another message's
 * key.
 */
package mellano.epi.session;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * Static Interface containing constants for the Localized Strings identifiers.
 * Also uses the DynamicLocalMsg class to implement the String Table access.
 */
public class Msg extends LocalizedStringMap
{
   /**
    * Static (singleton) used to gain access to the messages.
    */
   public final static DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.session");
   /**
    * Same literal as the package name passed to def above; nothing in this class reads pkgName
    * itself.
    */
   public final static String pkgName = "mellano.epi.session";

   /**
    * Indices run from 0 to 86 with no gaps, one per entry of values. RemoteLockOwnerNameCN is used
    * by RemoteLockOwner.toString with three arguments: the simple class name, the lock manager id
    * and the session id number.
    */
   public final static int RemoteLockOwnerNameCN= 0; 
   public final static int errBadTicketCN= 1; 
   public final static int errCheckForAsmTicketFailedCN= 2; 
   public final static int errCouldNotRefreshDDCN= 3; 
   public final static int errCouldNotTerminateSessionCN= 4; 
   public final static int errEpiRunnableFailedDueToSessionCN= 5; 
   public final static int errExecBeanCleanupFailedCN= 6; 
   public final static int errExecBeanJobFailedCN= 7; 
   public final static int errIsTicketFailedCN= 8; 
   public final static int errRefusingToUseExecBeanWithWorkManagerCN= 9; 
   public final static int errUnexpectedErrorFindingDdSettingsCN= 10; 
   public final static int errUnexpectedExceptionWhileCheckingTicketCN= 11; 
   public final static int errUnsetSessionCN= 12; 
   public final static int errorSyncExecutorWaitingCN= 13; 
   public final static int errorThreadInterruptionCN= 14; 
   public final static int expCBOEndCallbackErrorCN= 15; 
   public final static int expCBOEndCallbackFailedCN= 16; 
   public final static int expCBOSessionNotLoggedInCN= 17; 
   public final static int expCBOStartCallbackErrorCN= 18; 
   public final static int expCBOStartCallbackFailedCN= 19; 
   public final static int expCMTBeanCN= 20; 
   public final static int expCannotGetUserFromTicketCN= 21; 
   public final static int expExceptionDuringRunCN= 22; 
   public final static int expExecBeanJobThrewExceptionCN= 23; 
   public final static int expFailedToCreateClarifySessionCN= 24; 
   public final static int expFailedToInitExecBeanCN= 25; 
   public final static int expFailedToRunJobInSessionCN= 26; 
   public final static int expFailedUnsetSessionCN= 27; 
   public final static int expGracefulShutdownCN= 28; 
   public final static int expInterruptedSessionCN= 29; 
   public final static int expInvArgCN= 30; 
   public final static int expInvSessIdCN= 31; 
   public final static int expLPomsCallbackCN= 32; 
   public final static int expLpomsCallbackFailedCN= 33; 
   public final static int expMaxSessionBeansCN= 34; 
   public final static int expMultiPushNotAllowedCN= 35; 
   public final static int expNeedToCallCreateSessionCN= 36; 
   public final static int expNewCrmSessionIsNotLoggedInCN= 37; 
   public final static int expNoWaitForSessionCN= 38; 
   public final static int expNullArgCN= 39; 
   public final static int expOnTerminateCN= 40; 
   public final static int expOnUnsetCurrentSessionCN= 41; 
   public final static int expRunLaterCN= 42; 
   public final static int expRunnableSessionIsUnsetCN= 43; 
   public final static int expSessionNotActiveCN= 44; 
   public final static int expSessionNotSerializableCN= 45; 
   public final static int expSessionNotSetCN= 46; 
   public final static int expSessionTerminationCN= 47; 
   public final static int expSessionTerminationErrorCN= 48; 
   public final static int expTerminatedSessionCN= 49; 
   public final static int expThrdCreateCN= 50; 
   public final static int expTwoJ2EETrnNotAllowedCN= 51; 
   public final static int expUserXactLookupCN= 52; 
   public final static int expWrongLPomsCallbackCN= 53; 
   public final static int expXAActiveAlreadyCN= 54; 
   public final static int expXANotAllowedCN= 55; 
   public final static int extInterruptionInfoCN= 56; 
   public final static int infSchedAtrValCN= 57; 
   public final static int infoASMNotEnabledCN= 58; 
   public final static int infoLostPoolSessionCN= 59; 
   public final static int infoSyncExecutorWaitingCN= 60; 
   public final static int infoSyncExecutorWaitingNoSessionCN= 61; 
   public final static int msgActiveXAForcedRollbackCN= 62; 
   public final static int msgAllStackTracesReportItemCN= 63; 
   /**
    * RemoteLockOwner stores the text of this message as its thread info when it is built with
    * showCurrentThread false, so a snapshot taken without a trace prints this message in its
    * place.
    */
   public final static int msgNoneCN= 64; 
   public final static int msgSessionReportHeaderCN= 65; 
   public final static int msgSessionReportSummaryCN= 66; 
   public final static int msgStackTraceReportCN= 67; 
   public final static int noLockInfoCN= 68; 
   public final static int pooledSessionFailedCN= 69; 
   public final static int preserveListAccessErrCN= 70; 
   public final static int preserveListInvObjCN= 71; 
   public final static int pruneErrCN= 72; 
   public final static int strActiveCN= 73; 
   public final static int strEpiThrdCN= 74; 
   public final static int strLocksHeldCN= 75; 
   public final static int strNoLocksCN= 76; 
   public final static int strPassiveCN= 77; 
   public final static int warningBlockInterruptionCN= 78; 
   public final static int warningEjbForgottenSessionCN= 79; 
   public final static int warningThreadInterruptionCN= 80; 
   public final static int wrnExecBeanDeprCN= 81; 
   public final static int wrnNonAnonymousSessionInPoolCN= 82; 
   public final static int wrnObsoleteDdRefreshSettingCN= 83; 
   public final static int wrnUncleanPooledSessionCN= 84; 
   public final static int wrnUnexpectedErrorWithObsoleteDdSettingsCN= 85; 
   /**
    * The highest index, 86, matches the last of the 87 entries in values. To add a message without
    * moving existing numbers, give it 87 and append its key at the end of the array. Inserting a
    * key in the middle would shift every later index and silently remap every constant after it.
    */
   public final static int wrnUnexpectedIncomingTicketWithNoCrmTicketCN= 86; 

   /**
    * Entries are in the same order as the constants, so values[msgNoneCN], that is values[64], is
    * "msgNone". The comma after the last entry is legal in a Java array initializer and adds no
    * element, which leaves 87 strings.
    */
   public static final String [] values = 
         {
         "RemoteLockOwnerName",
         "errBadTicket",
         "errCheckForAsmTicketFailed",
         "errCouldNotRefreshDD",
         "errCouldNotTerminateSession",
         "errEpiRunnableFailedDueToSession",
         "errExecBeanCleanupFailed",
         "errExecBeanJobFailed",
         "errIsTicketFailed",
         "errRefusingToUseExecBeanWithWorkManager",
         "errUnexpectedErrorFindingDdSettings",
         "errUnexpectedExceptionWhileCheckingTicket",
         "errUnsetSession",
         "errorSyncExecutorWaiting",
         "errorThreadInterruption",
         "expCBOEndCallbackError",
         "expCBOEndCallbackFailed",
         "expCBOSessionNotLoggedIn",
         "expCBOStartCallbackError",
         "expCBOStartCallbackFailed",
         "expCMTBean",
         "expCannotGetUserFromTicket",
         "expExceptionDuringRun",
         "expExecBeanJobThrewException",
         "expFailedToCreateClarifySession",
         "expFailedToInitExecBean",
         "expFailedToRunJobInSession",
         "expFailedUnsetSession",
         "expGracefulShutdown",
         "expInterruptedSession",
         "expInvArg",
         "expInvSessId",
         "expLPomsCallback",
         "expLpomsCallbackFailed",
         "expMaxSessionBeans",
         "expMultiPushNotAllowed",
         "expNeedToCallCreateSession",
         "expNewCrmSessionIsNotLoggedIn",
         "expNoWaitForSession",
         "expNullArg",
         "expOnTerminate",
         "expOnUnsetCurrentSession",
         "expRunLater",
         "expRunnableSessionIsUnset",
         "expSessionNotActive",
         "expSessionNotSerializable",
         "expSessionNotSet",
         "expSessionTermination",
         "expSessionTerminationError",
         "expTerminatedSession",
         "expThrdCreate",
         "expTwoJ2EETrnNotAllowed",
         "expUserXactLookup",
         "expWrongLPomsCallback",
         "expXAActiveAlready",
         "expXANotAllowed",
         "extInterruptionInfo",
         "infSchedAtrVal",
         "infoASMNotEnabled",
         "infoLostPoolSession",
         "infoSyncExecutorWaiting",
         "infoSyncExecutorWaitingNoSession",
         "msgActiveXAForcedRollback",
         "msgAllStackTracesReportItem",
         "msgNone",
         "msgSessionReportHeader",
         "msgSessionReportSummary",
         "msgStackTraceReport",
         "noLockInfo",
         "pooledSessionFailed",
         "preserveListAccessErr",
         "preserveListInvObj",
         "pruneErr",
         "strActive",
         "strEpiThrd",
         "strLocksHeld",
         "strNoLocks",
         "strPassive",
         "warningBlockInterruption",
         "warningEjbForgottenSession",
         "warningThreadInterruption",
         "wrnExecBeanDepr",
         "wrnNonAnonymousSessionInPool",
         "wrnObsoleteDdRefreshSetting",
         "wrnUncleanPooledSession",
         "wrnUnexpectedErrorWithObsoleteDdSettings",
         "wrnUnexpectedIncomingTicketWithNoCrmTicket",
         };

   /**
    * Builds a map for the given locale by passing Msg.class and loc to LocalizedStringMap; the
    * static def instance is separate and is not created through this constructor.
    */
   public Msg (Locale loc) {
      super(Msg.class,loc);
   }

   public String[] getContents()
   {
      // Returns the static values array itself, not a copy, so every caller shares it; changing an
      // element would change the key at that index for all callers.
      return values;
   }

}
