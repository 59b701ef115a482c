package mellano.epi.ide.reflect;

/**
 * This class encapsulates access to a <i>Field</i> (in Java terms) in a Snap object.
 * It is obtained using the <code>getField()</code> or <code>getFields()</code>
 * methods of <code>SnapClass</code>.
 * <p>
 *
 * SnapField is not thread-safe.  When <code>RunnableSnapAccessor.useInvokeNative</code>
 * is set, <code>set()</code> calls are routed through <code>RunnableSnapAccessor</code>
 * under its lock.
 *
 * @see SnapClass
 */
public class SnapField {

    /**
     * Used only by getName() and toString().
     */
    final String name;
    final SnapClass cls;
    /**
     * Never 0, because the constructor rejects a zero handle. It is passed to every native
     * attribute access.
     */
    final long atrRef;
    /**
     * Fixed at construction from the native flag. checkObj() uses it to decide whether an instance
     * is required.
     */
    final boolean isStatic;
    final SnapType type;

    /**
     * Access kinds for SnapType.atrGet/atrSet. The plain methods pass ACCESS_LOCAL and the
     * *ForProxy methods pass ACCESS_RMI_PROXY.
     */
    static final int ACCESS_LOCAL = 0;
    static final int ACCESS_RMI_PROXY = 1;

    /**
     * Constructor - called by SnapClass
     *
     * @param cls The class holding this field.
     * @param name The name of this field.
     * @param atrRef Handle of the field,
     *          represented by a <code>SOM_attrTP pointer.</code>
     *
     * @exception RuntimeException Failed to initialize the fields
     */
    SnapField(SnapClass cls, String name, long atrRef) throws RuntimeException {
        // A zero handle is rejected before any native call, so every later native call gets a
        // nonzero attribute reference.
        if (atrRef == 0)
            throw new IllegalArgumentException("nil SOM_atrTP reference");

        this.cls = cls;
        this.name = name;
        this.atrRef = atrRef;
        isStatic = NisStatic(atrRef);

        // Checked lookup failures are rethrown unchecked with the original as cause, so a
        // SnapField either gets a type or is never built.
        try {
            type = SnapType.createByAtr(atrRef);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("failed to find a class: " + e, e);
        } catch (SnapException e) {
            throw new RuntimeException("caused a Snap exception: " + e, e);
        }
    }

    /**
     * Verify that the passed object can be used to access this field.
     *
     * @exception NullPointerException The object was <code>null</code> when
     *              accessing an instance field.
     * @return             Either 0 (if accessing a static field), or the
     *                     Snap object reference as a long.
     */
    private long checkObj(SnapObject obj) throws NullPointerException, SnapException {
        // For static fields any passed instance is ignored and 0 is used as the object reference.
        if (isStatic)
            return 0;
        if (obj == null)
            throw new NullPointerException("instance attribute " + this + " accessed with no instance object");
        // A non-null obj must be a _SnapObject. Any other SnapObject implementation, a
        // SnapObjectDelegator included, fails here with ClassCastException.
        return ((_SnapObject) obj).getSnapObjRef();
    }

    /**
     * Get the contents of this field in the referenced object.
     *
     * @param obj The Snap Object on which this field is accessed.
     *          May be <code>null</code> only for static attributes.
     * @exception NullPointerException if invoked with a <code>null</code>
     *                 object on an instance attribute.
     */
    public Object get(SnapObject obj) throws IllegalArgumentException, NullPointerException, SnapException {
        long objRef = checkObj(obj);
        return type.atrGet(objRef, atrRef, ACCESS_LOCAL);
    }

    /**
     * Same as <code>get()</code>, except that it uses the RMI proxy
     * access kind.
     */
    public Object getForProxy(SnapObject obj)
            throws IllegalArgumentException, NullPointerException, SnapException {
        long objRef = checkObj(obj);
        return type.atrGet(objRef, atrRef, ACCESS_RMI_PROXY);
    }

    /**
     * Get the contents of this boolean field in the referenced
     * object.
     *
     * @param obj The Snap Object on which this field is accessed.
     *          May be <code>null</code> only for static attributes.
     * @exception IllegalArgumentException if the field type does not
     *          support boolean access
     * @exception NullPointerException if invoked with a <code>null</code>
     *                 object on an instance attribute.
     */
    public boolean getBoolean(SnapObject obj) throws IllegalArgumentException, NullPointerException, SnapException {
        long objRef = checkObj(obj);
        // Only types that override atrGetBoolean succeed; the SnapType default throws
        // IllegalArgumentException.
        return type.atrGetBoolean(objRef, atrRef);
    }

    /**
     * Returns the SnapClass object representing the module/class
     * that declares the field represented by this SnapField object.
     */
    public SnapClass getDeclaringClass() throws IllegalArgumentException, NullPointerException, SnapException {
        return cls;
    }

