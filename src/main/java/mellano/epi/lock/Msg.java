/*
 * Names the message keys of the lock package and pairs each key with a fixed int index. The static
 * values array holds the key strings, and each int constant holds the position of its own key in
 * that array. An instance is built for one Locale by handing Msg.class and that locale to the
 * LocalizedStringMap superclass, and getContents returns the same array to it. The constants and
 * the array entries follow one sort order by the char codes of the names, so any edit to one list
 * has to be mirrored in the other at the same position.
 */
package mellano.epi.lock;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * Holds no instance fields of its own, so every Msg, whatever its locale, shares the static key
 * table below. The only thing that differs between instances is the locale given to the
 * constructor.
 */
public class Msg extends LocalizedStringMap {

	/**
	 * Built once when the class is initialized, from the same package-name text that pkgName
	 * holds. If the package is renamed, this literal and pkgName both have to change with it,
	 * because neither one is derived from the class at run time.
	 */
	public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.lock");
	/**
	 * Plain copy of the package name as a compile-time constant. It is not computed from
	 * Msg.class.getPackage(), so it only stays correct while it is edited along with the package
	 * declaration and with the literal passed to def.
	 */
	public static final String pkgName = "mellano.epi.lock";

	/**
	 * One instance per requested locale. The constructor does no work of its own beyond passing
	 * its arguments up. A null locale is handed on unchanged, and whatever happens with it is up
	 * to LocalizedStringMap.
	 */
	public Msg(Locale locale) {
		// The class literal is named in full instead of calling getClass(), so a subclass of Msg
		// would still pass Msg.class upward rather than its own class.
		super(mellano.epi.lock.Msg.class, locale);
	}

