/*
 * Wraps a native package handle and lists its classes by wrapping each class handle through
 * JriClass.makeClass.
 */
package mellano.epi.ide.reflect;

public class JriPackage extends JriEntity {
  public static final JriPackage[] ZERO_PACKAGES = new JriPackage[0];
  
  /**
   * If native code returns null, the shared empty class array is returned.
   */
  public JriClass[] getClasses() {
    int[] clsPtrs = getClasses(ptr);
    if (clsPtrs != null) {
      JriClass[] cls = new JriClass[clsPtrs.length];
      for (int i=0; i<clsPtrs.length; i++)
        cls[i] = JriClass.makeClass(clsPtrs[i]);
      return cls;
    } else {
      return JriClass.ZERO_CLASSES;
    }
  }
  
  JriPackage(int ptr) { super(ptr); }
  static JriPackage makePackage(int ptr) {
    if (ptr != 0) {
      return new JriPackage(ptr);
    } else {
      return null;
    }
  }
  
  private static native int[] getClasses(int ptr);
}
