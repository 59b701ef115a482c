/*
 * Defines a closed set of 32 shared constants, each pairing a name with an int code, and converts
 * between those constants, their names, their localized text and their codes. The static table
 * `objects` is filled once, in code order, by the static block. Name and localized lookups scan
 * that table, while the int lookup uses a switch over the matching int constants. `readResolve`
 * swaps each deserialized copy for the shared constant with the same code, so identity comparison
 * keeps working after serialization.
 */
package mellano.epi.management.services;

import mellano.epi.reflect.LocalizedEnum;
import mellano.epi.util.ArrayUtil;
import mellano.epi.util.LocalizedStringMap;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/** Internal Enum<br>
 *  Registry request/reply identification
 */
public final class RegistryRequestType implements Serializable , LocalizedEnum{
    /**
     * Part of the serialized form: a stream written with a different serialVersionUID fails to
     * deserialize with InvalidClassException, so this must stay fixed while old streams must still
     * be read.
     */
    static final long serialVersionUID = -4762471399494864688L; 
    /**
     * The int code, equal to the matching EnumValCN constant and to this instance's index in
     * `objects`; it is the only state `readResolve` uses to find the shared instance.
     */
    public final int  value;
    /**
     * Matched exactly and case-sensitively by `valueOf(String)`, and used to build the
     * localization key in `toString(Locale)`.
     */
    private final String name;
    /** locate */
    public static final RegistryRequestType locateCN = new RegistryRequestType("locate", 0);
    /** initRequest */
    public static final RegistryRequestType initRequestCN = new RegistryRequestType("initRequest", 1);
    /** initReply */
    public static final RegistryRequestType initReplyCN = new RegistryRequestType("initReply", 2);
    /** infoRequest */
    public static final RegistryRequestType infoRequestCN = new RegistryRequestType("infoRequest", 3);
    /** infoReply */
    public static final RegistryRequestType infoReplyCN = new RegistryRequestType("infoReply", 4);
    /** applyRequest */
    public static final RegistryRequestType applyRequestCN = new RegistryRequestType("applyRequest", 5);
    /** applyReply */
    public static final RegistryRequestType applyReplyCN = new RegistryRequestType("applyReply", 6);
    /** invokeRequest */
    public static final RegistryRequestType invokeRequestCN = new RegistryRequestType("invokeRequest", 7);
    /** invokeReply */
    public static final RegistryRequestType invokeReplyCN = new RegistryRequestType("invokeReply", 8);
    /** heartbeatRequest */
    public static final RegistryRequestType heartbeatRequestCN = new RegistryRequestType("heartbeatRequest", 9);
    /** addRemDepServiceRequest */
    public static final RegistryRequestType addRemDepServiceRequestCN = new RegistryRequestType("addRemDepServiceRequest", 10);
    /** addRemDepServiceReply */
    public static final RegistryRequestType addRemDepServiceReplyCN = new RegistryRequestType("addRemDepServiceReply", 11);
    /** queryServiceRequest */
    public static final RegistryRequestType queryServiceRequestCN = new RegistryRequestType("queryServiceRequest", 12);
    /** queryServiceReply */
    public static final RegistryRequestType queryServiceReplyCN = new RegistryRequestType("queryServiceReply", 13);
    /** addServicesRequest */
    public static final RegistryRequestType addServicesRequestCN = new RegistryRequestType("addServicesRequest", 14);
    /** refreshBalanceTargetRequest */
    public static final RegistryRequestType refreshBalanceTargetRequestCN = new RegistryRequestType("refreshBalanceTargetRequest", 15);
    /** refreshBalanceTargetReply */
    public static final RegistryRequestType refreshBalanceTargetReplyCN = new RegistryRequestType("refreshBalanceTargetReply", 16);
    /** stopSessionsRequest */
    public static final RegistryRequestType stopSessionsRequestCN = new RegistryRequestType("stopSessionsRequest", 17);
    /** stopSessionsReply */
    public static final RegistryRequestType stopSessionsReplyCN = new RegistryRequestType("stopSessionsReply", 18);
	/** shutdownRequest */
	public static final RegistryRequestType shutdownRequestCN = new RegistryRequestType("shutdownRequest", 19);
	/** shutdownReply */
	public static final RegistryRequestType shutdownReplyCN = new RegistryRequestType("shutdownReply", 20);
	/** registryStopRequest */
	public static final RegistryRequestType registryStopRequestCN = new RegistryRequestType("registryStopRequest", 21);
	/** bpmRefreshRequest */
	public static final RegistryRequestType bpmRefreshRequestCN = new RegistryRequestType("bpmRefreshRequest", 22);
	/** bpmRefreshReply */
	public static final RegistryRequestType bpmRefreshReplyCN = new RegistryRequestType("bpmRefreshReply", 23);
	/** getServiceSettingsRequest */
	public static final RegistryRequestType getServiceSettingsRequestCN = new RegistryRequestType("getServiceSettingsRequest", 24);
	/** getServiceSettingsReply */
	public static final RegistryRequestType getServiceSettingsReplyCN = new RegistryRequestType("getServiceSettingsReply", 25);
    /** broadcastRunnableRequestCN */
    public static final RegistryRequestType broadcastRunnableRequestCN = new RegistryRequestType("broadcastRunnableRequest", 26);
    /** broadcastRunnableReplyCN */
    public static final RegistryRequestType broadcastRunnableReplyCN = new RegistryRequestType("broadcastRunnableReply", 27);
	/** invokeRunnableRequestCN */
	public static final RegistryRequestType invokeRunnableRequestCN = new RegistryRequestType("invokeRunnableRequest", 28);
	/** invokeRunnableReplyCN */
	public static final RegistryRequestType invokeRunnableReplyCN = new RegistryRequestType("invokeRunnableReply", 29);
	/** getNodesRequest */
	public static final RegistryRequestType getNodesRequestCN = new RegistryRequestType("getNodesRequest", 30);
	/** getNodesReply */
	public static final RegistryRequestType getNodesReplyCN = new RegistryRequestType("getNodesReply", 31);

