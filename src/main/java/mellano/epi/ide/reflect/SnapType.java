package mellano.epi.ide.reflect;

/**
 * SnapType is an abstract base class for the different parameters types
 * that can be passed to/from Snap service methods.  The <code>SnapType</code>
 * implementations access SOM frames, but they can
 * also be used to directly access SOM attributes.
 *
 * This class leaves the open question of synchronization for SnapType
 * implementations.
 */

abstract class SnapType {

    /**
     * Set by subclass constructors. StringLstTP stores a PARAMKIND_* value here, and PARAMKIND_IN
     * for attribute and return types.
     */
    protected int kind;

    // VarObj and varAtr are SOM_VariantTP handles/cookies, managed
    // by the Snap runtime system.  The native SOM routines know not
    // to dereference or examine them, but just to pass them back
    // to Snap for processing:

    protected long varObj = 0;
    /**
     * Nonzero only while a subclass holds a native variant handle. dropVariantReference() resets
     * varObj to 0.
     */
    protected long varAtr = 0;
    /**
     * Built lazily by the first create* call and indexed directly by native type code.
     */
    private static Factory[] factories = null;

    /**
     * Parameter kinds, delivered as the second int of each pair from NgetFuncParamTypes.
     */
    protected static final int PARAMKIND_IN    = 0;
    protected static final int PARAMKIND_INOUT = 1;
    protected static final int PARAMKIND_OUT   = 2;

    /**
     * Type codes returned by the native queries and used as indexes into factories.
     */
    protected static final int VOID       = 0;
    protected static final int STRING     = 1;
    protected static final int STRING_LST = 2;
    protected static final int OBJ        = 3;
    protected static final int OBJ_LST    = 4;
    protected static final int OBJ_SET    = 5;
    protected static final int INT        = 6;
    protected static final int INT_LST    = 7;
    protected static final int BOOLEAN    = 8;
    protected static final int DOUBLE     = 9;
    protected static final int DOUBLE_LST = 10;
    protected static final int ENUM       = 11;
    protected static final int TRUTH      = 12;
    protected static final int FIXED      = 13;
    protected static final int FIXED_LST  = 14;
    protected static final int POINTER    = 15;

    protected static final int ANYOBJ     = 16;
    protected static final int ANYOBJ_LST = 17;
    protected static final int JAVAOBJ     = 18;
    protected static final int JAVAOBJ_LST = 19;
    protected static final int JAVAOBJ_SET = 20;
    /**
     * INVALID lies one past the last factory slot. createByFuncParams checks for it before
     * indexing.
     */
    protected static final int INVALID     = 21;


    /**
     * Assert that the given value matches the expected type of this
     * method parameter.  Returns the expected class if there is a
     * problem, or <code>null</code> if the value is acceptable.
     *
     * Note that there is a parallel facility (SnapType.frameAddParam())
     * for passing parameter values to SnapType.
     */
    abstract Class paramCheck(Object[] args, int index) throws SnapException;

    /**
     * Returns a different SnapType instance of the same class with the
     * same properties as the current one.
     *
     * @param invokeKind This parameter says how the dup'ed instance will
     *   be put to use.  The kind of instance that can be returned can
     *   differ depending on the value of <code>invokeKind</code>.
     */
    abstract SnapType dup(int invokeKind) throws SnapException;

    /**
     * Fetch the value at the given attribute.  The <code>accessKind</code>
     * value can allow the subclass to modify its behavior in its
     * interaction with the underlying native method calls.
     */
    abstract Object atrGet(long objRef, long atrRef, int accessKind) throws IllegalArgumentException, SnapException;

    /**
     * The typed accessors throw IllegalArgumentException by default; subclasses override only the
     * ones their type supports.
     */
    boolean atrGetBoolean(long objRef, long atrRef) throws IllegalArgumentException, SnapException {
        throw new IllegalArgumentException(this + " is not a boolean attribute");
    }
    double atrGetDouble(long objRef, long atrRef)   throws IllegalArgumentException, SnapException {
        throw new IllegalArgumentException(this + " is not a double attribute");
    }
    int    atrGetInt(long objRef, long atrRef)      throws IllegalArgumentException, SnapException {
        throw new IllegalArgumentException(this + " is not an int attribute");
    }

