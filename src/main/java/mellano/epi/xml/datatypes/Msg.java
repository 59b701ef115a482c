package mellano.epi.xml.datatypes;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * Wrapper for Localizable strings in package mellano.epi.xml.datatypes.
 */
public class Msg extends LocalizedStringMap {

    /**
     * Default instance of Msg
     */
  public final static DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.xml.datatypes");

    /**
     * Package Name
     */
  public final static String pkgName = "mellano.epi.xml.datatypes";

    /**
     * Each constant is the position of its key in values, so both lists must keep the same order.
     */
    public final static int
           errGMonthDayCN = 0,
           errGYearMonthCN = 1,
           errInvArgCN = 2,
           errInvDurrationCN = 3,
           errNotGDayCN = 4,
           errNotGMonthCN = 5,
           errNotGYearCN = 6,
           errNotLegDayCN = 7,
           errNotMonthCN = 8
	;

	/**
	 * These are the message keys returned by getContents, in the same order as the constants
	 * above.
	 */
	public final static String[] values= {
		"errGMonthDay",
		"errGYearMonth",
		"errInvArg",
		"errInvDurration",
		"errNotGDay",
		"errNotGMonth",
		"errNotGYear",
		"errNotLegDay",
		"errNotMonth"
	};

    /**
     * Constructs a Locale Msg instance for a given locale.
     */
    public Msg(final Locale locale) {
        super(Msg.class, locale);
    }

    /**
     * Returns the message keys of this package.
     */
    public String[] getContents ()
    {
        return values;
    }
}
