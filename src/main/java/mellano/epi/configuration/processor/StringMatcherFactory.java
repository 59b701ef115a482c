package mellano.epi.configuration.processor;

/**
 * Holds the process-wide matcher factory and two shared matchers that always or never match.
 */
public abstract class StringMatcherFactory 
{
    // static

    private static StringMatcherFactory s_Instance;
    private static final StringMatcher   s_EverythingMatcher;
    private static final StringMatcher   s_NothingMatcher;

    static
    {
      // Both matchers are created once and shared by every factory instance.
      s_EverythingMatcher = new StringMatcher() {
        public boolean matches(String textToSearch) { return true; }
      } ;
      s_NothingMatcher =  new StringMatcher() {
        public boolean matches(String textToSearch) { return false; }
      } ;
   }


  /**
   * Set the factory used to generate the Matcher object.
   */

    public static synchronized void setFactory(StringMatcherFactory factory)
    {
        // Passing null makes the next getFactory call fall back to the default factory again.
        s_Instance = factory;
    }

    /**
     * Return the factory used to generate the Matcher object.
     */

    public static synchronized StringMatcherFactory getFactory()
    {
      // When no factory has been set, the first call installs ApacheRegexpStringMatcherFactory.
      // Synchronization makes all callers get the same instance.
      if (s_Instance == null)
      {
        s_Instance = new ApacheRegexpStringMatcherFactory();
      }
      return s_Instance;
    }

    // Public methods

  public StringMatcher getMatcherForEverything()
  {
    return s_EverythingMatcher;
  }

  public StringMatcher getMatcherForNothing()
  {
    return s_NothingMatcher;
  }

  /**
   * Returns a StringMatcher which implements the pattern.
   *
   * @param pattern - a regular expression or glob pattern.
   * @return StringMatcher instance representing the pattern.
   */

    public abstract StringMatcher getMatcherForPattern(String pattern);

    

    /**
     * Returns a StringMatcher which matches a literal (i.e. non-pattern) string.
     *
     * @param stringLiteral - string for which a matcher is needed.
     * @return StringMatcher instance that will match the literal string.
     */
    public abstract StringMatcher getMatcherForLiteral(String stringLiteral);
}
