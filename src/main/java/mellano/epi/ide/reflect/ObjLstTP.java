/*
 * Moves lists of objects between Java and native code, both for call parameters and for attribute
 * access. Lists are passed as arrays of long object refs and come back either as SnapObject[] or
 * as plain Object[], depending on useSnapObjects. The constructor asks NvarObjLst for a native
 * variable pair (varObj, varAtr). frameAddParam hands that pair to native code with the parameter,
 * and frameCall and frameMutateParam read results back through the same pair. paramCheck validates
 * arguments and may rewrite them before frameAddParam uses them.
 */
package mellano.epi.ide.reflect;

import mellano.epi.util.JdkCompatibilityHelperFactory;

class ObjLstTP extends SnapType {
  /**
   * These shared empty arrays are returned when native code gives back null, so callers get an
   * empty array instead of null.
   */
  private static SnapObject[] emptySObjArr = new SnapObject[0];
  private static Object[] emptyObjArr = new Object[0];
  private static long[] emptyLongArr = new long[0];
  
  private boolean useSnapObjects;
  private ObjLstTP(int kind, SnapClass snapCls, int snapType) throws SnapException { 
    super(kind);
    // SnapObject mode is used only when a class is known and isReal. With no class, as for
    // ANYOBJ_LST, the list holds plain objects.
    useSnapObjects = ((snapCls != null) && snapCls.isReal);
    // OBJ_SET and JAVAOBJ_SET are passed to native code as isSet.
    boolean isSet = ((snapType == OBJ_SET) || (snapType == JAVAOBJ_SET));
    // NvarObjLst fills info: slot 0 becomes varObj and slot 1 becomes varAtr.
    long[] info = new long[2];
    NvarObjLst(info,((snapCls == null) ? "OBJ" : snapCls.name),isSet);
    varObj = info[0];
    varAtr = info[1];
  }
  
  /**
   * invokeKind 1 forces SnapObject mode on the duplicate. varObj gets a new value from
   * ObjTP.NvarCopy, while varAtr is reused as it is.
   */
  private ObjLstTP(ObjLstTP orig, int invokeKind) {
    super(orig.kind);
    useSnapObjects = (orig.useSnapObjects || (invokeKind == 1));
    varObj = ObjTP.NvarCopy(orig.varObj);
    varAtr = orig.varAtr;
  }
  
  protected static SnapType.Factory getFactory(final int type) { 
    return new SnapType.Factory() {
      public SnapType createByAtr(long atrRef) throws SnapException, ClassNotFoundException {
        // ANYOBJ_LST skips the class lookup, so the list holds plain objects.
        return new ObjLstTP(PARAMKIND_IN, ((type==ANYOBJ_LST) ? null : SnapClass.forName(SnapType.NgetAtrClass(atrRef))), type);
      }
      public SnapType createByFunc(long funcRef) throws SnapException, ClassNotFoundException {
        return new ObjLstTP(PARAMKIND_IN, ((type==ANYOBJ_LST) ? null : SnapClass.forName(SnapType.NgetFuncClass(funcRef))), type);
      }
      public SnapType createByFuncParam(long funcRef, int i, int kind) throws SnapException, ClassNotFoundException {
        return new ObjLstTP(kind, ((type==ANYOBJ_LST) ? null : SnapClass.forName(SnapType.NgetFuncParamClass(funcRef,i))), type);
      }
    };
  }
  
