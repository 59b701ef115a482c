/*
 * Maps each message id of the management package to a message key, and offers one shared
 * DynamicLocalMsg, def, through which NodeRegistryCls and NodeRegistryFactory build text by
 * passing an id and its arguments to def.get. The ids are int constants from 0 to 110, and each
 * one is the index of its key in values. Constants named MSG_ with a six-digit number are aliases
 * for existing ids. A Msg built for a locale reports that same array through getContents.
 */
package mellano.epi.management;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

/**
 * All content is static, so every instance shares one set of keys whatever its locale.
 */
public class Msg extends LocalizedStringMap {

	/**
	 * Created once when the class loads, from the same package string as pkgName; the callers
	 * shown here use it directly rather than constructing a Msg for a locale.
	 */
	public static final DynamicLocalMsg def =
		new DynamicLocalMsg("mellano.epi.management");

	/**
	 * Must stay equal to the literal given to def above; change both together.
	 */
	public static final java.lang.String pkgName = "mellano.epi.management";

	/**
	 * Builds a map for one locale by handing this class and the locale to LocalizedStringMap; the
	 * instance adds no state of its own.
	 */
	public Msg(java.util.Locale locale) {
		super(Msg.class, locale);
	}

	/**
	 * Returns the shared static array itself, not a copy, so a write into the result changes the
	 * keys seen by every Msg instance.
	 */
	public java.lang.String[] getContents() {
		return values;
	}
	
