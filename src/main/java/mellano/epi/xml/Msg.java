/*
 * Maps integer message codes to the keys of this package's localized messages. Callers pass a
 * constant and any arguments to def.get, e.g. def.get(expNullArgCN, "obj") when a null argument is
 * rejected. Each constant equals the position of its key in values, so expNullArgCN = 18 picks
 * values[18] = "expNullArg". Inserting or reordering a key therefore means renumbering every
 * constant after it. getContents hands that array to the inherited LocalizedStringMap, which the
 * constructor builds for one locale.
 */
package mellano.epi.xml;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap {
	/**
	 * Shared lookup used across the package; it is built from the same package string that pkgName
	 * holds, so the two must stay equal.
	 */
	public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.xml");
	public final static String pkgName = "mellano.epi.xml";
	/**
	 * Codes run from 0 to 43 with no gaps, one for each of the 44 entries in values and in the
	 * same order.
	 */
	public static final int expBadCollectionCN = 0;
	public static final int expBadLinkCN = 1;
	public static final int expClsNotFndCN = 2;
	public static final int expColumnCN = 3;
	public static final int expDupGrammarCN = 4;
	public static final int expGrammarLoadCN = 5;
	public static final int expGrammarLoadFailureCN = 6;
	/**
	 * IllegalValueException formats its error text through this key, both as the exception message
	 * and in toString.
	 */
	public static final int expIllegaValCN = 7;
	public static final int expImmutableArgCN = 8;
	public static final int expInvalidClassCN = 9;
	public static final int expInvalidMapCN = 10;
	public static final int expInvalidPropCN = 11;
	public static final int expInvlObjCN = 12;
	public static final int expMalformedSchemaLocationCN = 13;
	public static final int expMethodMissingCN = 14;
	public static final int expMethodProblemCN = 15;
	public static final int expMethodSecurityCN = 16;
	public static final int expModelLoadFailureCN = 17;
	/**
	 * Takes the rejected parameter's name as its single argument, e.g. "out", "key" or "cls".
	 */
	public static final int expNullArgCN = 18;
	public static final int expNullAtrCN = 19;
	public static final int expNullObjCN = 20;
	public static final int expOutputCN = 21;
	public static final int expOutputExceptionCN = 22;
	public static final int expParseErrCN = 23;
	public static final int expParseExpCN = 24;
	public static final int expParseLineCN = 25;
	public static final int expParsedElementExpCN = 26;
	public static final int expPublicIdCN = 27;
	public static final int expRequiredAttrCN = 28;
	public static final int expResolverIoProblemCN = 29;
	public static final int expSysIdCN = 30;
	public static final int expUnCreatCN = 31;
	public static final int expXmlRootCN = 32;
	public static final int infUnkAttributeCN = 33;
	public static final int infUnkElementCN = 34;
	public static final int infUnkGrammarCN = 35;
	public static final int infoLostCommentCN = 36;
	public static final int msgCurrObjectCN = 37;
	/**
	 * Exceptions append this message, filled with the source name, to their error text in toString
	 * when a source is set.
	 */
	public static final int msgInFileCN = 38;
	public static final int msgXmlLineCN = 39;
	public static final int msgXmlLineEncCN = 40;
	public static final int setFeatureFailedCN = 41;
	public static final int setPropertyFailedCN = 42;
	public static final int warningLostStringCN = 43;
	/** Message keys, indexed by the int constants above. */
	public static final String[] values = 
	{
		/* expBadCollectionCN */ "expBadCollection", 
		/* expBadLinkCN */ "expBadLink", 
		/* expClsNotFndCN */ "expClsNotFnd", 
		/* expColumnCN */ "expColumn", 
		/* expDupGrammarCN */ "expDupGrammar", 
		/* expGrammarLoadCN */ "expGrammarLoad", 
		/* expGrammarLoadFailureCN */ "expGrammarLoadFailure", 
		/* expIllegaValCN */ "expIllegaVal", 
		/* expImmutableArgCN */ "expImmutableArg", 
		/* expInvalidClassCN */ "expInvalidClass", 
		/* expInvalidMapCN */ "expInvalidMap", 
		/* expInvalidPropCN */ "expInvalidProp", 
		/* expInvlObjCN */ "expInvlObj", 
		/* expMalformedSchemaLocationCN */ "expMalformedSchemaLocation", 
		/* expMethodMissingCN */ "expMethodMissing", 
		/* expMethodProblemCN */ "expMethodProblem", 
		/* expMethodSecurityCN */ "expMethodSecurity", 
		/* expModelLoadFailureCN */ "expModelLoadFailure", 
		/* expNullArgCN */ "expNullArg", 
		/* expNullAtrCN */ "expNullAtr", 
		/* expNullObjCN */ "expNullObj", 
		/* expOutputCN */ "expOutput", 
		/* expOutputExceptionCN */ "expOutputException", 
		/* expParseErrCN */ "expParseErr", 
		/* expParseExpCN */ "expParseExp", 
		/* expParseLineCN */ "expParseLine", 
		/* expParsedElementExpCN */ "expParsedElementExp", 
		/* expPublicIdCN */ "expPublicId", 
		/* expRequiredAttrCN */ "expRequiredAttr", 
		/* expResolverIoProblemCN */ "expResolverIoProblem", 
		/* expSysIdCN */ "expSysId", 
		/* expUnCreatCN */ "expUnCreat", 
		/* expXmlRootCN */ "expXmlRoot", 
		/* infUnkAttributeCN */ "infUnkAttribute", 
		/* infUnkElementCN */ "infUnkElement", 
		/* infUnkGrammarCN */ "infUnkGrammar", 
		/* infoLostCommentCN */ "infoLostComment", 
		/* msgCurrObjectCN */ "msgCurrObject", 
		/* msgInFileCN */ "msgInFile", 
		/* msgXmlLineCN */ "msgXmlLine", 
		/* msgXmlLineEncCN */ "msgXmlLineEnc", 
		/* setFeatureFailedCN */ "setFeatureFailed", 
		/* setPropertyFailedCN */ "setPropertyFailed", 
		/* warningLostStringCN */ "warningLostString", 
	};
	/**
	 * Passes Msg.class together with the locale so the base class can tie this key table to that
	 * locale.
	 */
	public Msg(Locale locale) {
		super(Msg.class, locale);
	}
	/**
	 * Returns the static array itself rather than a copy, so every instance shares it and any
	 * write to it changes the keys for all of them.
	 */
	public String[] getContents() {
		return values;
	}
}
