package mellano.epi.management.load;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap {

	/** default instance with DynamicLocalMsg */
	public static final DynamicLocalMsg def;
	static {
		// pkgName is a compile-time constant, so it already has its value here although it is
		// declared below.
		def = new DynamicLocalMsg(Msg.pkgName);
	}

	/** package name: mellano.epi.management.load */
	public static final String pkgName = "mellano.epi.management.load";

	/** 0: infBalAtrVal */
	public static final int infBalAtrValCN = 0;

	////////////////////////////////////////////////////////////////////////
	// Message code number for LoadBalancerCls
	////////////////////////////////////////////////////////////////////////

	/** 1: wrnNoEnabledDest */
	public static final int wrnNoEnabledDestCN = 1;

	/** Holds the info entries. */
	public static final String[]          values                        = {
		"infBalAtrVal"							// 0
		, "wrnNoEnabledDest"					// 1
		};

	/**
	 * Constructor. Calls parent class with the given locale.
	 */
	public Msg(Locale locale) {
		super(Msg.class, locale);
	}

	/** Returns the values. */
	public String[] getContents() {
		// Messages are found by position: entry N of values must stay in step with the constant
		// whose value is N.
		return values;
	}
}
