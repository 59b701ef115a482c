/*
 * Maps message keys to fixed integer indexes for the datamanager package's localized strings. The
 * values array lists each key, and every ...CN constant holds that key's position in the array.
 * Callers pass a CN constant, and LocalizedStringMap resolves it against the contents returned by
 * getContents() for the locale given at construction. The indexes only stay valid while each
 * constant equals its key's array position, which is why new keys are appended at the end.
 */
package mellano.epi.datamanager;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * This {@link LocalizedStringMap} follows the rules defined for creating
 * version tolerant (when table changes) localized messages.
 * The resource file that matches this class has string IDs sorted alphabetically, 
 * hence it can be changed without it affecting the use of the Messages API.
 * When updating string resources:
 * <ul>
 * <li>Modify this constant array, only by adding strings to the end of it.</li>  
 * <li>Modify resource file by inserting appropriate strings in any place in it.</li>  
 * </ul> 
 */
public class Msg extends LocalizedStringMap
{
   /**
    * Position in this array is the message index. For example values[58] is "expNotInit", matching
    * expNotInitCN = 58. Entries up to 127 happen to be alphabetical, but new keys must go after
    * the last entry and must not be inserted in order.
    */
   public final static String[] values =
   {
      "dmDAStatsBody", //0
      "dmIAStatsBody", //1
      "dmNRAStatsBody", //2
      "dmNRAsStatsBody", //3
      "dmRAStatsBody", //4
      "dmRAsStatsBody", //5
      "dmStatsHeader", //6
      "dmUAStatsBody", //7
      "errPagingQueryRead", //8
      "errPagingQueryWrite", //9
      "errQueryNoColumns", //10
      "errQueryNoFrom", //11
      "errQueryNoWhere", //12
      "expAlreadyInit", //13
      "expAtrValidFailed", //14
      "expCacheDeletedObject", //15
      "expCannotFindFreeTempMethod", //16
      "expCaught", //17
      "expClsNotFnd", //18
      "expCommitCallbackFailed", //19
      "expCommitFailed", //20
      "expCondSetNoMap", //21
      "expConnectionCloseFailed", //22
      "expDMapCalcCls", //23
      "expDMapCalcPK", //24
      "expDMapCls", //25
      "expDMapCreateTemp", //26
      "expDMapDir", //27
      "expDMapFindOrCreate", //28
      "expDMapInvForConstraint", //29
      "expDMapInvPKMap", //30
      "expDMapInvalidOpp", //31
      "expDMapNotExistForConstraint", //32
      "expDSTInvForConstraint", //33
      "expDataMapService", //34
      "expDataStoreInvalidArg", //35
      "expDefValFailed", //36
      "expFailedToFreeTempLOB", //37
      "expIncosistentXAStatus", //38
      "expIncrAtrCorrel", //39
      "expIncrAtrMisMatch", //40
      "expIncrDstMultiMap", //41
      "expIncrInvArgArr", //42
      "expIncrInvDMap", //43
      "expInvArg", //44
      "expInvArgs", //45
      "expInvNQAtrsPar", //46
      "expInvOrEmptyArg", //47
      "expInvSvcName", //48
      "expInvalidDMClass", //49
      "expMoreThanOnePKMap", //50
      "expNoAtrsMapped", //51
      "expNoConnStore", //52
      "expNoMapsForExpr", //53
      "expNoObjInAllStores", //54
      "expNoObjInStore", //55
      "expNoSuchVMMethod", //56
      "expNotExist", //57
      "expNotInit", //58
      "expNotPersistent", //59
      "expObjPkNotUnique", //60
      "expObjValidFailed", //61
      "expObjectCreateFailed", //62
      "expObjectExists", //63
      "expObtainDeadlock", //64
      "expOutOfScopeDTP", //65
      "expPageCondFailed", //66
      "expPageNumFailed", //67
      "expPageSizeFailed", //68
      "expPerSessionStart", //69
      "expPersistentSort", //70
      "expProblemAccessingBlob", //71
      "expProblemAccessingClob", //72
      "expProblemReadingBlobData", //73
      "expProblemReadingClobData", //74
      "expRDMapInvUse", //75
      "expRDMapWithNormVMap", //76
      "expReadAfterIncr", //77
      "expRethrow", //78
      "expSetInstanceFactory", //79
      "expSetValueMapApplier", //80
      "expStartNotAllowedWoXAinCMT", //81
      "expStartOnJ2EERollback", //82
      "expStartOnRollback", //83
      "expTransactionStart", //84
      "expUncommitedXATransaction", //85
      "expUpdateAfterIncr", //86
      "expVMapDir", //87
      "expVMapWrongType", //88
      "expValidError", //89
      "expXABeginFailed", //90
      "expXACommitFailed", //91
      "expXAFailed", //92
      "expXAGetFailed", //93
      "expXAIllegalState", //94
      "expXAIllegalStateForRollback", //95
      "expXAPersist", //96
      "expXARollbackFailed", //97
      "expXARollbackOnly", //98
      "expXmlFailure", //99
      "infLoadTime", //100
      "msgBuildStringRepresentingEpiTransactionFailure", //101
      "objectResolverError", //102
      "queryConfInfo", //103
      "warningDeadlock", //104
      "warningDeadlockEntry", //105
      "warningInvalidDataMap", //106
      "warningUncommitedOM", //107
      "wrnFailedToDumpTransaction", //108
      "wrnFailedToValidateXml", //109
      "wrnIncrObjNotUpdated", //110
      "wrnParserNotConfigured", //111
      "wrnParsingXmlFailed", //112
      "xa1PCStatsBody", //113
      "xa2PCStatsBody", //114
      "xaCMTStatsBody", //115
      "xaCommitTmStatsBody", //116
      "xaDBTmStatsBody", //117
      "xaDelStatsBody", //118
      "xaDurationTmStatsBody", //119
      "xaNestedStatsBody", //120
      "xaNewStatsBody", //121
      "xaOMMStatsHeader", //122
      "xaOMStatsBody", //123
      "xaStatsLen", //124
      "xaSummaryStatsHeader", //125
      "xaTimeStatsHeader", //126
      "xaUpdStatsBody" //127
   };

