package mellano.epi.util;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;

import java.io.InputStream;
import java.util.Properties;

/**
 * Helper class to maintain access to the System properties.
 * <p/>
 * System properties are maintained in 2 separate source
 * files: the Sys.properties file, and the VersionInfo.properties file.
 * <p/>
 * This class also defines some very simple getters to access more
 * commonly used properties (such as the APM config version number).
 * <p/>
 */
 
public class SysProperties
{
  //////////////////////////////////////////////////////////////////////////////
  //
  //                             CONSTANTS
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Name of the VersionInfo.properties file.
   */
  private static final String VersionInfoFileNameCN     = "VersionInfo.properties";
  
  /**
   * The name of the System properties file.
   */
  private static final String systemPropertiesFileNameCN = "Sys.properties";

  /**
   * Property name of APM configuration version.
   * This property has a value that is updated when any of the config items is
   * changed (in other word, this is a counter for changes to the config).
   * <P>
   * Each significant update of the APM configuration must consist of
   * uniformly named config files AND this single value only.
   */
  private static final String apmConfigVersionKeyCN = "apm.config.revision";

  /**
   * Property name of the comma separated list of supported server JDK
   * versions within the System Property file.
   */

  private static final String jdkServerVersionKeyCN = "apm.supported.jdk.server";

  /**
   * Property name of the comma separated list of supported client JDK
   * versions within the System Property file.
   */

  private static final String jdkClientVersionKeyCN = "apm.supported.jdk.client";
  

  /////////////////////////////////////////////////////////////////////////////////
  //
  //                               STATIC MEMBERS
  //
  /////////////////////////////////////////////////////////////////////////////////

  /**
   * Property values loaded from Sys.properties and VersionInfo.properties,
   * after some sanity checks.
   */
  private static final Properties props = initProps();


  /**
   * Returns a copy, so changes made by callers do not reach the shared properties.
   */
  public static Properties getProperties()
  {
    return (Properties)props.clone();
  }
  
  /**
   * Read a specific value from the loaded System properties.
   * If the name is unknown, returns <code>null</code>.
   *
   * @param    key   The property key
   *
   * @return         The value that is associated with the key
   */
  public static String getProperty(String key)
  {
    // Properties.getProperty does not accept a null key, so null is answered here.
    if (key == null) return null;
    return props.getProperty(key);
  }

  /**
   * Method to get the APM configuration revision number (Integer).
   */
  public static int getConfigVersion()
  {
    // Throws NumberFormatException when the revision property is missing or is not an integer.
    return Integer.parseInt(getProperty(apmConfigVersionKeyCN));
  }

  /**
   * The value is split on commas. E.g. "1.5, 1.6" yields 1.5 and 1.6, and the space is dropped
   * because MajorMinorVersion trims each part. A missing property throws NullPointerException.
   */
  public static MajorMinorVersion[] getServerJdkVersion()
  {
    String[] versionArrStr = 
      SysProperties.getProperty(jdkServerVersionKeyCN).split("\\,");
    
    MajorMinorVersion[] versionArrObj = 
      new MajorMinorVersion[versionArrStr.length];
    
    for (int i = 0; i < versionArrStr.length; i++)
    {
      versionArrObj[i] = new MajorMinorVersion(versionArrStr[i]);
    }
    
    return versionArrObj;
  }

  /**
   * Any failure, such as a missing property or an unparsable version, is reported as unsupported
   * and not thrown.
   */
  public static boolean isSupportedServerJdk(String someJavaVersionStr)
  {
    try
    {
        MajorMinorVersion javaVersion = new MajorMinorVersion(someJavaVersionStr);
        MajorMinorVersion[] supportedJdk = getServerJdkVersion();
        for (int i = 0; i < supportedJdk.length; i++)
        {
          // Only major and minor are compared. E.g. "1.6.0_20" matches a listed "1.6".
          if (supportedJdk[i].isMatchingMajorMinor(javaVersion))
          {
              return true;
          }
        }
        return false;
    }
    catch(Throwable t)
    {
        return false; // no debug
    }
  }

  /**
   * Parses the client list the same way getServerJdkVersion parses the server list.
   */
  public static MajorMinorVersion[] getClientJdkVersion()
  {
    String[] versionArrStr = 
      SysProperties.getProperty(jdkClientVersionKeyCN).split("\\,");
    
    MajorMinorVersion[] versionArrObj = 
      new MajorMinorVersion[versionArrStr.length];
    
    for (int i = 0; i < versionArrStr.length; i++)
    {
      versionArrObj[i] = new MajorMinorVersion(versionArrStr[i]);
    }
    
    return versionArrObj;
  }

