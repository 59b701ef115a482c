package mellano.epi.util;

import java.util.Locale;

/**
 * Acts like a regular LocalizedStringMap, except you specify the package name
 * in the constructor so you don't have to deal with specifying locale or
 * context. It is assumed you are in the same package as the one you are
 * specifying in the constructor, as this will use the classloader for this
 * class (unless one is given) to find the strings.
 *
 */
public class DynamicLocalMsg extends LocalizedStringMap
{
	/**
	 * Static, so setSessionsEnabled affects every instance.
	 */
	private static boolean sessionsEnabled = false;

	private String packageName;
	private ClassLoader clsLoader;

	public DynamicLocalMsg(String packageName)
	{
		this.packageName = packageName;
		this.clsLoader = DynamicLocalMsg.class.getClassLoader();
	}

	public DynamicLocalMsg(String packageName, ClassLoader clsLdr)
	{
		this.packageName = packageName;
		this.clsLoader = clsLdr;
	}
	
	public static void setSessionsEnabled(boolean areEnabled)
	{
		sessionsEnabled = areEnabled;
	}
	
	/**
	 * Gets the appropriate string based on the current session preference.
	 */
	public String get(int key, String args[])
	{
		// The locale is looked up on every call, so a change of session locale applies right away.
		Locale l = LocaleManagerFactory.get().getLocale(sessionsEnabled);
		return LocalizedStringMap.findString(this.clsLoader, l, this.packageName, key, args);
	}

	protected String[] getContents()
	{
		// Lookups go through findString in get(), never through a contents table.
		throw new UnsupportedOperationException("DynamicLocalMsg.getContents should never be called");
	}

}
