package mellano.epi.expression;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/** Messages for package mellano.epi.expression
 * A localized message set with:
	parameterized messages
	unique string keys.
 */
public class Msg extends LocalizedStringMap {

	/** An instance of this message set created in the
	 *  default locale of the machine on which the JVM is running. */
	public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.expression");

	/**
	 * Each CN constant is the index of its key in values, so values[errEvalCN] is "errEval". Add,
	 * remove or reorder keys in both lists together, or the numbers point at the wrong message.
	 */
	public static final int detailedErrCompileCN = 0;
	public static final int detailedErrEvalCN = 1;
	public static final int errCompileCN = 2;
	public static final int errContextLengthMismatchCN = 3;
	public static final int errEvalCN = 4;
	public static final int errInvalidArgCN = 5;
	public static final int errInvalidClsCN = 6;
	public static final int errNoContextClassCN = 7;
	public static final int errorCachedFailedExprCN = 8;
	public static final int errorNotCachedFailedExprCN = 9;
	public static final int expCachedFailureCN = 10;
	public static final int expUnexpectedProblemCN = 11;
	public static final int infoDisableCacheForInvalidExprCN = 12;
	public static final int msgCacheIsDisabledCN = 13;
	public static final int msgCacheIsEnabledViaConfigCN = 14;
	public static final int msgCacheLineCN = 15;
	public static final int msgFailureCN = 16;
	public static final int msgOkCN = 17;
	public static final int wrnIgnoringConfigCacheSettingCN = 18;
	/** An array of the contents of the property file */
	public static final String[] values = {"detailedErrCompile","detailedErrEval","errCompile","errContextLengthMismatch","errEval","errInvalidArg","errInvalidCls","errNoContextClass","errorCachedFailedExpr","errorNotCachedFailedExpr","expCachedFailure","expUnexpectedProblem","infoDisableCacheForInvalidExpr","msgCacheIsDisabled","msgCacheIsEnabledViaConfig","msgCacheLine","msgFailure","msgOk","wrnIgnoringConfigCacheSetting"};

	/**
	 * Same package name as the one given to def, so both look up the same message set.
	 */
	public static final String pkgName = "mellano.epi.expression";
	public Msg(Locale l) {
		super(Msg.class,l);
	}
	@Override
	public String[] getContents() {
		// Returns the shared static array itself.
		return values;
	}

}