  /**
   * Uses the same matching rules as isSupportedServerJdk, against the client list.
   */
  public static boolean isSupportedClientJdk(String someJavaVersionStr)
  {
    try
    {
        MajorMinorVersion javaVersion = new MajorMinorVersion(someJavaVersionStr);
        MajorMinorVersion[] supportedJdk = getClientJdkVersion();
        for (int i = 0; i < supportedJdk.length; i++)
        {
          if (supportedJdk[i].isMatchingMajorMinor(javaVersion))
          {
              return true;
          }
        }
        return false;
    }
    catch(Throwable t)
    {
        return false; // no debug
    }
  }


  //////////////////////////////////////////////////////////////////////////////
  //loadPropertiesFile
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Load the properties of the named resource and return them.
   * 
   * @param     propsFileTail
   *          The "tail end" of the resource name, for instance
   *          "VersionInfo.properties".
   *          <p>
   *          The resource is resolved relative to this class, e.g.
   *          "/mellano/epi/util/VersionInfo.properties".
   *
   * @return    Properties loaded from <code>propsFileTail</code>
   */
  private static Properties loadPropertiesFile(String propsFileTail)
  {
    InputStream is;
    is = SysProperties.class.getResourceAsStream(propsFileTail);

    // getResourceAsStream returns null for a missing resource instead of throwing.
    if (is == null) {
      String m = Msg.def.get(Msg.errFailedToFindVersionInfoCN, propsFileTail, SysProperties.class.getName());
      throw new EpiIllegalStateException(m);
    } // if (resource not found)

    try {
      Properties props = new Properties();
      // Properties.load with an InputStream reads the file as ISO 8859-1.
      props.load(is);
      return props;
    } 
    catch(Exception e)
    {
      String m = Msg.def.get(Msg.expFailedToParseVersionInfoCN, propsFileTail);
      throw new EpiIllegalStateException(m, e);
    }
    finally
    {
      // Mostly, you would never expect exceptions to be thrown by the close()
      // method, so the simple "finally" should actually be OK for this particular
      // case, but just for belt & braces, catch anyway.
      try
      {
        if ( is != null )  is.close();
      }
      catch(Exception e) { }
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //initProps
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Initialise the Properties for this class by reading from Sys.properties
   * and VersionInfo.properties files.
   * <p>
   * However, some work is required to transfer some properties from
   * VersionInfo.properties to the Sys.properties values...
   * <p/>
   * The VersionInfo.properties contains the APM version parms, e.g. version,
   * build number, etc. Unfortunately these properties have names like "Build-Number".
   * <p/>
   * For the System properties from Sys.properties to be combined with those from
   * VersionInfo.properties, a property key must be available when using getProperty().
   * <p/>
   * This method carries out such a transfer from VersionInfo.properties to
   * the Properties object returned by this method.
   * 
   * @return    Properties object with the required info.
   */
  private static Properties initProps()
  {
    String[][] aliasTable;
    // Runs from the static initializer, so a missing or unreadable file fails class
    // initialization.
    Properties  p               = loadPropertiesFile(systemPropertiesFileNameCN);
    Properties  buildProps      = loadPropertiesFile(VersionInfoFileNameCN);

    //
    // table of properties to be copied from the "build"
    // properties to our own.
    //
    aliasTable = new String[][]
    {
      { "Mellano-Version"  , "epi.version"       },
      { "Build-Number"    , "epi.build.number"  },
      { "Build-Date"      , "epi.build.date"    }
    };

    // Each entry maps a VersionInfo.properties key to the name callers use. E.g. Build-Number is
    // copied as epi.build.number.
    for (int i = 0; i < aliasTable.length; i++)
    {
      String[] pair = aliasTable[i];
      String buildPropName = pair[0];
      String sysName       = pair[1];
      String val           = buildProps.getProperty(buildPropName);
      // Every alias is required; a missing one stops initialization instead of leaving the key
      // unset.
      if (val == null)
      {
        String m = Msg.def.get(Msg.errFailedToFindBuildPropCN, buildPropName, VersionInfoFileNameCN);
        throw new EpiIllegalStateException(m);
      }

      // A copied value overwrites a key of the same name from Sys.properties.
      p.setProperty(sysName, val);
    }
    return p;
  }
  
  private SysProperties() {}

  /**
   * The version text is searched for marker words, case-sensitively. E.g. a version containing
   * "sprint" counts as unofficial.
   */
  public static boolean isUnofficialRelease()
  {
    String version = getProperty("epi.version");
    if( version != null) {
      return version.contains("iter") || version.contains("sprint") || version.contains("drop");
    }
    return false;
  }

  public static String getUnofficialReleaseMsg()
  {
    return SysProperties.getUnofficialReleaseMsg(getProperty("epi.version"));
  }

  /**
   * The version is inserted verbatim; a null version appears as "null".
   */
  public static String getUnofficialReleaseMsg(String versionToBeTested)
  {
      return  
      ("*****************************************************************************\n" +
       "* WARNING: YOU ARE USING AN ACMECORP INTERNAL USE ONLY RELEASE OF APM:\n" +
       "* \n" +
       "* Acmecorp Process Manager " + versionToBeTested + "\n" +
       "* \n" +
       "* You should not plan to use this release permanently because it has not been\n" +
       "* baselined as part of any official Acmecorp Process Manager release.  It is\n" +
       "* NOT intended for customer and/or production use.\n" +
      "*****************************************************************************");
      
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //                            INNER CLASS
  //
  //////////////////////////////////////////////////////////////////////////////
  public static class MajorMinorVersion implements Comparable<MajorMinorVersion>
  {
      /**
       * The parsed form of a version. E.g. "1.6.0_20" gives major 1, minor 6 and remainder "0_20".
       */
      private final int m_major;
      private final int m_minor;
      private final String m_remainder;
      
      public MajorMinorVersion(String javaSpec) throws EpiIllegalArgumentException
      {
          try
          {
              String[] majorMinor = StringUtil.safeSplit(javaSpec, "\\.", 3, "0");
              int len = majorMinor.length;
              if (len >= 2)
              {
                  m_major = Integer.parseInt(majorMinor[0]);
                  m_minor = Integer.parseInt(majorMinor[1]);
                  if (len > 2)
                  {
                      // must be a string _xx
                      m_remainder = majorMinor[2];
                  }
                  else
                  {
                      m_remainder = null;
                  }
              }
              else if (len == 1)
              {
                  // E.g. "9" parses as 9.0 with no remainder.
                  m_major = Integer.parseInt(majorMinor[0]);
                  m_minor = 0; // for major only spec we take 0
                  m_remainder = null; 
              }
              else
              {
                  throw new EpiIllegalArgumentException(Msg.def.get(Msg.expInvalidVersionFormatCN, String.valueOf(javaSpec)));
              }
          }
          catch(Throwable e)
          {
              // Any parse failure, such as "1.x", is rethrown as EpiIllegalArgumentException with
              // the cause attached.
              throw new EpiIllegalArgumentException(Msg.def.get(Msg.expUnableToParseMajorMinorVersionCN, String.valueOf(javaSpec)), e);
          }
      }

      public int getMajor()
      {
          return m_major;
      }

      public int getMinor()
      {
          return m_minor;
      }

      public String getRemainder()
      {
          return m_remainder;
      }

      public String toString()
      {
          // A blank remainder is left out. E.g. 1.6 with remainder "0_20" prints "1.6.0_20".
          final String suffix = StringUtil.isEmptyOrNull(m_remainder) ? "" : "." + m_remainder;
          return String.valueOf(m_major + "." + m_minor + suffix);
      }
      
      /**
       * Ignores the remainder; a null argument never matches.
       */
      public boolean isMatchingMajorMinor(MajorMinorVersion v)
      {
          if (v == null)
          {
              return false;
          }
          return (this.getMajor() == v.getMajor())
              && (this.getMinor() == v.getMinor());
      }

      /**
       * Orders by major, then minor, then remainder as plain text, and a version without a
       * remainder sorts first. Text order puts "0_9" after "0_10". A null argument throws
       * NullPointerException.
       */
      public int compareTo(MajorMinorVersion v)
      {
          if (this.getMajor() == v.getMajor())
          {
              if (this.getMinor() == v.getMinor())
              {
                  if (this.getRemainder() == null && v.getRemainder() == null)
                  {
                      return 0;
                  }
                  else if (this.getRemainder() != null && v.getRemainder() != null)
                  {
                      return this.getRemainder().compareTo(v.getRemainder());
                  }
                
                  // otherwise:
                  return (this.getRemainder() == null) ? -1 : 1;
                  
              }
              else if (this.getMinor() < v.getMinor())
              {
                  return -1;
              }

              //otherwise: 
              return 1;
          }
          else if(this.getMajor() < v.getMajor())
          {
              return -1;
          }
          
          return 1;
      }    
  }

  public static void main(String[] args)
  {
    System.out.println(String.valueOf(props));
  }

}
