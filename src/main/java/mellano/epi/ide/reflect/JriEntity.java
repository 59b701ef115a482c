package mellano.epi.ide.reflect;

/**
 * JriEntity    <BR> 
 * JRE-adaptor plug-in for IDE.
 */

public class JriEntity {
  static { 
    // Loads the native library before any native method of this class or its subclasses can run.
    // "de" goes through loadMellano naming, so it becomes "epide" when no properties are set.
    LibraryLoader.loadMellano("de");
  }
  
  public String getName() { return getName(ptr); }
  public String getId() { return getId(ptr); }
  public int getModifiers() { return getModifiers(ptr); }
  
  /**
   * These bits match java.lang.reflect.Modifier.
   */
  public static final int PublicCN = 0x00000001;
  public static final int PrivateCN = 0x00000002;
  public static final int ProtectedCN = 0x00000004;
  public static final int StaticCN = 0x00000008;
  public static final int FinalCN = 0x00000010;
  public static final int VolatileCN = 0x00000040;
  public static final int TransientCN = 0x00000080;
  public static final int AbstractCN = 0x00000400;

  final int ptr;
  /**
   * Identity is the native handle, so two wrappers of the same handle are equal.
   */
  public boolean equals(Object o) {
    if ((o != null) && (o instanceof JriEntity)) {
      JriEntity other = (JriEntity) o;
      return other.ptr == ptr;
    }
    return false;
  }
  public int hashCode() { return ptr; }
  public String toString() { return getId(); }
  
  JriEntity(int ptr) { this.ptr = ptr; }

  private static native String getName(int ptr);
  private static native String getId(int ptr);
  private static native int getModifiers(int ptr);
}
