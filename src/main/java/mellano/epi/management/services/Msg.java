/*
 * Names the package's localized messages. Each int constant is the index of its name in values.
 * The shared def instance, built for this package name, is what the package calls as
 * Msg.def.get(constant, args...) to produce message text. getContents hands back the values array
 * for an instance built for a given locale. Constants and names must stay in step, since a name's
 * position is the only link to its constant.
 */
package mellano.epi.management.services;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/** 
 * Localized message keys of the management services package.
 */
public class Msg extends LocalizedStringMap {
    /**
     * Used across the package, e.g. Msg.def.get(Msg.expInvalidUrlCN, query) when a query cannot be
     * parsed.
     */
    public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.management.services");
    /**
     * Holds the same package name that is passed to def.
     */
    public static final String pkgName = "mellano.epi.management.services";

    /**
     * Numbers run from 0 to 153 without gaps, in the same ASCII order as the names in values, so
     * inserting a key shifts every later number and name together.
     */
    public static final int apmProp01CN = 0;
    public static final int apmProp02CN = 1;
    public static final int debugApmMgmtLogCN = 2;
    public static final int dispLocalRegistryConnectionErrorCN = 3;
    public static final int dispRemoteRegistryConnectionErrorCN = 4;
    public static final int errBalTargetObjStmCN = 5;
    public static final int errFailedSocketCreationCN = 6;
    public static final int errHttpAcceptCN = 7;
    public static final int errHttpConnCN = 8;
    public static final int errRegistryLogonFailedCN = 9;
    public static final int errRegistryRedirSocketCN = 10;
    public static final int errReqReplyCN = 11;
    public static final int errServicesFailedCN = 12;
    public static final int expApmMgmtLogCN = 13;
    public static final int expApplyAttrCN = 14;
    public static final int expAttribValueCN = 15;
    public static final int expBadAuthNameCN = 16;
    public static final int expCSRFCN = 17;
    public static final int expConstructorCN = 18;
    public static final int expCreateServiceCN = 19;
    public static final int expErrorSendRequestCN = 20;
    public static final int expErrorSendRequestDetailedCN = 21;
    /**
     * Reported by getInt and addIteratedParams in HttpOperation when a numeric parameter is
     * missing, non-numeric or out of range.
     */
    public static final int expHttpInvParamValCN = 22;
    /**
     * Raised by getInt for an absent parameter; getInt wraps it inside the invalid-value message.
     */
    public static final int expHttpParamNotSetCN = 23;
    /**
     * Used when the Page parameter names no known page; it is given the page value and the Page
     * parameter name.
     */
    public static final int expHttpQInvValCN = 24;
    /**
     * Used for an absent required query parameter, and for a Service id sent without an App id.
     */
    public static final int expHttpQMissingParamCN = 25;
    public static final int expInfoReplyCN = 26;
    public static final int expInvAgentCN = 27;
    /**
     * These three report an Agent, App or Service id that the registry or application context does
     * not know; each is given the id.
     */
    public static final int expInvAgentIdCN = 28;
    public static final int expInvAppIdCN = 29;
    public static final int expInvSvcIdCN = 30;
    /**
     * Shown on the logon failure page when the registry rejects the user name and password.
     */
    public static final int expInvUserPwdCN = 31;
    public static final int expInvalidAuthDataCN = 32;
    public static final int expInvalidNumArgsCN = 33;
    /**
     * Reported by HttpOperation.parse for a malformed query; the full query is passed in.
     */
    public static final int expInvalidUrlCN = 34;
    public static final int expInvocCN = 35;
    public static final int expLBCreateCN = 36;
    public static final int expMethodNotFoundCN = 37;
    public static final int expMissDepSvcCN = 38;
    public static final int expNoAccessMethodCN = 39;
    public static final int expNoAgentContextCN = 40;
    public static final int expNoDispatcherCN = 41;
    public static final int expNoRegistryConnectionsCN = 42;
    public static final int expNoRegistrySvcCN = 43;
    public static final int expNonSerializableReturnCN = 44;
    public static final int expNotSerializableCN = 45;
    public static final int expNotSupportedNonJmxCN = 46;
    public static final int expNullArgCN = 47;
    public static final int expNullReplyCN = 48;
    public static final int expParamValueCN = 49;
    public static final int expSendRequestCN = 50;
    public static final int expServiceConfCN = 51;
    public static final int expServletCN = 52;
    public static final int expServletErrCN = 53;
    public static final int expServletNullCN = 54;
    public static final int expSessionShtdnCN = 55;
    public static final int expSvcNotBalCN = 56;
    public static final int expSvcNotFoundCN = 57;
    public static final int expTrappedIPCN = 58;
    public static final int expUnsupportedOperationCN = 59;
    public static final int expWaitTimeoutCN = 60;
    public static final int expWrongInvocSignatureCN = 61;
    public static final int fatalApmMgmtLogCN = 62;
    public static final int infServAtrValCN = 63;
    public static final int infStartSvcCN = 64;
    public static final int infStopSvcCN = 65;
    public static final int infSvcConfigCN = 66;
    public static final int infoApmMgmtLogCN = 67;
    public static final int infoApplyAttributeCN = 68;
    public static final int infoInvokeMethodCN = 69;
    public static final int infoRegistryShutdownCN = 70;
    public static final int infoStartSocketsCN = 71;
    public static final int infoUseEsapiCN = 72;
    public static final int messageHeaderCN = 73;
    public static final int msgBalTargetIOExCN = 74;
    public static final int msgDestCN = 75;
    public static final int msgEnabledCN = 76;
    public static final int msgInvalidConfigDataTypeCN = 77;
    public static final int msgLoadCN = 78;
    public static final int msgRegistryRedirUsageCN = 79;
    public static final int msgRegistryStandbyCN = 80;
    public static final int msgServerSocketBoundCN = 81;
    public static final int msgSvcNameCN = 82;
    public static final int msgTryagainCN = 83;
    public static final int msgWaitForDepSvcCN = 84;
    public static final int strAgentCN = 85;
    /**
     * Title of the list-apps page, appended after the strEPIMgmt prefix.
     */
    public static final int strAppListCN = 86;
    public static final int strApplicationCN = 87;
    public static final int strApplicationsCN = 88;
    public static final int strApplyCN = 89;
    public static final int strApplyAllCN = 90;
    public static final int strAppserverCN = 91;
    public static final int strAttribFailCN = 92;
    public static final int strAttribUpdCN = 93;
    public static final int strAttributesCN = 94;
    public static final int strBackCN = 95;
    public static final int strBalSvcsCN = 96;
    /**
     * Title of the balance-target page.
     */
    public static final int strBalTrgPageCN = 97;
    public static final int strBlankFieldCN = 98;
    public static final int strCloseCN = 99;
    public static final int strEPIAppListCN = 100;
    /**
     * Prefix of every page title built in HttpResponse, followed by " - " and the page's own
     * title.
     */
    public static final int strEPIMgmtCN = 101;
    public static final int strEpiSvcListCN = 102;
    public static final int strForceShutdownCN = 103;
    public static final int strGracefulShutdownCN = 104;
    public static final int strInvalidCharCN = 105;
    public static final int strInvalidNumCN = 106;
    public static final int strInvalidStringCN = 107;
    public static final int strInvokeCN = 108;
    /**
     * Title of the logging-on page.
     */
    public static final int strLoggingOnCN = 109;
    public static final int strLoginCN = 110;
    public static final int strLoginUserCN = 111;
    public static final int strLogoffCN = 112;
    /**
     * Title of the logged-off page; strLogonFailure titles the page shown when logon fails.
     */
    public static final int strLogonCN = 113;
    public static final int strLogonFailureCN = 114;
    public static final int strLogoutUserCN = 115;
    public static final int strNoRetValCN = 116;
    public static final int strNoValidApplyCN = 117;
    public static final int strNoattributesCN = 118;
    public static final int strNodeCN = 119;
    public static final int strNodeNameCN = 120;
    public static final int strNodesCN = 121;
    public static final int strNooperationsCN = 122;
    public static final int strOperFailCN = 123;
    public static final int strOperPerfmCN = 124;
    public static final int strOperationsCN = 125;
    public static final int strPasswordCN = 126;
    public static final int strRefreshCN = 127;
    public static final int strRetValCN = 128;
    public static final int strSecondsCN = 129;
    public static final int strServerNameCN = 130;
    public static final int strServiceCN = 131;
    public static final int strServicesCN = 132;
    public static final int strShutdownAppCN = 133;
    public static final int strStartupCN = 134;
    public static final int strSvcInitTimeCN = 135;
    /**
     * Title of the list-services page.
     */
    public static final int strSvcListCN = 136;
    /**
     * Shared title of the display, apply, apply-all and invoke pages.
     */
    public static final int strSvcPageCN = 137;
    public static final int strTimeoutCN = 138;
    public static final int strUsernameCN = 139;
    public static final int unknownHeaderCN = 140;
    public static final int unknownIPCN = 141;
    public static final int unknownUserCN = 142;
    public static final int verboseApmMgmtLogCN = 143;
    public static final int warningApmMgmtLogCN = 144;
    public static final int warningDuplicateMBeanMethodCN = 145;
    public static final int wrnBalSvcNotRunningCN = 146;
    public static final int wrnBpmAgentNotReadyCN = 147;
    public static final int wrnDelayedActivationCN = 148;
    public static final int wrnDeprecatedStatsAPICN = 149;
    public static final int wrnDupRegPermCN = 150;
    public static final int wrnFailedToStopSharedTimerCN = 151;
    public static final int wrnIgnoringStopServicesNotStartedCN = 152;
    public static final int wrnUnAuthSocketConnectCN = 153;

