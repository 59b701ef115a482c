package mellano.epi.ide.reflect;

/**
 * The SnapMethod class allows the invocation of methods on Snap objects
 *
 * SnapMethod is not thread-safe.  When <code>RunnableSnapAccessor.useInvokeNative</code>
 * is set, invoke() calls are routed through <code>RunnableSnapAccessor</code>
 * under its lock.
 *
 * @see SnapClass
 * @see SnapObject
 */

public class SnapMethod {

    final String name;
    /**
     * Filled by the first toString() call from Ndemangle and reused after that.
     */
    private String signatureName; // Lazily initialized
    final SnapClass  cls;
    final long funcRef;
    final boolean isConstructor;
    final boolean isStatic;
    /**
     * Always equals paramTypes.length; invokeInternal requires exactly this many arguments.
     */
    final int nArgs;
    /**
     * When false, a null argument is rejected before any frame is created.
     */
    final boolean callOnUnknown;
    final SnapType retType;
    final SnapType[] paramTypes;

    /**
     * Passed to SnapType.dup so the per-call duplicates can behave differently for proxy calls.
     */
    static final int INVOKE_LOCAL = 0;
    static final int INVOKE_RMI_PROXY = 1;

    /**
     * Wrapper for method calls made through the RunnableSnapAccessor
     * facility.
     */
    private static class MethodCallRunnable extends RunnableSnapAccessor {

        private SnapMethod meth;
        private SnapObject obj;
        private Object[] args;
        private int invokeKind;

        public MethodCallRunnable(SnapMethod meth, SnapObject obj, Object[] args, int invokeKind) {
            this.meth = meth;
            this.obj = obj;
            this.args = args;
            this.invokeKind = invokeKind;
        }

        /**
         * Same lock pattern as the attribute setter; the call result is stored in retval and any
         * Throwable in err.
         */
        public void run() {
            try {
                SYN.lock();
                try {
                    retval = meth.invokeInternal(obj, args, invokeKind);
                } finally {
                    SYN.unlock();
                }
            } catch (Throwable t) {
                err = t;
            }
        }
    }

    /**
     * Constructor - called by SnapClass
     */
    SnapMethod(SnapClass cls, String name, long funcRef) throws RuntimeException {

        // A zero handle is rejected before the native flag queries below.
        if (funcRef == 0)
            throw new IllegalArgumentException("nil SOM_funcTP reference");

        this.cls     = cls;
        this.name    = name;
        this.funcRef = funcRef;

        isConstructor = NisConstructor(funcRef);
        isStatic      = NisStatic(funcRef);
        callOnUnknown = NgetCallOnUnknown(funcRef);

        try {
            retType = SnapType.createByFunc(funcRef);
            paramTypes = SnapType.createByFuncParams(funcRef);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Failed to find a class: " + e, e);
        } catch (SnapException e) { // We should never see this error
            throw new RuntimeException("Unexpected error constructing the method " +
                                       Ndemangle(funcRef) + ":\n   " + e, e);
        }
        // Assigned last because it is derived from paramTypes.
        nArgs = paramTypes.length;
    }

    /**
     * Returns the <code>SnapClass</code> object representing the class or interface
     * that declares the method represented by this <code>SnapMethod</code> object.
     */
    public SnapClass getDeclaringClass(){
        return cls;
    }

    /**
     * Returns the name of the method represented by this <code>SnapMethod</code> object.
     */
    public String getName(){
        return name;
    }

    public String toString(){
        if (signatureName == null)
            signatureName = Ndemangle(funcRef);
        return cls.name + "::" + signatureName;
    }

    /**
     * Invoke the method associated with this <code>SnapMethod</code> object on the specified
     * object with the specified parameters.
     *
     * @exception SnapException if snap throws an exception
     * @exception NullPointerException if invoked with a <code>null</code>
     *                 object to an instance method.
     * @param  obj The object on which this method should be invoked.
     *            May be <code>null</code> only for static methods.
     * @param  args The arguments to send with the method invocation
     */
    public Object invoke(SnapObject obj, Object[] args) throws IllegalArgumentException, SnapException, NullPointerException {

        // Routed through invokeNativeAndWait under SYN when useInvokeNative is set; otherwise it
        // is called directly without a lock.
        if (RunnableSnapAccessor.useInvokeNative) {
            MethodCallRunnable r = new MethodCallRunnable(this, obj, args, INVOKE_LOCAL);
            return RunnableSnapAccessor.invokeNativeAndWait(r);
        } else {
            return invokeInternal(obj, args, INVOKE_LOCAL);
        }
    }

