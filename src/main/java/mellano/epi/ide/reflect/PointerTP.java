/*
 * Passes pointer-typed values as raw longs: IN arguments are Long values, while inout and out
 * arguments are LongHolder instances. Attribute and function-result types are always built as
 * PARAMKIND_IN. Only parameter types take the requested kind, and non-IN kinds allocate a native
 * variable through NvarPointer. After the call, frameMutateParam reads that variable back into the
 * holder. paramCheck checks only the argument class and converts nothing.
 */
package mellano.epi.ide.reflect;

import mellano.epi.util.JdkCompatibilityHelperFactory;

class PointerTP extends SnapType
{
  private PointerTP(int kind) throws SnapException
  {
    super(kind);
    if (this.kind != PARAMKIND_IN)
    {
      long[] info = new long[2];
      NvarPointer(info);
      varObj = info[0];
      varAtr = info[1];
    }
  }

  /**
   * Used by dup for non-IN kinds: the copy gets its own native variable through ObjTP.NvarCopy and
   * shares the attribute reference.
   */
  private PointerTP(PointerTP orig)
  {
    super(orig.kind);
    if (this.kind != PARAMKIND_IN)
    {
      varObj = ObjTP.NvarCopy(orig.varObj);
      varAtr = orig.varAtr;
    }
  }

  /**
   * Static method that serves as factory for the PointerTP class.
   * 
   * @param type the Snap type code of the values handled by the created types
   * @return an instance of <code>mellano.epi.ide.reflect.SnapType.Factory</code> interface
   */
  protected static SnapType.Factory getFactory(final int type)
  {
    return new SnapType.Factory()
    {
      public SnapType createByAtr(long atrRef) throws SnapException
      {
        return new PointerTP(PARAMKIND_IN);
      }

      public SnapType createByFunc(long funcRef) throws SnapException
      {
        return new PointerTP(PARAMKIND_IN);
      }

      // Only parameters can have inout or out kinds, so only they may allocate a native variable.
      public SnapType createByFuncParam(long funcRef, int i, int kind)
          throws SnapException
      {
        return new PointerTP(kind);
      }
    };
  }


  void frameAddParam(long frameRef, int ind, Object param) throws SnapException
  {

    long arg = 0;
    if (kind == PARAMKIND_IN)
    {
      arg = (Long) param;
    }
    else if (kind == PARAMKIND_INOUT)
    {
      arg = ((LongHolder) param).value;
    }
    // OUT parameters send 0, since their value arrives only after the call.
    NaddPointerParam(frameRef, ind, arg, kind, varObj, varAtr);
  }

  void frameMutateParam(Object param) throws IllegalArgumentException,
      SnapException
  {
    if (kind != PARAMKIND_IN)
    {
      ((LongHolder) param).value = atrGetLong(varObj, varAtr);
    }
  }

  Object frameCall(long frameRef) throws SnapException
  {
    return JdkCompatibilityHelperFactory.get().makeLong(NcallPointer(frameRef));
  }

  Class paramCheck(Object[] args, int idx)
  {
    Object o = args[idx];
    // Example: an inout parameter given a plain Long fails the check and returns LongHolder.class.
    Class<?> expected = (kind == PARAMKIND_IN) ? Long.class : LongHolder.class;

    if (!expected.isInstance(o)) {
      return expected;
    }
    return null;
  }

  public SnapType dup(int invokeKind) throws SnapException
  {
    // IN instances own no native variable, so one instance can be shared across invocations.
    if ((kind == PARAMKIND_IN)) {
      return this;
    }

    return new PointerTP(this);
  }

  /**
   * accessKind is ignored; pointers always come back as boxed Long values.
   */
  Object atrGet(long objRef, long atrRef, int accessKind)
      throws IllegalArgumentException, SnapException
  {
    return JdkCompatibilityHelperFactory.get().makeLong(Nget(objRef, atrRef));
  }

  long atrGetLong(long objRef, long atrRef)
      throws IllegalArgumentException, SnapException
  {
    return Nget(objRef, atrRef);
  }

  void atrSet(long objRef, long atrRef, Object value, int accessKind)
      throws IllegalArgumentException, SnapException
  {
    Nset(objRef, atrRef, ((Long) value).longValue());
  }

  void atrSetLong(long objRef, long atrRef, long value)
      throws IllegalArgumentException, SnapException
  {
    Nset(objRef, atrRef, value);
  }

  private static native long Nget(long objRef, long atrRef)
      throws SnapException;

  private static native void Nset(long objRef, long atrRef, long value)
      throws SnapException;

  private static native long NcallPointer(long frameRef) throws SnapException;

  private static native void NaddPointerParam(long frameRef, int index,
                                              long arg, int kind, long varObj,
                                              long varAtr) throws SnapException;

  private static native void NvarPointer(long[] info) throws SnapException;

}