    /**
     * One entry per constant above, 154 in all, each at the index its constant holds; e.g.
     * expHttpInvParamValCN is 22 and values[22] is expHttpInvParamVal.
     */
    public static final String[] values = {
        "apmProp01", 
        "apmProp02", 
        "debugApmMgmtLog", 
        "dispLocalRegistryConnectionError", 
        "dispRemoteRegistryConnectionError", 
        "errBalTargetObjStm", 
        "errFailedSocketCreation", 
        "errHttpAccept", 
        "errHttpConn", 
        "errRegistryLogonFailed", 
        "errRegistryRedirSocket", 
        "errReqReply", 
        "errServicesFailed", 
        "expApmMgmtLog", 
        "expApplyAttr", 
        "expAttribValue", 
        "expBadAuthName", 
        "expCSRF", 
        "expConstructor", 
        "expCreateService", 
        "expErrorSendRequest", 
        "expErrorSendRequestDetailed", 
        "expHttpInvParamVal", 
        "expHttpParamNotSet", 
        "expHttpQInvVal", 
        "expHttpQMissingParam", 
        "expInfoReply", 
        "expInvAgent", 
        "expInvAgentId", 
        "expInvAppId", 
        "expInvSvcId", 
        "expInvUserPwd", 
        "expInvalidAuthData", 
        "expInvalidNumArgs", 
        "expInvalidUrl", 
        "expInvoc", 
        "expLBCreate", 
        "expMethodNotFound", 
        "expMissDepSvc", 
        "expNoAccessMethod", 
        "expNoAgentContext", 
        "expNoDispatcher", 
        "expNoRegistryConnections", 
        "expNoRegistrySvc", 
        "expNonSerializableReturn", 
        "expNotSerializable", 
        "expNotSupportedNonJmx", 
        "expNullArg", 
        "expNullReply", 
        "expParamValue", 
        "expSendRequest", 
        "expServiceConf", 
        "expServlet", 
        "expServletErr", 
        "expServletNull", 
        "expSessionShtdn", 
        "expSvcNotBal", 
        "expSvcNotFound", 
        "expTrappedIP", 
        "expUnsupportedOperation", 
        "expWaitTimeout", 
        "expWrongInvocSignature", 
        "fatalApmMgmtLog", 
        "infServAtrVal", 
        "infStartSvc", 
        "infStopSvc", 
        "infSvcConfig", 
        "infoApmMgmtLog", 
        "infoApplyAttribute", 
        "infoInvokeMethod", 
        "infoRegistryShutdown", 
        "infoStartSockets", 
        "infoUseEsapi", 
        "messageHeader", 
        "msgBalTargetIOEx", 
        "msgDest", 
        "msgEnabled", 
        "msgInvalidConfigDataType", 
        "msgLoad", 
        "msgRegistryRedirUsage", 
        "msgRegistryStandby", 
        "msgServerSocketBound", 
        "msgSvcName", 
        "msgTryagain", 
        "msgWaitForDepSvc", 
        "strAgent", 
        "strAppList", 
        "strApplication", 
        "strApplications", 
        "strApply", 
        "strApplyAll", 
        "strAppserver", 
        "strAttribFail", 
        "strAttribUpd", 
        "strAttributes", 
        "strBack", 
        "strBalSvcs", 
        "strBalTrgPage", 
        "strBlankField", 
        "strClose", 
        "strEPIAppList", 
        "strEPIMgmt", 
        "strEpiSvcList", 
        "strForceShutdown", 
        "strGracefulShutdown", 
        "strInvalidChar", 
        "strInvalidNum", 
        "strInvalidString", 
        "strInvoke", 
        "strLoggingOn", 
        "strLogin", 
        "strLoginUser", 
        "strLogoff", 
        "strLogon", 
        "strLogonFailure", 
        "strLogoutUser", 
        "strNoRetVal", 
        "strNoValidApply", 
        "strNoattributes", 
        "strNode", 
        "strNodeName", 
        "strNodes", 
        "strNooperations", 
        "strOperFail", 
        "strOperPerfm", 
        "strOperations", 
        "strPassword", 
        "strRefresh", 
        "strRetVal", 
        "strSeconds", 
        "strServerName", 
        "strService", 
        "strServices", 
        "strShutdownApp", 
        "strStartup", 
        "strSvcInitTime", 
        "strSvcList", 
        "strSvcPage", 
        "strTimeout", 
        "strUsername", 
        "unknownHeader", 
        "unknownIP", 
        "unknownUser", 
        "verboseApmMgmtLog", 
        "warningApmMgmtLog", 
        "warningDuplicateMBeanMethod", 
        "wrnBalSvcNotRunning", 
        "wrnBpmAgentNotReady", 
        "wrnDelayedActivation", 
        "wrnDeprecatedStatsAPI", 
        "wrnDupRegPerm", 
        "wrnFailedToStopSharedTimer", 
        "wrnIgnoringStopServicesNotStarted", 
        "wrnUnAuthSocketConnect"};

    public Msg(Locale locale) {
        super(Msg.class, locale);
    }
    /**
     * Returns the shared static array itself, so instances for every locale see the same names,
     * and a change to an entry is seen by all of them.
     */
    public String[] getContents() { return values; }
 }
