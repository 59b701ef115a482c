/*
 * Maps each message key name to a fixed integer index, so code can refer to a localized string by
 * constant instead of by string literal. The values array lists the key names in index order, and
 * each CN constant is the position of its key there; for example, expNullArgCN is 46 and
 * values[46] is "expNullArg". An instance is built for one locale and exposes the same shared key
 * array through getContents. The static def holds a DynamicLocalMsg built only from the package
 * name.
 */
package mellano.epi.util;

import java.util.Locale;

public class Msg extends LocalizedStringMap {
    /**
     * Passes this class and the requested locale to LocalizedStringMap; the key list is the static
     * values array, so it is the same for every locale.
     */
    public Msg(Locale loc) {
        super( Msg.class, loc );
    }

    /**
     * Returns the static values array itself rather than a copy, so every instance and every
     * locale share it; writing into the returned array changes the key seen at that index for all
     * callers.
     */
    public String[] getContents() {
        return values;
    }


    /**
     * Must equal the package declared above; Outcome.toString(Locale) uses the same literal when
     * it looks up its own keys, so renaming the package means updating both.
     */
    public static final String pkgName = "mellano.epi.util";

    /**
     * Shared lookup object, built from pkgName once at class load; unlike the constructor, it is
     * given no locale.
     */
    public static final DynamicLocalMsg
        def = new DynamicLocalMsg( pkgName );

    // Each constant is the index of its key in values.
    public static final int encryptionSeedCN = 0;
    
    /**
     * The constants run from 0 to 67 without gaps, matching the 68 entries of values. Inserting a
     * key anywhere but the end shifts every later entry, so each following constant must be raised
     * by one to keep values[errConversionCN] equal to "errConversion".
     */
    public static final int errConversionCN = 1;
    
    public static final int errDoNotUseComtemplatetCN = 2;
    
    public static final int errExtractIdCN = 3;
    
    public static final int errFailedToFindBuildPropCN = 4;
    
    public static final int errFailedToFindPropFileCN = 5;
    
    public static final int errFailedToFindVersionInfoCN = 6;
    
    public static final int errLocalStrMapReflectCN = 7;
    
    public static final int errLongIpAddressCN = 8;
    
    public static final int errLongTcpPortCN = 9;
    
    public static final int errNameConvertFileCN = 10;
    
    public static final int errNoIpAddressCN = 11;
    
    public static final int errNoProcessIdCN = 12;
    
    public static final int errProcessConverterCN = 13;
    
    public static final int errServerStatsLoggingFailedCN = 14;
    
    public static final int errUnableToDecryptValueCN = 15;
    
    public static final int expBadBeanPropCN = 16;
    
    public static final int expBadClassTypeCN = 17;
    
    public static final int expBadDerIdCN = 18;
    
    public static final int expBadDerIdOffsetCN = 19;
    
    public static final int expBadGideIdCN = 20;
    
    public static final int expBeanMapObjNotInClassCN = 21;
    
    public static final int expCantMakeBeanMapFactoryCN = 22;
    
    public static final int expDecryptFailedCN = 23;
    
    public static final int expEncryptFailedCN = 24;
    
    public static final int expEncryptInitCN = 25;
    
    public static final int expFailedToDeserializeExceptionCN = 26;
    
    public static final int expFailedToParseVersionInfoCN = 27;
    
    public static final int expForShowingAStackTraceCN = 28;
    
    public static final int expGuessesMustBeNonNegativeCN = 29;
    
    public static final int expIllegalLoadFactorCN = 30;
    
    public static final int expImmutableArgCN = 31;
    
    public static final int expImmutableDateCN = 32;
    
    public static final int expInitFailedCN = 33;
    
    public static final int expInitialGuessOutOfRangeCN = 34;
    
    public static final int expInvInstCollCN = 35;
    
    public static final int expInvInstTypeCN = 36;
    
    public static final int expInvalidRegexpCN = 37;
    
    public static final int expInvalidRemoveCN = 38;
    
