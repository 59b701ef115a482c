/*
 * Two-valued switch for transaction log analysis, enable with code 0 and disable with code 1, each
 * a single shared instance. Instances are found by plain name, by localized name, or by code.
 * readResolve replaces a deserialized copy with the shared instance of the same code, so identity
 * comparison keeps working.
 */
package mellano.epi.datamanager;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class TransactionLogAnalysisType implements Serializable, LocalizedEnum {
    static final long serialVersionUID = 1L;
    public final int value;
    private final String name; 
    public static final TransactionLogAnalysisType enableTransactionLogAnalysisCN = new TransactionLogAnalysisType("enableTransactionLogAnalysis",0);
    public static final TransactionLogAnalysisType disableTransactionLogAnalysisCN = new TransactionLogAnalysisType("disableTransactionLogAnalysis",1);
    public static final int enableTransactionLogAnalysisEnumValCN = 0;
    public static final int disableTransactionLogAnalysisEnumValCN = 1;
    /**
     * Table of the instances in code order, so objects[i].value equals i for each entry.
     */
    private static final TransactionLogAnalysisType[] objects;

    static {  // needed to be after the creation of object values.
        objects = new TransactionLogAnalysisType[2];
        init();
    }
    private static void init() {
        // Pre-increment from -1 writes slots 0 and 1 in code order.
        int i = -1;
        objects[++i] = enableTransactionLogAnalysisCN;
        objects[++i] = disableTransactionLogAnalysisCN;
    }
    private TransactionLogAnalysisType(String name, int value) {
        this.value = value;
        this.name = name;
    }
    public String toString() {
        return this.name;
    }
    public String toString(Locale l) { 
        String packageName = "mellano.epi.datamanager";
        String key = "TransactionLogAnalysisType_" + this.name;

        // The key is the type name plus the plain name, for example
        // "TransactionLogAnalysisType_disableTransactionLogAnalysis".
        String retval = LocalizedStringMap.findString(l,packageName,key,ArrayUtil.emptyStringArrayCN);

        // A null or empty localization falls back to the plain name. The miss is printed only when
        // mellano.epi.DEVEL is set.
        if ((retval == null) || retval.equals("")) {
            if (System.getProperty("mellano.epi.DEVEL") != null)
                System.out.println("Failed to localize " + 
                   packageName  + ":" + key +
                  " in Locale " + l);
            retval = toString();
        }
        return retval;
    }
    /**
     * Case-sensitive match on the full plain name, for example "enableTransactionLogAnalysis"
     * gives the enable instance; any other string throws NoSuchElementException.
     */
    public static TransactionLogAnalysisType  valueOf(String s) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].name.equals(s)) {
                return objects[i];
             }
        }
        throw new NoSuchElementException("TransactionLogAnalysisType.valueOf " +  s);
    }
    /**
     * Matches each instance's localized text; a locale without translations matches the plain
     * names.
     */
    public static TransactionLogAnalysisType  valueOf(String s, Locale l) {
        int num = objects.length;
        for (int i=0; i<num; i++) {
            if (objects[i].toString(l).equals(s)) {
                return objects[i];
             }
        }
        throw new NoSuchElementException("TransactionLogAnalysisType.valueOf " +  s);
    }
   /**
    * 0 gives enable, 1 gives disable, any other code throws NoSuchElementException.
    */
   public static TransactionLogAnalysisType valueOf(int val) {
        switch (val) {
                case enableTransactionLogAnalysisEnumValCN:
                    return enableTransactionLogAnalysisCN;
                case disableTransactionLogAnalysisEnumValCN:
                    return disableTransactionLogAnalysisCN;
            default: throw new NoSuchElementException("TransactionLogAnalysisType.valueOf " +  val);
        }
    }
    /**
     * A new array each call, so callers cannot change the lookup table.
     */
    public final static TransactionLogAnalysisType[] getObjects() { 
        TransactionLogAnalysisType[] retVal = new TransactionLogAnalysisType[objects.length];
        for (int i=0; i<objects.length; i++) {
            retVal[i] = objects[i] ;
        } 
        return retVal;
    }
    public int getValue() {
        return value;
    }
    /**
     * An unknown code in the stream makes deserialization fail here.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(this.value);
    }

}