   /**
    * Built from the same package name as pkgName; the two strings must agree if either changes.
    */
   public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.datamanager");
   public static final String pkgName = "mellano.epi.datamanager";
   
   /**
    * Each constant below must equal the index of its key in values. Adding a key at the end means
    * adding a constant with the next number, 128.
    */
   public static final int dmDAStatsBodyCN = 0; 
   public static final int dmIAStatsBodyCN = 1; 
   public static final int dmNRAStatsBodyCN = 2; 
   public static final int dmNRAsStatsBodyCN = 3; 
   public static final int dmRAStatsBodyCN = 4; 
   public static final int dmRAsStatsBodyCN = 5; 
   public static final int dmStatsHeaderCN = 6; 
   public static final int dmUAStatsBodyCN = 7; 
   public static final int errPagingQueryReadCN = 8; 
   public static final int errPagingQueryWriteCN = 9; 
   public static final int errQueryNoColumnsCN = 10; 
   public static final int errQueryNoFromCN = 11; 
   public static final int errQueryNoWhereCN = 12; 
   /**
    * Exception message keys run from 13 through 99.
    */
   public static final int expAlreadyInitCN = 13; 
   public static final int expAtrValidFailedCN = 14; 
   public static final int expCacheDeletedObjectCN = 15; 
   public static final int expCannotFindFreeTempMethodCN = 16; 
   public static final int expCaughtCN = 17; 
   public static final int expClsNotFndCN = 18; 
   public static final int expCommitCallbackFailedCN = 19; 
   public static final int expCommitFailedCN = 20; 
   public static final int expCondSetNoMapCN = 21; 
   public static final int expConnectionCloseFailedCN = 22; 
   public static final int expDMapCalcClsCN = 23; 
   public static final int expDMapCalcPKCN = 24; 
   public static final int expDMapClsCN = 25; 
   public static final int expDMapCreateTempCN = 26; 
   public static final int expDMapDirCN = 27; 
   public static final int expDMapFindOrCreateCN = 28; 
   public static final int expDMapInvForConstraintCN = 29; 
   public static final int expDMapInvPKMapCN = 30; 
   public static final int expDMapInvalidOppCN = 31; 
   public static final int expDMapNotExistForConstraintCN = 32; 
   public static final int expDSTInvForConstraintCN = 33; 
   public static final int expDataMapServiceCN = 34; 
   public static final int expDataStoreInvalidArgCN = 35; 
   public static final int expDefValFailedCN = 36; 
   public static final int expFailedToFreeTempLOBCN = 37; 
   public static final int expIncosistentXAStatusCN = 38; 
   public static final int expIncrAtrCorrelCN = 39; 
   public static final int expIncrAtrMisMatchCN = 40; 
   public static final int expIncrDstMultiMapCN = 41; 
   public static final int expIncrInvArgArrCN = 42; 
   public static final int expIncrInvDMapCN = 43; 
   public static final int expInvArgCN = 44; 
   public static final int expInvArgsCN = 45; 
   public static final int expInvNQAtrsParCN = 46; 
   public static final int expInvOrEmptyArgCN = 47; 
   public static final int expInvSvcNameCN = 48; 
   public static final int expInvalidDMClassCN = 49; 
   public static final int expMoreThanOnePKMapCN = 50; 
   public static final int expNoAtrsMappedCN = 51; 
   public static final int expNoConnStoreCN = 52; 
   public static final int expNoMapsForExprCN = 53; 
   public static final int expNoObjInAllStoresCN = 54; 
   public static final int expNoObjInStoreCN = 55; 
   public static final int expNoSuchVMMethodCN = 56; 
   public static final int expNotExistCN = 57; 
   public static final int expNotInitCN = 58; 
   public static final int expNotPersistentCN = 59; 
   public static final int expObjPkNotUniqueCN = 60; 
   public static final int expObjValidFailedCN = 61; 
   public static final int expObjectCreateFailedCN = 62; 
   public static final int expObjectExistsCN = 63; 
   public static final int expObtainDeadlockCN = 64; 
   public static final int expOutOfScopeDTPCN = 65; 
   public static final int expPageCondFailedCN = 66; 
   public static final int expPageNumFailedCN = 67; 
   public static final int expPageSizeFailedCN = 68; 
   public static final int expPerSessionStartCN = 69; 
   public static final int expPersistentSortCN = 70; 
   public static final int expProblemAccessingBlobCN = 71; 
   public static final int expProblemAccessingClobCN = 72; 
   public static final int expProblemReadingBlobDataCN = 73; 
   public static final int expProblemReadingClobDataCN = 74; 
   public static final int expRDMapInvUseCN = 75; 
   public static final int expRDMapWithNormVMapCN = 76; 
   public static final int expReadAfterIncrCN = 77; 
   public static final int expRethrowCN = 78; 
   public static final int expSetInstanceFactoryCN = 79; 
   public static final int expSetValueMapApplierCN = 80; 
   public static final int expStartNotAllowedWoXAinCMTCN = 81; 
   public static final int expStartOnJ2EERollbackCN = 82; 
   public static final int expStartOnRollbackCN = 83; 
   public static final int expTransactionStartCN = 84; 
   public static final int expUncommitedXATransactionCN = 85; 
   public static final int expUpdateAfterIncrCN = 86; 
   public static final int expVMapDirCN = 87; 
   public static final int expVMapWrongTypeCN = 88; 
   public static final int expValidErrorCN = 89; 
   public static final int expXABeginFailedCN = 90; 
   public static final int expXACommitFailedCN = 91; 
   public static final int expXAFailedCN = 92; 
   public static final int expXAGetFailedCN = 93; 
   public static final int expXAIllegalStateCN = 94; 
   public static final int expXAIllegalStateForRollbackCN = 95; 
   public static final int expXAPersistCN = 96; 
   public static final int expXARollbackFailedCN = 97; 
   public static final int expXARollbackOnlyCN = 98; 
   public static final int expXmlFailureCN = 99; 
   /**
    * Keys from 100 to 112 mix info, message, query and warning strings.
    */
   public static final int infLoadTimeCN = 100; 
   public static final int msgBuildStringRepresentingEpiTransactionFailureCN = 101; 
   public static final int objectResolverErrorCN = 102; 
   public static final int queryConfInfoCN = 103; 
   public static final int warningDeadlockCN = 104; 
   public static final int warningDeadlockEntryCN = 105; 
   public static final int warningInvalidDataMapCN = 106; 
   public static final int warningUncommitedOMCN = 107; 
   public static final int wrnFailedToDumpTransactionCN = 108; 
   public static final int wrnFailedToValidateXmlCN = 109; 
   public static final int wrnIncrObjNotUpdatedCN = 110; 
   public static final int wrnParserNotConfiguredCN = 111; 
   public static final int wrnParsingXmlFailedCN = 112; 
   /**
    * Transaction statistics keys take indexes 113 through 127; xaUpdStatsBodyCN is currently the
    * last index.
    */
   public static final int xa1PCStatsBodyCN = 113; 
   public static final int xa2PCStatsBodyCN = 114; 
   public static final int xaCMTStatsBodyCN = 115; 
   public static final int xaCommitTmStatsBodyCN = 116; 
   public static final int xaDBTmStatsBodyCN = 117; 
   public static final int xaDelStatsBodyCN = 118; 
   public static final int xaDurationTmStatsBodyCN = 119; 
   public static final int xaNestedStatsBodyCN = 120; 
   public static final int xaNewStatsBodyCN = 121; 
   public static final int xaOMMStatsHeaderCN = 122; 
   public static final int xaOMStatsBodyCN = 123; 
   public static final int xaStatsLenCN = 124; 
   public static final int xaSummaryStatsHeaderCN = 125; 
   public static final int xaTimeStatsHeaderCN = 126; 
   public static final int xaUpdStatsBodyCN = 127; 

   /**
    * Creates the message map for the given locale.
    */
   public Msg( Locale locale )
   {
       // Passes this class and the locale to the base map, which obtains the key list from
       // getContents().
       super( Msg.class, locale );
   }

   /**
    * returns the string values of localized messages, in the same
    * order as they were defined previously.
    */
   public String[] getContents()
   {
       // Returns the shared static array itself, so any change to an element is seen by every Msg
       // instance.
       return values;
   }
}
