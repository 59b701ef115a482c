/*
 * Maps integer message codes for the clarify package to string keys. Each ...CN constant is an
 * index into values, which getContents returns to the LocalizedStringMap base class, built here
 * from this class and a locale.
 */
package mellano.epi.datamanager.clarify;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap {

public static final DynamicLocalMsg def =
    new DynamicLocalMsg("mellano.epi.datamanager.clarify");

public static final String pkgName = "mellano.epi.datamanager.clarify";

    /**
     * Each code is the position of its key in values, so expInvArgCN = 3 selects "expInvArg"; a
     * new message needs its key and constant added in the same order.
     */
    public static final int expAtrValBoCN = 0;
    public static final int expBoAtrValCN = 1;
    public static final int expCboInsertFailedCN = 2;
    public static final int expInvArgCN = 3;
    public static final int expNativeQueryFailedCN = 4;
    public static final int expNotEnoughRowsReturnedCN = 5;
    public static final int expNotExpectingTwoSetConditionalsCN = 6;
    public static final int expNotJdbcIntCN = 7;
    public static final int expObjCreateFailedCN = 8;
    public static final int expQueryFailedCN = 9;
    public static final int expUnsupportedCboDataTypeCN = 10;

    /**
     * The trailing comma adds no element, so the array holds eleven keys at indexes 0 to 10.
     */
    public static final String[] values = new String[] {
        "expAtrValBo",
        "expBoAtrVal",
        "expCboInsertFailed",
        "expInvArg",
        "expNativeQueryFailed",
        "expNotEnoughRowsReturned",
        "expNotExpectingTwoSetConditionals",
        "expNotJdbcInt",
        "expObjCreateFailed",
        "expQueryFailed",
        "expUnsupportedCboDataType",
    };

    public Msg(Locale locale) {
        super(Msg.class,locale);
    }

    public String[] getContents() { return values; }

}
