/*
 * Binds scalar doubles to native code for attribute access, function returns and call-frame
 * parameters. For parameters that are not in kind, the constructor allocates a native variable
 * (varObj, varAtr) that frameAddParam passes to the frame, and frameMutateParam later copies its
 * value into the DoubleHolder. The native call therefore has to fall between those two steps.
 * Returned values are wrapped as Double through JdkCompatibilityHelperFactory, and dup copies the
 * native variable only for kinds that own one.
 */
package mellano.epi.ide.reflect;

import mellano.epi.util.JdkCompatibilityHelperFactory;

class DoubleTP
  extends SnapType
{
  private DoubleTP(int kind) throws SnapException
  {
    super(kind);
    // In parameters pass their value directly, so only other kinds need a native variable.
    if (this.kind != PARAMKIND_IN)
    {
      long[] info = new long[2];
      NvarDouble(info);
      varObj = info[0];
      varAtr = info[1];
    }
  }
  
  private DoubleTP(DoubleTP orig)
  {
    super(orig.kind);
    if (kind != PARAMKIND_IN)
    {
      // The native object is copied while the attribute reference is shared.
      varObj = ObjTP.NvarCopy(orig.varObj);
      varAtr = orig.varAtr;
    }
  }
  
  protected static SnapType.Factory getFactory(int type)
  {
    return new SnapType.Factory() {
        public SnapType createByAtr(long atrRef) throws SnapException
        { 
          return new DoubleTP(PARAMKIND_IN);
        }
        public SnapType createByFunc(long funcRef) throws SnapException
        { 
          return new DoubleTP(PARAMKIND_IN);
        }
        public SnapType createByFuncParam(long funcRef, int index, int kind)
          throws SnapException
        { 
          // Only function parameters take the caller's kind; attribute and return uses are always
          // in kind.
          return new DoubleTP(kind);
        }
    };
  }

  void frameAddParam(long frameRef, int ind, Object param)
    throws SnapException
  {
    double arg = 0.0;
    // For a kind that is neither in nor inout, arg stays 0.0 and only the native variable carries
    // the result.
    if (kind == PARAMKIND_IN)
    {
      // A value of the wrong class throws ClassCastException; paramCheck lets callers detect this
      // first.
      arg = ((Double)param).doubleValue();
    }
    else if (kind == PARAMKIND_INOUT)
    {
      arg = ((DoubleHolder)param).value;
    }
    NaddDoubleParam(frameRef, ind, arg, kind, varObj, varAtr);
  }

  void frameMutateParam(Object param)
    throws IllegalArgumentException, SnapException
  {
    if (kind != PARAMKIND_IN)
    {
      ((DoubleHolder)param).value = atrGetDouble(varObj, varAtr);
    }
  }

  Object frameCall(long frameRef) throws SnapException
  {
    // The native double is boxed through the compatibility helper rather than directly.
    return JdkCompatibilityHelperFactory.get().makeDouble(NcallDouble(frameRef));
  }

  Class paramCheck(Object[] args, int idx)
  {
    Object o = args[idx];
    // Returns the expected class on a mismatch and null when the argument fits; null never
    // matches.
    Class expected = (kind == PARAMKIND_IN) ? Double.class : DoubleHolder.class;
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
      return new DoubleTP(this);
    }
    //We are created locally, so we are varient
    return this;
  }

  Object atrGet(long objRef, long atrRef, int accessKind)
    throws IllegalArgumentException, SnapException
  {
    return JdkCompatibilityHelperFactory.get().makeDouble(Nget(objRef, atrRef));
  }

  double atrGetDouble(long objRef, long atrRef)
    throws IllegalArgumentException, SnapException
  {
    // Unboxed read used by frameMutateParam, so no Double is created.
    return Nget(objRef, atrRef);
  }

  void atrSet(long objRef, long atrRef, Object value, int accessKind)
    throws IllegalArgumentException, SnapException
  {
    // A value that is not a Double throws ClassCastException.
    Nset(objRef, atrRef, ((Double)value).doubleValue());
  }

  void atrSetDouble(long objRef, long atrRef, double d)
    throws IllegalArgumentException, SnapException
  {
    Nset(objRef, atrRef, d);
  }


  
  private static native double Nget(long objRef, long atrRef)
    throws SnapException;

  private static native void Nset(long objRef, long atrRef, double value)
    throws SnapException;
  
  private static native double NcallDouble(long frameRef)
    throws SnapException;
  
  private static native void NaddDoubleParam(long frameRef, int ind, double arg, int kind, 
                                             long varObj, long varAtr)
    throws SnapException;
  
  private static native void NvarDouble(long[] info)
    throws SnapException;
}
