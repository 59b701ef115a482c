/*
 * Discovers the bean-style attributes of a class by reflection and caches them per class.
 * getClassAttributes climbs the superclass chain and reuses the superclass's non-static
 * attributes. It then pairs getters with setters from getClassMethods and ranks the new attributes
 * after the inherited ones. getAttribute, requireAttribute, getPrimaryKeyAttribute and
 * AttributeAccessor all read that cached array. Colon-separated data path attributes are made on
 * demand by getDataPathAttribute, kept in a separate per-class list and read through
 * DataPathAccessor, which follows a chain of getters. Primary keys and element types come from
 * Attachment entries, not from the methods themselves.
 */
package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.ReadOnlyAttributeException;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A bean-style attribute of a class, made of a getter (getXxx or isXxx)
 * and a matching void setter taking the getter's return type.
 * <p>
 * The attributes declared by a class are sorted with non-static attributes
 * first and then by name, and are ranked after the inherited attributes.
 * Data path attributes (names containing ':') rank after the class attributes.
 */
public class Attribute implements Comparable {

  /**
   * Maps a class to its full attribute array, inherited entries first; getClassAttributes fills it
   * and returns the cached array on later calls, so callers share one array and one set of
   * Attribute objects.
   */
  private static final Map cache = JdkCompatibilityHelperFactory.get().createConcurrentReaderHashMap();
  /**
   * Maps a class to its primary key attribute; an entry is written only when a PrimaryKey
   * attachment is found, so a class without one is searched again on every call.
   */
  private static final Map pkAtrCache = JdkCompatibilityHelperFactory.get().createConcurrentReaderHashMap();
  /**
   * Maps a class to the data path attributes created for it so far; the list is only changed
   * inside the synchronized getDataPathAttribute.
   */
  private static final Map dataPathCache = JdkCompatibilityHelperFactory.get().createConcurrentReaderHashMap();
  public static final Attribute[] emptyAttributeArrayCN = new Attribute[0];

  /**
   * Leaves rank at -1 and readOnly false; getClassAttributes and getDataPathAttribute set them
   * after construction.
   */
  private Attribute(Class cls, String name, Class type, boolean isStatic, boolean isAbstract) {
    this.cls = cls;
    this.name = name;
    this.type = type;
    this.methodIsStatic = isStatic;
    this.isAbstract = isAbstract;

    // Any name containing ':' is flagged here as well, so bDataPath holds for such names however
    // the object was made.
    if (isDataPathAtrName(name)) {
      this.bDataPath = true;
    }

  }

  public static Attribute[] getAttributes(Class cls) {
    return getClassAttributes(cls);

  }

  public static Method[] getMethods(Class cls) {
    return getClassMethods(cls);

  }

