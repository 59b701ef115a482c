package mellano.epi.ide.reflect;

import java.util.Vector;

/**
 * LibraryLoader    <BR>
 * Loads native libraries, each at most once.
 *
 * Unless the system property 'uselibhierarchy' is set, library names passed to
 * loadMellano are prefixed with 'epi', suffixed with 'tha' when 'usethalibs' is set
 * and then with 'dbg' when 'usedbglibs' is set.
 */

public class LibraryLoader
{
  private static Vector loadedLibs;

  /**
   * Loads the named native library; returns <code>true</code> if it is loaded.
   */
  public static boolean load(String libname){
    // The name is used as given, without the prefix and suffix rules of loadMellano.
    return loadImpl(libname);
  }

  public static boolean loadMellano(String libname){

    String property="uselibhierarchy";
    // A missing property is detected through the "null" default, so a property set to the literal
    // string "null" also counts as unset. For example, "de" with usethalibs and usedbglibs set
    // becomes "epidethadbg".
    if (System.getProperty(property,"null").equals("null"))
    {
        //Try to prepend the standard prefix and suffix the thalibs and dbglibs.
        String prefix="epi";
        libname=prefix+libname;

        property="usethalibs";
        if (!System.getProperty(property,"null").equals("null"))
            libname=libname+"tha";

        property="usedbglibs";
        if (!System.getProperty(property,"null").equals("null"))
            libname=libname+"dbg";
    }
    return loadImpl(libname);
  }

   /**
    * Synchronized so that the lookup, the load and the record of a name happen as one step.
    * Entries are final names, so load("epide") and loadMellano("de") share one entry.
    */
   private synchronized static boolean loadImpl(String libbase)
  {
    // Skip libraries that were already loaded.
    if(loadedLibs==null) loadedLibs=new Vector();
    if(loadedLibs.contains(libbase))
      return true;

    boolean retval=false;
 
    try {
	    // The platform maps the base name to its own file name, such as libepide.so or epide.dll.
	    System.loadLibrary(libbase);
	    // Only a successful load is recorded, so a failed name is tried again on the next call.
	    loadedLibs.add(libbase);
	    retval=true;
	}
    catch(UnsatisfiedLinkError e)
	{
	  String s="\n"+
	  "[E][mellano.gide.LibraryLoader]Caught an UnsatisfiedLinkError.\n"+
	  "   This probably means that Java cannot find a Acme Systems shared library\n"+
	  "   required to implement a native method.  Please make sure that the\n"+
	  "   Acme Systems shared libraries are accessible to this application (e.g. in\n"+
	  "   the PATH on Windows or LD_LIBRARY_PATH on Solaris).  Exception text\n"+
	  "   follows:\n\n"+e+"\n";
	  // Both errors are printed and swallowed, and the caller only sees false. Any other Throwable
	  // propagates.
	  System.err.println(s);
	}
    catch(SecurityException e)
	{
	  String s="\n"+
		  "[E][mellano.gide.LibraryLoader]Caught a SecurityException.\n"+
		  "   The Java security manager being used by this application is refusing\n"+
		  "   to permit a Acme Systems shared library to be loaded.  Please make sure\n"+
		  "   that you have not overridden the default security manager.  Exception\n"+
		  "   text follows:\n\n"+e+"\n";
	  System.err.println(s);
	}
    return retval;
  }
}
