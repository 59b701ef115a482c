/*
 * Supplies this package's message keys to LocalizedStringMap as a string array, each key addressed
 * by one of the int constants below and resolved for a given Locale.
 */
package mellano.epi.management.intermediate;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public  class Msg extends LocalizedStringMap {

	/**
	 * Shared DynamicLocalMsg built from the package name.
	 */
	public final static DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.management.intermediate");
	
	public final static String pkgName = "mellano.epi.management.intermediate";
	
	/**
	 * Each constant is the index of its key in values, so expNullArgCN = 5 picks "expNullArg"; the
	 * array and the constants must stay in the same order.
	 */
	public final static int errInvalidValueCN = 0;
	public final static int errMissingValuesCN = 1;
	public final static int errRICN = 2;
	public final static int errSingletonCN = 3;
	public final static int expCircularDependencyCN = 4;
	public final static int expNullArgCN = 5;
	public final static int infDisabledServiceInvalidValueCN = 6;
	public final static int wngMissingServiceCN = 7;

	public Msg(Locale locale) {
		super(Msg.class, locale);
	}

	/**
	 * Returns the static array itself, not a copy.
	 */
	public String[] getContents() {
		return values;
	}
	
	public static final String[] values = {
		"errInvalidValue",
		"errMissingValues",
		"errRI",
		"errSingleton",
		"expCircularDependency",
		"expNullArg",
		"infDisabledServiceInvalidValue",
		"wngMissingService"
	};
}
