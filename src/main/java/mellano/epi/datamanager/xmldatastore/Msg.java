/*
 * Holds the message keys for this package's exception, warning and display texts. Each int
 * constant is the index of its key in values. A Msg instance is built for one locale through the
 * LocalizedStringMap constructor, and getContents returns the key array. def gives static access
 * to the messages by index, which is how XmlConnector builds its errors from
 * expIsNotSupportedMethodCN with a method name and class name as arguments.
 */
package mellano.epi.datamanager.xmldatastore;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 *  Exeption/Error/Debug/warning messages for DM-XML
 */
public class Msg extends LocalizedStringMap {
    
    /**
     * Passes Msg.class together with the locale, so the instance is bound to this class's key list
     * and that one locale.
     */
    public Msg(Locale locale) {
        super(Msg.class, locale);
    }
    /**
     * Shared accessor keyed by the package name. Callers pass an index such as
     * expIsNotSupportedMethodCN followed by the message arguments, for example "batchStart()" and
     * a class name.
     */
    public static final DynamicLocalMsg def =
        new DynamicLocalMsg("mellano.epi.datamanager.xmldatastore");

    /**
     * Same package string that def and EncodingType.toString(Locale) pass for their lookups.
     */
    public static final String pkgName = "mellano.epi.datamanager.xmldatastore";

    /**
     * Each constant must equal the position of its key in values. For example,
     * expIsNotSupportedMethodCN is 12 and values[12] is "expIsNotSupportedMethod". Inserting or
     * removing a key means renumbering every later entry in both lists, or lookups by index return
     * the wrong text.
     */
    public static final int
        displayXmlAttrCN = 0,
        displayXmlNodeCN = 1,
        expBadInterfaceCN = 2,
        expConfigEncodingCN = 3,
        expDataFormatCN = 4,
        expGenerateXmlCN = 5,
        expImmutableArgCN = 6,
        expInitCollectionCN = 7,
        expInterfaceCreationCN = 8,
        expInterfaceRootCN = 9,
        expInvArgCN = 10,
        expInvalidArgCN = 11,
        expIsNotSupportedMethodCN = 12,
        expNeedFilterCN = 13,
        expNoCodeCN = 14,
        expNoDTDCN = 15,
        expNoDataMapCN = 16,
        expNoDataMapForClassCN = 17,
        expNoDataStoreCN = 18,
        expNoElementsCN = 19,
        expNoTargetObjectCN = 20,
        expNullArgCN = 21,
        expObtainAtrCN = 22,
        expParseXmlCN = 23,
        expReadDTDCN = 24,
        expReadInterfaceCN = 25,
        expReuseAttributeTypeCN = 26,
        expUnMappedDataCN = 27,
        expUndeterminedCollectionTypeCN = 28,
        expUnknownElementCN = 29,
        expUnknownGrammarCN = 30,
        expUnknownMapDirectionCN = 31,
        expUnresolvedMappingForClassCN = 32,
        expUnsetConverterCN = 33,
        expUnsupportedMapDataCN = 34,
        expUseQueryCN = 35,
        expUseTrnSuspendCN = 36,
        warningDuplicatedMapsCN = 37,
        warningUnmappedDataCN = 38,
        warningUnsupportedFilterCN = 39;

    /**
     * Forty keys, indexed 0 through 39. The index comments mirror the constants above and help
     * keep the two lists aligned.
     */
    public static final String[] values =
    /*  0 */    {"displayXmlAttr",
    /*  1 */     "displayXmlNode",
    /*  2 */     "expBadInterface",
    /*  3 */     "expConfigEncoding",
    /*  4 */     "expDataFormat",
    /*  5 */     "expGenerateXml",
    /*  6 */     "expImmutableArg",
    /*  7 */     "expInitCollection",
    /*  8 */     "expInterfaceCreation",
    /*  9 */     "expInterfaceRoot",
    /* 10 */     "expInvArg",
    /* 11 */     "expInvalidArg",
    /* 12 */     "expIsNotSupportedMethod",
    /* 13 */     "expNeedFilter",
    /* 14 */     "expNoCode",
    /* 15 */     "expNoDTD",
    /* 16 */     "expNoDataMap",
    /* 17 */     "expNoDataMapForClass",
    /* 18 */     "expNoDataStore",
    /* 19 */     "expNoElements",
    /* 20 */     "expNoTargetObject",
    /* 21 */     "expNullArg",
    /* 22 */     "expObtainAtr",
    /* 23 */     "expParseXml",
    /* 24 */     "expReadDTD",
    /* 25 */     "expReadInterface",
    /* 26 */     "expReuseAttributeType",
    /* 27 */     "expUnMappedData",
    /* 28 */     "expUndeterminedCollectionType",
    /* 29 */     "expUnknownElement",
    /* 30 */     "expUnknownGrammar",
    /* 31 */     "expUnknownMapDirection",
    /* 32 */     "expUnresolvedMappingForClass",
    /* 33 */     "expUnsetConverter",
    /* 34 */     "expUnsupportedMapData",
    /* 35 */     "expUseQuery",
    /* 36 */     "expUseTrnSuspend",
    /* 37 */     "warningDuplicatedMaps",
    /* 38 */     "warningUnmappedData",
    /* 39 */     "warningUnsupportedFilter"};

    /**
     * Returns the array itself rather than a copy, so every Msg instance hands out the same key
     * list.
     */
    public String[] getContents() { return values; }
}
