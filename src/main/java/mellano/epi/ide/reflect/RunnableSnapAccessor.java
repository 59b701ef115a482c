package mellano.epi.ide.reflect;

import mellano.epi.error.EpiIllegalStateException;

/**
 * Accessor-level low-level object used as the implementation of the invocation
 * of IDL methods. Subclasses override the <code>run()</code> method to
 * implement their particular thread-switching semantics.
 * 
 */

public abstract class RunnableSnapAccessor implements Runnable 
{

  /**
   * Read once when the class loads; later property changes have no effect.
   */
  static final boolean useInvokeNative = isUsingInvokeNative();
  /**
   * The exception thrown by the native code 
   */
  protected Throwable err;
  /**
   * The returned value returned by the native code
   */
  protected Object retval;

  private static ReflectPackageCallback snapJobDispatcher;

  private static boolean didWarnAboutNoDispatcher = false;

  /**
   * Used at the accessor/GUI layer border to install a job dispatcher
   * callback.
   * @param aSnapJobDispatcher Object implementing the <code>ReflectPackageCallback</code> interface
   */
  public static void InstallSnapJobDispatcher(ReflectPackageCallback aSnapJobDispatcher)
  {
    snapJobDispatcher = aSnapJobDispatcher;
  }

  /**
   * Does the actual invoke-native-and-wait, which typically involves
   * interfacing to the jobber through the reflect package callback mechanism.
   * @param job the job to be done
   * @return the value returned by the job
   */
  public static Object invokeNativeAndWait(RunnableSnapAccessor job)
  {
    // The caller must hold the SYN lock. It is released while the job is dispatched and reacquired
    // in finally, also when the job's error is rethrown.
    SYN.unlock();
    try
    {
      if (snapJobDispatcher != null) {
        snapJobDispatcher.callback(job);
      }
      else
      {
        // Without a dispatcher the job runs on the calling thread; the warning and stack trace
        // print only once.
        if (!didWarnAboutNoDispatcher)
        {
          didWarnAboutNoDispatcher = true;
          System.out.println("Warning: native job dispatcher is not yet installed.");
          Throwable t = new Throwable("Dummy exception to get a stack trace.");
          t.printStackTrace(System.out);
        }
        job.run();
      }
      if (job.err != null)
      {
        // Runtime exceptions propagate unchanged; checked exceptions and errors are wrapped.
        if (job.err instanceof RuntimeException) {
          throw (RuntimeException) job.err;
        }
        String msg = Msg.def.get(Msg.expAccessorFailedCN);
        throw new EpiIllegalStateException(msg, job.err);
      }
      return job.retval;
    }
    finally
    {
      SYN.lock();
    }
  }

  private static boolean isUsingInvokeNative()
  {
    boolean retval = true;
    // Setting the property to any value disables invoke-native.
    if (System.getProperty("mellano.epi.noInvokeNative") != null) { //$NON-NLS-1$
      // turn off invoke-native -- using this property
      retval = false;
    }
    return retval;
  }

}
