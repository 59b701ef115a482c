/*
 * Message catalog for this package: each int constant is the index of its key name in values, and
 * def looks up package messages. Callers such as AscConfReader pass a constant and its arguments
 * to def.get, for example expCantLoadConfigCN with the configuration URL.
 */
package mellano.epi.configuration.processor;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/** <br>
 * Message keys of this package.
 */
public class Msg extends LocalizedStringMap 
{
 
 // Message lookup for this package
 public final static DynamicLocalMsg def = 
   new DynamicLocalMsg("mellano.epi.configuration.processor");
 
 public static final String pkgName = "mellano.epi.configuration.processor" ;
 /**
  * Constants run contiguously from 0 in the same order as values; for example expCantLoadConfigCN
  * is 5, and values[5] is "expCantLoadConfig". A new key needs both a constant and a name at the
  * same index.
  */
 public static final int expArrayTemplateParamMismatchCN = 0;
 public static final int expAscMappingFileFailedToLoadCN = 1;
 public static final int expAscMappingFileLacksKeyCN = 2;
 public static final int expBadApacheRegexpExprCN = 3;
 public static final int expCantFindRootCNodeCN = 4;
 public static final int expCantLoadConfigCN = 5;
 public static final int expCantUseCrmConfigCN = 6;
 public static final int expDeploymentNotSetCN = 7;
 public static final int expFailedToCloseStreamCN = 8;
 public static final int expImmutableArgCN = 9;
 public static final int expNullArgCN = 10;
 public static final int expRootConfigObjectIsNullCN = 11;
 public static final int expUnableToLoadCrmConfigurationCN = 12;
 public static final int expUnexpectedExceptionCN = 13;
 public static final int expUrlNotRecognizedCN = 14;
 public static final int infActualConfigUsageCN = 15;
 public static final int infConfigLoadedByCrmCN = 16;
 public static final int infConfigUsageCN = 17;
 public static final int infConfigXpathCN = 18;
 public static final int infCustomAscContextXpathUsedCN = 19;
 public static final int infDifferentAppserverDetectedCN = 20;
 public static final int msgCantFindAppserverCN = 21;
 public static final int msgCantFindCNodeCN = 22;
 public static final int msgCantFindCNodeFromLocationCN = 23;
 public static final int msgCantFindClassCN = 24;
 public static final int msgCantFindConfigurationCN = 25;
 public static final int msgCantFindDependentServiceCN = 26;
 public static final int msgNetMemoryRetainedCN = 27;
 
 /**
  * Each key name is its constant's name without the CN suffix; the trailing comma after the last
  * entry adds no element.
  */
 public static final String values[] = {
    "expArrayTemplateParamMismatch",
     "expAscMappingFileFailedToLoad",
     "expAscMappingFileLacksKey",
     "expBadApacheRegexpExpr",
     "expCantFindRootCNode",
     "expCantLoadConfig",
     "expCantUseCrmConfig",
     "expDeploymentNotSet",
     "expFailedToCloseStream",
     "expImmutableArg",
     "expNullArg",
     "expRootConfigObjectIsNull",
     "expUnableToLoadCrmConfiguration",
     "expUnexpectedException",
     "expUrlNotRecognized",
     "infActualConfigUsage",
     "infConfigLoadedByCrm",
     "infConfigUsage",
     "infConfigXpath",
     "infCustomAscContextXpathUsed",
     "infDifferentAppserverDetected",
     "msgCantFindAppserver",
     "msgCantFindCNode",
     "msgCantFindCNodeFromLocation",
     "msgCantFindClass",
     "msgCantFindConfiguration",
     "msgCantFindDependentService",
     "msgNetMemoryRetained",
  };

 public Msg (Locale locale) {
  super(Msg.class, locale);
 }

 public String[]getContents () {
  // Returns the shared static array itself rather than a copy.
  return values;
 }

}
