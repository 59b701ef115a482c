/*
 * Passes object-typed values between Java and native Snap calls. The factory builds one instance
 * per attribute, function result or function parameter. For a call, paramCheck first validates the
 * arguments and converts them in place. frameAddParam then pushes each argument into the native
 * frame, frameCall returns the result, and frameMutateParam copies out/inout results back into
 * holders from the native variable (varObj/varAtr). useSnapObjects decides whether values travel
 * as SnapObject wrappers or as plain Java objects converted by native calls.
 */
package mellano.epi.ide.reflect;

import mellano.epi.util.JdkCompatibilityHelperFactory;

class ObjTP extends SnapType
{
  /**
   * Only a non-null class whose native class reports isReal makes values travel as wrappers.
   * Non-IN kinds need a native variable to receive results, and NvarObj fills info[0] and info[1]
   * with its references.
   */
  private ObjTP(int kind, SnapClass snapCls, int snapType, boolean isConstructor) throws SnapException
  {
    super(kind);
    useSnapObjects = (snapCls != null && snapCls.isReal);
    this.isConstructor = isConstructor;

    if (this.kind != PARAMKIND_IN) {
      long[] info = new long[2];
      // without a class, fall back to the generic object type
      NvarObj(info, (snapCls == null) ? "OBJ" : snapCls.name);
      varObj = info[0];
      varAtr = info[1];
    }
  }

  /**
   * Used by dup. An invokeKind of 1 forces wrapper exchange even if the original used Java
   * objects. A non-IN copy gets its own native variable through NvarCopy, so concurrent calls do
   * not share result storage, while the attribute reference is shared.
   */
  private ObjTP(ObjTP orig, int invokeKind)
  {
    super(orig.kind);
    useSnapObjects = orig.useSnapObjects || invokeKind == 1;
    isConstructor = orig.isConstructor;

    if (kind != PARAMKIND_IN) {
      varObj = NvarCopy(orig.varObj);
      varAtr = orig.varAtr;
    }
  }

  /**
   * Static method that serves as factory for the ObjTP class.
   * 
   * @param type the Snap type code of the values handled by the created types
   * @return an instance of <code>mellano.epi.ide.reflect.SnapType.Factory</code> interface
   */
  protected static SnapType.Factory getFactory(final int type)
  {
    return new SnapType.Factory()
    {
      // ANYOBJ resolves no class, so useSnapObjects stays false. Other types need the named class,
      // and forName throws ClassNotFoundException when it is unknown.
      public SnapType createByAtr(long atrRef) throws SnapException, ClassNotFoundException
      {
        // ANYOBJ resolves no class and falls back to the generic object type. Other types look up
        // the declared class, which may throw ClassNotFoundException.
        return new ObjTP
          (0, (type == ANYOBJ) ? null : SnapClass.forName(NgetAtrClass(atrRef)), type, false);
      }

      public SnapType createByFunc(long funcRef) throws SnapException, ClassNotFoundException
      {
        // The constructor flag comes from the native function, and frameCall later uses it to
        // return the raw object reference.
        return new ObjTP
          (0, (type == ANYOBJ) ? null : SnapClass.forName(NgetFuncClass(funcRef)), type,
           SnapMethod.NisConstructor(funcRef));
      }

      public SnapType createByFuncParam(long funcRef, int i, int kind) throws SnapException, ClassNotFoundException
      {
        return new ObjTP(kind,
         (type == ANYOBJ) ? null : SnapClass.forName(NgetFuncParamClass(funcRef, i)), type, false);
      }
    };
  }


  /**
   * paramCheck must run first: it replaces plain Java arguments (and inout ObjectHolder values)
   * with Long references, which the casts below rely on. OUT parameters pass 0 as the argument.
   */
  void frameAddParam(long frameRef, int ind, Object param) throws SnapException
  {
    long arg = 0;

    if (kind == PARAMKIND_IN)
    {
      if (param instanceof SnapObject) {
        arg = ((_SnapObject) param).getSnapObjRef();
      }
      else {
        arg = ((Long) param).longValue();
      }
    }
    else if (kind == PARAMKIND_INOUT)
    {
      if (param instanceof SnapObjectHolder) {
        arg = ((_SnapObject) ((SnapObjectHolder) param).value).getSnapObjRef();
      }
      else {
        arg = ((Long) ((ObjectHolder) param).value).longValue();
      }
    }
    NaddObjParam(frameRef, ind, arg, kind, varObj, varAtr);
  }

  /**
   * A SnapObjectHolder reads with accessKind 1 so it always receives a wrapper. An ObjectHolder
   * reads with accessKind 0 and gets a Java object unless useSnapObjects is set.
   */
  void frameMutateParam(Object param) throws IllegalArgumentException, SnapException
  {
    Object o;

    if (kind != PARAMKIND_IN)
    {
      if (param instanceof SnapObjectHolder) {
        o = atrGet(varObj, varAtr, 1);
        ((SnapObjectHolder) param).value = (SnapObject) o;
      }
      else {
        o = atrGet(varObj, varAtr, 0);
        ((ObjectHolder) param).value = o;
      }
    }
  }

