/*
 * Message keys for this package, served through the shared def lookup. Callers pass one of the
 * integer constants and its arguments to def.get, and LocalizedStringMap receives the key names
 * from getContents.
 */
package mellano.epi.mapping;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap {
	public static final DynamicLocalMsg def = new DynamicLocalMsg(Msg.pkgName);
	public static final String pkgName = "mellano.epi.mapping";
	public static final int expCoreExprUnknownCN = 0;
	public static final int expInitCN = 1;
	public static final int expInvalidArgCN = 2;
	public static final int expMapApplyFailedCN = 3;
	public static final int expMapPageFailedCN = 4;
	public static final int expMissingContextCN = 5;
	public static final int expMultipDataMapCN = 6;
	public static final int expMultipDataMap2CN = 7;
	public static final int expNoDataMapCN = 8;
	public static final int expNoDataMap2CN = 9;
	public static final int expNoSuchDataMapCN = 10;
	public static final int expOutputInstFailedCN = 11;
	public static final int msgNoContextMapCN = 12;
	/**
	 * Each constant above is the index of its key in this array, for example expNoSuchDataMapCN =
	 * 10 selects "expNoSuchDataMap". A new message needs its name and constant at the same
	 * position.
	 */
	public static final String[] values = { "expCoreExprUnknown", "expInit",
			"expInvalidArg", "expMapApplyFailed", "expMapPageFailed",
			"expMissingContext", "expMultipDataMap", "expMultipDataMap2",
			"expNoDataMap", "expNoDataMap2", "expNoSuchDataMap",
			"expOutputInstFailed", "msgNoContextMap" };

	public Msg(Locale locale) {
		super(Msg.class, locale);
	}

	public String[] getContents() {
		return values;
	}

}
