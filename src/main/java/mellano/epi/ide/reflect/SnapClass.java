package mellano.epi.ide.reflect;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * SnapClass is a wrapper for SOM_classTP. Classes are identified by name.
 */
public class SnapClass
{
  public final String name;
  
  final long classRef;
  final boolean isReal;

  private Map funcMap;
  private Map atrMap;
  private Vector enums;
  private int objCount;

  /**
   * Java wrapper class for instances of this class.
   */
  public final Class jWrapperClass;
  /**
   * Constructor for jWrapperClass, arguments are (ProxyConstructorMarker, long).
   */
  public final Constructor jWrapperCtor;

  /**
   * Resolves the Java wrapper class from the Snap name. If no such class loads, instances are
   * wrapped by _SnapObject with no constructor.
   */
  private SnapClass(String name, long classRef)
  {
    this.funcMap = Collections.synchronizedMap(new HashMap());
    this.atrMap = Collections.synchronizedMap(new HashMap());
    this.enums = new Vector();

    this.objCount = 0;

    this.name = name;
    this.classRef = classRef;
    isReal = NisReal(classRef);

    String snapName = name;
    // Example: "Foo Bar" becomes "mellano.epi.ide.extensions.Foo Bar", then
    // "mellano.epi.ide.extensions.Foo_Bar", then "mellano.epi.ide.extensions._Foo_Bar". A dotted
    // name such as "a.b.C" becomes "a.b._C".
    if (snapName.indexOf('.') == -1) {
      snapName = "mellano.epi.ide.extensions." + snapName;
    }
    snapName = snapName.replace(' ', '_');
    int dotIdx = snapName.lastIndexOf('.');
    // Puts an underscore before the simple name; dotIdx + 1 keeps the package part with its
    // trailing dot.
    snapName = snapName.substring(0, dotIdx + 1) + "_" + snapName.substring(dotIdx + 1);
    Class jClass = _SnapObject.class;
    Constructor jCtor = null;
    try
    {
      jClass = Class.forName(snapName);
      if (_SnapObject.class.isAssignableFrom(jClass)) {
        // Wrappers need a public (ProxyConstructorMarker, long) constructor; otherwise
        // jWrapperCtor stays null.
        jCtor = jClass.getConstructor(new Class[] { ProxyConstructorMarker.class, long.class });
      }
      else {
        // Classes that do not extend _SnapObject are ignored and _SnapObject is used instead.
        jClass = _SnapObject.class;
      }
    }
    catch (Exception ex)
    {
    }
    jWrapperClass = jClass;
    jWrapperCtor = jCtor;
  }

  /**
   * Creates a <code>SnapClass</code> instance by specifying the class name.
   * @param name the name of the class
   * @return a <code>SnapClass</code> instance
   * @throws ClassNotFoundException thrown when no Snap class with the
   *         specified name could be found
   */
  public static synchronized SnapClass forName(String name) throws ClassNotFoundException
  {
    // Synchronized so each name maps to one cached SnapClass. A failed lookup is not cached, so a
    // later call repeats the native lookup.
    SnapClass c = (SnapClass) classMap.get(name);

    if (c == null)
    {
      long classRef = NgetNamedClass(name);
      if (classRef == 0)
      {
        throw new ClassNotFoundException("Snap class: \"" + name + "\"");
      }
      c = new SnapClass(name, classRef);
      classMap.put(name, c);
    }
    return c;
  }

  /**
   * Gets the <code>SnapMethod</code> associated with the given name
   * 
   * @param name java-ized name of the method
   * @return a <code>SnapMethod</code> instance
   * @throws NoSuchMethodException thrown when a particular method is not declared
   */
  public SnapMethod getMethod(String name) throws NoSuchMethodException
  {
    // Methods are cached per name. Unknown names are never cached and throw on every call.
    SnapMethod f = (SnapMethod) funcMap.get(name);
    if (f == null)
    {
      long funcPtr = NgetNamedFunc(classRef, name);
      if (funcPtr == 0) {
        throw new NoSuchMethodException("No Snap method named \"" + this.name + "::" + name + "\"");

      }
      f = new SnapMethod(this, name, funcPtr);
      funcMap.put(name, f);
    }
    return f;
  }