    // Note: no atrGetVoid() method!

    /**
     * Set the value of the given attribute.  The <code>accessKind</code>
     * value can allow the subclass to modify its behavior in its
     * interaction with the underlying native method calls.
     */
    abstract void atrSet(long objRef, long atrRef, Object value, int accessKind) throws IllegalArgumentException, SnapException;

    void atrSetBoolean(long objRef, long atrRef, boolean b)   throws IllegalArgumentException, SnapException {
        throw new IllegalArgumentException(this + " is not a boolean attribute");
    }
    void atrSetDouble(long objRef, long atrRef, double d)     throws IllegalArgumentException, SnapException {
        throw new IllegalArgumentException(this + " is not a double attribute");
    }
    void atrSetInt(long objRef, long atrRef, int i)           throws IllegalArgumentException, SnapException {
        throw new IllegalArgumentException(this + " is not an int attribute");
    }

    /**
     * Add the value to the passed frame.  The index parameter is used
     * to index into the parameters of the method invocation frame.
     *
     * Note that there is a parallel facility (SnapType.paramCheck())
     * for verifying parameter values passed to SnapType.
     */
    abstract void frameAddParam(long frameRef, int index, Object value) throws SnapException;

    /**
     * Modify the parameter for reflection information purposes on the way
     * back from a frame call.
     */
    abstract void frameMutateParam(Object value) throws IllegalArgumentException, SnapException;

    /**
     * Construct and return the return type based on the information in the
     * passed frame.
     */
    abstract Object frameCall(long frameRef) throws SnapException;

    // Static methods and factory registration --------------------------

    static SnapType createByAtr(long atrRef) throws ClassNotFoundException, SnapException {
        // Lazy initialization on first use; the same check appears in each create* method.
        if (factories == null)
            initFactories();
        int tp = NgetAtrType(atrRef);
        // Must come before indexing, because factories holds only 21 slots (0..20).
        if (tp == INVALID)
            throw new SnapException("Unsupported type (attribute)");
        return factories[tp].createByAtr(atrRef);
    }

    static SnapType createByFunc(long funcRef) throws ClassNotFoundException, SnapException {
        if (factories == null)
            initFactories();
        int tp = NgetFuncType(funcRef);
        if (tp == INVALID)
            throw new SnapException("Unsupported type (return value)");
        return factories[tp].createByFunc(funcRef);
    }

    static SnapType[] createByFuncParams(long funcRef) throws ClassNotFoundException, SnapException {
        if (factories == null)
            initFactories();
        int[] tps = NgetFuncParamTypes(funcRef);

        // Construct the parameter list from the (type, kind) pairs
        int arrLen = tps.length;
        // The array holds (type, kind) pairs. For example {1,0,6,1} gives two parameters: STRING
        // IN and INT INOUT. An odd trailing element is ignored.
        int pLen = arrLen/2;
        SnapType[] types = new SnapType[pLen];
        for (int i = 0; i < pLen; ++i) {
            int tp = tps[(i*2)];
            int kind = tps[(i*2)+1];

            // Must come before indexing, because factories holds only 21 slots (0..20).
            if (tp == INVALID)
                throw new SnapException("Unsupported type (parameter #" + (i+1) + ")");
            // The factory receives the parameter index and kind so it can build an IN, INOUT or
            // OUT instance.
            types[i] = factories[tp].createByFuncParam(funcRef, i, kind);
        }

        return types;
    }

    public String toString() {
        return "SnapType: kind = " + kind;
    }

    protected SnapType(int kind) {
        this.kind = kind;
    }

