/*
 * Groups static native methods behind a private constructor. The static initializer loads the
 * "jsom" library through LibraryLoader before any of them is called.
 */
package mellano.epi.ide.reflect;

public class SYN
{

  static
  {
    LibraryLoader.loadMellano("jsom");
  }

  private SYN()
  {
  }

  public static native int THRGetId();

  public static native boolean THRIsMainThread();

  public static native void ProcessEvents(int eventMask);

  public static native void HaltProcessing(int reason);

  public static native void SendWorkToMainThread();

  public static native void EVTInterrupt();

  /**
   * Shown callers pair lock and unlock inside try/finally.
   */
  public static native void lock();

  public static native void unlock();

  public static native void raiseTopDialog();

  public static native void unlockAndResetUser();

}
