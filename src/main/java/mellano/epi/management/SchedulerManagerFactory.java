package mellano.epi.management;

import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.error.SingletonNotSetException;

/** Factory to retrieve the SchedulerManager instance in use.
  */
public final class SchedulerManagerFactory
{
  /** Blocks instantiation of this class
    */
  private SchedulerManagerFactory() {}

  /**
   * One manager for the whole class loader. It stays set until setNull.
   */
  private static SchedulerManager manager = null;

  /** Returns the initialized scheduler manager
    * @return the SchedulerManager that was previously set
    * @throws SingletonNotSetException to indicate that the SchedulerManager was not set
    */
  public static SchedulerManager get()
  {
    // Throws rather than returning null. Use isSet() to test first.
    if( manager == null)
      throw new SingletonNotSetException( Msg.def.get( Msg.expNullArgCN, 
                                                      "SchedulerManagerFactory.manager") );
    return manager;
  }

  /** Sets the SchedulerManager that will be used
    * @param manager_ The SchedulerManager to use
    * @throws SingletonAlreadySetException To indicate that the SchedulerManager was
    * already set using this method
    */
  public synchronized static void set( SchedulerManager manager_ ) throws SingletonAlreadySetException
  {
    // Synchronized so two concurrent calls cannot both succeed. setNull() must precede a
    // replacement. Setting null leaves the slot empty.
    if( manager == null )
      manager = manager_;
    else
      throw new SingletonAlreadySetException( Msg.def.get( Msg.expImmutableArgCN, 
                                                           "SchedulerManagerFactory.manager" ) );
  }

  /** Returns whether a scheduler manager is set
    */
  public static boolean isSet() { return manager != null; }

  /** Clears currently set scheduler manager
    */
  public static void setNull() { manager = null; }
}
