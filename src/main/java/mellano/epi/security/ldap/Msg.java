/*
 * Holds the message keys for the LDAP security package: each integer code names a position in
 * values, getContents returns that array as the key list, and def is a shared DynamicLocalMsg
 * built for this package.
 */
package mellano.epi.security.ldap;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/** localized messages */
public class Msg extends LocalizedStringMap  {

    /**
     * Uses the same package string as pkgName below.
     */
    public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.security.ldap");

    /** Java package name.*/
    public static final String pkgName = "mellano.epi.security.ldap";

    /**
     * Each code is the index of its key in values, e.g. expNullArgCN = 6 selects "expNullArg", so
     * codes and array entries must change together.
     */
    public static final int expBadLdapGroupIdCN = 0;
    public static final int expCloseLdapCN = 1;
    public static final int expCreateConnFailCN = 2;
    public static final int expDupPoolInitCN = 3;
    public static final int expFailedToLoadGroupMembershipsCN = 4;
    public static final int expFailedToLoadUserMembershipsCN = 5;
    public static final int expNullArgCN = 6;
    public static final int expPoolNotSetCN = 7;

    public static final String[] values = { "expBadLdapGroupId",
                                             "expCloseLdap",
                                             "expCreateConnFail",
                                             "expDupPoolInit",
                                             "expFailedToLoadGroupMemberships",
                                             "expFailedToLoadUserMemberships",
                                             "expNullArg",
                                             "expPoolNotSet"
                                           };

    /**********************************************************************
     *
     * Constructor
     * @param locale for message localization
     */
    public Msg(Locale locale) {
        // Passes this class and the locale to LocalizedStringMap.
        super(Msg.class, locale);
    }

    /**
     **********************************************************************
        Returns  messages keys defined in the object's java class.
     */
    public String[] getContents() {
        // Returns the shared static array itself, so a caller that changes an element changes the
        // keys for every instance.
        return values;
    }
}