  /**
   * Exact, case-sensitive match on the getter name minus its get or is prefix, e.g. getFirstName
   * gives "FirstName"; returns null when nothing matches. Data path attributes are not in this
   * array.
   */
  public static Attribute getAttribute(Class cls, String name) {
    if (cls == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "cls"));
    if (name == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "name"));

    Attribute[] atrs = getClassAttributes(cls);

    for (int i = 0; i < atrs.length; i++) {
      if (atrs[i].getName().equals(name))
        return atrs[i];
    }
    return null;
  }

  /**
   * Same lookup as getAttribute, but a missing attribute becomes an exception naming the attribute
   * and the class.
   */
  public static Attribute requireAttribute(Class cls, String name) {
    Attribute retval = getAttribute(cls, name);

    if (retval == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expMissingAttributeCN, name, cls.getName()));
    }

    return retval;
  }

  /**
   * Looks up attachments filed under the class's simple name and takes the value of the first one
   * named PrimaryKey as the attribute name; returns null when there is no such attachment.
   */
  public static Attribute getPrimaryKeyAttribute(Class cls) {
    if (cls == null)
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "cls"));

    Attribute pkAtr = (Attribute) pkAtrCache.get(cls);

    if (pkAtr == null) {
      String clsName = cls.getName();
      // Keeps the text after the last dot, e.g. "a.b.Order" becomes "Order" and "a.b.Outer$Inner"
      // becomes "Outer$Inner"; a name without a dot is kept whole, since lastIndexOf gives -1.
      clsName = clsName.substring(clsName.lastIndexOf('.') + 1);
      Collection atchs = Attachment.findAttachments(cls, clsName);

      for (Iterator it = atchs.iterator(); it.hasNext();) {
        Attachment atch = (Attachment) it.next();

        if (atch.getName().equals("PrimaryKey")) {
          pkAtr = getAttribute(cls, atch.getValue());
          pkAtrCache.put(cls, pkAtr);
          break;
        }

      }

    }

    return pkAtr;
  }

  public Class getDeclaringClass() {
    return cls;
  }

  public String getName() {
    return name;
  }

  public Class getType() {
    return type;
  }

  /**
   * For ordinary attributes, loads the class named by an ElementType attachment filed under the
   * attribute's name. For data paths, returns the component type of type, which is null unless
   * type is an array. A missing attachment or any exception, such as an unknown class name, yields
   * null.
   */
  public Class getElementType() {
    try {
      if (!isDataPath()) {
        Collection atchs = Attachment.findAttachments(cls, name);

        for (Iterator it = atchs.iterator(); it.hasNext();) {
          Attachment atch = (Attachment) it.next();

          if (atch.getName().equals("ElementType"))
            return Class.forName(atch.getValue());

        }

      }
      else {
        return type.getComponentType();
      }
    }
    catch (Exception e) {
    }

    return null;
  }

  /**
   * Index of the attribute in its class's array from getAttributes, or a position after that array
   * for data paths; -1 until assigned.
   */
  public int getRank() {
    return rank;
  }

  /**
   * Data paths get a new DataPathAccessor on each call; other attributes get the accessor shared
   * through AttributeAccessor.find.
   */
  public AttributeAccessor getAccessor() {
    if (isDataPath())
      return new DataPathAccessor(this);
    else
      return AttributeAccessor.find(this);
  }

  /**
   * Instance attributes come before static ones; within each group, String.compareTo orders by
   * name case-sensitively, so "Zip" sorts before "age". A non-Attribute argument causes a
   * ClassCastException.
   */
  @Override
  public int compareTo(Object o) {
    Attribute obj = (Attribute) o;

    if (methodIsStatic == obj.methodIsStatic)
      return name.compareTo(obj.name);
    else
      return methodIsStatic ? 1 : -1;

  }

  /**
   * Equality uses only the declaring class and rank, while hashCode uses type and name;
   * AttributeAccessor's cache keys on both.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof Attribute) {
      Attribute atr = (Attribute) o;
      return cls.equals(atr.cls) && rank == atr.rank;
    }
    else
      return false;
  }

  @Override
  public int hashCode() {
    return (type == null ? 1 : type.hashCode()) ^ (name == null ? 1 : name.hashCode());
  }

  public boolean isStatic() {
    return methodIsStatic;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isDataPath() {
    return bDataPath;
  }

  public boolean isAbstract() {
    return isAbstract;
  }

  /**
   * Uses the object's runtime class; o must not be null.
   */
  public boolean isAugmented(Object o) {
    return isAugmented(o.getClass());
  }

  /**
   * Returns true when some business-object class from parent up to, but not including, Object
   * declares an abstract getX, or an abstract isX when getX is absent, together with an abstract
   * setX taking exactly the attribute type. Data paths, static attributes, non-business-object
   * classes and Object itself return false at once.
   */
  public boolean isAugmented(Class parent) {
    if (isDataPath() || !isBussinessObj(parent) || isStatic() || parent == Object.class) {
      return false;
    }
    StringBuffer getMeth = new StringBuffer("get");
    StringBuffer isMeth = new StringBuffer("is");
    getMeth.append(getName());
    isMeth.append(getName());
    Class[] args = new Class[1];
    Method gmeth = null;
    boolean result = false;
    while ((parent != Object.class) && isBussinessObj(parent)) {
      args[0] = void.class;
      try {
        // getDeclaredMethod sees only methods declared in this class, which is why the loop climbs
        // the superclasses itself.
        gmeth = parent.getDeclaredMethod(getMeth.toString(), (Class[]) null);
      } catch (Exception ignore) {
        // The is form is tried only when this class declares no getX.
        try {
          gmeth = parent.getDeclaredMethod(isMeth.toString(), (Class[]) null);
        } catch (Exception ignore1) {
          gmeth = null;
        }
      }
      if ((gmeth != null) && Modifier.isAbstract(gmeth.getModifiers())) {
        args[0] = getType();
        try {
          // When the setter is missing, the catch below skips it and the walk continues with the
          // superclass.
          Method smeth = parent.getDeclaredMethod("set" + getName(), args);
          if ((gmeth != null) && Modifier.isAbstract(gmeth.getModifiers()) && Modifier.isAbstract(smeth.getModifiers())) {
            result = true;
            break;
          }
        } catch (Exception ignore) {
           //Thrown when this class declares no matching setter
        }
      }
      parent = parent.getSuperclass();
    }
    return result;
  }


  @Override
  public String toString() {
    return cls.getName() + "." + name;
  }

  /**
   * Linear search by name; rejects a getter/setter pair whose name is already taken by an
   * inherited or earlier attribute.
   */
  private static boolean attributeExists(List atrList, String name) {
    int n = atrList.size();

    for (int i = 0; i < n; i++) {
      Attribute atr = (Attribute) atrList.get(i);
      if (atr.name.equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Public or abstract; with the private check in getClassAttributes, this also admits protected
   * or package-private abstract methods.
   */
  private static boolean isAccessible(int modifier) {

    if (Modifier.isPublic(modifier)) {
      return true;
    }
    else if (Modifier.isAbstract(modifier)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Either marker type qualifies the class, including subclasses and implementers.
   */
  private static boolean isBussinessObj(Class cls) {

    if (BusinessObject.class.isAssignableFrom(cls) || AbstractBusinessObject.class.isAssignableFrom(cls)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * A colon anywhere marks a data path, e.g. "Address:City".
   */
  private static boolean isDataPathAtrName(String atrName) {
    if (atrName.indexOf(':') >= 0) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Collects the methods declared by a class, the non-static methods of its
   * superclasses and the methods of its implemented interfaces.
   * @param cls class
   * @return array of Method instances
   */
  private static Method[] getClassMethods(Class cls) {

    // Includes the static and non-public methods of cls itself; filtering happens in
    // getClassAttributes.
    Method[] clsMth = cls.getDeclaredMethods();

    List mthList = new ArrayList(Arrays.asList(clsMth));

    Class superClass = cls.getSuperclass();

    // Recursion adds each ancestor's non-static methods, so an overridden method appears once per
    // class that declares it.
    if (superClass != null && superClass != Object.class) {
      Method[] superMth = Attribute.getClassMethods(superClass);
      for (int i = 0; i < superMth.length; i++) {
        int modifier = superMth[i].getModifiers();
        if (!Modifier.isStatic(modifier)) {
          mthList.add(superMth[i]);
        }
      }
    }

    // Interface methods skip the static filter, and each interface is walked through its own
    // super-interfaces; for an interface argument getSuperclass is null, so only this step
    // applies.
    Class[] interfaces = cls.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      Method[] intMth = Attribute.getClassMethods(interfaces[i]);
      for (int j = 0; j < intMth.length; j++) {
        mthList.add(intMth[j]);
      }
    }

    return (Method[]) mthList.toArray(new Method[mthList.size()]);

  }

  /**
   * Only the throws clause is inspected: declaring ReadOnlyAttributeException or a subclass makes
   * the attribute read-only.
   */
  static boolean canCallSetter(Method m) {
    Class[] exceptions = m.getExceptionTypes();
    for (int i = 0; i < exceptions.length; i++) {
      if (ReadOnlyAttributeException.class.isAssignableFrom(exceptions[i]))
        return false;
    }
    return true;
  }


  /**
   * The recursive call also caches every superclass. Rank always equals index in the returned
   * array. compareTo sorts static attributes last, so dropping the superclass's statics only trims
   * the tail of its array. The inherited ranks then run 0 to k-1, and the new ones start at k.
   */
  private static Attribute[] getClassAttributes(Class cls) {
    Attribute[] atrs = (Attribute[]) cache.get(cls);

    if (atrs != null) {
      return atrs;
    }
    List superAtrs = new ArrayList();
    Class superClass = cls.getSuperclass();

    // Static attributes of ancestors are not inherited into this class's array.
    if (superClass != Object.class && superClass != null) {
      atrs = getClassAttributes(superClass);
      int n = atrs.length;
      for (int i = 0; i < n; i++) {
        if (!atrs[i].methodIsStatic) {
          superAtrs.add(atrs[i]);
        }
      }
    }

    List atrList = new ArrayList();
    Method[] mth = getClassMethods(cls);

    for (int i = 0; i < mth.length; i++) {

      int modifier = mth[i].getModifiers();

      if (!Modifier.isPrivate(modifier) && isAccessible(modifier)) {
        String name, mthName = mth[i].getName();
        // A getter takes no parameters and returns a value of any type; "get" is tested before
        // "is", so getIsbn yields "Isbn".
        if ((mth[i].getParameterTypes().length == 0) &&
            (mth[i].getReturnType() != void.class)
            ) {
          if (mthName.startsWith("get")) {
            name = mthName.substring(3);
          }
          else if (mthName.startsWith("is")) {
            name = mthName.substring(2);
          }
          else {
            continue;
          }

          // Now that we have an attribute format name, search for a setter

          String setterName = "set" + name;

          // The setter is searched in the same combined list, so it may be declared by a
          // superclass or an interface.
          for (int j = 0; j < mth.length; j++) {
            if (mth[j].getName().equals(setterName) &&
                mth[j].getReturnType() == void.class) {
              Class[] params = mth[j].getParameterTypes();
              // The parameter must be exactly the getter's return type, with no subtype or boxing,
              // and the name must be unused. Getter and setter must match in staticness, and the
              // setter must be accessible. The first match wins via the break below.
              if (params.length == 1 &&
                  params[0] == mth[i].getReturnType() &&
                  !attributeExists(superAtrs, name) &&
                  !attributeExists(atrList, name) &&
                  Modifier.isStatic(modifier) ==
                  Modifier.isStatic(mth[j].getModifiers()) &&
                  isAccessible(mth[j].getModifiers())
                  ) {
                // The recorded declaring class is the setter's; the attribute counts as abstract
                // only when both getter and setter are abstract.
                Attribute atr =
                    new Attribute(mth[j].getDeclaringClass(), name, params[0], Modifier.isStatic(modifier),
                                  (Modifier.isAbstract(modifier) && Modifier.isAbstract(mth[j].getModifiers()))
                                  );

                if (!canCallSetter(mth[j])) {
                  atr.readOnly = true;
                }
                atrList.add(atr);
                break;
              }
            }
          }
        }
      }
    }

    // After sorting, make ranks

    Collections.sort(atrList);

    // Worked ranks: with 3 inherited attributes and new ones sorted as [Age, Name, static Count],
    // the ranks are 3, 4 and 5.
    int n = atrList.size();

    for (int i = 0; i < n; i++) {
      Attribute atr = (Attribute) atrList.get(i);
      atr.rank = superAtrs.size() + i;
    }

    // Inherited entries are the same objects as in the superclass array, so their ranks are
    // unchanged.
    superAtrs.addAll(atrList);

    atrs = (Attribute[]) superAtrs.toArray(new Attribute[superAtrs.size()]);
    cache.put(cls, atrs);
    return atrs;

  }

  // data path support

  public static synchronized Attribute getDataPathAttribute(Class cls, String atrName) {

    // Get all data path attributes

    List dataPathAtrs = (List) dataPathCache.get(cls);

    // A static synchronized method locks on Attribute.class, so calls never interleave. Entries
    // are matched by exact name. A new entry gets type Object and a rank after all class
    // attributes and earlier data paths, e.g. 5 class attributes and 2 data paths give rank 7.
    if (dataPathAtrs == null) {
      dataPathAtrs = new ArrayList();
    }

    int n = dataPathAtrs.size();

    for (int i = 0; i < n; i++) {
      Attribute atr = (Attribute) dataPathAtrs.get(i);
      if (atr.getName().equals(atrName)) {
        return atr;
      }
    }

    // Not found in the cache, so create a new attribute

    Attribute[] clsAtrs = Attribute.getClassAttributes(cls);

    // The type of a data path attribute is not known, so Object is used.

    Attribute dpAtr = new Attribute(cls, atrName, Object.class, false, false);

    dpAtr.bDataPath = true;
    dpAtr.rank = clsAtrs.length + dataPathAtrs.size();
    dataPathAtrs.add(dpAtr);
    // Stores the list on first use; later calls append to the same list object.
    dataPathCache.put(cls, dataPathAtrs);

    return dpAtr;

  }

  /**
   * Reads a data path by following getters. "this" returns the object itself, and "Address:City"
   * calls getAddress() and then getCity() on the result. Each step uses a public getX, falling
   * back to isX. Any exception, including one from a null link in the chain, makes get return
   * null. Only get is overridden here.
   */
  private static class DataPathAccessor extends AttributeAccessor {

    private DataPathAccessor(Attribute atr) {
      super(atr);
    }

    /**
     * Shared empty arrays for no-argument method lookups and invocations.
     */
    private static final Class[] voidParams = new Class[0];
    private static final Object[] voidArgs = new Object[0];

    public Object get(Object o) {
      if (atr.getName().equals("this"))
        return o;
      else {
        try {
          StringTokenizer st = new StringTokenizer(atr.getName(), ":");
          while (st.hasMoreTokens()) {
            String name = st.nextToken();
            // Each step resolves methods on the runtime class of the current value, not on a
            // declared type.
            Class cls = o.getClass();
            Method method = null;
            try {
              method = cls.getMethod("get" + name, voidParams);
            }
            catch (Exception e) {
              method = cls.getMethod("is" + name, voidParams);
            }
            o = method.invoke(o, voidArgs);
          }

          return o;
        }
        catch (Exception e) {
        }

        return null;
      }
    }

  }

  /**
   * Declaring class of the setter, or for data paths the class passed to getDataPathAttribute.
   */
  protected final Class cls;
  /**
   * Setter parameter type; Object for data paths.
   */
  protected final Class type;
  protected final String name;
  protected int rank = -1; // will be set up later after sort
  protected boolean methodIsStatic = false;
  /**
   * Set when the setter declares ReadOnlyAttributeException.
   */
  protected boolean readOnly = false;

  protected boolean bDataPath = false;

  protected boolean isAbstract = false;

  }
