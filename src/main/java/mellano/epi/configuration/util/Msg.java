/*
 * Maps message key names to numeric codes for this package's localized messages. Each int constant
 * is a position in values, and getContents hands that array to LocalizedStringMap, which the
 * constructor gives Msg.class and the requested locale. The constants are plain positions and are
 * not looked up by name, so a new message needs a constant and a key added at the same index.
 */
package mellano.epi.configuration.util;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

public class Msg extends LocalizedStringMap
{
    /**
     * A shared DynamicLocalMsg created for this package; its string matches pkgName.
     */
    public static final DynamicLocalMsg def = new DynamicLocalMsg("mellano.epi.configuration.util");

    public static final String pkgName = "mellano.epi.configuration.util";
    
    /**
     * The codes run from 0 to 29 without gaps, and each one must equal the index of its key in
     * values; for example expNullArgCN = 9 selects values[9], "expNullArg".
     */
    public static final int expCannotCreateObjectCN = 0;
    public static final int expCannotDeleteObjectCN = 1;
    public static final int expCannotFindObjectCN = 2;
    public static final int expCantCreateCNodeAccessorCN = 3;
    public static final int expCantFindRootCNodeCN = 4;
    public static final int expCircularDependencyCN = 5;
    public static final int expFailedToCloseStreamCN = 6;
    public static final int expNodeAlreadyExistsCN = 7;
    public static final int expNodeDoesntExistCN = 8;
    public static final int expNullArgCN = 9;
    public static final int expNullArgWithContextCN = 10;
    public static final int expNullContextNodeCN = 11;
    public static final int expParameterGetValueFailedCN = 12;
    public static final int expParameterSetValueFailedCN = 13;
    public static final int expSuperNodeAlreadyExistsCN = 14;
    public static final int expUnableToCreateDirectoryCN = 15;
    public static final int expUnableToCreateFileCN = 16;
    public static final int expUnableToFindConfigNodeCN = 17;
    public static final int expUnableToResolveCN = 18;
    public static final int expUnexpectedExceptionCN = 19;
    public static final int infActualUrlCN = 20;
    public static final int infLoadingFromCN = 21;
    public static final int infLoadingFromUrlCN = 22;
    public static final int msgForceRemoveFailedCN = 23;
    public static final int msgForceRemoveSucceededCN = 24;
    public static final int msgMemoryStatusCN = 25;
    public static final int msgUnableToRemoveNodeCN = 26;
    public static final int msgValidationMessageCN = 27;
    public static final int wngMissingServiceCN = 28;
    public static final int wngMissingValueCN = 29;

    /**
     * The trailing comma after the last entry adds no element, so the array holds 30 keys, and its
     * order is what the constants rely on.
     */
    public static final String[] values =
    {
        "expCannotCreateObject",                                                           //0
        "expCannotDeleteObject",                                                           //1
        "expCannotFindObject",                                                             //2
        "expCantCreateCNodeAccessor",                                                      //3
        "expCantFindRootCNode",                                                            //4
        "expCircularDependency",                                                           //5
        "expFailedToCloseStream",                                                          //6
        "expNodeAlreadyExists",                                                            //7
        "expNodeDoesntExist",                                                              //8
        "expNullArg",                                                                      //9
        "expNullArgWithContext",                                                           //10
        "expNullContextNode",                                                              //11
        "expParameterGetValueFailed",                                                      //12
        "expParameterSetValueFailed",                                                      //13
        "expSuperNodeAlreadyExists",                                                       //14
        "expUnableToCreateDirectory",                                                      //15
        "expUnableToCreateFile",                                                           //16
        "expUnableToFindConfigNode",                                                       //17
        "expUnableToResolve",                                                              //18
        "expUnexpectedException",                                                          //19
        "infActualUrl",                                                                    //20
        "infLoadingFrom",                                                                  //21
        "infLoadingFromUrl",                                                               //22
        "msgForceRemoveFailed",                                                            //23
        "msgForceRemoveSucceeded",                                                         //24
        "msgMemoryStatus",                                                                 //25
        "msgUnableToRemoveNode",                                                           //26
        "msgValidationMessage",                                                            //27
        "wngMissingService",                                                               //28
        "wngMissingValue",                                                                 //29

    };

    /**
     * Passes this class and the requested locale to the superclass.
     */
    public Msg(Locale locale)
    {
        super(Msg.class, locale);
    }

    /**
     * Returns the static array itself and not a copy, so a change made to an entry by any caller
     * is seen by every instance.
     */
    public String[] getContents()
    {
        return values;
    }
}
