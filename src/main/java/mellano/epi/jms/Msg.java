/*
 * Localization key table for the package: each int CN constant is an index into the values array,
 * and getContents hands that array to LocalizedStringMap. Callers such as JmsRunBean pass a
 * constant and message arguments to def.get to get the localized text.
 */
package mellano.epi.jms;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * Localization keys for package mellano.epi.jms.
 */
public class Msg extends LocalizedStringMap
   { 
   /**
    * The shared lookup used throughout the package, as in Msg.def.get(Msg.expRollbackCN).
    */
   public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.jms"); 
    
   /**
    * Each constant must equal the position of its key in values; for example errJmsRetryTimedOutCN
    * = 6 selects "errJmsRetryTimedOut", the seventh entry. Adding a key means inserting it into
    * both lists at the same place and renumbering the constants after it.
    */
   public static final int errAddListenerCN = 0; 
   public static final int errDestNotFoundCN = 1; 
   public static final int errFailedToCreateQueueSessionCN = 2; 
   public static final int errFailedToStopListenerThreadCN = 3; 
   public static final int errGotJmsMessageButApplicationNotStartedCN = 4; 
   public static final int errGotJmsMessageButApplicationStoppedCN = 5; 
   public static final int errJmsRetryTimedOutCN = 6; 
   public static final int errListenerThreadAlreadyStartedCN = 7; 
   public static final int errMessageListenerNotSetCN = 8; 
   public static final int errNoJmsConnCN = 9; 
   public static final int errQueueDestOnlyCN = 10; 
   public static final int errRecoveryInProgressCN = 11; 
   public static final int expFailedSendToJmsRunBeanCN = 12; 
   public static final int expJmsManagerAlreadySetCN = 13; 
   public static final int expJmsManagerNoIdCN = 14; 
   public static final int expJmsManagerNotSetCN = 15; 
   public static final int expJndiLookupFailedCN = 16; 
   public static final int expMessageTypeCN = 17; 
   public static final int expMsgObjectTypeCN = 18; 
   public static final int expNoConnWithAppserverCN = 19; 
   public static final int expNullArgCN = 20; 
   public static final int expRollbackCN = 21; 
   public static final int expShareJmsConsumerCN = 22; 
   public static final int failedMsgCN = 23; 
   public static final int infJmsConnectedCN = 24; 
   public static final int infJmsDisconnectedCN = 25; 
   public static final int infJmsListenetStoppedCN = 26; 
   public static final int infJmsRecoveryFinishedCN = 27; 
   public static final int infJmsRecoveryStartedCN = 28; 
   public static final int infJmsRecoveryStopRequestedCN = 29; 
   public static final int infJmsRecoveryStoppedCN = 30; 
   public static final int noAsyncListenerCN = 31; 
   public static final int wrnClockSkewDetectedInAsyncReturnCN = 32; 
   public static final int wrnFailedToLoadStepInstCN = 33; 
   public static final int wrnJmsConnectionNotEstablishedYetCN = 34; 
   public static final int wrnNoJmsConnCN = 35; 


   /**
    * Passes Msg.class so the base class can find the string resources for this locale.
    */
   public  Msg( Locale locale )
   {
       super( Msg.class, locale );
   }


   public static final String pkgName = "mellano.epi.jms";

   /** 
    * value list of keys, indexed by the CN constants
    */
   public static final String[] values = {
         "errAddListener", "errDestNotFound", "errFailedToCreateQueueSession", "errFailedToStopListenerThread", 
         "errGotJmsMessageButApplicationNotStarted", "errGotJmsMessageButApplicationStopped", "errJmsRetryTimedOut", "errListenerThreadAlreadyStarted", 
         "errMessageListenerNotSet", "errNoJmsConn", "errQueueDestOnly", "errRecoveryInProgress", 
         "expFailedSendToJmsRunBean", "expJmsManagerAlreadySet", "expJmsManagerNoId", "expJmsManagerNotSet", 
         "expJndiLookupFailed", "expMessageType", "expMsgObjectType", "expNoConnWithAppserver", 
         "expNullArg", "expRollback", "expShareJmsConsumer", "failedMsg", 
         "infJmsConnected", "infJmsDisconnected", "infJmsListenetStopped", "infJmsRecoveryFinished", 
         "infJmsRecoveryStarted", "infJmsRecoveryStopRequested", "infJmsRecoveryStopped", "noAsyncListener", 
         "wrnClockSkewDetectedInAsyncReturn", "wrnFailedToLoadStepInst", "wrnJmsConnectionNotEstablishedYet", "wrnNoJmsConn" };


   /**
    * Returns the shared static array itself, so callers must not modify it.
    */
   public String [] getContents()
   {
         return values;
   }

} // mellano.epi.jms Msg Class