    /**
     * Same as the normal version of invoke, except that it uses the
     * RMI_PROXY access kind.
     */
    public Object invokeForProxy(SnapObject obj, Object[] args) throws IllegalArgumentException, SnapException, NullPointerException {
        // Unlike SnapField.setForProxy, the proxy variant is also routed when useInvokeNative is
        // set.
        if (RunnableSnapAccessor.useInvokeNative) {
            MethodCallRunnable r = new MethodCallRunnable(this, obj, args, INVOKE_RMI_PROXY);
            return RunnableSnapAccessor.invokeNativeAndWait(r);
        } else {
            return invokeInternal(obj, args, INVOKE_RMI_PROXY);
        }
    }

    /**
     * Internal version of invoke that is protected by the global
     * mutex when invoked through RunnableSnapAccessor.  The invokeKind
     * parameter configures the behavior of the duplicated SnapType
     * instances.
     */
    private Object invokeInternal(SnapObject obj, Object[] args, int invokeKind) {

        // Sanity check: justify the types and number of arguments
        if (args.length != nArgs)
            throw new IllegalArgumentException("The method " + this +
                                               " takes " + nArgs + " arguments, but it was passed " +
                                               args.length + '.');
        // Stays 0 when a static method or constructor is called with a null obj.
        long objRef = 0;
        // Only instance methods require obj; constructors and static methods accept null.
        if (!isStatic && !isConstructor && obj == null)
            throw new NullPointerException("instance method " + this +
                                           " received no instance object");
        // A non-null obj is converted and passed even to static methods and constructors.
        if (obj != null)
            objRef = ((_SnapObject)obj).getSnapObjRef();

        // Sanity check all of the parameter values:
        for (int i = 0; i < args.length; i++) {
            Object o = args[i];
            // Null arguments are allowed only for methods flagged callOnUnknown. They become
            // unknown parameters in the frame.
            if (o == null && !callOnUnknown) {
                throw new IllegalArgumentException("argument #" + (i+1) +
                                                   " is null and method " + this +
                                                   " cannot be called with an unknown argument.");
            }
            if (o != null) {
                // paramCheck returns the expected class on a mismatch and null when the value
                // fits. Null arguments skip the check.
                Class paramCls = paramTypes[i].paramCheck(args, i);
                if (paramCls != null)
                    throw new IllegalArgumentException("parameter #" + (i+1) +
                                                       " to method " + this +
                                                       " is the wrong type (is " + o.getClass() +
                                                       ", expected " + paramCls + ").");
            }
        }

        // (To view live views into args[], we must use duplicated
        // SnapType instances -- not the instances shared with this
        // regular SnapMethod object.)
        SnapType dupRetType = retType.dup(invokeKind);
        // Fresh duplicates per call keep the variant handles of the shared paramTypes instances
        // out of this call.
        SnapType[] dupParamTypes = new SnapType[nArgs];
        for (int i = 0; i < nArgs; i++) {
            dupParamTypes[i] = paramTypes[i].dup(invokeKind);
        }

        // Set parameter values and call the method:
        long frameRef = NcreateFrame(funcRef, objRef, isStatic, isConstructor);
        for (int i = 0; i < nArgs; i++) {
            Object o = args[i];
            // Null arguments become unknown parameters, consistent with the callOnUnknown check
            // above.
            if (o == null)
                VoidTP.NaddUnknownParam(frameRef, i);
            else
                dupParamTypes[i].frameAddParam(frameRef, i, o);
        }
        Object retval = dupRetType.frameCall(frameRef);


        // Mutate the in-out parameters to this method:
        for (int i = 0; i < nArgs; i++) {
            Object o = args[i];
            if (o != null) {
                dupParamTypes[i].frameMutateParam(args[i]);
                // Release the variant reference held by the duplicated
                // parameter type now that the call is complete.
                dupParamTypes[i].dropVariantReference();
            }
        }
        // Null arguments were neither mutated nor had their duplicate's variant reference dropped.
        return retval;
    }

    // Native methods --------------------------

    static native boolean NisConstructor(long funcRef);

    private static native boolean NisStatic(long funcRef);

    private static native boolean NgetCallOnUnknown(long funcRef);

    private static native long NcreateFrame(long funcRef, long objRef, boolean isStatic, boolean isConstructor);

    private static native String Ndemangle(long funcRef);

}
