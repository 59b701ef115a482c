package mellano.epi.util;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.log.Logger;
import mellano.epi.log.StandardOutLogger;
import mellano.epi.util.params.StringHolder;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static utilities for classes.
 */
public class ClassUtil
{
/**
 * pre-compiled regex for name parse
 */
private static final Pattern s_PackagePattern = Pattern.compile("(.*)\\.([^.]+)");
	/**
	 * Loads the named class with ClassUtil's class loader, without
	 * initializing it.
	 */
	public static Class safeForName(String className)
	throws ClassNotFoundException
	{
		//NOTE: the exception type here is specified because we want to
		//NOTE: strongly enforce code which deals with the fact that
		//NOTE: in real life, classes do not always reliably exist
		//NOTE: and can be found. So the code will have to either
		//NOTE: handle the exception, pass it up, or use the poorman's
		//NOTE: unchecked contract.
			ClassLoader loader = ClassUtil.class.getClassLoader();
			// initialize=false: static initializers do not run until the class is first used.
			// Loads through ClassUtil's own loader, not the thread's context loader.
			return Class.forName(className,false,loader);
	}

	/**
	 * Get the package name for cls. Returns empty string for default
	 * package class.
	 */
	public static String getPackageName(Class cls)
	{
		// Array classes give odd results, e.g. "[Ljava.lang.String;" gives "[Ljava.lang".
		// Primitives such as int give "".
		return getPackageName(cls.getName(),null);
	}

	/**
	 * Get the package name for cls. Returns empty string for default
	 * package class. Also returns simple unqualified class name
	 * in o_unqualifiedName, which may be null if the caller isn't interested.
	 */
	public static String getPackageName(Class cls, StringHolder o_unqualifiedName)
	{
		return getPackageName(cls.getName(),o_unqualifiedName);
	}

	/**
	 * Get the package name for the class (specified by String not java.lang.Class)
	 * assuming that the String is a fully qualified classname.
	 * Returns the empty string for default package class.
	 * If the string contains no dots, it is assumed to be a default package classname.
	 */
	public static String getPackageName(String clsName)
	{
		return getPackageName(clsName,null);
	}

	/**
	 * Get the qualified package name for the class (specified by String not java.lang.Class)
	 * assuming that the String is a fully qualified classname.
	 * Returns the empty string for default package class.
	 * If the string contains no dots, it is assumed to be a default package classname.
	 * Also returns simple unqualified class name
	 * in o_unqualifiedName, which may be null if the caller isn't interested.
	 */
	public static String getPackageName(String clsName, StringHolder o_unqualifiedName)
	{
		// (.*) is greedy, so the split is at the last dot: "a.b.C" gives "a.b" and "C", and
		// "a.B$C" gives "a" and "B$C". A trailing dot such as "a." does not match, so it counts as
		// a default-package name.
		final Matcher matcher = s_PackagePattern.matcher(clsName);
		if (matcher.matches())
		{
			if (o_unqualifiedName != null)
				o_unqualifiedName.value = matcher.group(2);
			return matcher.group(1);
		}
		if (o_unqualifiedName != null)
			o_unqualifiedName.value = clsName;
		return "";
	}

	/**
	 * Is obj an instance of any of the classes?
	 * if yes returns the first matching class
	 * @param obj
	 * @param otherClasses list of java.lang.Class
	 * @return the first class in otherClasses that obj is an instance of, or null
	 */
	public static Class instanceOf(Object obj, List otherClasses)
	{
		// The first match in list order wins. A null obj matches nothing and returns null.
		final int num = otherClasses.size();
		for (int i=0; i < num; i++)
		{
			Class cls = (Class)otherClasses.get(i);
			if (cls.isInstance(obj))
			{
				return cls;
			}
		}
		return null;
	}

	/**
		* Write intelligent and targetted warning to stdout.
		* This is suggested for use from static initializers and only
		* once per class (so can be static check). Pumps the same msg into the log too.
		*/
	public static void announceUnofficialClass(Class unofficialClass, String msg)
	{
		// Always printed to stdout, even when logging is not set up yet.
		final String stdoutLogMsg = Msg.def.get(Msg.wrnUnofficialApmClassInUseCN, unofficialClass.getName(), msg, Msg.def.get(Msg.msgStdoutCN));
		System.out.println(stdoutLogMsg);
		try
		{
			final Log log = LogManagerFactory.get().find(unofficialClass);
			final Logger logger = log.getLogger();
			// Skips the stdout logger so the message is not printed twice.
			if (logger != null  && !(logger instanceof StandardOutLogger))
			{
				final String logMsg = Msg.def.get(Msg.wrnUnofficialApmClassInUseCN, unofficialClass.getName(), msg, logger.getClass().getName());
				log.error(logMsg);
			}
		}
		catch (Throwable t)
		{
			// logging is best effort; the logger may not be loaded yet.
		}
	}
}