	//
	// Constants
	//
	public static final int AppConfigMessageCN = 0;
	/**
	 * Each constant is the index of the entry in values whose text is the constant's name without
	 * the trailing CN. For example, CacheInvMessageCN is 1 and values[1] is "CacheInvMessage", and
	 * UnlockMessageCN is 21 and values[21] is "UnlockMessage". Code that indexes values with one
	 * of these constants gets the matching key only while the two lists stay aligned.
	 */
	public static final int CacheInvMessageCN = 1;
	public static final int CancelRequestMessageCN = 2;
	public static final int CommitMessageCN = 3;
	public static final int ConnectionMessageCN = 4;
	public static final int DedicatedCIMessageCN = 5;
	public static final int ExplicitLockMessageCN = 6;
	public static final int ForcefulUnlockMessageCN = 7;
	public static final int HeartbeatMessageCN = 8;
	public static final int IsLockedMessageCN = 9;
	public static final int LockErrorMessageCN = 10;
	/**
	 * Shows the char-code order at work. "cimStatsTimeHeader" (31) comes before "cimStatsTm01"
	 * (32) because 'i' sorts before 'm'. Then Tm01 through Tm04 take 32 to 35, and "cimStatsTmLen"
	 * lands at 36, because the digit '0' sorts before 'L'.
	 */
	public static final int LockOwnerFromDLMMessageCN = 11;
	public static final int LockOwnerFromLSMessageCN = 12;
	public static final int LockServerWaitingStatsCN = 13;
	public static final int LockableNameCN = 14;
	public static final int RecoveryLockMessageCN = 15;
	public static final int RemoteMethodMessageCN = 16;
	public static final int RollbackMessageCN = 17;
	public static final int ServerLockableNameCN = 18;
	public static final int ServerSocketAdapterCN = 19;
	/**
	 * The table starts with the 22 keys that begin with an upper-case letter, at indices 0 through
	 * 21. Lower-case keys follow from 22, because in char-code order every upper-case letter sorts
	 * before every lower-case one. So "UnknownMessage" (20) and "UnlockMessage" (21) come before
	 * "amfComponentName" (22).
	 */
	public static final int UnknownMessageCN = 20;
	public static final int UnlockMessageCN = 21;
	/**
	 * Here the lower-case run begins. Inserting a new key anywhere in the sorted order moves every
	 * later key up by one, so each constant after the insertion point needs its number raised by
	 * one as well. Otherwise those constants would point at the key just before their own.
	 */
	public static final int amfComponentNameCN = 22;
	public static final int amfDLMCN = 23;
	public static final int amfLockServerCN = 24;
	public static final int bugLostTaskCN = 25;
	public static final int bugRecoveryEndingCN = 26;
	public static final int cimInvalidateAllCN = 27;
	/**
	 * The statistics keys come in Body, Header, Len triples at consecutive indices, here 28, 29
	 * and 30. The same pattern holds for request, serverLock, socketReceiver, socketSender and
	 * worker stats. The order is a result of 'B' < 'H' < 'L', not of how the parts are printed.
	 */
	public static final int cimObjsStatsBodyCN = 28;
	public static final int cimObjsStatsHeaderCN = 29;
	public static final int cimObjsStatsLenCN = 30;
	public static final int cimStatsTimeHeaderCN = 31;
	public static final int cimStatsTm01CN = 32;
	public static final int cimStatsTm02CN = 33;
	public static final int cimStatsTm03CN = 34;
	public static final int cimStatsTm04CN = 35;
	public static final int cimStatsTmLenCN = 36;
	public static final int deadlockChainInfoCN = 37;
	public static final int debugSentMsgCN = 38;
	public static final int displayClientLocksCN = 39;
	public static final int displayLSLocksCN = 40;
	public static final int displayLSLocksCacheCN = 41;
	/**
	 * The four displayLSSC keys are ordered as text, not by the number in their names. "one" (42),
	 * "req" (43), "three" (44) and "two" (45) follow o < r < t, and "three" comes before "two"
	 * because 'h' < 'w'.
	 */
	public static final int displayLSSC_oneCN = 42;
	public static final int displayLSSC_reqCN = 43;
	public static final int displayLSSC_threeCN = 44;
	public static final int displayLSSC_twoCN = 45;
	public static final int distributedProcessNameCN = 46;
	public static final int emptyStatisticsCN = 47;
	public static final int epiThreadStatsCN = 48;
	/**
	 * The keys starting with err take indices 49 through 58, ten entries in all.
	 * "errorUnsupportedTaskQueueType" follows them at 59 rather than sitting among them, because
	 * after the shared "err" the 'U' of "errUnresolved…" sorts before the 'o' of "error…".
	 */
	public static final int errDelayedCIMCN = 49;
	public static final int errDelayedCIMtoLastCN = 50;
	public static final int errDelayedResetCIMCN = 51;
	public static final int errFailedToRetrieveCimMessageIdCN = 52;
	public static final int errInvalidDelayedCIMCN = 53;
	public static final int errInvalidMacroLockCN = 54;
	public static final int errNoteResetCIMCN = 55;
	public static final int errNoteResetCIMWithTimeCN = 56;
	public static final int errUnresolvedWaitingCIMCN = 57;
	public static final int errUnresolvedWaitingCIMWithTimeCN = 58;
	public static final int errorUnsupportedTaskQueueTypeCN = 59;
	/**
	 * Opens the block of keys beginning with exp, which runs from 60 through 200, 141 entries.
	 * Upper-case letters inside a name still sort ahead of lower-case ones. So "expCIMCorruption"
	 * (64) comes before "expCannotFindRecoveredClient" (67), and "expIOException" (103) before
	 * "expImmutableArg" (104).
	 */
	public static final int expAppConfigRequestCN = 60;
	public static final int expBadDataSourceNameCN = 61;
	public static final int expBadRequestStatusCN = 62;
	public static final int expBadSubClassCN = 63;
	public static final int expCIMCorruptionCN = 64;
	public static final int expCIMResetCorruptionCN = 65;
	public static final int expCIMResetCorruptionWithTimeCN = 66;
	public static final int expCannotFindRecoveredClientCN = 67;
	public static final int expCannotStartSenderThreadCN = 68;
	public static final int expCimDecompressionCN = 69;
	public static final int expClassCN = 70;
	public static final int expClassIdByNameCN = 71;
	public static final int expClassIdEntryCN = 72;
	public static final int expClassIdGenCN = 73;
	public static final int expClassNotFoundCN = 74;
	public static final int expCloseDbResultCN = 75;
	public static final int expCloseResultSetCN = 76;
	public static final int expCloseStatementCN = 77;
	public static final int expCloseUnathorizedSocketCN = 78;
	public static final int expConnectToActiveCN = 79;
	public static final int expConnectionFailureCN = 80;
	public static final int expConnectionRequestCN = 81;
	public static final int expConstructorCN = 82;
	public static final int expCreateEpiSessionCN = 83;
	public static final int expDbHeartbeatTerminateCN = 84;
	public static final int expDeadlockCN = 85;
	public static final int expDeserializeClassCN = 86;
	public static final int expDeserializeMsgCN = 87;
	public static final int expDifferentSocketCN = 88;
	public static final int expDisconnectWaitCN = 89;
	public static final int expDisconnectionFailureCN = 90;
	public static final int expDuplicateLockClientCN = 91;
	public static final int expDuplicateMessageReleaseCN = 92;
	public static final int expDuplicateRequestCN = 93;
	public static final int expDuplicateSessionLockCN = 94;
	public static final int expEmptyResourcePoolCN = 95;
	public static final int expEmptyResultCN = 96;
	public static final int expExpiredWaitingCIMCN = 97;
	public static final int expFailedFirstConnCN = 98;
	public static final int expFailedRecoveredClientCN = 99;
	public static final int expFailedRecoveryCycleCN = 100;
	public static final int expFileNotFoundCN = 101;
	public static final int expFindRequestCN = 102;
	public static final int expIOExceptionCN = 103;
	public static final int expImmutableArgCN = 104;
	public static final int expInitConnectionFailureCN = 105;
	public static final int expInterruptedLockRequestCN = 106;
	public static final int expInterruptedWaitCN = 107;
	public static final int expInvalidArgCN = 108;
	public static final int expInvalidHostCN = 109;
	public static final int expInvalidMsgSizeCN = 110;
	public static final int expInvalidRequestCN = 111;
	public static final int expInvalidRequestIdCN = 112;
	public static final int expInvalidSocketConnCN = 113;
	public static final int expInvalidSyncIdCN = 114;
	public static final int expInvalidUnlocksCN = 115;
	/**
	 * "expInvalidateLockedObj" (116) follows "expInvalidUnlocks" (115), because after "expInvalid"
	 * the 'U' sorts before the 'a'. A key added with this prefix has to be placed by comparing
	 * char codes, not by reading the names as words.
	 */
	public static final int expInvalidateLockedObjCN = 116;
	public static final int expIsNotSupportedMethodCN = 117;
	public static final int expLSDatabaseTerminationCN = 118;
	public static final int expLSTimerCN = 119;
	public static final int expLockFailedCN = 120;
	/**
	 * A key that is a prefix of another sorts first. So "expLockFailed" is 120,
	 * "expLockFailedForSession" is 121, and "expLockFailedForSessionWithErrorType" is 122. The
	 * same rule puts each err…CIM key directly before its …WithTime variant.
	 */
	public static final int expLockFailedForSessionCN = 121;
	public static final int expLockFailedForSessionWithErrorTypeCN = 122;
	public static final int expLockManagerServiceCN = 123;
	public static final int expLockMustBeFreeCN = 124;
	public static final int expLockOwnerFailureCN = 125;
	public static final int expLockRecoveryFailureCN = 126;
	public static final int expLockRecoveryStopSessionCN = 127;
	public static final int expLockServerDeadlockCN = 128;
	public static final int expLockServerRegistrationCN = 129;
	public static final int expLockStatsBodyCN = 130;
	public static final int expLockTimeoutCN = 131;
	public static final int expLockableObtainingCN = 132;
	public static final int expMessageErrorCN = 133;
	public static final int expMessageFailureCN = 134;
	public static final int expMessageQueueCN = 135;
	public static final int expMessageQueueErrorCN = 136;
	public static final int expMessageSendingCN = 137;
	public static final int expMissingConfDataCN = 138;
	public static final int expNoCachedRequestCN = 139;
	public static final int expNoDBHeartbeatUpdateCN = 140;
	public static final int expNoSocketConnectionCN = 141;
	public static final int expNoThreadCN = 142;
	public static final int expNotAllLockableCN = 143;
	public static final int expNotLockedCN = 144;
	public static final int expNotLockedByRequestorCN = 145;
	public static final int expNotServiceAvailableCN = 146;
	public static final int expNotSessionLockCN = 147;
	public static final int expNotSupportedMsgTypeCN = 148;
	public static final int expNullArgCN = 149;
	public static final int expNullConnCN = 150;
	public static final int expOldOpenedConnCN = 151;
	public static final int expOutOfRangeCN = 152;
	public static final int expReadLockFailedCN = 153;
	public static final int expRecoveryFailureCN = 154;
	public static final int expRecoveryInitCN = 155;
	public static final int expRecoveryLockFailureCN = 156;
	public static final int expRecoveryLockRequestCN = 157;
	public static final int expRecoveryRefreshLocksCN = 158;
	public static final int expRecoveryRegistrationCN = 159;
	public static final int expRecoverySQLCN = 160;
	public static final int expRemoteFirstLockCN = 161;
	public static final int expRemotyeRecoveryLockFailureCN = 162;
	public static final int expRemoveRequestCN = 163;
	public static final int expRequestFailureCN = 164;
	public static final int expRequestInUseCN = 165;
	public static final int expRequestWaitingFailureCN = 166;
	public static final int expResourceCreationCN = 167;
	public static final int expRspFileCN = 168;
	public static final int expSendRecoveryNotificationCN = 169;
	public static final int expSerialSchedulableCN = 170;
	public static final int expServerConnCN = 171;
	public static final int expServerRecoveryLocksCN = 172;
	public static final int expServerSocketCreationCN = 173;
	public static final int expServiceInitCN = 174;
	public static final int expSessionImplicitLockCN = 175;
	public static final int expSessionInconsistencyCN = 176;
	public static final int expSessionIsNullCN = 177;
	public static final int expSessionRequestCreationCN = 178;
	public static final int expSharedLockFailedCN = 179;
	public static final int expSkipLockRecoveryCN = 180;
	public static final int expSocketClosingCN = 181;
	public static final int expSocketCreationCN = 182;
	public static final int expSocketErrorSendingCN = 183;
	public static final int expSocketMsgBroadcastCN = 184;
	public static final int expSocketSendingCN = 185;
	public static final int expSocketShutdownCN = 186;
	public static final int expStopServiceRequestCN = 187;
	public static final int expTerminatedSessionCN = 188;
	public static final int expThreadInitializerCN = 189;
	public static final int expThreadInterruptionCN = 190;
	public static final int expUnavalableServiceCN = 191;
	public static final int expUnexpectedErrorLockRecoveryCN = 192;
	public static final int expUnknownCN = 193;
	public static final int expUnknownClassCN = 194;
	public static final int expUnknownMessageTypeCN = 195;
	public static final int expUnlockAllCN = 196;
	public static final int expUnlockImplLocksCN = 197;
	public static final int expUnlockUnwantedLockCN = 198;
	public static final int expWorkerCreationCN = 199;
	public static final int expWriteLockFailedCN = 200;
	/**
	 * The three keys starting with fatal take 201 through 203. The single key "idGenPropertyName"
	 * (204) falls between them and the info block, since 'f' < 'i' and "id" < "in".
	 */
	public static final int fatalCorruptedSystemNanotimeCN = 201;
	public static final int fatalFailedSyncInvalidationCN = 202;
	public static final int fatalUnlockLockServerCN = 203;
	public static final int idGenPropertyNameCN = 204;
	/**
	 * Start of the info block, from 205 through 260, 56 keys. Inside it, "infoDBHeartbeatPeriod"
	 * (209) and both infoDLM keys (210, 211) come before "infoDbHeartbeatWaiting" (212), because
	 * the upper-case 'B' and 'L' sort ahead of the lower-case 'b'.
	 */
	public static final int infoActiveConnectionCN = 205;
	public static final int infoAllSessionLocksCN = 206;
	public static final int infoAppRecoveryStatusCN = 207;
	public static final int infoAssignedSocketCN = 208;
	public static final int infoDBHeartbeatPeriodCN = 209;
	public static final int infoDLMRecoveryEndCN = 210;
	public static final int infoDLMRecoveryStartCN = 211;
	public static final int infoDbHeartbeatWaitingCN = 212;
	public static final int infoDeadlockStackCN = 213;
	public static final int infoDelayedXAUnlockCN = 214;
	public static final int infoDisableCIMCN = 215;
	public static final int infoDisconnectWaitCN = 216;
	public static final int infoFinishDBHeartbeatCN = 217;
	public static final int infoForceUnlockCN = 218;
	public static final int infoGracefulRecoveryDlmLsEndCN = 219;
	public static final int infoGracefulRecoveryDlmLsStartCN = 220;
	public static final int infoIgnoredMessageSendingCN = 221;
	public static final int infoLSNewSocketCN = 222;
	public static final int infoLSTimerEndCN = 223;
	public static final int infoLSTimerStartCN = 224;
	public static final int infoLockServerDLMshutdownCN = 225;
	public static final int infoNewClientIdCN = 226;
	public static final int infoNewServerSocketCN = 227;
	public static final int infoNewSocketCN = 228;
	public static final int infoNoDBHeartbeatCN = 229;
	public static final int infoObjInvalidationCN = 230;
	public static final int infoOldResponseCN = 231;
	public static final int infoRecoveringClientCN = 232;
	public static final int infoRecoveryDelayCN = 233;
	public static final int infoRecoveryEndingCN = 234;
	public static final int infoRecoveryInvalidationCN = 235;
	public static final int infoRecoveryLockCN = 236;
	public static final int infoRecoveryMessageCN = 237;
	public static final int infoRecoveryNewSocketsCN = 238;
	public static final int infoRecoveryNotificationCN = 239;
	public static final int infoRecoveryOldSocketsCN = 240;
	public static final int infoRemoveSessionStopCN = 241;
	public static final int infoServerConnectionCN = 242;
	public static final int infoServerRecoveryBroadcastCN = 243;
	public static final int infoServerRecoveryEndingCN = 244;
	public static final int infoServerRecoveryLocksCN = 245;
	public static final int infoServerRecoveryStartCN = 246;
	public static final int infoSessionRegistrationCN = 247;
	public static final int infoSessionUnregistrationCN = 248;
	public static final int infoShutdownCN = 249;
	public static final int infoShutdownServiceCN = 250;
	public static final int infoSocketAdapterCN = 251;
	public static final int infoSocketCreationCN = 252;
	public static final int infoSocketPoolShutdownCN = 253;
	public static final int infoStartDBHeartbeatCN = 254;
	public static final int infoTaskQueueBlockedThreadCN = 255;
	public static final int infoThreadStopCN = 256;
	public static final int infoUncompletedRequestLockCN = 257;
	public static final int infoUnlockDelayCN = 258;
	public static final int infoUnwantedLocksCN = 259;
	public static final int infoWaitForLSNotificationCN = 260;
	public static final int invalidSessionCN = 261;
	public static final int localLockDebugDisplayCN = 262;
	public static final int localLockDisplayCN = 263;
	public static final int localLockStatsHeaderCN = 264;
	public static final int localLockStatsLenCN = 265;
	public static final int lockClientErrorCN = 266;
	public static final int lockClientInfoCN = 267;
	public static final int lockClientWarningCN = 268;
	public static final int lockReadMsgCN = 269;
	public static final int lockServerErrorCN = 270;
	public static final int lockServerInfoCN = 271;
	public static final int lockServerNameCN = 272;
	public static final int lockServerWarningCN = 273;
	public static final int lockWriteMsgCN = 274;
	public static final int messageCompressionStatsCN = 275;
	public static final int methodFailureMsgCN = 276;
	public static final int msgErrorCN = 277;
	public static final int msgHelpCN = 278;
	public static final int msgQueueStatsBodyCN = 279;
	public static final int noReadLockMsgCN = 280;
	public static final int noWriteLockMsgCN = 281;
	public static final int objDelimiterMsgCN = 282;
	public static final int recoverySwitchLockOwnerCN = 283;
	public static final int remoteErrorDisplayCN = 284;
	public static final int remoteProcessNameCN = 285;
	/**
	 * "remoteProcessName" (285) comes directly before "remoteProcessName2" (286), because the
	 * shorter name is a prefix of the longer one. warningWaitForUnlock1 and 2 (360, 361) are
	 * ordered by their final digit.
	 */
	public static final int remoteProcessName2CN = 286;
	public static final int remoteProcessStatsCN = 287;
	public static final int requestStatsBodyCN = 288;
	public static final int requestStatsHeaderCN = 289;
	public static final int requestStatsLenCN = 290;
	public static final int serverLockStatsBodyCN = 291;
	public static final int serverLockStatsHeaderCN = 292;
	public static final int serverLockStatsLenCN = 293;
	public static final int sessionInfiniteWaitCN = 294;
	public static final int sessionLockStatsCN = 295;
	public static final int sessionLocksCN = 296;
	public static final int sharedLockDisplayCN = 297;
	public static final int sharedLockNameCN = 298;
	public static final int sharedLockSessionCN = 299;
	public static final int sharedLockStatsBodyCN = 300;
	public static final int socketACloseInfoCN = 301;
	public static final int socketRCloseInfoCN = 302;
	public static final int socketReceiverNameCN = 303;
	public static final int socketReceiverStatsBodyCN = 304;
	public static final int socketReceiverStatsHeaderCN = 305;
	public static final int socketReceiverStatsLenCN = 306;
	public static final int socketSenderStatsBodyCN = 307;
	public static final int socketSenderStatsHeaderCN = 308;
	public static final int socketSenderStatsLenCN = 309;
	public static final int socketStatsCN = 310;
	public static final int socketThreadGroupCN = 311;
	public static final int socketThreadNameCN = 312;
	public static final int sqlErrorMsgCN = 313;
	public static final int tmpWorkerNameCN = 314;
	public static final int tranOwnerInfoCN = 315;
	public static final int unlockReadMsgCN = 316;
	public static final int unlockWriteMsgCN = 317;
	/**
	 * Start of the warning block, from 318 through 361, 44 keys. The constant names copy their key
	 * text exactly, including its spelling, so a change to a key string needs the same change to
	 * the constant's name to keep the name pairing intact.
	 */
	public static final int warningActiveConnToDeadServerCN = 318;
	public static final int warningAutoUnlockCN = 319;
	public static final int warningCannotStartRecoveryCN = 320;
	public static final int warningChangeStatsCN = 321;
	public static final int warningCimCompressionCN = 322;
	public static final int warningDelayedXAUnlockCN = 323;
	public static final int warningDeprecatedMethodCN = 324;
	public static final int warningDisconnectedCN = 325;
	public static final int warningEarlyHeartbeatTaskCN = 326;
	public static final int warningEmptyListCN = 327;
	public static final int warningFailedCacncelRequest1CN = 328;
	public static final int warningFailedCacncelRequest2CN = 329;
	public static final int warningForceUnlockCN = 330;
	public static final int warningHeartbeatDelayCN = 331;
	public static final int warningHeartbeatFailureCN = 332;
	public static final int warningImplicitWithoutExplicitCN = 333;
	public static final int warningInaccessibleDlmCN = 334;
	public static final int warningInterruptedSocketOperationCN = 335;
	public static final int warningInvalidRequestCN = 336;
	public static final int warningLSRecoveryStartCN = 337;
	public static final int warningLSTimerCancelCN = 338;
	public static final int warningNeedBackupServerCN = 339;
	public static final int warningNoUnlockCN = 340;
	public static final int warningNotRecoveringClientCN = 341;
	public static final int warningNotUpdatedDbCN = 342;
	public static final int warningQueueCleanerCN = 343;
	public static final int warningRecoveryConnTerminationCN = 344;
	public static final int warningRecoveryDuringStartupCN = 345;
	public static final int warningRecoveryInvalidationCN = 346;
	public static final int warningRecoveryLockFailureCN = 347;
	public static final int warningRecoveryMsgWaitingCN = 348;
	public static final int warningRecoveryStartCN = 349;
	public static final int warningRecoveryXARollbackCN = 350;
	public static final int warningServerActivationCN = 351;
	public static final int warningSessionRegistrationCN = 352;
	public static final int warningStopRequestWaitCN = 353;
	public static final int warningTestFucntionCN = 354;
	public static final int warningThreadInterruptionCN = 355;
	public static final int warningUnexpectedRequestCN = 356;
	public static final int warningUnknonwLockableCN = 357;
	public static final int warningUnsupportedInvalidatedObjectCN = 358;
	public static final int warningWaitForStartupServerCN = 359;
	public static final int warningWaitForUnlock1CN = 360;
	public static final int warningWaitForUnlock2CN = 361;
	public static final int workerNameCN = 362;
	public static final int workerStatsBodyCN = 363;
	public static final int workerStatsHeaderCN = 364;
	public static final int workerStatsLenCN = 365;
	public static final int workerThreadGroupCN = 366;
	public static final int writeOwnerInfoCN = 367;
	/**
	 * The highest index is 368, which makes values 369 entries long, from 0 through 368. A key
	 * that sorts after this one is appended at index 369 without renumbering anything. A key that
	 * sorts earlier shifts this constant and every one between the insertion point and here.
	 */
	public static final int xaLockStatsBodyCN = 368;