  /**
   * Returns a <code>SnapField</code> instance mapping to the specified field.
   * The field name should be the Java name of the Snap field.
   * 
   * @param name Java name of the field
   * @return a <code>SnapField</code> instance
   * @throws NoSuchFieldException thrown when a particular field cannot be found
   */
  public SnapField getField(String name) throws NoSuchFieldException
  {
    // Same caching rule as getMethod, for attributes.
    SnapField f = (SnapField) atrMap.get(name);
    if (f == null)
    {
      long atrRef = NgetNamedAtr(classRef, name);
      if (atrRef == 0) {
        throw new NoSuchFieldException("No Snap attribute named \"" + this.name + "::" + name + "\"");

      }
      f = new SnapField(this, name, atrRef);
      atrMap.put(name, f);
    }
    return f;
  }

  /**
   * Returns the object representation for the specified enumerated type.
   * 
   * @param name Snap name of enum type
   * @return the object representation for the specified enumerated type in this <code>SnapClass</code> instance
   * @throws SnapException a Snap error occurred
   */
  public SnapEnum getEnum(String name) throws SnapException
  {
    // cached?
    Object[] ee = enums.toArray();
    // Scans a snapshot of the vector, so a concurrent add cannot disturb the iteration.
    for (int i = 0; i < ee.length; ++i)
    {
      SnapEnum e = (SnapEnum) ee[i];
      if (e.name.equals(name)) {
        return e;
      }
    }
    long typeRef = NgetNamedEnum(classRef, name);
    if (typeRef == 0) {
      throw new SnapException("No Snap enum named \"" + this.name + "::" + name + "\"");
    }
    SnapEnum inst = new SnapEnum(this, name, typeRef);
    enums.add(inst);
    return inst;
  }

  /**
   * Returns the name of this <code>SnapClass</code> in its java-ized form
   * @return the name of this <code>SnapClass</code> in its java-ized form
   */
  public String getName()
  {
    return name;
  }

  /**
   * Gets the Snap Object associated with the given name
   * @param name Java name of the object
   * @return a <code>SnapObject</code> instance
   */
  public SnapObject getObject(String name)
  {
    SnapObject obj = null;
    // Returns null rather than throwing when no named object exists.
    long objRef = NgetNamedObj(classRef, name);

    if (objRef != 0) {
      obj = _SnapObject.forObjRef(objRef);
    }
    return obj;
  }

  /**
   * Gets the <code>String</code> value of an attachment with a given name
   * @param atchName the name of the attachment
   * @return a <code>String</code> value of the attachment
   */
  public String getAttachmentValue(String atchName)
  {
    return NgetAttachmentValue(classRef, atchName);
  }

  /**
   * Counts live objects; only the first registration registers the class natively through NaddUPD.
   */
  void addObject(SnapObject o)
  {
    boolean addUPD = false;

    synchronized (this)
    {
      ++objCount;
      if (objCount == 1) {
        addUPD = true;
      }
    }
    // The native call is made outside the monitor.
    if (addUPD) {
      NaddUPD(classRef);
    }
  }

  void deleteObject(SnapObject o)
  {

    boolean removeUPD = false;

    synchronized (this)
    {
      --objCount;
      // Clamped so an extra delete cannot drive the count negative; the next add then registers
      // the class again.
      if (objCount < 0) {
        objCount = 0;
      }
      if (objCount == 0) {
        removeUPD = true;
      }
    }
    if (removeUPD)
    {
      // Unregistering is done while holding the SYN lock and always releases it.
      SYN.lock();
      try
      {
        NremoveUPD(classRef);
      }
      finally
      {
        SYN.unlock();
      }
    }
  }

  /**
   * Returns the number of <code>SnapObject</code> instances currently
   * registered for this class.
   * @return the number of <code>SnapObject</code>
   */
  public int getObjCount()
  {
    return objCount;
  }


  static private Map classMap;

  static
  {
    LibraryLoader.loadMellano("jsom");
    // classMap must exist before forName can be called.
    classMap = Collections.synchronizedMap(new HashMap());
    LibraryLoader.loadMellano("jsom");
  }

  private static native long NgetNamedClass(String name);

  private static native long NgetNamedFunc(long classRef, String name);

  private static native long NgetNamedAtr(long classRef, String name);

  private static native long NgetNamedEnum(long classRef, String name);

  private static native boolean NisReal(long classRef);

  private static native void NaddUPD(long classRef);

  private static native void NremoveUPD(long classRef);

  private static native long NgetNamedObj(long classRef, String name);

  /**
   * Native method to get the attachment value
   * @param classRef SOM_classTP native pointer
   * @param atchName attachment name
   * @return a <code>String</code> value of the attachment
   */
  private static native String NgetAttachmentValue(long classRef, String atchName);

}
