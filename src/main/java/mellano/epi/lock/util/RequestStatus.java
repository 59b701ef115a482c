package mellano.epi.lock.util;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * States of a Request.
 */
public final class RequestStatus implements Serializable, LocalizedEnum {
    static final long serialVersionUID=-3573089299623030357L;
    /**
     * The static field for the free Request.
     */    
    static public final RequestStatus freeCN=new RequestStatus("free",0);
    /** 
     * The static field for the preSend Request.
     */    
    static public final RequestStatus preSendCN=new RequestStatus("preSend",1);
    /**
     * The static field for the postSend Request.
     */    
    static public final RequestStatus postSendCN=new RequestStatus("postSend",2);
    /**
     * The static field for the hasResponse Request.
     */    
    static public final RequestStatus hasResponseCN=new RequestStatus("hasResponse",3);
    /**
     * The static field for the terminated Request.
     */    
    static public final RequestStatus terminatedCN=new RequestStatus("terminated",4); 
    /**
     * The static field for the interrupted Request.
     */    
    static public final RequestStatus interruptedCN=new RequestStatus("interrupted",5);
    /**
     * The static field for the expired Request.
     */    
    static public final RequestStatus expiredCN=new RequestStatus("expired",6);

    /**
     * Each constant must equal the value given to the matching instance. The switches in
     * valueOf(int) and Request.setRequestStatus depend on this.
     */
    final public static int freeEnumValCN = 0;
    final public static int preSendEnumValCN = 1;
    final public static int postSendEnumValCN = 2;
    final public static int hasResponseEnumValCN = 3;
    final public static int terminatedEnumValCN = 4;
    final public static int interruptedEnumValCN = 5;
    final public static int expiredEnumValCN = 6;

    /**
     * Indexed by value, so init must store the instances in value order.
     */
    private static final RequestStatus objects[] = new RequestStatus[7];
    private final String name;
    public final int value;

    private static void init() {
        int i=-1;
        objects[ ++i ] = freeCN;
        objects[ ++i ] = preSendCN;
        objects[ ++i ] = postSendCN;
        objects[ ++i ] = hasResponseCN;
        objects[ ++i ] = terminatedCN;
        objects[ ++i ] = interruptedCN;
        objects[ ++i ] = expiredCN;
    }

    static {
        // Must stay after the instance fields. Static initializers run in text order, and moved
        // earlier this would fill the array with nulls.
        init();
    }

    private RequestStatus(String name, int value) {
        this.value = value;
        this.name = name;
    }

    public String toString() {return name;}

    /**
     * Falls back to the plain name when no localized text or an empty one is found. The console
     * note appears only when the mellano.epi.DEVEL property is set.
     */
    public String toString(Locale l) {
        String packageName = "mellano.epi.lock.util";
        String key = "RequestStatus_" + name;
        String retval = LocalizedStringMap.findString(l,packageName, key , ArrayUtil.emptyStringArrayCN);
        if(retval == null || retval.equals("")) {
            if(System.getProperty("mellano.epi.DEVEL") != null) {
                System.out.println("Failed to localize " + packageName + 
                        ":" + key + " in Locale " + l);
            }
            retval = toString();
        }
        return retval;
        }

    public static RequestStatus valueOf(String s) {
        final int num = objects.length;
        for (int i = 0; i < num; i++) {
            // Exact match on the untranslated name. An unknown name or null ends in
            // NoSuchElementException.
            if (objects[i].name.equals(s))
                return objects[i];
        }
        throw new NoSuchElementException("RequestStatus.valueOf " + s);
    }


    /**
     * @param s the string value for this object
     * @param l the locale the string is in
     * @return the enumeration object matching that string
     */
    public static RequestStatus valueOf(String s, Locale l) {
        final int num = objects.length;
        for (int i = 0; i < num; i++) {
            if (objects[i].toString(l).equals(s))
                return objects[i];
        }
        throw new NoSuchElementException("RequestStatus.valueOf " + s);
        }

    public static RequestStatus valueOf(int val) {
        switch (val){
           case freeEnumValCN :
                return freeCN;
           case preSendEnumValCN :
                return preSendCN;
           case postSendEnumValCN :
                return postSendCN;
           case hasResponseEnumValCN :
                return hasResponseCN;
           case terminatedEnumValCN :
                return terminatedCN;
           case interruptedEnumValCN :
                return interruptedCN;
           case expiredEnumValCN :
                return expiredCN;
           default:
                throw new NoSuchElementException("RequestStatus.valueOf " + val);
                }
        }
       
    /**
     * Returns a copy of all status objects
     */
    public final static RequestStatus[] getObjects() {
        // Copy so callers cannot replace entries of the internal array.
        RequestStatus[] retVal = new RequestStatus[objects.length];
        for (int i=0;i<objects.length;i++)
            retVal[i] = objects[i];
        return retVal;
        }

    /**
     * Returns underlying int value
     * @return int
     */
    public int getValue() {
        return value;
    }

    private Object readResolve() throws ObjectStreamException {
        // Maps a deserialized copy back to the shared instance, so the == comparisons in Request
        // keep working.
        return valueOf(value);
    }

}