	//
	// Static contents array
	//
	public static final String[] values = {
		"AppConfigMessage",
		"CacheInvMessage",
		"CancelRequestMessage",
		"CommitMessage",
		"ConnectionMessage",
		"DedicatedCIMessage",
		"ExplicitLockMessage",
		"ForcefulUnlockMessage",
		"HeartbeatMessage",
		"IsLockedMessage",
		"LockErrorMessage",
		"LockOwnerFromDLMMessage",
		"LockOwnerFromLSMessage",
		"LockServerWaitingStats",
		"LockableName",
		"RecoveryLockMessage",
		"RemoteMethodMessage",
		"RollbackMessage",
		"ServerLockableName",
		"ServerSocketAdapter",
		"UnknownMessage",
		"UnlockMessage",
		"amfComponentName",
		"amfDLM",
		"amfLockServer",
		"bugLostTask",
		"bugRecoveryEnding",
		"cimInvalidateAll",
		"cimObjsStatsBody",
		"cimObjsStatsHeader",
		"cimObjsStatsLen",
		"cimStatsTimeHeader",
		"cimStatsTm01",
		"cimStatsTm02",
		"cimStatsTm03",
		"cimStatsTm04",
		"cimStatsTmLen",
		"deadlockChainInfo",
		"debugSentMsg",
		"displayClientLocks",
		"displayLSLocks",
		"displayLSLocksCache",
		"displayLSSC_one",
		"displayLSSC_req",
		"displayLSSC_three",
		"displayLSSC_two",
		"distributedProcessName",
		"emptyStatistics",
		"epiThreadStats",
		"errDelayedCIM",
		"errDelayedCIMtoLast",
		"errDelayedResetCIM",
		"errFailedToRetrieveCimMessageId",
		"errInvalidDelayedCIM",
		"errInvalidMacroLock",
		"errNoteResetCIM",
		"errNoteResetCIMWithTime",
		"errUnresolvedWaitingCIM",
		"errUnresolvedWaitingCIMWithTime",
		"errorUnsupportedTaskQueueType",
		"expAppConfigRequest",
		"expBadDataSourceName",
		"expBadRequestStatus",
		"expBadSubClass",
		"expCIMCorruption",
		"expCIMResetCorruption",
		"expCIMResetCorruptionWithTime",
		"expCannotFindRecoveredClient",
		"expCannotStartSenderThread",
		"expCimDecompression",
		"expClass",
		"expClassIdByName",
		"expClassIdEntry",
		"expClassIdGen",
		"expClassNotFound",
		"expCloseDbResult",
		"expCloseResultSet",
		"expCloseStatement",
		"expCloseUnathorizedSocket",
		"expConnectToActive",
		"expConnectionFailure",
		"expConnectionRequest",
		"expConstructor",
		"expCreateEpiSession",
		"expDbHeartbeatTerminate",
		"expDeadlock",
		"expDeserializeClass",
		"expDeserializeMsg",
		"expDifferentSocket",
		"expDisconnectWait",
		"expDisconnectionFailure",
		"expDuplicateLockClient",
		"expDuplicateMessageRelease",
		"expDuplicateRequest",
		"expDuplicateSessionLock",
		"expEmptyResourcePool",
		"expEmptyResult",
		"expExpiredWaitingCIM",
		"expFailedFirstConn",
		"expFailedRecoveredClient",
		"expFailedRecoveryCycle",
		"expFileNotFound",
		"expFindRequest",
		"expIOException",
		"expImmutableArg",
		"expInitConnectionFailure",
		"expInterruptedLockRequest",
		"expInterruptedWait",
		"expInvalidArg",
		"expInvalidHost",
		"expInvalidMsgSize",
		"expInvalidRequest",
		"expInvalidRequestId",
		"expInvalidSocketConn",
		"expInvalidSyncId",
		"expInvalidUnlocks",
		"expInvalidateLockedObj",
		"expIsNotSupportedMethod",
		"expLSDatabaseTermination",
		"expLSTimer",
		"expLockFailed",
		"expLockFailedForSession",
		"expLockFailedForSessionWithErrorType",
		"expLockManagerService",
		"expLockMustBeFree",
		"expLockOwnerFailure",
		"expLockRecoveryFailure",
		"expLockRecoveryStopSession",
		"expLockServerDeadlock",
		"expLockServerRegistration",
		"expLockStatsBody",
		"expLockTimeout",
		"expLockableObtaining",
		"expMessageError",
		"expMessageFailure",
		"expMessageQueue",
		"expMessageQueueError",
		"expMessageSending",
		"expMissingConfData",
		"expNoCachedRequest",
		"expNoDBHeartbeatUpdate",
		"expNoSocketConnection",
		"expNoThread",
		"expNotAllLockable",
		"expNotLocked",
		"expNotLockedByRequestor",
		"expNotServiceAvailable",
		"expNotSessionLock",
		"expNotSupportedMsgType",
		"expNullArg",
		"expNullConn",
		"expOldOpenedConn",
		"expOutOfRange",
		"expReadLockFailed",
		"expRecoveryFailure",
		"expRecoveryInit",
		"expRecoveryLockFailure",
		"expRecoveryLockRequest",
		"expRecoveryRefreshLocks",
		"expRecoveryRegistration",
		"expRecoverySQL",
		"expRemoteFirstLock",
		"expRemotyeRecoveryLockFailure",
		"expRemoveRequest",
		"expRequestFailure",
		"expRequestInUse",
		"expRequestWaitingFailure",
		"expResourceCreation",
		"expRspFile",
		"expSendRecoveryNotification",
		"expSerialSchedulable",
		"expServerConn",
		"expServerRecoveryLocks",
		"expServerSocketCreation",
		"expServiceInit",
		"expSessionImplicitLock",
		"expSessionInconsistency",
		"expSessionIsNull",
		"expSessionRequestCreation",
		"expSharedLockFailed",
		"expSkipLockRecovery",
		"expSocketClosing",
		"expSocketCreation",
		"expSocketErrorSending",
		"expSocketMsgBroadcast",
		"expSocketSending",
		"expSocketShutdown",
		"expStopServiceRequest",
		"expTerminatedSession",
		"expThreadInitializer",
		"expThreadInterruption",
		"expUnavalableService",
		"expUnexpectedErrorLockRecovery",
		"expUnknown",
		"expUnknownClass",
		"expUnknownMessageType",
		"expUnlockAll",
		"expUnlockImplLocks",
		"expUnlockUnwantedLock",
		"expWorkerCreation",
		"expWriteLockFailed",
		"fatalCorruptedSystemNanotime",
		"fatalFailedSyncInvalidation",
		"fatalUnlockLockServer",
		"idGenPropertyName",
		"infoActiveConnection",
		"infoAllSessionLocks",
		"infoAppRecoveryStatus",
		"infoAssignedSocket",
		"infoDBHeartbeatPeriod",
		"infoDLMRecoveryEnd",
		"infoDLMRecoveryStart",
		"infoDbHeartbeatWaiting",
		"infoDeadlockStack",
		"infoDelayedXAUnlock",
		"infoDisableCIM",
		"infoDisconnectWait",
		"infoFinishDBHeartbeat",
		"infoForceUnlock",
		"infoGracefulRecoveryDlmLsEnd",
		"infoGracefulRecoveryDlmLsStart",
		"infoIgnoredMessageSending",
		"infoLSNewSocket",
		"infoLSTimerEnd",
		"infoLSTimerStart",
		"infoLockServerDLMshutdown",
		"infoNewClientId",
		"infoNewServerSocket",
		"infoNewSocket",
		"infoNoDBHeartbeat",
		"infoObjInvalidation",
		"infoOldResponse",
		"infoRecoveringClient",
		"infoRecoveryDelay",
		"infoRecoveryEnding",
		"infoRecoveryInvalidation",
		"infoRecoveryLock",
		"infoRecoveryMessage",
		"infoRecoveryNewSockets",
		"infoRecoveryNotification",
		"infoRecoveryOldSockets",
		"infoRemoveSessionStop",
		"infoServerConnection",
		"infoServerRecoveryBroadcast",
		"infoServerRecoveryEnding",
		"infoServerRecoveryLocks",
		"infoServerRecoveryStart",
		"infoSessionRegistration",
		"infoSessionUnregistration",
		"infoShutdown",
		"infoShutdownService",
		"infoSocketAdapter",
		"infoSocketCreation",
		"infoSocketPoolShutdown",
		"infoStartDBHeartbeat",
		"infoTaskQueueBlockedThread",
		"infoThreadStop",
		"infoUncompletedRequestLock",
		"infoUnlockDelay",
		"infoUnwantedLocks",
		"infoWaitForLSNotification",
		"invalidSession",
		"localLockDebugDisplay",
		"localLockDisplay",
		"localLockStatsHeader",
		"localLockStatsLen",
		"lockClientError",
		"lockClientInfo",
		"lockClientWarning",
		"lockReadMsg",
		"lockServerError",
		"lockServerInfo",
		"lockServerName",
		"lockServerWarning",
		"lockWriteMsg",
		"messageCompressionStats",
		"methodFailureMsg",
		"msgError",
		"msgHelp",
		"msgQueueStatsBody",
		"noReadLockMsg",
		"noWriteLockMsg",
		"objDelimiterMsg",
		"recoverySwitchLockOwner",
		"remoteErrorDisplay",
		"remoteProcessName",
		"remoteProcessName2",
		"remoteProcessStats",
		"requestStatsBody",
		"requestStatsHeader",
		"requestStatsLen",
		"serverLockStatsBody",
		"serverLockStatsHeader",
		"serverLockStatsLen",
		"sessionInfiniteWait",
		"sessionLockStats",
		"sessionLocks",
		"sharedLockDisplay",
		"sharedLockName",
		"sharedLockSession",
		"sharedLockStatsBody",
		"socketACloseInfo",
		"socketRCloseInfo",
		"socketReceiverName",
		"socketReceiverStatsBody",
		"socketReceiverStatsHeader",
		"socketReceiverStatsLen",
		"socketSenderStatsBody",
		"socketSenderStatsHeader",
		"socketSenderStatsLen",
		"socketStats",
		"socketThreadGroup",
		"socketThreadName",
		"sqlErrorMsg",
		"tmpWorkerName",
		"tranOwnerInfo",
		"unlockReadMsg",
		"unlockWriteMsg",
		"warningActiveConnToDeadServer",
		"warningAutoUnlock",
		"warningCannotStartRecovery",
		"warningChangeStats",
		"warningCimCompression",
		"warningDelayedXAUnlock",
		"warningDeprecatedMethod",
		"warningDisconnected",
		"warningEarlyHeartbeatTask",
		"warningEmptyList",
		"warningFailedCacncelRequest1",
		"warningFailedCacncelRequest2",
		"warningForceUnlock",
		"warningHeartbeatDelay",
		"warningHeartbeatFailure",
		"warningImplicitWithoutExplicit",
		"warningInaccessibleDlm",
		"warningInterruptedSocketOperation",
		"warningInvalidRequest",
		"warningLSRecoveryStart",
		"warningLSTimerCancel",
		"warningNeedBackupServer",
		"warningNoUnlock",
		"warningNotRecoveringClient",
		"warningNotUpdatedDb",
		"warningQueueCleaner",
		"warningRecoveryConnTermination",
		"warningRecoveryDuringStartup",
		"warningRecoveryInvalidation",
		"warningRecoveryLockFailure",
		"warningRecoveryMsgWaiting",
		"warningRecoveryStart",
		"warningRecoveryXARollback",
		"warningServerActivation",
		"warningSessionRegistration",
		"warningStopRequestWait",
		"warningTestFucntion",
		"warningThreadInterruption",
		"warningUnexpectedRequest",
		"warningUnknonwLockable",
		"warningUnsupportedInvalidatedObject",
		"warningWaitForStartupServer",
		"warningWaitForUnlock1",
		"warningWaitForUnlock2",
		"workerName",
		"workerStatsBody",
		"workerStatsHeader",
		"workerStatsLen",
		"workerThreadGroup",
		"writeOwnerInfo",
		"xaLockStatsBody"
	};

	//
	// LocalizedStringMap Members
	//
	@Override
	public String[] getContents() {
		// Returns the static array itself, not a copy. Every Msg instance, whatever its locale,
		// hands back the very same array object. Because an array's elements can be assigned even
		// through a final field, writing into the returned array would change the keys seen by all
		// instances and would break the pairing with the CN constants.
		return values;
	}

}