    public static final int expInvalidSeedCN = 39;
    
    public static final int expInvalidVersionFormatCN = 40;
    
    public static final int expIoExceptionDuringSerializationCN = 41;
    
    public static final int expMinLargerThanMaxCN = 42;
    
    public static final int expNoParamCN = 43;
    
    public static final int expNoTimeCN = 44;
    
    public static final int expNotClarifyModeCN = 45;
    
    public static final int expNullArgCN = 46;
    
    public static final int expNullNamedArgumentCN = 47;
    
    public static final int expOperationFailedCN = 48;
    
    public static final int expPositiveGuessLimitRequiredCN = 49;
    
    public static final int expRmOnBeanMapCN = 50;
    
    public static final int expServerStatsLogDirMissingCN = 51;
    
    public static final int expUnableToParseMajorMinorVersionCN = 52;
    
    public static final int infoASMNotEnabledCN = 53;
    
    public static final int msgDecodedUniqueHeaderCN = 54;
    
    public static final int msgServerStatsInitedCN = 55;
    
    public static final int msgServerStatsInited2CN = 56;
    
    public static final int msgServerStatsNACN = 57;
    
    public static final int msgStdoutCN = 58;
    
    public static final int processConverterUsageCN = 59;
    
    public static final int processingCN = 60;
    
    public static final int processingDoneCN = 61;
    
    public static final int resourceCloseFailedCN = 62;
    
    public static final int serviceStatisticsCN = 63;
    
    public static final int serviceStatisticsEntryCN = 64;
    
    public static final int wrnReleasingDbCN = 65;
    
    public static final int wrnSharedTimerWasCancelledCN = 66;
    
    public static final int wrnUnofficialApmClassInUseCN = 67;
    
    /**
     * Key names in index order. Its length must stay one more than the highest constant: here 68
     * entries for wrnUnofficialApmClassInUseCN = 67. A missing entry makes that constant index
     * past the end and throw ArrayIndexOutOfBoundsException.
     */
    public static final String [] values = { "encryptionSeed", "errConversion", "errDoNotUseComtemplatet", "errExtractId", "errFailedToFindBuildProp", "errFailedToFindPropFile", "errFailedToFindVersionInfo", "errLocalStrMapReflect", "errLongIpAddress", "errLongTcpPort", "errNameConvertFile", "errNoIpAddress", "errNoProcessId", "errProcessConverter", "errServerStatsLoggingFailed", "errUnableToDecryptValue", "expBadBeanProp", "expBadClassType", "expBadDerId", "expBadDerIdOffset", "expBadGideId", "expBeanMapObjNotInClass", "expCantMakeBeanMapFactory", "expDecryptFailed", "expEncryptFailed", "expEncryptInit", "expFailedToDeserializeException", "expFailedToParseVersionInfo", "expForShowingAStackTrace", "expGuessesMustBeNonNegative", "expIllegalLoadFactor", "expImmutableArg", "expImmutableDate", "expInitFailed", "expInitialGuessOutOfRange", "expInvInstColl", "expInvInstType", "expInvalidRegexp", "expInvalidRemove", "expInvalidSeed", "expInvalidVersionFormat", "expIoExceptionDuringSerialization", "expMinLargerThanMax", "expNoParam", "expNoTime", "expNotClarifyMode", "expNullArg", "expNullNamedArgument", "expOperationFailed", "expPositiveGuessLimitRequired", "expRmOnBeanMap", "expServerStatsLogDirMissing", "expUnableToParseMajorMinorVersion", "infoASMNotEnabled", "msgDecodedUniqueHeader", "msgServerStatsInited", "msgServerStatsInited2", "msgServerStatsNA", "msgStdout", "processConverterUsage", "processing", "processingDone", "resourceCloseFailed", "serviceStatistics", "serviceStatisticsEntry", "wrnReleasingDb", "wrnSharedTimerWasCancelled", "wrnUnofficialApmClassInUse" };
}