  /**
   * p must be the form that paramCheck requires for this kind: a bare array for IN, a holder for
   * INOUT. Any other kind sends an empty ref array.
   */
  void frameAddParam(long frameRef, int ind, Object p) throws SnapException {
    long[] objRefs = null;
    if (kind==PARAMKIND_IN) {
      if (useSnapObjects) {
        objRefs = sObjsToPrims((SnapObject[])p);
      } else {
        objRefs = objsToPrims((Object[])p);
      }
    } else if (kind==PARAMKIND_INOUT) {
      if (useSnapObjects) {
        objRefs = sObjsToPrims(((SnapObjectArrayHolder)p).value);
      } else {
        objRefs = objsToPrims(((ObjectArrayHolder)p).value);
      }
    } else {
      objRefs = emptyLongArr;
    }
    NaddObjLstParam(frameRef,ind,objRefs,kind,varObj,varAtr);
  }
  void frameMutateParam(Object p) throws IllegalArgumentException, SnapException {
    // IN parameters have nothing to copy back. For the other kinds, the list is read from the
    // native variable into the holder, with accessKind 1 when in SnapObject mode.
    if (kind!=PARAMKIND_IN) {
      if (useSnapObjects) {
        Object o = atrGet(varObj,varAtr,1);
        ((SnapObjectArrayHolder)p).value = (SnapObject[]) o;
      } else {
        Object o = atrGet(varObj,varAtr,0);
        ((ObjectArrayHolder)p).value = (Object[]) o;
      }
    }
  }
  Object frameCall(long frameRef) throws SnapException {
    long[] retval = NcallObjLst(frameRef,varObj,varAtr);
    if (useSnapObjects) { 
      if (retval==null) {
        return emptySObjArr;
      } else {
        return primsToSObjs(retval);
      }
    } else {
      if (retval==null) {
        return emptyObjArr;
      } else {
        return primsToObjs(retval);
      }
    }
  }
  
  /**
   * Returns the class the argument should have when it does not match, or null when it is
   * accepted. The refs returned by getSnapObjRef are discarded, so those calls only let any
   * SnapException surface before the call. In plain mode the array is replaced with Long values,
   * and objsToPrims later reads those through its Long branch.
   */
  Class paramCheck(Object[] args, int idx) throws SnapException {
    Object o = args[idx];
    switch (kind) {
      case PARAMKIND_IN: {
        if (useSnapObjects) {
          if (!(o instanceof SnapObject[])) {
            return SnapObject[].class;
          } else {
            SnapObject[] arr = (SnapObject[]) o;
            for (int i=0, num=arr.length; i<num; i++)
              if (arr[i]!=null)
                ((_SnapObject)arr[i]).getSnapObjRef();
          }
        } else {
          if (!(o instanceof Object[])) {
            return Object[].class;
          } else {
            // Convert objects to primitives.
            Object[] arr = (Object[]) o;
            Object[] longArr = new Object[arr.length];
            for (int i=0, num=longArr.length; i<num; i++) 
              longArr[i] = JdkCompatibilityHelperFactory.get().makeLong(_SnapObject.NjveGetSnapObject(0L,arr[i]));
            args[idx] = longArr;
          }
        }
        break;
      }
      case PARAMKIND_INOUT:
      case PARAMKIND_OUT: {
        if (useSnapObjects) {
          if (!(o instanceof SnapObjectArrayHolder)) {
            return SnapObjectArrayHolder.class;
          } else {
            if (kind==PARAMKIND_INOUT) {
              SnapObject[] arr = ((SnapObjectArrayHolder)o).value;
              if (arr!=null) {
                for (int i=0, num=arr.length; i<num; i++)
                  ((_SnapObject)arr[i]).getSnapObjRef();
              }
            }
          }
        } else {
          if (!(o instanceof ObjectArrayHolder)) {
            return ObjectArrayHolder.class;
          } else {
            if (kind==PARAMKIND_INOUT) {
              ObjectArrayHolder holder = (ObjectArrayHolder) o;
              Object[] arr = holder.value;
              if (arr!=null) {
                // Convert objects to primitives.
                Object[] longArr = new Object[arr.length];
                for (int i=0, num=longArr.length; i<num; i++) 
                  longArr[i] = JdkCompatibilityHelperFactory.get().makeLong(_SnapObject.NjveGetSnapObject(0L,arr[i]));
                holder.value = longArr;
              }
            }
          }
        }
        break;
      }
    }
    return null;
  }
  
  public SnapType dup(int invokeKind) throws SnapException { return new ObjLstTP(this,invokeKind); }
  
