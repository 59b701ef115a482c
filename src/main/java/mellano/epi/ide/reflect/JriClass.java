/*
 * Wraps the int handles that native code uses for classes as JriClass objects for IDE reflection.
 * Static lookups get arrays of handles from native code and wrap each one through makeClass or
 * JriPackage.makePackage, where a 0 handle becomes null. Instance methods pass the inherited ptr
 * to private static natives. findAttribute resolves an attribute name in one of three ways: as one
 * of two virtual names whose attributes are created lazily and cached per instance, as a
 * colon-separated data path walked through attribute types, or as a native lookup by name.
 */
package mellano.epi.ide.reflect;

import java.util.StringTokenizer;

public class JriClass extends JriEntity {
  public static final JriClass[] ZERO_CLASSES = new JriClass[0];
  
  /**
   * makeClass turns a 0 handle from the native lookup into null, so a class that native code does
   * not find gives null instead of an object.
   */
  public static JriClass forName(String name) { return makeClass(findLoadedClass(name)); }
  
  public static JriClass[] getClasses() {
    int[] ptrs = getLoadedClasses();
    // When native code returns no array, the shared empty array is returned. An element of the
    // result is null wherever its handle was 0.
    if (ptrs != null) {
      JriClass[] cls = new JriClass[ptrs.length];
      for (int i=0; i<ptrs.length; i++)
        cls[i] = makeClass(ptrs[i]);
      return cls;
    } else {
      return ZERO_CLASSES;
    }
  }
  
  public static JriPackage[] getPackages() {
    int[] ptrs = getLoadedPackages();
    if (ptrs != null) {
      JriPackage[] pkgs = new JriPackage[ptrs.length];
      for (int i=0; i<ptrs.length; i++)
        pkgs[i] = JriPackage.makePackage(ptrs[i]);
      return pkgs;
    } else {
      return JriPackage.ZERO_PACKAGES;
    }
  }
  
  public static native String[] getClassNames();
  public static native String[] getAssignableClasses(String className);
  public static native String[] getAssignablePublicClasses(String className);
  
  public JriClass getSuperClass() { return makeClass(getSuperClass(ptr)); }
  public JriPackage getPackage() { return JriPackage.makePackage(getPackage(ptr)); }
  public JriClass getComponentType() { return makeClass(getComponentType(ptr)); }
  public boolean isArray() { return isArray(ptr); }
  public boolean isCollection() { return isCollection(ptr); }
  public boolean isEnum() { return isEnum(ptr); }
  public boolean isEncodedString() { 
    final String encodedStrClsCN = "mellano.epi.domains.EncodedStringType$EncodedString";
    // The class is looked up by name on each call, and the test asks whether this class can be
    // assigned to it.
    JriClass encodedStrCls = JriClass.forName(encodedStrClsCN);
    return encodedStrCls.isAssignableFrom(this);
  }
  public boolean isBusinessObject() { return isBusinessObject(ptr); }
  public boolean isAbstractBusinessObject() { return isAbstractBusinessObject(ptr); }
  public boolean isInterface() { return isInterface(ptr); }
  public boolean isPrimitive() { return isPrimitive(ptr); }
  /**
   * cls must not be null, because its ptr is read directly.
   */
  public boolean isAssignableFrom(JriClass cls) { return isAssignableFrom(ptr,cls.ptr); }
  public JriAttribute[] getAttributes() {
    int[] atrPtrs = getAttributes(ptr);
    if (atrPtrs != null) {
      JriAttribute[] atrs = new JriAttribute[atrPtrs.length];
      for (int i=0; i<atrPtrs.length; i++)
        atrs[i] = JriAttribute.makeAttribute(atrPtrs[i]);
      return atrs;
    } else {
      return JriAttribute.ZERO_ATTRIBUTES;
    }
  }
  public static final String atrThisCN = "[this]";
  public static final String atrClassCN = "[Class]";
  /**
   * The checks run in order: the exact names "[this]" and "[Class]" come first, then any name
   * containing ':' is treated as a data path, and only then is native code asked. A handle of 0
   * from that lookup gives null.
   */
  public JriAttribute findAttribute(String name) {
    if (name.equals(atrThisCN)) {
      return getThisAtr();
    } else if (name.equals(atrClassCN)) {
      return getClassAtr();
    } else if (name.indexOf(':') >= 0) {
      return getDataPathAtr(name);
    }
    return JriAttribute.makeAttribute(getAttribute(ptr,name));
  }
  
