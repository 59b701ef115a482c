package mellano.epi.configuration.conversion;

/**
    Run-time localized message support for the messages of
    this package.
*/
public class Msg extends mellano.epi.util.LocalizedStringMap
{
    /**
     * Built for the same package name as pkgName. The two strings must stay equal.
     */
    public static final mellano.epi.util.DynamicLocalMsg def =
        new mellano.epi.util.DynamicLocalMsg("mellano.epi.configuration.conversion");
    public static final String pkgName =
        "mellano.epi.configuration.conversion";

    /**
     * Each constant is the index of its message name in values. Numbers must stay consecutive from
     * 0 and follow the array order.
     */
    public static final int cannotDeleteNodeForUpgradeCN =      0;
    public static final int cannotFindNodeForUpgradeCN =        1;
    public static final int cannotResetNodeForUpgradeCN =       2;
    public static final int errCopyingFileCN =                  3;
    public static final int expNullArgCN =                      4;
    public static final int expUnexpectedExceptionCN =          5;
    public static final int infCopyingFileCN =                  6;
    public static final int infMissingFileCN =                  7;
    public static final int infReplacingProductConfigCN =       8;
    public static final int unableToCreateProjectConfigCN =     9;
    public static final int unableToSavePostProcessCN =         10;
    public static final int unableToSaveProjectConfigCN =       11;

    /**
    The constructor is present to locate the appropriate
    properties file, based on the supplied Locale.
    */
    public Msg(java.util.Locale locale)
    {
        super(Msg.class,locale);
    }

    /**
     The getContents method is used by the base class during
     construction to get the list of string values.

     @return an array of strings, to be used to initialize the resource bundle.
    */

    public String[] getContents()
    {
        return values;
    }

    /**
     * Position i must hold the name of the constant whose value is i, e.g. errCopyingFileCN = 3
     * selects "errCopyingFile". A new message needs both a new entry here and a new constant.
     */
    public static final String[] values =
    {
        "cannotDeleteNodeForUpgrade",
        "cannotFindNodeForUpgrade",
        "cannotResetNodeForUpgrade",
        "errCopyingFile",
        "expNullArg",
        "expUnexpectedException",
        "infCopyingFile",
        "infMissingFile",
        "infReplacingProductConfig",
        "unableToCreateProjectConfig",
        "unableToSavePostProcess",
        "unableToSaveProjectConfig"
    };
}