  Object atrGet(long objRef, long atrRef, int accessKind) throws IllegalArgumentException, SnapException {
    long[] retval = Nget(objRef,atrRef);
    // accessKind 1 forces SnapObject arrays even when this type is in plain mode.
    if (useSnapObjects || (accessKind==1)) {
      if (retval==null) {
        return emptySObjArr;
      } else {
        return primsToSObjs(retval);
      }
    } else {
      if (retval==null) {
        return emptyObjArr;
      } else {
        return primsToObjs(retval);
      }
    }
  }
  void atrSet(long objRef, long atrRef, Object value, int accessKind) throws IllegalArgumentException, SnapException {
    if (useSnapObjects || (accessKind==1)) {
      Nset(objRef,atrRef,sObjsToPrims((SnapObject[]) value));
    } else {
      Nset(objRef,atrRef,objsToPrims((Object[]) value));
    }
  }
  
  /**
   * Nulls are dropped and the array is shortened to fit. For example, [a, null, b] fills two of
   * three slots, so realLen is 2 and the result is [refA, refB]. A null array gives null.
   */
  private long[] sObjsToPrims(SnapObject[] objs) throws SnapException {
    long[] retval = null;
    int expectLen, realLen=0;
    if (objs!=null) {
      expectLen = objs.length;
      retval = new long[expectLen];
      for (int i=0; i<expectLen; i++) 
        if (objs[i]!=null)
          retval[realLen++] = ((_SnapObject)objs[i]).getSnapObjRef();
      if (realLen != expectLen) {
        long[] newRetval = new long[realLen];
        System.arraycopy(retval,0,newRetval,0,realLen);
        retval = newRetval;
      }
    }
    return retval;
  }
  private long[] objsToPrims(Object[] objs) throws SnapException {
    long[] retval = null;
    int expectLen, realLen=0;
    if (objs!=null) {
      expectLen = objs.length;
      retval = new long[expectLen];
      // SnapObjects give their own ref, Long values are taken as refs already, and any other
      // object is turned into a ref by NjveGetSnapObject.
      for (int i=0; i<expectLen; i++) 
        if (objs[i]!=null) 
          if (objs[i] instanceof SnapObject) 
            retval[realLen++] = ((_SnapObject)objs[i]).getSnapObjRef();
          else if (objs[i] instanceof Long)
            retval[realLen++] = ((Long)objs[i]).longValue();
          else
            retval[realLen++] = _SnapObject.NjveGetSnapObject(0L,objs[i]);
      if (realLen != expectLen) {
        long[] newRetval = new long[realLen];
        System.arraycopy(retval,0,newRetval,0,realLen);
        retval = newRetval;
      }
    }
    return retval;
  }
  private SnapObject[] primsToSObjs(long[] prims) {
    SnapObject[] retval = null;
    if (prims!=null) {
      int len = prims.length;
      retval = new SnapObject[len];
      for (int i=0; i<len; i++) retval[i] = _SnapObject.forObjRef(prims[i]);
    }
    return retval;
  }
  /**
   * Each ref is mapped back to a Java object by native code, so the elements need not be
   * SnapObjects.
   */
  private Object[] primsToObjs(long[] prims) {
    Object[] retval = null;
    if (prims!=null) {
      int len = prims.length;
      retval = new Object[len];
      for (int i=0; i<len; i++) retval[i] = _SnapObject.NjveGetJavaObject(prims[i]);
    }
    return retval;
  }
  
  private static native long[] Nget(long objRef, long atrRef) throws SnapException;
  private static native void Nset(long objRef, long atrRef, long[] objRefs) throws SnapException;
  private static native long[] NcallObjLst(long frameRef, long varObj, long varAtr) throws SnapException;
  private static native void NaddObjLstParam(long frameRef, int ind, long[] objRefs, int kind, long varObj, long varAtr) throws SnapException;
  private static native void NvarObjLst(long[] info, String snapClsName, boolean isSet) throws SnapException;
}
