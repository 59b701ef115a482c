/*
 * Supplies the message keys for this package's localized text. Each int constant is the index of
 * its key in values, which getContents returns. Callers pass a constant to the shared def
 * instance, as MethodAttribute does with expReadOnlyCN. The keys are in alphabetical order, and
 * each constant equals the position of the same-named key. Adding a key therefore means inserting
 * it in order and renumbering every later constant.
 */
package mellano.epi.reflect;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap
{
  /**
   * Shared DynamicLocalMsg created for the package name. Exception paths build their text with
   * def.get and one of the constants below, optionally followed by an argument, as
   * ObjectCacheDelegator does with the cache class.
   */
  public static final DynamicLocalMsg def =
    new DynamicLocalMsg("mellano.epi.reflect");

  /**
   * Holds the same package name string that is given to def.
   */
  public static final String pkgName = "mellano.epi.reflect";

  /**
   * Locale-specific instance that passes its own class and the locale to the base map.
   */
  public Msg(Locale locale)
  {
    super(Msg.class,locale);
  }

  @Override
  public String[] getContents()
  {
    // Returns the static values array itself, so every Msg instance, whatever its locale, reports
    // the same 74 keys.
    return values;
  }

  /**
   * The index constants run from 0 to 73 with no gaps, matching the 74 entries of values; for
   * example, expReadOnlyCN is 48 and values[48] is "expReadOnly".
   */
  public static final int cachedClassInfoHeaderCN = 0;
  public static final int cachedClassInfoRowCN = 1;
  public static final int cellLengthCN = 2;
  public static final int classCacheStatHeaderCN = 3;
  public static final int classCacheStatRowCN = 4;
  public static final int classInCacheHeaderCN = 5;
  public static final int errClassIdForXACN = 6;
  public static final int errConcurrentModificationDuringAtrCopyCN = 7;
  public static final int errInvalidNullObjToCopyFromCN = 8;
  public static final int errInvalidObjToCopyFromCN = 9;
  public static final int errMethodNotSupportedByNonTransactionalClassCN = 10;
  public static final int errObjInvalidationCN = 11;
  public static final int errObjRefreshCN = 12;
  public static final int errReadOnlyExceptionDuringAtrCopyCN = 13;
  public static final int errReadOnlyMacroLockCN = 14;
  public static final int expBadAccessExceptionCN = 15;
  /**
   * Used by MethodAttribute.setEnum when an enum's valueOf returns null.
   */
  public static final int expBadEnumCN = 16;
  public static final int expCannotLockCN = 17;
  public static final int expCannotUnlockCN = 18;
  public static final int expClassAlreadyRegCN = 19;
  public static final int expClsLoadFailedCN = 20;
  public static final int expCouldNotFindCN = 21;
  public static final int expDelWoTranCN = 22;
  public static final int expDuplicateAttrCN = 23;
  public static final int expFailedToDetermineConstraintCN = 24;
  public static final int expFamilyMissingClassCN = 25;
  public static final int expFamilyNoIteratorIfaceCN = 26;
  public static final int expFamilyPropsBadCN = 27;
  public static final int expFamilyPropsMissingCN = 28;
  public static final int expFileNotFoundCN = 29;
  public static final int expImmutableArgCN = 30;
  public static final int expInconsistentClassCN = 31;
  public static final int expInvIntValueCN = 32;
  public static final int expInvPrimTypeCN = 33;
  public static final int expInvalidArgsCN = 34;
  public static final int expIsInterfaceCN = 35;
  public static final int expMarshalledKeyNotDeserialCN = 36;
  public static final int expMissingAttributeCN = 37;
  public static final int expModByAnotSessCN = 38;
  public static final int expNoCacheForClassCN = 39;
  public static final int expNoClsFamilyAttrCN = 40;
  public static final int expNoUnknownValCN = 41;
  public static final int expNotBizObjClassCN = 42;
  public static final int expNullArgCN = 43;
  public static final int expNullClassCN = 44;
  public static final int expObjectExistAugCN = 45;
  public static final int expObtainFailedCN = 46;
  public static final int expPkNotSerialCN = 47;
  /**
   * Prefix for the read-only message that every MethodAttribute setter builds when it has no
   * setter method.
   */
  public static final int expReadOnlyCN = 48;
  public static final int expReadOnlyAttrCN = 49;
  public static final int expRefreshFailedCN = 50;
  public static final int expRemReadOnlyCN = 51;
  public static final int expRemoveFailedCN = 52;
  public static final int expUndeterminedConstraintCN = 53;
  public static final int expUpdOnCondSetAtrCN = 54;
  public static final int expUpdWoTranCN = 55;
  public static final int globalCacheStatHeaderCN = 56;
  public static final int globalCacheStatRowCN = 57;
  public static final int infoCachePurgeCN = 58;
  public static final int infoClassInvalidationCN = 59;
  public static final int infoClassRefreshCN = 60;
  public static final int infoObjFailedInvalidationCN = 61;
  public static final int infoObjFailedRefreshCN = 62;
  public static final int infoObjInvalidationCN = 63;
  public static final int infoObjRefreshCN = 64;
  public static final int maxDateLengthCN = 65;
  public static final int msgSchemaColCN = 66;
  public static final int naStatCN = 67;
  public static final int newDiffPrefixCN = 68;
  public static final int objectCacheStatHeaderCN = 69;
  public static final int objectCacheStatRowCN = 70;
  public static final int oldDiffPrefixCN = 71;
  public static final int statisticsDisableCN = 72;
  public static final int warningObjInvalidationCN = 73;

  /**
   * Key names indexed by the CN constants. Order matters: moving or removing a key shifts every
   * later index and leaves those constants naming the wrong key. The trailing comma is allowed in
   * Java array initializers and adds no entry.
   */
  public static final String[] values = new String[] {
      "cachedClassInfoHeader",
      "cachedClassInfoRow",
      "cellLength",
      "classCacheStatHeader",
      "classCacheStatRow",
      "classInCacheHeader",
      "errClassIdForXA",
      "errConcurrentModificationDuringAtrCopy",
      "errInvalidNullObjToCopyFrom",
      "errInvalidObjToCopyFrom",
      "errMethodNotSupportedByNonTransactionalClass",
      "errObjInvalidation",
      "errObjRefresh",
      "errReadOnlyExceptionDuringAtrCopy",
      "errReadOnlyMacroLock",
      "expBadAccessException",
      "expBadEnum",
      "expCannotLock",
      "expCannotUnlock",
      "expClassAlreadyReg",
      "expClsLoadFailed",
      "expCouldNotFind",
      "expDelWoTran",
      "expDuplicateAttr",
      "expFailedToDetermineConstraint",
      "expFamilyMissingClass",
      "expFamilyNoIteratorIface",
      "expFamilyPropsBad",
      "expFamilyPropsMissing",
      "expFileNotFound",
      "expImmutableArg",
      "expInconsistentClass",
      "expInvIntValue",
      "expInvPrimType",
      "expInvalidArgs",
      "expIsInterface",
      "expMarshalledKeyNotDeserial",
      "expMissingAttribute",
      "expModByAnotSess",
      "expNoCacheForClass",
      "expNoClsFamilyAttr",
      "expNoUnknownVal",
      "expNotBizObjClass",
      "expNullArg",
      "expNullClass",
      "expObjectExistAug",
      "expObtainFailed",
      "expPkNotSerial",
      "expReadOnly",
      "expReadOnlyAttr",
      "expRefreshFailed",
      "expRemReadOnly",
      "expRemoveFailed",
      "expUndeterminedConstraint",
      "expUpdOnCondSetAtr",
      "expUpdWoTran",
      "globalCacheStatHeader",
      "globalCacheStatRow",
      "infoCachePurge",
      "infoClassInvalidation",
      "infoClassRefresh",
      "infoObjFailedInvalidation",
      "infoObjFailedRefresh",
      "infoObjInvalidation",
      "infoObjRefresh",
      "maxDateLength",
      "msgSchemaCol",
      "naStat",
      "newDiffPrefix",
      "objectCacheStatHeader",
      "objectCacheStatRow",
      "oldDiffPrefix",
      "statisticsDisable",
      "warningObjInvalidation",
  };
}