    /**
     * Zeroing varObj makes a second call a no-op. varAtr is left as it is.
     */
    protected void dropVariantReference() {
        if (varObj != 0) {
            VoidTP.NdropSnapReference(varObj);
            varObj = 0;
        }
    }

    // Native methods --------------------------

    protected static native String NgetFuncClass(long funcRef) throws SnapException;
    protected static native String NgetFuncEnumName(long funcRef) throws SnapException;
    protected static native String NgetFuncTypeDefiningClass(long funcRef) throws SnapException;

    protected static native String NgetAtrClass(long atrRef) throws SnapException;
    protected static native String NgetAtrEnumName(long atrRef) throws SnapException;
    protected static native String NgetAtrTypeDefiningClass(long atrRef) throws SnapException;

    protected static native String NgetFuncParamClass(long funcRef, int index) throws SnapException;
    protected static native String NgetFuncParamEnumName(long funcRef, int index) throws SnapException;
    protected static native String NgetFuncParamTypeDefiningClass(long funcRef, int index) throws SnapException;

    protected static native int NgetAtrType(long atrRef);
    protected static native int NgetFuncType(long funcRef);
    /**
     * First, second, etc. elements of the arrays are pairs
     * containing the type and parameter kind:
     *
     * * type       = first int of pair
     * * param kind = second int of pair, one of SnapType.PARAMKIND_*
     */
    protected static native int[] NgetFuncParamTypes(long funcRef);

    // Factory Interface --------------------------

    protected static interface Factory {
        SnapType createByAtr(long atrRef) throws SnapException, ClassNotFoundException;
        SnapType createByFunc(long funcRef) throws SnapException, ClassNotFoundException;
        SnapType createByFuncParam(long funcRef, int index, int kind) throws SnapException, ClassNotFoundException;
    }

    /**
     * Initialize the table of static factories.
     */
    private static void initFactories() throws SnapException {

        // The size 21 covers codes VOID..JAVAOBJ_SET (0..20). A new type code needs a larger array
        // and a new slot.
        factories = new Factory[21];

        factories[VOID]       = VoidTP.getFactory(VOID);
        factories[STRING]     = StringTP.getFactory(STRING);
        factories[STRING_LST] = StringLstTP.getFactory(STRING_LST);
        factories[OBJ]        = ObjTP.getFactory(OBJ);
        factories[OBJ_LST]    = ObjLstTP.getFactory(OBJ_LST);
        // Some factories are shared across codes (OBJ_SET uses the list factory, TRUTH the boolean
        // one); each receives its own code.
        factories[OBJ_SET]    = ObjLstTP.getFactory(OBJ_SET);
        factories[INT]        = IntTP.getFactory(INT);
        factories[INT_LST]    = IntLstTP.getFactory(INT_LST);
        factories[BOOLEAN]    = BooleanTP.getFactory(BOOLEAN);
        factories[DOUBLE]     = DoubleTP.getFactory(DOUBLE);
        factories[DOUBLE_LST] = DoubleLstTP.getFactory(DOUBLE_LST);
        factories[ENUM]       = EnumTP.getFactory(ENUM);
        factories[TRUTH]      = BooleanTP.getFactory(TRUTH);
        factories[FIXED]      = FixedTP.getFactory(FIXED);
        factories[FIXED_LST]  = FixedLstTP.getFactory(FIXED_LST);
        factories[POINTER]    = PointerTP.getFactory(POINTER);

        // The anyobject and Java object types share the object and
        // object-list factories:
        factories[ANYOBJ]     = ObjTP.getFactory(ANYOBJ);
        factories[ANYOBJ_LST] = ObjLstTP.getFactory(ANYOBJ_LST);
        factories[JAVAOBJ]    = ObjTP.getFactory(JAVAOBJ);
        factories[JAVAOBJ_LST] = ObjLstTP.getFactory(JAVAOBJ_LST);
        factories[JAVAOBJ_SET]    = ObjLstTP.getFactory(JAVAOBJ_SET);
    }
}
