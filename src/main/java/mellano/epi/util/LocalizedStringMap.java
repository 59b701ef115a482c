/*
 * Resolves integer message ids to localized text. A subclass supplies getContents, a table from id
 * to message name, and its bundle-loading constructor finds the "Localization" resource bundle in
 * that class's package. The bundle turns the name into a pattern, and MessageFormat fills in the
 * parameters. Constructed maps are cached per locale and package in stringMaps. The static finders
 * read that cache and, when it holds nothing, build the package's Msg class by reflection.
 */
package mellano.epi.util;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Superclass of the Msg classes of each package.  The messages are
 * retrieved from the "Localization" resource bundle stored in the
 * package of the Msg class.
 */
public abstract class LocalizedStringMap 
{	
	/**
	 * Keyed by (Locale, package name) and shared by every subclass; all access goes through
	 * synchronized(stringMaps).
	 */
	private static TwoKeyMap stringMaps = new TwoKeyMap() ;
	
	/**
	 * Loads the resource bundle of the package of the given class and
	 * registers this map for the locale and package.
	 */
	protected LocalizedStringMap(Class cls, Locale l) 
	{
		if (cls == null) 
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNoParamCN, "cls")) ;
		if (cls.isArray()) 
			throw new EpiIllegalStateException(Msg.def.get(Msg.expBadClassTypeCN,cls.getName())) ;
		String packageName = null ;

		Package pack = cls.getPackage();
		// A null package is handled by taking the class name up to its last dot, for example
		// "a.b.Msg" gives "a.b". A name with no dot leaves packageName null, so the top-level
		// "Localization" bundle is used.
		if (pack==null)
		{
			String cName = cls.getName() ;
			char[] clsName = cName.toCharArray() ;
			for(int i=clsName.length-1; i>=0; --i)
			{
				if (clsName[i] == '.')
				{
					packageName = cName.substring(0, i) ;
					break ;
				}
			}
		}
		else
			packageName = pack.getName() ;
		rb = findResourceBundle(packageName, l, cls.getClassLoader());
		synchronized(stringMaps)
		{
			LocalizedStringMap lsm = (LocalizedStringMap)stringMaps.get(l, packageName) ;
			// The first map registered for a locale and package stays cached; later instances are
			// not stored but remain usable by whoever built them.
			if (lsm == null)
				stringMaps.put(l, packageName, this) ;
		}
	}
	
	/**
	 * Leaves rb null; get and localize read rb, so they rely on maps built by the bundle-loading
	 * constructor.
	 */
	protected LocalizedStringMap() 
	{
		rb = null ;
	}
	
	/**
	 * Returns the localized message for the given id, or null if it cannot be found.
	 */
	public static String findString(ClassLoader clsLoader, Locale l, String packageName, int msgId, String params[])
	{
		try
		{
			// Any failure returns null: a missing Msg class or constructor, a reflection error, or
			// a key absent from the bundle.
			LocalizedStringMap lsm = findLocalizedStringMap(clsLoader, l, packageName) ;
			String retval = lsm.get(msgId, params) ;		
			return retval ;
		}
		catch(Exception e)
		{}
		return null ;
	}
	
	/**
	 * Returns the localized message for the given name, or null if it cannot be found.
	 */
	public static String findString(Locale l, String packageName, String messageName, String params[])
	{
		try
		{
			// Uses this class's own class loader, unlike the other findString, which takes the
			// caller's.
			LocalizedStringMap lsm = findLocalizedStringMap(LocalizedStringMap.class.getClassLoader(), l, packageName) ;
			String retval = lsm.localize(messageName, params) ;		
			return retval ;
		}
		catch(Exception e)
		{}
		return null ;
	}
        
        /**
         * Read specific message from default locale resource
         *
         */
        public static String lookup(String packageName, int msgId)
        {
                try 
                {
                  LocalizedStringMap lsm = findLocalizedStringMap(LocalizedStringMap.class.getClassLoader(), Locale.getDefault(), packageName) ;
                  // Returns the raw bundle text for the message name without MessageFormat, so
                  // placeholders such as {0} stay unreplaced.
                  return lsm.rb.getString(   lsm.lookup(msgId) );
                }
                catch(Exception e) 
                {
                  e.printStackTrace();
                }
                // Fallback text, for example "Could not localize mellano.epi.util 7".
                return "Could not localize " + packageName + " " + msgId;
        }
        
        /**
         * Read message key from default locale resource
         *
         */
        public static String getMessageName(String packageName, int msgId)
        {
                try 
                {
                  LocalizedStringMap lsm = findLocalizedStringMap(LocalizedStringMap.class.getClassLoader(), Locale.getDefault(), packageName) ;
                  // Returns the message name, not its text; an id outside the getContents table
                  // comes back as its own number, for example 99 gives "99".
                  return lsm.lookup(msgId);
                }
                catch(Exception e) 
                {
                  e.printStackTrace();
                }
                return "Could not localize " + packageName + " " + msgId;
        }
	
	private static LocalizedStringMap findLocalizedStringMap(ClassLoader clsLoader, Locale l, String packageName) 
		throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		LocalizedStringMap lsm = null ;
		synchronized(stringMaps)
		{
			lsm = (LocalizedStringMap)stringMaps.get(l, packageName) ;
		}
		if (lsm == null)
		{
			// For package "mellano.epi.util" this loads "mellano.epi.util.Msg" through the given
			// loader; it needs a public constructor taking a Locale. The new instance is not
			// stored here.
			String clsName = packageName + ".Msg" ;
			Class cls = Class.forName(clsName, true, clsLoader) ;
			Class[] conTypes = new Class[1] ;
			conTypes[0] = Locale.class ;
			Constructor c = cls.getConstructor(conTypes) ;
			Object[] conParms = new Object[1] ;
			conParms[0] = l ;
			lsm = (LocalizedStringMap)c.newInstance(conParms) ;
		}
		return lsm ;
	}
  
	public String get(int key)
	{
		// Even with no parameters the text still goes through MessageFormat, so quote rules apply
		// and a "{0}" in the pattern stays as "{0}".
		return get(key, ArrayUtil.emptyStringArrayCN) ;
	}
	  
	public String get(int key, String param1)
	{
		return get(key, new String[] {param1}) ;
	}
	  
	public String get(int key, String param1, String param2)
	{
		return get(key, new String[] {param1, param2}) ;
	}
	  
	public String get(int key, String param1, String param2, String param3)
	{
		return get(key, new String[] {param1, param2, param3}) ;
	}
	  
	public String get(int key, String param1, String param2, String param3, String param4)
	{
		return get(key, new String[] {param1, param2, param3, param4}) ;
	}
	  
	public String get(int key, String param1, String param2, String param3, String param4, String param5)
	{
		return get(key, new String[] {param1, param2, param3, param4, param5}) ;
	}

	public String get(int key, String param1, String param2, String param3, String param4, String param5, String param6)
	{
		return get(key, new String[] {param1, param2, param3, param4, param5, param6}) ;
	}
	
	public String get(int key, String param1, String param2, String param3, String param4, String param5, String param6, String param7)
	{
		return get(key, new String[] {param1, param2, param3, param4, param5, param6, param7}) ;
	}
	
	public void get(int key, String[] params, StringBuffer output)
	{
		output.append(get(key, params)) ;
	}
	

    /**
     * Id to name via lookup, name to pattern via the bundle, then formatting: if getContents()[3]
     * were "errX" and the bundle held "Bad {0}" for it, get(3, {"cls"}) would give "Bad cls".
     */
    public String get(int key, String[] params)
	{
		return localize(lookup(key), params) ;
	}

	/**
	 * Each element is converted with String.valueOf, so a null element becomes "null"; the array
	 * itself must not be null.
	 */
	public String get(int key, Object[] params)
	{
		String[] strings = new String[params.length] ;
		for (int i = 0; i < params.length; i++)
			strings[i] = String.valueOf(params[i]) ;
		return get(key, strings) ;
	}
	
	protected abstract String[] getContents() ;

	public String lookup(int index)
	{
	    // An out-of-range index yields the index as a string, for example -1 gives "-1". That
	    // string is then used as a bundle key, and getString throws MissingResourceException
	    // unless the bundle defines it.
	    if (index >= 0 && index < getContents().length)
	    	return getContents()[index];
		else
			return String.valueOf(index);
	}
	
	private String localize(String key, String[] parms)
	{
		String content = rb.getString(key);
		// The cast passes parms as the varargs array itself rather than as a single argument.
		return MessageFormat.format(content, (Object[]) parms);
	}

	private ResourceBundle findResourceBundle(String packageName, Locale l, ClassLoader clsLoader) 
	{
		String fName = null ;
		// A null package name makes this look up the top-level "Localization" bundle.
		if (packageName == null)
			fName = "Localization" ;
		else
			fName = packageName + ".Localization";
		return ResourceBundle.getBundle(fName, l, clsLoader) ;
	}

    final ResourceBundle rb;
}