  Object frameCall(long frameRef) throws SnapException
  {
    long objRef = NcallObj(frameRef, isConstructor);
    // A zero reference from the call yields null.
    if (objRef == 0) {
      return unknown;
    }

    Object retval;
    // A constructor result is returned as the raw native reference boxed in a Long.
    if (isConstructor) {
      retval = JdkCompatibilityHelperFactory.get().makeLong(objRef);
    }
    else {
      retval =
        (useSnapObjects) ? _SnapObject.forObjRef(objRef) : _SnapObject.NjveGetJavaObject(objRef);
    }
    return retval;
  }

  /**
   * Returns null when the argument is acceptable, otherwise the class the caller should have
   * passed.
   */
  Class paramCheck(Object[] args, int idx) throws SnapException
  {
    Object o = args[idx];

    switch (kind)
    {
      case PARAMKIND_IN:
        if (o instanceof SnapObject)
        {
          SnapObject snapObj = (SnapObject) o;
          @SuppressWarnings("unused")
          long objRef = ((_SnapObject) snapObj).getSnapObjRef(); // for side effect
        }
        else
        {
          if (useSnapObjects) {
            return SnapObject.class; // a snap object is required here
          }
          // A plain Java object is converted to a native reference and stored back into args, so
          // frameAddParam sees a Long.
          args[idx] = JdkCompatibilityHelperFactory.get().makeLong(_SnapObject.NjveGetSnapObject(0, o));  
        }
        break;

      case PARAMKIND_INOUT:
      case PARAMKIND_OUT:
        if (o instanceof SnapObjectHolder)
        {
          if (kind == PARAMKIND_INOUT)
          {
            SnapObjectHolder soh = (SnapObjectHolder) o;
            if (soh.value != null)
            {
              @SuppressWarnings("unused")
              long objRef = ((_SnapObject) soh.value).getSnapObjRef(); // for side effect
            }
            else {
              // Inout holders must carry a value to send. OUT holders pass unchanged because
              // frameMutateParam fills them after the call.
              throw new SnapException("inout object params cannot be null");
            }
          }
        }
        else
        {
          if (useSnapObjects) {
            return SnapObjectHolder.class;
          }
          if (!(o instanceof ObjectHolder)) {
            return ObjectHolder.class;
          }
          if (kind == PARAMKIND_INOUT)
          {
            ObjectHolder oh = (ObjectHolder) o;
            if (oh.value != null) {
              oh.value = JdkCompatibilityHelperFactory.get().makeLong(_SnapObject.NjveGetSnapObject(0, oh.value));
            }
            else {
              throw new SnapException("inout object params cannot be null");
            }
          }
        }
        break;
    }
    return null;
  }

  public SnapType dup(int invokeKind) throws SnapException
  {
    return new ObjTP(this, invokeKind);
  }

  Object atrGet(long objRef, long atrRef, int accessKind) throws IllegalArgumentException, SnapException
  {
    long retObjRef = Nget(objRef, atrRef);
    if (retObjRef == 0) {
      return unknown;
    }
    // accessKind 1 forces a wrapper regardless of useSnapObjects. A zero reference yields null, as
    // in frameCall.
    if (accessKind == 1 || useSnapObjects) {
      return _SnapObject.forObjRef(retObjRef);
    }
    return _SnapObject.NjveGetJavaObject(retObjRef);
  }

  void atrSet(long objRef, long atrRef, Object value, int accessKind) throws IllegalArgumentException, SnapException
  {
    // Mirrors atrGet: a Java value is converted to a native reference, while a wrapper supplies
    // its own reference.
    if (accessKind != 1 && !useSnapObjects) {
      Nset(objRef, atrRef, _SnapObject.NjveGetSnapObject(0, value));
    }
    else {
      Nset(objRef, atrRef, ((_SnapObject) value).getSnapObjRef());
    }
  }

  private boolean useSnapObjects; // if true, values are exchanged as snap objects rather than java objects

  private boolean isConstructor; // if true, return object rather than result

  private static native long Nget(long objRef, long atrRef) throws SnapException;

  private static native void Nset(long objRef, long atrRef, long value) throws SnapException;

  private static native long NcallObj(long frameRef, boolean isConstructor) throws SnapException;

  private static native void NaddObjParam(long frameRef, int index, long arg, int kind, long varObj, long varAtr)
    throws SnapException;

  private static native void NvarObj(long[] info, String name) throws SnapException;

  static native long NvarCopy(long objRef);

  private static SnapObject unknown = null;
}
