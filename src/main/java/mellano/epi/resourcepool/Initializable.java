package mellano.epi.resourcepool;

/**
 * When a pooled resource needs to be initialized after it has been created,
 * the pooled resource must implement this interface to trigger
 * the initialization by the resource pool.
 * 
 */
public interface Initializable {



  /**
   * Method that is called after the pooled resource is created to initialize it.
   **/
  public boolean initializeResource() ;


}
