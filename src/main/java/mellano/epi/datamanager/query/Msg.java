/*
 * Maps the query package's integer message IDs to message key strings. Each ID constant is an
 * index into values, so the array order must match IDs 0 to 16. The constructor passes Msg.class
 * and a locale to LocalizedStringMap, and getContents returns the key array. The static def
 * instance is what QueryExpression uses to build its exception text, for example
 * Msg.def.get(Msg.expInvArgCN, "cls").
 */
package mellano.epi.datamanager.query;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap
{
	//
	//	Default instance that provides the messages of this package
	//
	public final static DynamicLocalMsg 	def = new DynamicLocalMsg("mellano.epi.datamanager.query" );

	public static final String pkgName        = "mellano.epi.datamanager.query";
	/**
	 * Each ID is a position in values; for example, expAndGrpAttribCN (0) selects
	 * "expAndGrpAttrib". A new message needs a new constant and a key appended to values at that
	 * same position.
	 */
	public static final int    expAndGrpAttribCN  = 0;
	public static final int    expAttribNotFoundCN  = 1;
	public static final int    expEnumNullCN  = 2;
	public static final int    expInvArgCN  = 3;
	public static final int    expInvAtrTypeCN  = 4;
	public static final int    expInvExprTypeForPersistCN  = 5;
	public static final int    expInvOperOneToManyCN  = 6;
	public static final int    expInvQExprCN  = 7;
	public static final int    expNoNodeCN  = 8;
	public static final int    expOperGrpIncCN  = 9;
	public static final int    expPKNullCN  = 10;
	public static final int    expPrimNullCN  = 11;
	public static final int    expReqGrpAttribCN  = 12;
	public static final int    expSetAtrEncodedStrCN  = 13;
	public static final int    expSetAtrEnumCN  = 14;
	public static final int    expUnknownTypeCN  = 15;
	public static final int    expUnmappedAtrCN  = 16;

	/**
	 * Holds one entry per ID constant, in ID order; the 17 entries cover IDs 0 through 16.
	 */
	public static final String [] values = {
		"expAndGrpAttrib",
		"expAttribNotFound",
		"expEnumNull",
		"expInvArg",
		"expInvAtrType",
		"expInvExprTypeForPersist",
		"expInvOperOneToMany",
		"expInvQExpr",
		"expNoNode",
		"expOperGrpInc",
		"expPKNull",
		"expPrimNull",
		"expReqGrpAttrib",
		"expSetAtrEncodedStr",
		"expSetAtrEnum",
		"expUnknownType",
		"expUnmappedAtr"
	};

	public	Msg (
		Locale locale)
	{
		super(	Msg.class,
						locale);
	}

	/**
	 *	Method returns array of message keys with one entry per Message Key ID
	 *
	 *	@return	Array of message keys
	 */
	@Override
	public	String[] getContents()
	{
		// Returns the shared static array itself, so a caller that writes into it changes the keys
		// seen by every instance.
		return	values;

	}
}
