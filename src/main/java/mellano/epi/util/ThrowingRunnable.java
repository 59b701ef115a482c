package mellano.epi.util;

import mellano.epi.error.EpiIllegalStateException;

/**
 * A variant of {@link java.lang.Runnable}, where the implemented work method may throw
 * checked exceptions.
 */
public abstract class ThrowingRunnable implements Runnable
{
  /**
   * Implementation of the standard run() method, which simply defers to a new method 
   * runIntern() and deals with how it behaves if that throws an exception.
   * <p>
   * If runIntern() throws an Exception, it is wrapped in an EpiIllegalStateException.
   * Java Errors are not caught.
   * 
   * @see java.lang.Runnable#run()
   */
  public void run()
  {
    // Runnable.run cannot declare checked exceptions, so any Exception from runIntern is wrapped,
    // RuntimeExceptions included. Errors pass through unchanged.
    try
    {
      runIntern();
    }
    catch(Exception t)
    {
      String m = Msg.def.get(Msg.expOperationFailedCN);
      throw new EpiIllegalStateException(m, t);
    }
  }

  //{runIntern                  /////////////////////////////////////////////////
  /**
   * The guts of the run() method.
   * 
   * @throws Exception  Any kind of checked or unchecked exception.
   */
  protected abstract void runIntern() throws Exception;
    //}runIntern                  /////////////////////////////////////////////////
  
}
