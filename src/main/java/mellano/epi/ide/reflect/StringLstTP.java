package mellano.epi.ide.reflect;

/**
 * Subclasses of SnapType interact with Snap frames to allow the invocation
 * of real methods.
 */

class StringLstTP extends SnapType {

    /**
     * Zero-length array shared by all instances. It is returned instead of null, so callers never
     * see a null list.
     */
    private static String[] emptyArr = {};

    // Subclass constructor --------------------------

    private StringLstTP(int kind) throws SnapException {

        super(kind);

        // The native fills two handles: info[0] becomes varObj and info[1] becomes varAtr.
        long[] info = new long[2];
        NvarStringLst(info);
        varObj = info[0];
        varAtr = info[1];
    }

    private StringLstTP(StringLstTP orig) {
        super(orig.kind);
        // The duplicate gets its own copy of varObj through ObjTP.NvarCopy but shares varAtr with
        // the original.
        this.varObj = ObjTP.NvarCopy(orig.varObj);
        this.varAtr = orig.varAtr;
    }

    protected static SnapType.Factory getFactory(int type) {
        return new SnapType.Factory() {
            public SnapType createByAtr(long atrRef) throws SnapException {
                // Attribute and return types are always built as IN; only parameters carry the
                // declared kind.
                return new StringLstTP(PARAMKIND_IN);
            }
            public SnapType createByFunc(long funcRef) throws SnapException {
                return new StringLstTP(PARAMKIND_IN);
            }
            public SnapType createByFuncParam(long funcRef, int index, int kind) throws SnapException {
                return new StringLstTP(kind);
            }
        };
    }

    // Instance methods --------------------------

    public SnapType dup(int invokeKind) throws SnapException {
        return new StringLstTP(this);
    }

    Object atrGet(long objRef, long atrRef, int accessKind) throws IllegalArgumentException, SnapException {
        // forProxy is always false here, whatever the accessKind.
        String[] retval = Nget(objRef, atrRef, false);
        if (retval == null)
            retval = emptyArr;
        return retval;
    }

  Class paramCheck(Object[] args, int index) {
    Object o = args[index];
    // IN expects a raw String[]. INOUT and OUT expect a StringArrayHolder.
    Class expected = (kind == PARAMKIND_IN
                      ? String[].class
                      : StringArrayHolder.class);
    if ( !expected.isInstance(o) )
      return expected;
    else return null;
  }

    void atrSet(long objRef, long atrRef, Object value, int accessKind) throws IllegalArgumentException, SnapException {
        String[] arr = (String[]) value;
        Nset(objRef, atrRef, arr, false);
    }

    void frameAddParam(long frameRef, int index, Object value) throws SnapException {
        // Retrieve the passed parameter value in a standard
        // way (IN parameters are passed as raw Java types,
        // while IN/OUT parameters are passed as *Holder objects)
        // and pass it into SOM frame using native methods.
        // OUT parameters pass no value.
        String[] arg = null;
        // For OUT parameters arg stays null, and only the variant handles are passed.
        if (kind == PARAMKIND_IN)
            arg = (String[]) value;
        else if (kind == PARAMKIND_INOUT) {
            arg = ((StringArrayHolder) value).value;
            // A holder with a null value is sent as an empty list.
            if (arg == null)
                arg = emptyArr;
        }
        NaddStringLstParam(frameRef, index, arg, kind, varObj, varAtr, false);
    }

    void frameMutateParam(Object value) throws IllegalArgumentException, SnapException {
        // For INOUT and OUT, the holder receives the list read back through the variant handles; a
        // null read becomes the empty array.
        if (kind != PARAMKIND_IN)
            ((StringArrayHolder) value).value = (String[]) atrGet(varObj, varAtr, SnapField.ACCESS_RMI_PROXY);
    }

    Object frameCall(long frameRef) throws SnapException {
        boolean forProxy = false;
        // forProxy is fixed to false, and a null result becomes the shared empty array.
        String[] retval = NcallStringLst(frameRef, varObj, varAtr, forProxy);
        if (retval == null)
            retval = emptyArr;
        return retval;
    }

    // Natives --------------------------

    static native String[] Nget(long objRef, long atrRef, boolean forProxy) throws SnapException;

    static native void Nset(long objRef, long atrRef, String[] value, boolean forProxy) throws SnapException;

    static native String[] NcallStringLst(long frameRef, long varObj, long varAtr, boolean forProxy)
        throws SnapException;

    static native void NaddStringLstParam(long frameRef, int index, String[] arg, int kind,
                                          long varObj, long varAtr, boolean forProxy) throws SnapException;
    /**
     * The <code>info</code> parameter is initialized to <code>new long[2]</code>
     * and filled in with a pair of handles that a native C++ implementation
     * can use to fetch information about a Snap attribute/function return type.
     */
    private static native void NvarStringLst(long[] info) throws SnapException;
}