    /**
     * Get the contents of this double field in the referenced object.
     *
     * @param obj The Snap Object on which this field is accessed.
     *          May be <code>null</code> only for static attributes.
     * @exception IllegalArgumentException if the field type does not
     *          support double access
     * @exception NullPointerException if invoked with a <code>null</code>
     *                 object on an instance attribute.
     */
    public double getDouble(SnapObject obj) throws IllegalArgumentException, NullPointerException, SnapException {
        long objRef = checkObj(obj);
        return type.atrGetDouble(objRef, atrRef);
    }

    /**
     * Get the contents of this integer field in the referenced object.
     *
     * @param obj The Snap Object on which this field is accessed.
     *          May be <code>null</code> only for static attributes.
     * @exception IllegalArgumentException if the field type does not
     *          support int access
     * @exception NullPointerException if invoked with a <code>null</code>
     *                 object on an instance attribute.
     */
    public int getInt(SnapObject obj) throws IllegalArgumentException, NullPointerException, SnapException {
        long objRef = checkObj(obj);
        return type.atrGetInt(objRef, atrRef);
    }

    /**
     * Returns the name of the field represented by this <code>SnapField</code>
     * object.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the field represented by this <code>SnapField</code> object on the
     * specified object argument to the specified value.
     * @param obj The object whose field should be modified.  Will be ignored for
     *          interaction with static attributes.
     * @param value The new value for the field of obj being modified.
     */
    public void set(SnapObject obj, Object value) throws IllegalArgumentException, NullPointerException, SnapException {
        // With useInvokeNative set, setIntern runs through invokeNativeAndWait under SYN.
        // Otherwise it runs on the caller's thread with no lock.
        if (RunnableSnapAccessor.useInvokeNative) {
            AttributeSetterRunnable r = new AttributeSetterRunnable(this, obj, value);
            RunnableSnapAccessor.invokeNativeAndWait(r);
        } else {
            setIntern(obj, value);
        }
    }

    /**
     * Internal version of set - must be protected by a mutex for thread-safe interaction.
     */
    private void setIntern(SnapObject obj, Object value) {
        long objRef = checkObj(obj);
        // A null value sets the attribute to unknown through VoidTP, so atrSet never receives
        // null.
        if (value != null)
            type.atrSet(objRef, atrRef, value, ACCESS_LOCAL);
        else
            VoidTP.NsetUnknown(objRef, atrRef);
    }

    /**
     * Same as <code>set()</code>, except that it uses the RMI proxy
     * access kind and is always called directly.
     */
    public void setForProxy(SnapObject obj, Object value)
            throws IllegalArgumentException, NullPointerException, SnapException {
        // Unlike set(), this never goes through RunnableSnapAccessor, even when useInvokeNative is
        // set.
        long objRef = checkObj(obj);
        if (value != null)
            type.atrSet(objRef, atrRef, value, ACCESS_RMI_PROXY);
        else
            VoidTP.NsetUnknown(objRef, atrRef);
    }

    /**
     * Set the field represented by this <code>SnapField</code> object on the
     * specified object argument to the specified boolean value.
     */
    public void setBoolean(SnapObject obj, boolean b)
            throws IllegalArgumentException, NullPointerException, SnapException {
        long objRef = checkObj(obj);
        // The typed setters also run directly on the caller's thread; only set() is routed.
        type.atrSetBoolean(objRef, atrRef, b);
    }

    /**
     * Set the field represented by this <code>SnapField</code> object on the
     * specified object argument to the specified double value.
     */
    public void setDouble(SnapObject obj, double d)
            throws IllegalArgumentException, NullPointerException, SnapException {
        long objRef = checkObj(obj);
        type.atrSetDouble(objRef, atrRef, d);
    }

    /**
     * Set the field represented by this <code>SnapField</code> object on the
     * specified object argument to the specified int value.
     */
    public void setInt(SnapObject obj, int i)
            throws IllegalArgumentException, NullPointerException, SnapException {
        long objRef = checkObj(obj);
        type.atrSetInt(objRef, atrRef, i);
    }

    public String toString() {
        // Gives "Class::field", which appears in the error messages, e.g. the NullPointerException
        // from checkObj().
        return cls.name + "::" + name;
    }

    /**
     * Wrapper for access methods called through the RunnableSnapAccessor
     * facility.
     */
    private static class AttributeSetterRunnable extends RunnableSnapAccessor {

        /**
         * Arguments captured so that setIntern can run later on whichever thread executes run().
         */
        private SnapField field;
        private SnapObject obj;
        private Object val;

        public AttributeSetterRunnable(SnapField field, SnapObject obj, Object val) {
            this.field = field;
            this.obj = obj;
            this.val = val;
        }

        /**
         * unlock is in finally so a throwing setIntern never leaves SYN held. Any Throwable,
         * including one from lock(), is stored in err rather than escaping run().
         */
        public void run() {
            try {
                SYN.lock();
                try {
                    field.setIntern(obj, val);
                } finally {
                    SYN.unlock();
                }
            } catch (Throwable t) {
                err = t;
            }
        }
    }

    // Native methods --------------------------

    private static native boolean NisStatic(long atrRef);
}