	/**
	 * Ids run from 0 with no gaps and follow case-sensitive alphabetical order of their keys,
	 * capitals before lower case, which is why staVirginStatusCN (107) precedes startupErrorCN
	 * (108). Each id must equal the position of its key in values: msgNodeInfoCN is 86 and
	 * values[86] is "msgNodeInfo".
	 */
	public static final int emptyStatisticsCN = 0;
	/**
	 * Keys starting with err take ids 1 to 17.
	 */
	public static final int errAppSettingsNotPresentCN = 1;
	public static final int errFieldValueMismatchCN = 2;
	public static final int errIllegalCronStringCN = 3;
	public static final int errInitSvcCN = 4;
	public static final int errInvalidAppConfigCN = 5;
	public static final int errManagementResolverCN = 6;
	public static final int errMgmtAlreadyStartedCN = 7;
	public static final int errReadAppConfigCN = 8;
	public static final int errServicesFailedCN = 9;
	public static final int errServicesStillWaitingCN = 10;
	public static final int errServicesWaitingCN = 11;
	public static final int errSettingInvServiceCN = 12;
	public static final int errShutdownServletFailedCN = 13;
	public static final int errSingletonAlreadySetCN = 14;
	/**
	 * NodeRegistryFactory.set uses this id, with the field name as its one argument, when a second
	 * registry is set.
	 */
	public static final int errSingletonNotSetForServiceCN = 15;
	public static final int errStartAppCN = 16;
	public static final int errStartupServletFailedCN = 17;
	/**
	 * Keys starting with exp take ids 18 to 68. These are compile-time constants, so classes
	 * compiled against them keep the old numbers until rebuilt, and inserting a key in its sorted
	 * place shifts every later id by one, requiring a matching insertion in values.
	 */
	public static final int expAdfReqAttrCN = 18;
	public static final int expApmCannotRestartCN = 19;
	public static final int expBadRegexpCN = 20;
	public static final int expCannotUseCrmResolverCN = 21;
	public static final int expCantCreateCNodeAccessorCN = 22;
	public static final int expCantFindRootCNodeCN = 23;
	public static final int expClassNotSerializableCN = 24;
	public static final int expClientInvalidArgCN = 25;
	public static final int expConfMissingAtrCN = 26;
	public static final int expConstructorCN = 27;
	public static final int expCreateSessionCN = 28;
	public static final int expDepAppServerNotFoundCN = 29;
	/**
	 * NodeRegistryFactory.get uses this id, with the field name as its argument, when no registry
	 * has been set.
	 */
	public static final int expDeploymentNotFoundCN = 30;
	public static final int expFailedToCloseStreamCN = 31;
	public static final int expFailedToLoadAbortClassCN = 32;
	public static final int expFailedToLoadStringMatcherClassCN = 33;
	public static final int expFailedToResolveAppConfigUrlCN = 34;
	public static final int expFilenameNullCN = 35;
	public static final int expIllegalUrlForResolverCN = 36;
	public static final int expImmutableArgCN = 37;
	public static final int expInitialSettingsNullCN = 38;
	public static final int expInvSessionCN = 39;
	public static final int expInvalidArgCN = 40;
	public static final int expInvalidSvcClassCN = 41;
	public static final int expLoadResourceCN = 42;
	public static final int expMgmtJndiNameIsRequiredCN = 43;
	public static final int expMgmtSvcNotFoundCN = 44;
	public static final int expMissingConfigValCN = 45;
	public static final int expNcRegAttrCN = 46;
	public static final int expNoAppLoadedCN = 47;
	public static final int expNoAppNameCN = 48;
	public static final int expNoAppServerAttrCN = 49;
	public static final int expNodeExcludeCN = 50;
	public static final int expNodeInvCN = 51;
	public static final int expNullArgCN = 52;
	public static final int expNullSrvCN = 53;
	public static final int expOtherThreadFailureCN = 54;
	public static final int expParseErrCN = 55;
	public static final int expSchedMissingAtrCN = 56;
	public static final int expScheduleCN = 57;
	public static final int expSeeStderrCN = 58;
	public static final int expServMissingAtrCN = 59;
	public static final int expStartSvcCN = 60;
	public static final int expSvcRegAttrCN = 61;
	public static final int expTimerSchedCN = 62;
	public static final int expUnableToFindConfigNodeCN = 63;
	public static final int expUnableToResolveCN = 64;
	public static final int expUnableToStartCN = 65;
	public static final int expUnableToStopCN = 66;
	public static final int expUnsupportedOperationCN = 67;
	public static final int expUrlNotRecognizedCN = 68;
	/**
	 * Keys starting with inf take ids 69 to 82.
	 */
	public static final int infActualConfigUsageCN = 69;
	public static final int infActualUrlCN = 70;
	public static final int infAgentNotReadyCN = 71;
	public static final int infBadConfigUsageCN = 72;
	public static final int infConfAtrValCN = 73;
	public static final int infConfigUsageCN = 74;
	public static final int infCustomConfigXpathCN = 75;
	public static final int infDebugStackTraceCN = 76;
	public static final int infLoadingFromCN = 77;
	public static final int infSchedAtrValCN = 78;
	public static final int infServAtrValCN = 79;
	public static final int infServicesStartedCN = 80;
	public static final int infServicesWaitingCN = 81;
	public static final int infSuccessfulConfigReadFromCN = 82;
	public static final int iterationStillRunningCN = 83;
	public static final int msgLBConsoleCN = 84;
	public static final int msgNetMemoryFreedCN = 85;
	/**
	 * NodeRegistryCls.displayNodes uses this and the four ids below for each node: one argument
	 * each for name, date, host and session count, and three (index, principal name, creation
	 * date) for each session line.
	 */
	public static final int msgNodeInfoCN = 86;
	public static final int msgNodeInfoDateCN = 87;
	public static final int msgNodeInfoHostCN = 88;
	public static final int msgNodeInfoSessCN = 89;
	public static final int msgNodeInfoSessDataCN = 90;
	public static final int msgRegistrySvcCN = 91;
	public static final int noDescCN = 92;
	public static final int noneSuppliedCN = 93;
	public static final int runtimeExceptionCN = 94;
	public static final int shutdownErrorCN = 95;
	/**
	 * Keys starting with sta take ids 96 to 107; most of them have aliases below.
	 */
	public static final int staActiveStatusCN = 96;
	public static final int staDeliberatelyAbortingApmCN = 97;
	public static final int staInactiveStatusCN = 98;
	public static final int staSchActiveStatusCN = 99;
	public static final int staServicesStartedCN = 100;
	public static final int staShuttingDownServicesCN = 101;
	public static final int staShuttingDownServletCN = 102;
	public static final int staStartingDepNodeCN = 103;
	public static final int staStartingServicesCN = 104;
	public static final int staStartingServletCN = 105;
	public static final int staUnknownStatusCN = 106;
	public static final int staVirginStatusCN = 107;
	public static final int startupErrorCN = 108;
	public static final int unknownCN = 109;
	/**
	 * Highest id, so values must hold 111 keys, one for each id from 0 to 110.
	 */
	public static final int warningDeprecatedMethodCN = 110;