  // Handles qualified names too.
  public JriAttribute getDataPathAtr(String dataPath) {
    JriClass cls = this;
    JriAttribute atr = null;
    StringTokenizer st = new StringTokenizer(dataPath,":");
    // Each segment is resolved on the type of the previous one, so "a:b:c" finds a on this class,
    // b on a's type and c on b's type. The walk stops with null at the first missing segment.
    // Empty tokens are skipped, so "a::b" acts like "a:b", and an empty path returns null.
    // Segments go through findAttribute, so "[Class]:x" looks up x on java.lang.Class.
    while (st.hasMoreTokens()) {
      String atrName = st.nextToken();
      atr = cls.findAttribute(atrName);
      if (atr == null)
        break;
      cls = atr.getType();
    }
    return atr;
  }
  
  public String findAttachment(String atchName) { return findAttachment(ptr, atchName); }

  /**
   * The attribute is built on first use and kept, so repeated calls on one JriClass return the
   * same object.
   */
  private JriVirtualAtr atrThis = null;
  public JriAttribute getThisAtr() {
    if (atrThis == null) {
      atrThis = JriVirtualAtr.makeThisAtr(this);
    }
    return atrThis;
  }
  private JriVirtualAtr atrClass = null;
  public JriAttribute getClassAtr() {
    if (atrClass == null) {
      atrClass = JriVirtualAtr.makeClassAtr(this);
    }
    return atrClass;
  }

  /**
   * An attribute with no native handle. It answers name, id, type and modifiers from its own
   * fields and reports itself as public, virtual and not abstract.
   */
  public static class JriVirtualAtr extends JriAttribute {
    /**
     * Resolved once, when this nested class is initialised, and shared as the type of every
     * "[Class]" attribute.
     */
    private static final JriClass clsClass = JriClass.forName("java.lang.Class");
    String name;
    JriClass cls;
    JriClass type; // May differ from cls, e.g. for virtual 'Class' attribute.
    public JriClass getMapType() { return getType(); }
    public JriClass getType() { return type; }
    public JriClass getCollectionType() { return null; }
    public String getName() { return name; }
    public String getId() { return name; }
    public int getModifiers() { return JriEntity.PublicCN; }
    public boolean isVirtual() { return true; }
    public boolean isAbstract() { return false; }
    /**
     * ptr is 0 for every instance. equals therefore compares name, owner and type rather than ptr,
     * and the hashCode inherited from JriEntity is 0 for all instances, which stays consistent
     * with that equals.
     */
    private JriVirtualAtr(String name, JriClass cls, JriClass type) { 
      super(0);
      this.name = name;  
      this.cls = cls;
      this.type = type;
    }
    private static JriVirtualAtr makeThisAtr(JriClass cls) { 
      return new JriVirtualAtr(JriClass.atrThisCN,cls,cls);
    }
    private static JriVirtualAtr makeClassAtr(JriClass cls) { 
      return new JriVirtualAtr(JriClass.atrClassCN,cls,clsClass);
    }
    public boolean equals(Object o) {
      if ((o != null) && (o instanceof JriVirtualAtr)) {
        JriVirtualAtr other = (JriVirtualAtr) o;
        return name.equals(other.name) && cls.equals(other.cls) && type.equals(other.type);
      }
      return false;
    }
  }

  JriClass(int ptr) { super(ptr); }
  /**
   * A 0 handle means "none" and maps to null, and each call creates a new wrapper. Equality for
   * these wrappers comes from JriEntity comparing ptr.
   */
  static JriClass makeClass(int ptr) {
    if (ptr != 0) {
      return new JriClass(ptr);
    } else {
      return null;
    }
  }
  
  private static native int findLoadedClass(String name);
  private static native int[] getLoadedPackages();
  private static native int[] getLoadedClasses();
  private static native int getComponentType(int clsPtr);
  private static native boolean isArray(int clsPtr);
  private static native boolean isAssignableFrom(int clsPtr, int otherPtr);
  private static native int[] getAttributes(int clsPtr);
  private static native int getAttribute(int clsPtr, String atrName);
  private static native int getPackage(int clsPtr);
  private static native int getSuperClass(int clsPtr);
  private static native boolean isCollection(int clsPtr);
  private static native boolean isEnum(int clsPtr);
  private static native boolean isBusinessObject(int clsPtr);
  private static native boolean isAbstractBusinessObject(int clsPtr);
  private static native boolean isInterface(int clsPtr);
  private static native boolean isPrimitive(int clsPtr);
  private static native String findAttachment(int clsPtr, String atchName);
}
