/*
 * Localized message keys for this package. Each int constant's value is the position of its name
 * in values, and def is the shared lookup used for logging, such as encryption failures.
 */
package mellano.epi.configuration.conversion.model;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap {
	public static final DynamicLocalMsg def = new DynamicLocalMsg(
			"mellano.epi.configuration.conversion.model");

	public static final String pkgName = "mellano.epi.configuration.conversion.model";

	// Expression related
	public static final int expNullArgCN = 0;
	public static final int expUnableToSetEncryptedValueCN = 1;
	public static final int expUnexpectedExceptionCN = 2;

	/**
	 * Order must match the constants: index 1 is expUnableToSetEncryptedValue.
	 */
	public static final String[] values = { "expNullArg",
			"expUnableToSetEncryptedValue", "expUnexpectedException" };

	/**
	 * Creates the localized message map for the given locale.
	 */
	public Msg(Locale locale) {
		super(Msg.class, locale);
	};

	public String[] getContents() {
		return values;
	}
}
