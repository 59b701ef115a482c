/*
 * Maps each message key of this package to an int index: every constant ending in CN is the
 * position of its key name in values, so expEjbHomeFailCN is 10 and values[10] is
 * "expEjbHomeFail". Callers pass these constants to def.get, sometimes with arguments, and may
 * nest one lookup as the argument of another, as initConfig does with strProxyJndiCN inside
 * expMissConfigDataCN.
 */
package mellano.epi.appserver;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * Message keys of the mellano.epi.appserver package.
 */
public class Msg extends LocalizedStringMap {

	/**
	 * Shared lookup called as Msg.def.get(key, args...) across the package; it is built from the
	 * same package name as pkgName, so the two must change together.
	 */
	public static final DynamicLocalMsg def  = new DynamicLocalMsg("mellano.epi.appserver");

	/**
	 * Locale-specific instance; the key table itself is the static values array and does not vary
	 * by locale.
	 */
	public Msg (Locale locale) {
		super(Msg.class, locale);
	}

	/**
	 * Returns the static values array itself, the same array for every locale.
	 */
	public String[] getContents() {
		return values;
	}

	public static final String pkgName = "mellano.epi.appserver";

	/**
	 * Indexes run from 0 to 50 without gaps, in the alphabetical order of the key names; to keep
	 * both orders, a key added in the middle shifts every later constant by one, and its name must
	 * go in at the same position in values.
	 */
	public static final int dbgCantSuppressStuckCheckCN=0;
	public static final int dbgJaasLogonCompletedCN=1;
	public static final int errCannotFindMBeanCN=2;
	public static final int errShutdownCN=3;
	public static final int expBadClientLoginFactoryClassCN=4;
	public static final int expClientConnNotFoundCN=5;
	public static final int expClientLogonFailedCN=6;
	public static final int expClientRegisterFailCN=7;
	public static final int expCreateClientConnCN=8;
	public static final int expDeployNameNotSetCN=9;
	public static final int expEjbHomeFailCN=10;
	public static final int expExceptionDuringRunnableCN=11;
	public static final int expFailedToAccessBeanCN=12;
	public static final int expFailedToAccessJndiCN=13;
	public static final int expFailedToRunJobCN=14;
	public static final int expImmutableArgCN=15;
	public static final int expInvalidArgCN=16;
	public static final int expIsActiveXAFailedCN=17;
	public static final int expJndiClassNotFoundCN=18;
	public static final int expJndiContextFailCN=19;
	public static final int expLoginContextFailCN=20;
	public static final int expLoginFailCN=21;
	/**
	 * Takes one argument, which in initConfig is one of the str keys below, already resolved
	 * through def.get.
	 */
	public static final int expMissConfigDataCN=22;
	public static final int expMissDataCN=23;
	public static final int expMissParamCN=24;
	public static final int expNoAsyncBeanCN=25;
	public static final int expNoEJBCallCN=26;
	public static final int expNoWorkMgrCN=27;
	public static final int expNotLoggedInCN=28;
	public static final int expNullArgCN=29;
	public static final int expProblemUsingClientConnCN=30;
	public static final int expRegisterSynchronizationFailedCN=31;
	public static final int expUnRegisterSynchronizationFailedCN=32;
	public static final int expWmLookupCN=33;
	public static final int expWorkRejectedCN=34;
	public static final int infoErrorReloginCN=35;
	public static final int msgClientConnectionDescCN=36;
	public static final int staUsingHomeConnectionCN=37;
	public static final int staUsingJndiConnectionCN=38;
	public static final int staUsingUrlConnectionCN=39;
	/**
	 * In initConfig these four str keys are resolved and passed as the argument of
	 * expMissConfigDataCN rather than used as messages of their own.
	 */
	public static final int strJndiFactoryCN=40;
	public static final int strJndiUrlCN=41;
	public static final int strLoginFactoryCN=42;
	public static final int strProxyJndiCN=43;
	public static final int strUnknownHostCN=44;
	public static final int strUnrecCallbackCN=45;
	public static final int warningNoEJBCallCN=46;
	public static final int wrnCantSuppressStuckCheckCN=47;
	public static final int wrnMisconfiguredWorkManagerCN=48;
	public static final int wrnSameWorkItemEncounteredTwiceCN=49;
	public static final int wrnShutdownCN=50;
	/**
	 * Each entry's position must equal the constant of the same name plus CN, e.g. values[22] is
	 * "expMissConfigData"; the comma after the last entry is legal in a Java array initializer.
	 */
	public static final String values[] = {
		"dbgCantSuppressStuckCheck", 		//0
		"dbgJaasLogonCompleted", 		//1
		"errCannotFindMBean", 		//2
		"errShutdown", 		//3
		"expBadClientLoginFactoryClass", 		//4
		"expClientConnNotFound", 		//5
		"expClientLogonFailed", 		//6
		"expClientRegisterFail", 		//7
		"expCreateClientConn", 		//8
		"expDeployNameNotSet", 		//9
		"expEjbHomeFail", 		//10
		"expExceptionDuringRunnable", 		//11
		"expFailedToAccessBean", 		//12
		"expFailedToAccessJndi", 		//13
		"expFailedToRunJob", 		//14
		"expImmutableArg", 		//15
		"expInvalidArg", 		//16
		"expIsActiveXAFailed", 		//17
		"expJndiClassNotFound", 		//18
		"expJndiContextFail", 		//19
		"expLoginContextFail", 		//20
		"expLoginFail", 		//21
		"expMissConfigData", 		//22
		"expMissData", 		//23
		"expMissParam", 		//24
		"expNoAsyncBean", 		//25
		"expNoEJBCall", 		//26
		"expNoWorkMgr", 		//27
		"expNotLoggedIn", 		//28
		"expNullArg", 		//29
		"expProblemUsingClientConn", 		//30
		"expRegisterSynchronizationFailed", 		//31
		"expUnRegisterSynchronizationFailed", 		//32
		"expWmLookup", 		//33
		"expWorkRejected", 		//34
		"infoErrorRelogin", 		//35
		"msgClientConnectionDesc", 		//36
		"staUsingHomeConnection", 		//37
		"staUsingJndiConnection", 		//38
		"staUsingUrlConnection", 		//39
		"strJndiFactory", 		//40
		"strJndiUrl", 		//41
		"strLoginFactory", 		//42
		"strProxyJndi", 		//43
		"strUnknownHost", 		//44
		"strUnrecCallback", 		//45
		"warningNoEJBCall", 		//46
		"wrnCantSuppressStuckCheck", 		//47
		"wrnMisconfiguredWorkManager", 		//48
		"wrnSameWorkItemEncounteredTwice", 		//49
		"wrnShutdown", 		//50
	};
}