    /**
     * These copies of the constructor codes exist because switch case labels must be compile-time
     * constants, and a field such as `locateCN.value` is not one. Adding a type needs four
     * matching edits: a new instance, a constant here, a slot in `objects` and a case in
     * `valueOf(int)`.
     */
    public static final int locateEnumValCN = 0;
    public static final int initRequestEnumValCN = 1;
    public static final int initReplyEnumValCN = 2;
    public static final int infoRequestEnumValCN = 3;
    public static final int infoReplyEnumValCN = 4;
    public static final int applyRequestEnumValCN = 5;
    public static final int applyReplyEnumValCN = 6;
    public static final int invokeRequestEnumValCN = 7;
    public static final int invokeReplyEnumValCN = 8;
    public static final int heartbeatRequestEnumValCN = 9;
    public static final int addRemDepServiceRequestEnumValCN = 10;
    public static final int addRemDepServiceReplyEnumValCN = 11;
    public static final int queryServiceRequestEnumValCN = 12;
    public static final int queryServiceReplyEnumValCN = 13;
    public static final int addServicesRequestEnumValCN = 14;
    public static final int refreshBalanceTargetRequestEnumValCN = 15;
    public static final int refreshBalanceTargetReplyEnumValCN = 16;
    public static final int stopSessionsRequestEnumValCN = 17;
    public static final int stopSessionsReplyEnumValCN = 18;
    public static final int shutdownRequestEnumValCN = 19;
    public static final int shutdownReplyEnumValCN = 20;
    public static final int registryStopRequestEnumValCN = 21;
    public static final int bpmRefreshRequestEnumValCN = 22;
    public static final int bpmRefreshReplyEnumValCN = 23;
    public static final int getServiceSettingsRequestEnumValCN = 24;
    public static final int getServiceSettingsReplyEnumValCN = 25;
    public static final int broadcastRunnableRequestEnumValCN = 26;
    public static final int broadcastRunnableReplyEnumValCN = 27;
	public static final int invokeRunnableRequestEnumValCN = 28;
	public static final int invokeRunnableReplyEnumValCN = 29;
	public static final int getNodesRequestEnumValCN = 30;
	public static final int getNodesReplyEnumValCN = 31;
    /**
     * The length must equal the number of instances. The name lookups and `getObjects` walk every
     * slot, so an unfilled slot would be dereferenced as null.
     */
    private static final RegistryRequestType[] objects = new RegistryRequestType[32];
    static {
        // Starting at -1 lets the pre-increment store the first entry at index 0, so each index
        // equals the code, for example `objects[9]` is `heartbeatRequestCN`. The block sees fully
        // built instances only because their static fields appear earlier in the class and are
        // initialized first, in textual order.
        int i = -1;
        objects[++i] = locateCN;
        objects[++i] = initRequestCN;
        objects[++i] = initReplyCN;
        objects[++i] = infoRequestCN;
        objects[++i] = infoReplyCN;
        objects[++i] = applyRequestCN;
        objects[++i] = applyReplyCN;
        objects[++i] = invokeRequestCN;
        objects[++i] = invokeReplyCN;
        objects[++i] = heartbeatRequestCN;
        objects[++i] = addRemDepServiceRequestCN;
        objects[++i] = addRemDepServiceReplyCN;
        objects[++i] = queryServiceRequestCN;
        objects[++i] = queryServiceReplyCN;
        objects[++i] = addServicesRequestCN;
        objects[++i] = refreshBalanceTargetRequestCN;
        objects[++i] = refreshBalanceTargetReplyCN;
        objects[++i] = stopSessionsRequestCN;
        objects[++i] = stopSessionsReplyCN;
        objects[++i] = shutdownRequestCN;
        objects[++i] = shutdownReplyCN;
        objects[++i] = registryStopRequestCN;
        objects[++i] = bpmRefreshRequestCN;
        objects[++i] = bpmRefreshReplyCN;
        objects[++i] = getServiceSettingsRequestCN;
        objects[++i] = getServiceSettingsReplyCN;
        objects[++i] = broadcastRunnableRequestCN;
        objects[++i] = broadcastRunnableReplyCN;
		objects[++i] = invokeRunnableRequestCN;
		objects[++i] = invokeRunnableReplyCN;
		objects[++i] = getNodesRequestCN;
		objects[++i] = getNodesReplyCN;
    }

