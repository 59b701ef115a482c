package mellano.epi.ide.reflect;

/**
 * Callback used by the accessor layer to call back up to the GUI layer
 * for operations that have to be done on other threads. Since no
 * hard-coded instance of such a callback can be used, this interface
 * is installed at run time.
 *
 * This is used in the accessor layer as a job dispatcher.
 * 
 */
public interface ReflectPackageCallback
{

  /**
   * Requests that the snap job be invoked according to whatever thread
   * management protocol is in effect.
   * 
   * @param job
   *          the job -- typically a <code>RunnableSnapAccessor</code>
   */
  void callback(Object job);
}