	// Numbered names of some of the ids above, as ServiceableCls, StartupHelper and StartupInfo use them.
	public static final int MSG_000006_UNEXPECTED_EXCEPTION = errManagementResolverCN;
	/**
	 * Each alias is defined by reference to a CN constant, so it keeps pointing at the same key
	 * when ids shift; the number in its name matches its id today (MSG_000096_SIMPLE_ACTIVE is
	 * staActiveStatusCN, 96) but would stop matching after a renumbering.
	 */
	public static final int MSG_000013_SERVICE_SHUTDOWN_ERROR = errShutdownServletFailedCN;
	public static final int MSG_000017_SERVICE_STARTUP_ERROR = errStartupServletFailedCN;
	public static final int MSG_000032_CANNOT_FIGURE_OUT_ABORT_DECISION_FROM_CLASS = expFailedToLoadAbortClassCN;
	public static final int MSG_000043_CANNOT_BE_NULL = expMgmtJndiNameIsRequiredCN;
	public static final int MSG_000079_SERVICEABLE = infServAtrValCN;
	public static final int MSG_000096_SIMPLE_ACTIVE = staActiveStatusCN;
	public static final int MSG_000097_ABORTING_STARTUP_BY_REQUEST = staDeliberatelyAbortingApmCN;
	public static final int MSG_000098_SIMPLE_INACTIVE = staInactiveStatusCN;
	public static final int MSG_000099_SIMPLE_SCH_ACTIVE = staSchActiveStatusCN;
	/**
	 * Resolves to the servlet key, id 102 as its name says; the services key is id 101.
	 */
	public static final int MSG_000102_SHUTTING_DOWN_ALL_SERVICES = staShuttingDownServletCN;
	public static final int MSG_000105_STARTING_ALL_SERVICES = staStartingServletCN;
	public static final int MSG_000106_SIMPLE_CONFIGURE = staUnknownStatusCN;
	public static final int MSG_000107_SIMPLE_VIRGIN = staVirginStatusCN;

	// message keys, indexed by the CN constants above
	public static final java.lang.String[] values = {
		"emptyStatistics",
		"errAppSettingsNotPresent",
		"errFieldValueMismatch",
		"errIllegalCronString",
		"errInitSvc",
		"errInvalidAppConfig",
		"errManagementResolver",
		"errMgmtAlreadyStarted",
		"errReadAppConfig",
		"errServicesFailed",
		"errServicesStillWaiting",
		"errServicesWaiting",
		"errSettingInvService",
		"errShutdownServletFailed",
		"errSingletonAlreadySet",
		"errSingletonNotSetForService",
		"errStartApp",
		"errStartupServletFailed",
		"expAdfReqAttr",
		"expApmCannotRestart",
		"expBadRegexp",
		"expCannotUseCrmResolver",
		"expCantCreateCNodeAccessor",
		"expCantFindRootCNode",
		"expClassNotSerializable",
		"expClientInvalidArg",
		"expConfMissingAtr",
		"expConstructor",
		"expCreateSession",
		"expDepAppServerNotFound",
		"expDeploymentNotFound",
		"expFailedToCloseStream",
		"expFailedToLoadAbortClass",
		"expFailedToLoadStringMatcherClass",
		"expFailedToResolveAppConfigUrl",
		"expFilenameNull",
		"expIllegalUrlForResolver",
		"expImmutableArg",
		"expInitialSettingsNull",
		"expInvSession",
		"expInvalidArg",
		"expInvalidSvcClass",
		"expLoadResource",
		"expMgmtJndiNameIsRequired",
		"expMgmtSvcNotFound",
		"expMissingConfigVal",
		"expNcRegAttr",
		"expNoAppLoaded",
		"expNoAppName",
		"expNoAppServerAttr",
		"expNodeExclude",
		"expNodeInv",
		"expNullArg",
		"expNullSrv",
		"expOtherThreadFailure",
		"expParseErr",
		"expSchedMissingAtr",
		"expSchedule",
		"expSeeStderr",
		"expServMissingAtr",
		"expStartSvc",
		"expSvcRegAttr",
		"expTimerSched",
		"expUnableToFindConfigNode",
		"expUnableToResolve",
		"expUnableToStart",
		"expUnableToStop",
		"expUnsupportedOperation",
		"expUrlNotRecognized",
		"infActualConfigUsage",
		"infActualUrl",
		"infAgentNotReady",
		"infBadConfigUsage",
		"infConfAtrVal",
		"infConfigUsage",
		"infCustomConfigXpath",
		"infDebugStackTrace",
		"infLoadingFrom",
		"infSchedAtrVal",
		"infServAtrVal",
		"infServicesStarted",
		"infServicesWaiting",
		"infSuccessfulConfigReadFrom",
		"iterationStillRunning",
		"msgLBConsole",
		"msgNetMemoryFreed",
		"msgNodeInfo",
		"msgNodeInfoDate",
		"msgNodeInfoHost",
		"msgNodeInfoSess",
		"msgNodeInfoSessData",
		"msgRegistrySvc",
		"noDesc",
		"noneSupplied",
		"runtimeException",
		"shutdownError",
		"staActiveStatus",
		"staDeliberatelyAbortingApm",
		"staInactiveStatus",
		"staSchActiveStatus",
		"staServicesStarted",
		"staShuttingDownServices",
		"staShuttingDownServlet",
		"staStartingDepNode",
		"staStartingServices",
		"staStartingServlet",
		"staUnknownStatus",
		"staVirginStatus",
		"startupError",
		"unknown",
		"warningDeprecatedMethod"
	};

}
