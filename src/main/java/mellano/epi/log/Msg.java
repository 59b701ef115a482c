/*
 * Holds the message keys for this package's localized text: the values array lists the keys in
 * alphabetical order, and each int constant below is the position of one key in that array. Code
 * elsewhere passes these constants to the shared def object together with any arguments, as in
 * Msg.def.get(Msg.expNullArgCN, "thisBuf"), to obtain message text. getContents hands the key
 * array to the LocalizedStringMap machinery.
 */
package mellano.epi.log;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * Message keys of the mellano.epi.log package.
 */
public class Msg extends LocalizedStringMap {

    /**
      * get a Msg object for the appropriate Locale.
      */
    public Msg(Locale locale) {
        // Passes this class and the requested locale to LocalizedStringMap, which does the
        // per-locale lookup.
        super(Msg.class, locale);
    }
    /**
     * holds the message keys; the constants below are indices into this array.
      */
    public static final String values[]= {
        "argumentNum",
        "errFormatFailed",
        "errLoggerThrewException",
        "exception",
        "expBadData",
        "expBadFile",
        "expBadForcedLogData",
        "expBadForcedLoggingExpr",
        "expConfMissingAtr",
        "expImmutableArg",
        "expLogException",
        "expLogExceptionMissingLogManagerFactory",
        "expNoMgr",
        "expNullArg",
        "infConfAtrVal",
        "msec",
        "msgAutomaticExceptionLogging",
        "msgBadConfigDefaultLevel",
        "msgBadConfigExpOpt",
        "msgBadConfigLevel",
        "msgBadFormatterClass",
        "msgBadLoggerClass",
        "msgDefLogMgr",
        "msgDoneRepeatingLostLogMessages",
        "msgInvalidConfigDataType",
        "msgMessagesRoutedToCrmLog",
        "msgMissConfigData",
        "msgPerformance",
        "msgRepeatingLostLogMessages",
        "msgUseDefaultLogger",
        "msgWrongFormatterClass",
        "msgWrongLoggerClass",
        "noDesc",
        "returnVal",
        "strDefLogMgr",
        "strDefault",
        "strLogFormatter",
        "strLogLevel",
        "strLogName",
        "strLogger",
        "strStackTrace",
        "target",
        "toStringFailed",
        "took",
        "wrnFailedToDumpLostMessages",
        "wrnNoMatchForForcedLogging",
    };
    /**
     * return the values.
      */
    public String[] getContents() {
        // Returns the shared static array itself rather than a copy, so any change to an element
        // would alter the keys seen by every caller.
        return values;
    }
    /**
     * a static dynamic object for passing arguments.
      */
    public static final DynamicLocalMsg def =new DynamicLocalMsg(Msg.pkgName);
    /**
     * The package name.
      */
    public static final String pkgName ="mellano.epi.log";
    /**
     * Each constant must equal the index of its key in values; for example, expImmutableArgCN is 9
     * because "expImmutableArg" is the tenth entry. Inserting a key anywhere but the end shifts
     * every later key, so all later constants must be renumbered to match.
     */
    public static final int argumentNumCN=0;
    public static final int errFormatFailedCN=1;
    public static final int errLoggerThrewExceptionCN=2;
    public static final int exceptionCN=3;
    public static final int expBadDataCN=4;
    public static final int expBadFileCN=5;
    public static final int expBadForcedLogDataCN=6;
    public static final int expBadForcedLoggingExprCN=7;
    public static final int expConfMissingAtrCN=8;
    /**
     * Used by LogManagerFactory when a LogManager is set after an official set has already
     * happened.
     */
    public static final int expImmutableArgCN=9;
    public static final int expLogExceptionCN=10;
    public static final int expLogExceptionMissingLogManagerFactoryCN=11;
    public static final int expNoMgrCN=12;
    /**
     * Used for null-argument errors, such as a null buffer passed to PerformanceFormatter.format.
     */
    public static final int expNullArgCN=13;
    public static final int infConfAtrValCN=14;
    public static final int msecCN=15;
    public static final int msgAutomaticExceptionLoggingCN=16;
    public static final int msgBadConfigDefaultLevelCN=17;
    public static final int msgBadConfigExpOptCN=18;
    public static final int msgBadConfigLevelCN=19;
    public static final int msgBadFormatterClassCN=20;
    public static final int msgBadLoggerClassCN=21;
    /**
     * Supplies the description of the default LogManager that LogManagerFactory builds by
     * reflection.
     */
    public static final int msgDefLogMgrCN=22;
    public static final int msgDoneRepeatingLostLogMessagesCN=23;
    public static final int msgInvalidConfigDataTypeCN=24;
    public static final int msgMessagesRoutedToCrmLogCN=25;
    public static final int msgMissConfigDataCN=26;
    public static final int msgPerformanceCN=27;
    public static final int msgRepeatingLostLogMessagesCN=28;
    public static final int msgUseDefaultLoggerCN=29;
    public static final int msgWrongFormatterClassCN=30;
    public static final int msgWrongLoggerClassCN=31;
    public static final int noDescCN=32;
    public static final int returnValCN=33;
    /**
     * Supplies the name of that default LogManager.
     */
    public static final int strDefLogMgrCN=34;
    public static final int strDefaultCN=35;
    public static final int strLogFormatterCN=36;
    public static final int strLogLevelCN=37;
    public static final int strLogNameCN=38;
    public static final int strLoggerCN=39;
    public static final int strStackTraceCN=40;
    public static final int targetCN=41;
    public static final int toStringFailedCN=42;
    public static final int tookCN=43;
    public static final int wrnFailedToDumpLostMessagesCN=44;
    /**
     * 45 is the last valid index because values holds 46 keys, numbered 0 to 45.
     */
    public static final int wrnNoMatchForForcedLoggingCN=45;
}
