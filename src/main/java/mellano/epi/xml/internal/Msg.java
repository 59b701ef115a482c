package mellano.epi.xml.internal;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 *  This class contains values
 *  which should be localizable.
 */

public class Msg extends LocalizedStringMap
{
  /** A Dynamic Localized Resource Bundle */

  public static final DynamicLocalMsg def =
    new DynamicLocalMsg( "mellano.epi.xml.internal" );

  /**
   * The package Name
   */
  public static final String pkgName = "mellano.epi.xml.internal";


  /** Token Value used for Key errAttr */
  public final static int errAttrCN = 0;

  /** Token Value used for Key errElem */
  public final static int errElemCN = 1;

  /** Token Value used for Key errEncoding */
  public final static int errEncodingCN = 2;

  /** Token Value used for Key errMaxCont */
  public final static int errMaxContCN = 3;
 
  /** Token Value used for Key errMinCont */
  public final static int errMinContCN = 4;
 
  /** Token Value used for Key expBadBusinessObj */
  public final static int expBadBusinessObjCN = 5;
 
  /** Token Value used for Key expBadCollection */
  public final static int expBadCollectionCN = 6;
 
  /** Token Value used for Key expBadDomain */
  public final static int expBadDomainCN = 7;
 
  /** Token Value used for Key expBadFacet */
  public final static int expBadFacetCN = 8;
 
  /** Token Value used for Key expBadPKAtach */
  public final static int expBadPKAtachCN = 9;
 
  /** Token Value used for Key expBadRe */
  public final static int expBadReCN = 10;
 
  /** Token Value used for Key expBadValue */
  public final static int expBadValueCN = 11;
 
  /** Token Value used for Key expMiss */
  public final static int expMissCN = 12;
 
  /** Token Value used for Key expNullArg */
  public final static int expNullArgCN = 13;
 
  /** Token Value used for Key expUnkPkType */
  public final static int expUnkPkTypeCN = 14;
 
  /** Token Value used for Key expUnknownNameArg */
  public final static int expUnknownNameArgCN = 15;
 
  /** Token Value used for Key invalidElement */
  public final static int invalidElementCN = 16;
 
  /** Token Value used for Key msgCurrObject */
  public final static int msgCurrObjectCN = 17;
 
  /** Token Value used for Key msgDRStackUf */
  public final static int msgDRStackUfCN = 18;
 
  /** Token Value used for Key unknownElementName */
  public final static int unknownElementNameCN = 19;
 
  /** Token Value used for Key unknownGE */
  public final static int unknownGECN = 20;
 
  /** Token Value used for Key unknownGrammar */
  public final static int unknownGrammarCN = 21;
 
  /** Token Value used for Key validationFailed */
  public final static int validationFailedCN = 22;
 
  /**
   * Each ...CN constant is an index into this array, so the order here must match: errAttrCN = 0
   * is "errAttr" and validationFailedCN = 22 is the last of the 23 entries. A new key is appended
   * at the end and given the next index as its constant.
   */
  public static final String[] values =
  {
    "errAttr",
    "errElem",
    "errEncoding",
    "errMaxCont",
    "errMinCont",
    "expBadBusinessObj",
    "expBadCollection",
    "expBadDomain",
    "expBadFacet",
    "expBadPKAtach",
    "expBadRe",
    "expBadValue",
    "expMiss",
    "expNullArg",
    "expUnkPkType",
    "expUnknownNameArg",
    "invalidElement",
    "msgCurrObject",
    "msgDRStackUf",
    "unknownElementName",
    "unknownGE",
    "unknownGrammar",
    "validationFailed"
  };


  /**
   * Create a new instance for the given locale.
   *
   * @param locale the desired locale
   */
  public Msg(Locale locale)
  {
    super(Msg.class,locale);
  }

  /**
   * Returns the shared array itself, not a copy, so callers must not modify it.
   */
  public String[] getContents()
  {
    return values;
  }

}
