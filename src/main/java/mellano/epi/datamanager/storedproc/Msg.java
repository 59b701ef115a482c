package mellano.epi.datamanager.storedproc;

import mellano.epi.util.DynamicLocalMsg;
import mellano.epi.util.LocalizedStringMap;

import java.util.Locale;

/**
 * <code>
 * This class represents all the localized strings used by <code>mellano.epi.datamanager.storedproc</code>
 * </code>
 * @see mellano.epi.util.DynamicLocalMsg
 * @see		LocalizedStringMap
 */
public class Msg extends LocalizedStringMap {

    /** Index of the <code>expCloseConnFailed</code> message key. */
    public static final int expCloseConnFailedCN = 0;

    /** Index of the <code>expDataSourceNotInitialized</code> message key. */
    public static final int expDataSourceNotInitializedCN = 1;

    /** Index of the <code>expGetConnFailed</code> message key. */
    public static final int expGetConnFailedCN = 2;

    /** Index of the <code>expInvArg</code> message key. */
    public static final int expInvArgCN = 3;

    /** Index of the <code>expInvokeFailed</code> message key. */
    public static final int expInvokeFailedCN = 4;

    /** Index of the <code>expJNDIFailed</code> message key. */
    public static final int expJNDIFailedCN = 5;

    /** Index of the <code>expNotFuncInt</code> message key. */
    public static final int expNotFuncIntCN = 6;

    /** Index of the <code>expUnsupMethod</code> message key. */
    public static final int expUnsupMethodCN = 7;

    /**
     * Built from the same package string as pkgName below.
     */
    public static final DynamicLocalMsg def= new DynamicLocalMsg("mellano.epi.datamanager.storedproc"); 

    /**
     * Initialize this object to load the (localized) resource bundle with the appropriate locale
     * @param locale is the Locale to use to find the locale-specific file
     * to load the localized String objects into memory.
     */
    public Msg (Locale locale) {

	super( Msg.class, locale );
    }


    /**
     * Override the implementation of getContents from LocalizedStringMap
     * @see        LocalizedStringMap
     */
    @Override
    public String [] getContents() {

	// Returns the shared array itself, not a copy. Each index constant above selects an entry
	// here; for example, expInvArgCN = 3 selects "expInvArg". Keys must keep this order, and each
	// new key needs a matching index constant.
	return values;
    }


    /**
     * The name of the package for the resources
     * @see        LocalizedStringMap
     */
    public static final String pkgName = "mellano.epi.datamanager.storedproc";


// definition of the array of strings in the resource bundle:

    public static final String values[] = {
        "expCloseConnFailed",
        "expDataSourceNotInitialized",
        "expGetConnFailed",
        "expInvArg",
        "expInvokeFailed",
        "expJNDIFailed",
        "expNotFuncInt",
        "expUnsupMethod"
    };
}
