package mellano.epi.xml;

/**
 * Resolver for the classes attempted to be marshalled to/from XML that cannot be found.
 * The resolver is sought in the ThreadLocal first,
 *  if the ThreadLocal does not have an explicit UnfoundClassResolver,
 *  the default resolver is used, which throws an exception.
 *  The default behavior can be overridden by setting a different resolver.
 */
public class UnfoundClassResolver {
  private static final UnfoundClassResolver defaultResolver = new UnfoundClassResolver(); 
  private static final ThreadLocal tls = new ThreadLocal();
  
  /* can be sub-classed, but instantiation only under controlled conditions, hence "protected" */
  protected UnfoundClassResolver(){}
  
  /** get the default resolver, which throws an exception.
    * @return the default resolver
    */
  public static UnfoundClassResolver getDefaultResolver() {
    return defaultResolver;
  }
  
  /** Set the resolver for the current thread
    * @param resolver
    * @return the previous resolver, or null if none
    */
  public static UnfoundClassResolver setResolver(UnfoundClassResolver resolver) {
    UnfoundClassResolver rs = (UnfoundClassResolver)tls.get();
    tls.set(resolver);
    return rs;
  }
  
  /** get the currently active resolver 
    * @return the currently active resolver. 
    */
  public static UnfoundClassResolver getResolver() {
    UnfoundClassResolver rs = (UnfoundClassResolver)tls.get();
    if (rs == null)
      rs = getDefaultResolver();
    return rs;      
  }
  
  /**
    * Actual resolver for the classes attempted to be marshalled to/from XML that cannot be found.
    * Override this method to do your own resolution.
    * @param className the message describing the unfound class
    * @param cause the original reason, may be null
    * @param fromXml true if the failure came from XML data
    * @return a Class object for the resolved class<p>
    * The default implementation throws an IllegalValueException when fromXml is true,
    * otherwise an IllegalArgumentException.
    */
  public Class resolveUnfoundClass(String className, Throwable cause, boolean fromXml) throws IllegalValueException {
    if (fromXml)
      throw new IllegalValueException(className, cause);
    else
      throw new IllegalArgumentException(className);
  }
  
  /**
   * Actual resolver for the classes attempted to be marshalled to/from XML that cannot be found.
   * Override this method to do your own resolution.
   * @param className the message describing the unfound class
   * @param cause the original reason, may be null
   * @return a Class object for the resolved class
   * The default implementation throws an IllegalArgumentException
   */
  public Class resolveUnfoundClass(String className, Throwable cause) {
    throw new IllegalArgumentException(className);
  }
}
