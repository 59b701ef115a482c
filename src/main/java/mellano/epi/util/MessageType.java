/*
 * Defines a closed set of five message severities, debug through fatal, with codes 1 to 5. Each
 * constant carries a name and an int value. A static array lists them in code order for the name
 * lookups and getObjects, while valueOf(int) maps codes through a switch. readResolve swaps any
 * deserialized copy for the matching shared constant, so the constants can be compared by
 * identity. toString(Locale) looks up the key "MessageType_" plus the name in the mellano.epi.util
 * bundle and falls back to the plain name.
 */
package mellano.epi.util;

import mellano.epi.reflect.LocalizedEnum;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Message type a immutable enumeration.
 */
public final class MessageType implements Serializable, LocalizedEnum 
{
	static final long serialVersionUID = 8728219854931914789L ;
	
    /**
     * Must equal the matching int constant below, since valueOf(int) and readResolve map values
     * back to constants through those constants.
     */
    public final int value ;
	private final String name ;                                                                       
                                                                                                      
	/**
	 * Static fields initialize in source order, so these constants exist before objects is filled
	 * by the static block.
	 */
	public static final MessageType debugCN = new MessageType("debug", 1) ;
	public static final MessageType infoCN = new MessageType("info", 2) ;
	public static final MessageType warningCN = new MessageType("warning", 3) ;
	public static final MessageType errorCN = new MessageType("error", 4) ;
	public static final MessageType fatalCN = new MessageType("fatal", 5) ;
		
	/**
	 * The value of a debug MessageType object.
	 */
	public static final int debugEnumValCN = 1 ;
	/**
	 * The value of a info MessageType object.
	 */
	public static final int infoEnumValCN = 2 ;
	/**
	 * The value of a warning MessageType object.
	 */
	public static final int warningEnumValCN = 3 ;
	/**
	 * The value of a error MessageType object.
	 */
	public static final int errorEnumValCN = 4 ;
	/**
	 * The value of a fatal MessageType object.
	 */
	public static final int fatalEnumValCN = 5 ;
	
	                                                                                                  
	/**
	 * Its length must match the number of constants assigned in init, or init overflows or leaves
	 * null slots that valueOf would dereference.
	 */
	private static final MessageType[] objects = new MessageType[5] ;
	
	static
	{
		init();
	}
	
	private static void init()
	{
		// Starting at -1 with pre-increment fills slots 0 through 4 in code order.
		int i = -1 ;
		objects[++i] = debugCN ;
		objects[++i] = infoCN ;
		objects[++i] = warningCN ;
		objects[++i] = errorCN ;
		objects[++i] = fatalCN ;
	}
	                                                                                                  
	                                                                                                  
	/**
	 * Private, so the only instances are the five constants plus deserialized copies, which
	 * readResolve replaces.
	 */
	private MessageType(String name, int value)
	{                                                                                                 
		this.value = value ;
		this.name = name ;                                                                            
	}
	                                                                                                  
	/**                                                                                               
	 * Returns a string representation of this enumeration.          
	 */                                                                                               
	public String toString() 
	{                                                                              
		return name ;                                                                                 
	}                                                                                                 

	/**                                                                                               
	 * Returns a localized string representation of this enumeration.          
	 */
	 public String toString(Locale l)
	 {
	 	String packageName = "mellano.epi.util" ;
		// For warningCN the key is "MessageType_warning".
		String key = "MessageType_" + name ;
		// findString returns null on any lookup failure, which the check below turns into the
		// plain name.
		String retval = LocalizedStringMap.findString(l, packageName , key, ArrayUtil.emptyStringArrayCN) ;
		// A missing or empty translation falls back to the plain name. The mellano.epi.DEVEL
		// property only adds console output.
		if (retval == null || retval.equals(""))
		{
			if (System.getProperty("mellano.epi.DEVEL") != null)
			{
				System.out.println("Failed to localize " + packageName + ":" + key + " in Locale " + l) ;
			}
			retval = toString() ;
		}
		return retval ;
	 }

  /**
   * Returns the MessageType for the specific name.
   */
  public static MessageType valueOf(String s)                                                         
  {                                                                                                   
		// Matching is exact and case-sensitive: "error" finds errorCN, while "Error" throws
		// NoSuchElementException.
		int num = objects.length ;                                                                      
		for (int i = 0 ; i < num ; i++)                                                                 
			if (objects[i].name.equals(s))                                                                
				return objects[i] ;                                                                         
		throw new NoSuchElementException("MessageType.valueOf " + s) ;                                      
  }

    /**
     * Returns the integer code for the enumeration
     */
    public int getValue()
    {
	    return value ;                                                                                
    }

    /**
     * This method exists such that MessageType objects can only be created using 
     * the valueOf and getObjects methods.
     */
    private Object readResolve() throws ObjectStreamException
    {
	    // Maps the stream's value back to the shared constant; a value outside 1 to 5 makes
	    // valueOf throw NoSuchElementException during deserialization.
	    return this.valueOf(this.value) ;                                                             
    }

  
  /**
   * Returns the MessageType for the specific name in a particular locale.
   */
  public static MessageType valueOf(String s, Locale l)
  {                                                                                                   
	// Compares against each constant's localized text, doing one bundle lookup per constant. Where
	// a translation is missing, the plain name is used, so "error" still matches in that locale.
	int num = objects.length ;                                                                      
	for (int i = 0 ; i < num ; i++)                                                                 
		if (objects[i].toString(l).equals(s))                                                                
			return objects[i] ;                                                                         
	throw new NoSuchElementException("MessageType.valueOf " + s) ;                                      
  }

  /**                                                                                           
   * Returns the MessageType for the specific value.                                             
   */                                                                                           
  public static MessageType valueOf(int val)                                                          
  {                                                                                               
		// Selects by code, for example 3 gives warningCN; 0, 6 or any other value throws.
		switch(val)                                                                                 
		{
case debugEnumValCN:
	return debugCN ;
case infoEnumValCN:
	return infoCN ;
case warningEnumValCN:
	return warningCN ;
case errorEnumValCN:
	return errorCN ;
case fatalEnumValCN:
	return fatalCN ;
	default:                                                                                        
		throw new NoSuchElementException("MessageType.valueOf " + val) ;                            
		}                                                                                           
  }                                                                                               
  
  /**
   * Creates and returns an array of MessageType objects.
   */
  public static final MessageType[] getObjects() 
  {
  	// Returns a new array on each call, so changes to it never reach the internal array; the
  	// elements are the shared constants.
  	MessageType[] retVal = new MessageType[objects.length] ;
  	for (int i = 0 ; i < objects.length ; i++)
  	{
  		retVal[i] = objects[i] ;
  	}
  	return retVal ;
  }
}
