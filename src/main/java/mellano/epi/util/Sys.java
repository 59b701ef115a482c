package mellano.epi.util;

import mellano.epi.management.BootstrapFactory;
import mellano.epi.management.ShutdownType;

import java.io.File;
import java.util.Properties;

/**
 * Class of system properties.
 * <p/>
 * This class enables access to system properties from the Sys.properties and
 * the VersionInfo.properties files.
 * The System properties define how the system runs and is configured.
 */
public class Sys
{
  /**
   * The path separator is ';' on Windows and ':' on Unix-like systems.
   */
  public static final boolean IS_WINDOWS = (File.pathSeparatorChar == ';');
  
  public static String getAppConfigUrl()
  {
    return BootstrapFactory.get().getAppConfigUrl();
  }

  public static Properties getProperties()
  {
    return SysProperties.getProperties();
  }

  public static String getProperty(String key)
  {
    return SysProperties.getProperty(key);
  }

  public static int getConfigVersion()
  {
    return SysProperties.getConfigVersion();
  }

  public static void shutdown() {
      // Asks the bootstrap to stop its services with the gracefulCN shutdown type.
      BootstrapFactory.get().stopServices(ShutdownType.gracefulCN);
  }

  private Sys()
  {}

  public static boolean isUnofficialRelease()
  {
    return SysProperties.isUnofficialRelease();
  }

  public static String getUnofficialReleaseMsg()
  {
    return SysProperties.getUnofficialReleaseMsg();
  }

  public static String getUnofficialReleaseMsg(String versionToBeTested)
  {
    return SysProperties.getUnofficialReleaseMsg(versionToBeTested);
  }

  /**
   * Touching SysProperties loads both properties files, so a missing file makes this fail.
   */
  public static void main(String[] args)
  {
    System.out.println(String.valueOf(SysProperties.getProperties()));
  }
  

  public final static boolean dbgCN = true;


  public final static String schemaVersionNameCN = "ApmSchemaVersion";
}
