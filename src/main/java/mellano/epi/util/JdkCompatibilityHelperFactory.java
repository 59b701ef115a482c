package mellano.epi.util;

/**
 * JdkCompatibilityHelperFactory provide a singleton instance of a 
 * JdkCompatibilityHelper depending on the version of the JDK
 * 
 */
public class JdkCompatibilityHelperFactory {
            
  /** JdkCompatibilityHelper singleton instance */
  private static final JdkCompatibilityHelper singleton = createSingleton();    
  
  /**
   * Obtain the JdkCompatibilityHelper singleton instance for this process
   * @return the singleton instance
   */
  public static JdkCompatibilityHelper get() {
    return singleton;
  }
  
  /**
   * Runs once during class initialization. A RuntimeException thrown here reaches the first user
   * of this class as ExceptionInInitializerError.
   */
  private static JdkCompatibilityHelper createSingleton() {
    JdkCompatibilityHelper helper = null;
    // Try to load Jdk15Helper using reflection
    try {
      // Throwable is caught, not Exception, because class loading failures such as
      // NoClassDefFoundError are Errors. Any failure here falls back to Jdk14Helper.
      Class cls = Class.forName(
          "mellano.epi.util.Jdk15Helper",
          false,
          JdkCompatibilityHelperFactory.class.getClassLoader());
      if (cls != null) {
        helper = (JdkCompatibilityHelper)cls.newInstance();
      }
    } catch (Throwable t) {
    }
    // Fall back to Jdk14Helper, also loaded using reflection
    if (helper == null) {
      try {
        Class cls = Class.forName(
            "mellano.epi.util.Jdk14Helper",
            false,
            JdkCompatibilityHelperFactory.class.getClassLoader());
        if (cls != null) {
          helper = (JdkCompatibilityHelper)cls.newInstance();
        }
      } catch (Throwable t) {
        throw new RuntimeException("Unable to load and instantiate 'mellano.epi.util.Jdk14Helper'", t);
      }
    }
    if (helper == null) {
      throw new RuntimeException("Unable to find a suitable mellano.epi.util.JdkCompatibilityHelper implementation.");
    }
    return helper;
  }
}