    /**
     * Private, so the constants above are the only instances in the JVM.
     */
    private RegistryRequestType(String name, int value) {
        this.value = value;
        this.name = name;
    }
    /** returns a string representation of this enumerated type, in English.  - mostly for debugging.
     *
     *@return
     *     returns a string name representation of this type
     *@see
     *     RegistryRequestType#toString(java.util.Locale)
     */
    public String toString() {
       // Returns the raw name with no lookup, for example "heartbeatRequest" for code 9.
       return name;
    }
    /** returns a string representation of this enumerated type, localized.
     *
     *@param l
     *     the Locale to localize into
     *@return
     *     returns an enum's string name representation of this type, categorized within the given Locale.
     *@see
     *     RegistryRequestType#toString()
     */
    public String toString(Locale l) {
       // The package name and key select the localized entry. For `shutdownReplyCN` the key is
       // "RegistryRequestType_shutdownReply".
       String packageName = "mellano.epi.management.services";
       String key = "RegistryRequestType_" + name;
       String retval = LocalizedStringMap.findString(l, packageName, key, ArrayUtil.emptyStringArrayCN);
       // A missing or empty translation falls back to the plain name, so a localized call still
       // yields readable text.
       if (retval == null || retval.equals("")) {
          // The diagnostic prints only when the system property is set, whatever its value.
          if (System.getProperty("mellano.epi.DEVEL") != null) {
             System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l );
          }
          retval = toString();
       }
       return retval;
    }
    /** Get enumerated type instance from its name
     *
     *@param s
     *     the String name of the enum to look up.
     *@return
     *     a RegistryRequestType enum who's name matches the given string.
     *@see
     *     RegistryRequestType#toString()
     *@see
     *     RegistryRequestType#toString(java.util.Locale)
     */
    public static RegistryRequestType valueOf(String s) {
        // Linear scan over all 32 entries. A null argument matches nothing, because
        // `String.equals(null)` is false, and so it ends in the exception below.
        int num = objects.length;
        for (int i =  0; i < num; i++ ) {
           if (objects[i].name.equals(s)) {
              return objects[i];
           }
        }
        // Unknown names raise this unchecked exception instead of returning null, so callers that
        // accept outside input must catch it.
        throw new NoSuchElementException("RegistryRequestType.valueOf " + s);
    }
    /** Get localized enumerated type instance from its name
     *
     *@param s
     *     the String name of the enum to look up.
     *@param l
     *     the Locale of that string name.
     *@return
     *     a RegistryRequestType enum who's name matches the given string.
     *@see
     *     RegistryRequestType#toString()
     *@see
     *     RegistryRequestType#toString(java.util.Locale)
     */
    public static RegistryRequestType valueOf(String s, Locale l) {
       // Each entry is localized on every call, which can mean up to 32 `LocalizedStringMap`
       // lookups per search. If two types localize to the same text, the one with the lower code
       // wins. An entry with no translation matches its plain name, because `toString(Locale)`
       // falls back to it.
       int num = objects.length;
       for (int i =  0; i < num; i++ ) {
          if (objects[i].toString(l).equals(s)) {
             return objects[i];
          }
       }
       throw new NoSuchElementException("RegistryRequestType.valueOf " + s);
   }
   /** Get enumerated type instance from the value it represents in the interface
    *  between the registry and the user interface applette
    *
    *@param intval
    *     the numeric value used to interface with the UI.
    *@return
    *     a RegistryRequestType enum whos value matches the given value.
    *@see
    *      RegistryRequestType#getValue()
    */
    public static RegistryRequestType valueOf(int intval) {
        // Maps a code straight to its constant, for example 22 gives `bpmRefreshRequestCN`. Any
        // negative code, or any code of 32 or more, reaches `default`.
        switch (intval) {
          case locateEnumValCN:
             return locateCN;
          case initRequestEnumValCN:
             return initRequestCN;
          case initReplyEnumValCN:
             return initReplyCN;
          case infoRequestEnumValCN:
             return infoRequestCN;
          case infoReplyEnumValCN:
             return infoReplyCN;
          case applyRequestEnumValCN:
             return applyRequestCN;
          case applyReplyEnumValCN:
             return applyReplyCN;
          case invokeRequestEnumValCN:
             return invokeRequestCN;
          case invokeReplyEnumValCN:
             return invokeReplyCN;
          case heartbeatRequestEnumValCN:
             return heartbeatRequestCN;
          case addRemDepServiceRequestEnumValCN:
             return addRemDepServiceRequestCN;
          case addRemDepServiceReplyEnumValCN:
             return addRemDepServiceReplyCN;
          case queryServiceRequestEnumValCN:
             return queryServiceRequestCN;
          case queryServiceReplyEnumValCN:
             return queryServiceReplyCN;
          case addServicesRequestEnumValCN:
             return addServicesRequestCN;
          case refreshBalanceTargetRequestEnumValCN:
             return refreshBalanceTargetRequestCN;
          case refreshBalanceTargetReplyEnumValCN:
             return refreshBalanceTargetReplyCN;
          case stopSessionsRequestEnumValCN:
             return stopSessionsRequestCN;
          case stopSessionsReplyEnumValCN:
             return stopSessionsReplyCN;
          case shutdownRequestEnumValCN:
       	     return shutdownRequestCN;
          case shutdownReplyEnumValCN:
       	     return shutdownReplyCN;
          case registryStopRequestEnumValCN:
    	     return registryStopRequestCN;
          case bpmRefreshRequestEnumValCN:
      	    return bpmRefreshRequestCN;
          case bpmRefreshReplyEnumValCN:
  	        return bpmRefreshReplyCN;
          case getServiceSettingsRequestEnumValCN:
  	        return getServiceSettingsRequestCN;
          case getServiceSettingsReplyEnumValCN:
  	        return getServiceSettingsReplyCN;
          case broadcastRunnableRequestEnumValCN:
              return broadcastRunnableRequestCN;
          case broadcastRunnableReplyEnumValCN:
              return broadcastRunnableReplyCN;
		  case invokeRunnableRequestEnumValCN:
			  return invokeRunnableRequestCN;
		  case invokeRunnableReplyEnumValCN:
			  return invokeRunnableReplyCN;
		  case getNodesRequestEnumValCN:
			  return getNodesRequestCN;
		  case getNodesReplyEnumValCN:
			  return getNodesReplyCN;

          // Out-of-range codes throw the same unchecked exception as the name lookups, so the
          // three `valueOf` methods fail the same way.
          default:
             throw new NoSuchElementException("RegistryRequestType.valueOf " + intval);
       }
    }
    /** Get all objects representing the enumerated type.
     *
     *@return
     *     All available RegistryRequestType enumerations.
     *@see
     *     RegistryRequestType
     */
    public static final RegistryRequestType[] getObjects() {
       // Copies into a fresh array so a caller that writes into the result cannot change the
       // shared table. The elements are still the shared constants, in code order.
       RegistryRequestType[] retVal = new RegistryRequestType[objects.length];
       for (int i = 0; i < objects.length; i++) {
          retVal[i] = objects[i];
       }
       return retVal;
    }
    /** Get value to be used
     *
     *@return
     *    This value is used to identify this enumerated type instance within the data interface between the registry and the
     *      user interface applette.
     */
    public int getValue() {
       // Returns the same value as the public field `value`.
       return value;
    }

    /** Resolves a deserialized instance to the shared constant with the same value. */
    private Object readResolve() throws ObjectStreamException{
       // Java serialization calls this after reading an instance. Because the lookup goes by code,
       // a stream whose code is unknown to this class makes deserialization fail with
       // `NoSuchElementException` from `valueOf(int)`.
       return valueOf(value);
    }
}
