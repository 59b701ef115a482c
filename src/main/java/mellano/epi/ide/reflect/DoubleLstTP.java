/*
 * Binds double arrays to native list values for attribute access, function returns and call-frame
 * parameters. Unlike the scalar types, every instance allocates a native variable (varObj, varAtr)
 * whatever its kind, because NcallDoubleLst uses it for return values too. dup therefore always
 * copies that variable. Null arrays coming back from native calls are replaced by a shared empty
 * array, so callers never receive null from atrGet or frameCall.
 */
package mellano.epi.ide.reflect;

class DoubleLstTP
  extends SnapType
{
  /**
   * Shared zero-length array used in place of null; having no elements, nothing a caller does can
   * change it.
   */
  private static double[] emptyArr = new double[0];

  private DoubleLstTP(int kind) throws SnapException
  {
    super(kind);
    long[] info = new long[2];
    // Allocated for every kind, since frameCall passes this variable to NcallDoubleLst even for
    // in-kind instances.
    NvarDoubleLst(info);
    varObj = info[0];
    varAtr = info[1];
  }

  private DoubleLstTP(DoubleLstTP orig)
  {
    super(orig.kind);
    // The native object is copied while the attribute reference is shared.
    varObj = ObjTP.NvarCopy(orig.varObj);
    varAtr = orig.varAtr;
  }

  protected static SnapType.Factory getFactory(int type)
  {
    return new SnapType.Factory() {
        public SnapType createByAtr(long atrRef) throws SnapException
        {
          return new DoubleLstTP(PARAMKIND_IN);
        }
        public SnapType createByFunc(long funcRef) throws SnapException
        { 
          return new DoubleLstTP(PARAMKIND_IN);
        }
        public SnapType createByFuncParam(long funcRef, int index, int kind)
          throws SnapException
        { 
          return new DoubleLstTP(kind);
        }
    };
  }

  void frameAddParam(long frameRef, int ind, Object param)
    throws SnapException
  {
    double[] arg = null;
    if (kind == PARAMKIND_IN)
    {
      arg = (double[])param;
    }
    else if (kind == PARAMKIND_INOUT)
    {
      arg = ((DoubleArrayHolder)param).value;
      // A holder whose value is null sends an empty list instead of null.
      if (arg == null) arg = emptyArr;
    }
    NaddDoubleLstParam(frameRef, ind, arg, kind, varObj, varAtr);
  }

  void frameMutateParam(Object param)
    throws IllegalArgumentException, SnapException
  {
    if (kind != PARAMKIND_IN)
    {
      ((DoubleArrayHolder)param).value = (double[])atrGet(varObj, varAtr, 0);
    }
  }

  Object frameCall(long frameRef) throws SnapException
  {
    double[] retval = NcallDoubleLst(frameRef, varObj, varAtr);
    if (retval == null) retval = emptyArr;
    return retval;
  }

  Class paramCheck(Object[] args, int idx)
  {
    Object o = args[idx];
    // Returns the expected class on a mismatch and null when the argument fits; null never
    // matches.
    Class expected = (kind == PARAMKIND_IN) ? double[].class : DoubleArrayHolder.class;
    if (!expected.isInstance(o))
    {
      return expected;
    }
    return null;
  }

  public SnapType dup(int invokeKind) throws SnapException
  {
    // Copies for every kind, including in, so no two instances write through the same native
    // variable.
    return new DoubleLstTP(this);
  }

  Object atrGet(long objRef, long atrRef, int accessKind)
    throws IllegalArgumentException, SnapException
  {
    double[] retval = Nget(objRef, atrRef);
    if (retval == null) retval = emptyArr;
    return retval;
  }

  void atrSet(long objRef, long atrRef, Object value, int accessKind)
    throws IllegalArgumentException, SnapException
  {
    // A value that is not a double[] throws ClassCastException.
    Nset(objRef, atrRef, (double[])value);
  }

  private static native double[] Nget(long objRef, long atrRef)
    throws SnapException;

  private static native void Nset(long objRef, long atrRef, double[] value)
    throws SnapException;

  private static native double[] NcallDoubleLst(long frameRef,
                                                long varObj, long varAtr)
    throws SnapException;

  private static native void NaddDoubleLstParam(long frameRef, int ind,
                                                double[] arg, int kind,
                                                long varObj, long varAtr)
    throws SnapException;

  private static native void NvarDoubleLst(long[] info)
    throws SnapException;
}
