/*
 * Maps each integer message constant to a string key: the constant's value is its index into
 * values, so expFailedToResolveAppConfigUrlCN (7) selects "expFailedToResolveAppConfigUrl".
 * Callers format text through the shared def instance, for example
 * Msg.def.get(Msg.expFailedToResolveAppConfigUrlCN, urlString) with the URL as argument. The
 * Locale constructor builds a container on the LocalizedStringMap base, which gets its keys
 * through getContents.
 */
package mellano.epi.configuration;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * Java equivalent of the localized message catalog resource bundle.
 */
public class Msg extends LocalizedStringMap {
    /**
     * contains the messages for the default locale
     */
    public static final DynamicLocalMsg def =
        new DynamicLocalMsg( "mellano.epi.configuration" );

    /** this package's name */
    public static final String pkgName =
        "mellano.epi.configuration";

    // define the keys
    public static final int errReadAppConfigCN = 0;
    /**
     * Each constant must equal the position of its key in values. Inserting a key means inserting
     * it at that index and renumbering every constant after it; otherwise a constant selects its
     * neighbour's key.
     */
    public static final int expAscMappingFileFailedToLoadCN = 1;
    public static final int expAscMappingFileLacksKeyCN = 2;
    public static final int expCannotFindApmConfigNodeCN = 3;
    public static final int expCannotFindDataSourceNameEntryCN = 4;
    public static final int expCannotUseCrmResolverCN = 5;
    public static final int expFailedToCloseStreamCN = 6;
    public static final int expFailedToResolveAppConfigUrlCN = 7;
    public static final int expFilenameNullCN = 8;
    public static final int expIllegalUrlForResolverCN = 9;
    public static final int expImmutableArgCN = 10;
    public static final int expLoadResourceCN = 11;
    public static final int expNullArgCN = 12;
    public static final int expUnableToFindCNodeCN = 13;
    public static final int expUnableToFindUniqueConfigurationInDoxConfigCN = 14;
    public static final int expUnableToParseCustomDbConfigUrlCN = 15;
    public static final int expUrlNotRecognizedCN = 16;
    public static final int infActualConfigUsageCN = 17;
    public static final int infCrmApmRootNodeXpathCN = 18;
    public static final int msgConfigEntryCN = 19;
    /**
     * The highest constant, 20, matches the last of the 21 entries in values; a constant past that
     * index would fall outside the array.
     */
    public static final int wrnOverridingSystemPropertyCN = 20;

    // message keys, indexed by the constants above
    public final static String[] values = {
        /* errReadAppConfigCN */ "errReadAppConfig",
        /* expAscMappingFileFailedToLoadCN */ "expAscMappingFileFailedToLoad",
        /* expAscMappingFileLacksKeyCN */ "expAscMappingFileLacksKey",
        /* expCannotFindApmConfigNodeCN */ "expCannotFindApmConfigNode",
        /* expCannotFindDataSourceNameEntryCN */ "expCannotFindDataSourceNameEntry",
        /* expCannotUseCrmResolverCN */ "expCannotUseCrmResolver",
        /* expFailedToCloseStreamCN */ "expFailedToCloseStream",
        /* expFailedToResolveAppConfigUrlCN */ "expFailedToResolveAppConfigUrl",
        /* expFilenameNullCN */ "expFilenameNull",
        /* expIllegalUrlForResolverCN */ "expIllegalUrlForResolver",
        /* expImmutableArgCN */ "expImmutableArg",
        /* expLoadResourceCN */ "expLoadResource",
        /* expNullArgCN */ "expNullArg",
        /* expUnableToFindCNodeCN */ "expUnableToFindCNode",
        /* expUnableToFindUniqueConfigurationInDoxConfigCN */ "expUnableToFindUniqueConfigurationInDoxConfig",
        /* expUnableToParseCustomDbConfigUrlCN */ "expUnableToParseCustomDbConfigUrl",
        /* expUrlNotRecognizedCN */ "expUrlNotRecognized",
        /* infActualConfigUsageCN */ "infActualConfigUsage",
        /* infCrmApmRootNodeXpathCN */ "infCrmApmRootNodeXpath",
        /* msgConfigEntryCN */ "msgConfigEntry",
        /* wrnOverridingSystemPropertyCN */ "wrnOverridingSystemProperty"
    };

    /** Create a new message container for the specified locale */
    public Msg(Locale locale)
    {
        // The base receives this class together with the requested locale; this constructor keeps
        // no state of its own.
        super( Msg.class, locale );
    }

    @Override
    public String[] getContents()
    {
        // Returns the single static values array itself rather than a copy, so every Msg instance
        // reports the same keys in constant order.
        return values;
    }
}
