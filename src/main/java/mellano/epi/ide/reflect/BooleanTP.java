/*
 * Binds boolean and truth-valued data to native code, covering attribute reads and writes,
 * function return values and call-frame parameters. For parameters that are not in kind, the
 * constructor allocates a native variable (varObj, varAtr); frameAddParam hands it to the frame
 * and frameMutateParam copies its value back into the BooleanHolder. This requires frameAddParam
 * before the native call and frameMutateParam after it. dup gives such instances a copy of the
 * native object so duplicates do not write through the same one.
 */
package mellano.epi.ide.reflect;

/**
 * With kind 0 the parameter is a plain Boolean. With kind 1 it is a BooleanHolder that gets
 * written back after the call. isTruth is fixed by the factory and is true only when type is TRUTH.
 */
class BooleanTP
  extends SnapType
{
  /**
   * Passed unchanged to every native call this type makes.
   */
  private boolean isTruth;

  private BooleanTP(int kind, boolean isTruth) throws SnapException
  {
    super(kind);
    this.isTruth = isTruth;
    // Only kinds other than in get a native variable; an in parameter passes its value directly.
    if (kind != PARAMKIND_IN)
    {
      long[] info = new long[2];
      // The native call fills info[0] with the object reference and info[1] with the attribute
      // reference.
      NvarBoolean(info, this.isTruth);
      varObj = info[0];
      varAtr = info[1];
    }
  }
  
  private BooleanTP(BooleanTP orig)
  {
    super(orig.kind);
    isTruth = orig.isTruth;
    if (kind != PARAMKIND_IN)
    {
      // The native object is copied while the attribute reference is shared, since it names the
      // same attribute.
      varObj = ObjTP.NvarCopy(orig.varObj);
      varAtr = orig.varAtr;
    }
  }

  protected static SnapType.Factory getFactory(final int type)
  {
    return new SnapType.Factory() {
        public SnapType createByAtr(long atrRef) throws SnapException
        { 
          // Attribute and function-return uses are always built as in kind; only function
          // parameters take the caller's kind.
          return new BooleanTP(PARAMKIND_IN, type==TRUTH);
        }
        public SnapType createByFunc(long funcRef) throws SnapException
        { 
          return new BooleanTP(PARAMKIND_IN, type==TRUTH);
        }
        public SnapType createByFuncParam(long funcRef, int index, int kind)
          throws SnapException
        { 
          return new BooleanTP(kind, type==TRUTH);
        }
    };
  }

  void frameAddParam(long frameRef, int ind, Object param)
    throws SnapException
  {
    boolean arg = false;
    // For a kind that is neither in nor inout, arg stays false and only varObj and varAtr carry
    // the result.
    if (kind == PARAMKIND_IN)
    {
      // A value of the wrong class throws ClassCastException here; paramCheck lets callers detect
      // that beforehand.
      arg = ((Boolean)param).booleanValue();
    }
    else if (kind == PARAMKIND_INOUT)
    {
      arg = ((BooleanHolder)param).value;
    }
    NaddBooleanParam(frameRef, ind, arg, kind, varObj, varAtr, isTruth);
  }

  void frameMutateParam(Object param)
    throws IllegalArgumentException, SnapException
  {
    if (kind != PARAMKIND_IN)
    {
      ((BooleanHolder)param).value = atrGetBoolean(varObj, varAtr);
    }
  }

  Object frameCall(long frameRef) throws SnapException
  {
    return (NcallBoolean(frameRef, isTruth) ? Boolean.TRUE : Boolean.FALSE);
  }

  Class paramCheck(Object[] args, int idx)
  {
    Object o = args[idx];
    // Returns the expected class on a mismatch and null when the argument fits; a null argument is
    // never an instance, so it is always reported.
    Class expected = (kind == PARAMKIND_IN) ? Boolean.class : BooleanHolder.class;
    if (!expected.isInstance(o))
    {
      return expected;
    }
    return null;
  }

  public SnapType dup(int invokeKind) throws SnapException
  {
    if (kind != PARAMKIND_IN)
    {
      //We are sharing externally visible objects, so we need to keep
      //the same mutation semantics
      return new BooleanTP(this);
    }
    //We are created locally, so we are varient
    return this;
  }

  Object atrGet(long objRef, long atrRef, int accessKind)
    throws IllegalArgumentException, SnapException
  {
    // Wraps the native result in the shared Boolean constants rather than creating new objects.
    return (Nget(objRef, atrRef, isTruth) ? Boolean.TRUE : Boolean.FALSE);
  }

  boolean atrGetBoolean(long objRef, long atrRef)
    throws IllegalArgumentException, SnapException
  {
    return Nget(objRef, atrRef, isTruth);
  }

  void atrSet(long objRef, long atrRef, Object value, int accessKind)
    throws IllegalArgumentException, SnapException
  {
    Nset(objRef, atrRef, ((Boolean)value).booleanValue(), isTruth);
  }

  void atrSetBoolean(long objRef, long atrRef, boolean b)
    throws IllegalArgumentException, SnapException
  {
    Nset(objRef, atrRef, b, isTruth);
  }

  private static native boolean Nget(long objRef, long atrRef, boolean isTruth)
    throws SnapException;

  private static native void Nset(long objRef, long atrRef, boolean value, boolean isTruth)
    throws SnapException;

  private static native boolean NcallBoolean(long frameRef, boolean isTruth)
    throws SnapException;

  private static native void NaddBooleanParam(long frameRef, int ind, boolean arg, int kind,
                                              long varObj, long varAtr, boolean isTruth)
    throws SnapException;
  
  private static native void NvarBoolean(long[] info, boolean isTruth)
    throws SnapException;
}
