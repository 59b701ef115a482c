/*
 * Bridges SPAL string values and Java Strings for attribute reads and writes, call return values
 * and call parameters. An IN parameter is passed as a plain String. Any other kind is passed as a
 * StringHolder and is backed by a native variable, referenced by varObj and varAtr, which the
 * constructor allocates. After the call, frameMutateParam reads that variable back into the
 * holder. IN instances hold no variable and are shared by dup.
 */
package mellano.epi.ide.reflect;

class StringTP extends SnapType {
	private static String unknown = ""; // returned in place of a null value
	private StringTP(int kind) throws SnapException {
		super(kind);
		// NvarString fills info with the variable's object reference, then its attribute
		// reference. IN parameters skip this and keep no variable.
		if (this.kind != PARAMKIND_IN) {
			long info[] = new long[2];
			NvarString(info);
			varObj = info[0];
			varAtr = info[1];
		}
	}
	private StringTP(StringTP orig) {
		super(orig.kind);
		if (kind != PARAMKIND_IN) {
			varObj = ObjTP.NvarCopy(orig.varObj);
			varAtr = orig.varAtr;
		}
	}
	protected static Factory getFactory(final int type) {
		return new Factory() {
			public SnapType createByAtr(long atrRef) throws SnapException {
				return new StringTP(PARAMKIND_IN);
			}
			public SnapType createByFunc(long funcRef) throws SnapException {
				return new StringTP(PARAMKIND_IN);
			}
			public SnapType createByFuncParam(long funcRef, int i, int kind) throws SnapException {
				return new StringTP(kind);
			}
		};
	}
	void frameAddParam(long frameRef, int ind, Object p) throws SnapException {
		String arg = null;
		if (kind == PARAMKIND_IN) {
			arg = (String)p;
		} else if (kind == PARAMKIND_INOUT) {
			arg = ((StringHolder)p).value;
			// For INOUT, a null holder value is sent as an empty string. Kinds other than IN and
			// INOUT send null.
			if (arg == null) arg = "";
		}
		NaddStringParam(frameRef, ind, arg, kind, varObj, varAtr, false);
	}
	void frameMutateParam(Object p) throws IllegalArgumentException, SnapException {
		if (kind != PARAMKIND_IN) {
			((StringHolder)p).value = (String)atrGet(varObj, varAtr, 1);
		}
	}
	Object frameCall(long frameRef) throws SnapException {
		String retval = NcallString(frameRef, false);
		return retval;
	}
	Class paramCheck(Object[] args, int idx) {
		Object o = args[idx];
		// Returns the class the argument should have when it does not match, or null when it does.
		// For example, a StringHolder given for an IN parameter yields String.class.
		Class expected = kind == PARAMKIND_IN ? String.class : StringHolder.class;
		if (!expected.isInstance(o)) return expected;
		return null;
	}
	public SnapType dup(int invokeKind) throws SnapException {
		if (kind != PARAMKIND_IN) {
			return new StringTP(this);
		} else {
			return this;
		}
	}
	Object atrGet(long objRef, long atrRef, int accessKind) throws IllegalArgumentException, SnapException {
		String retval = Nget(objRef, atrRef, false);
		if (retval == null) retval = unknown;
		return retval;
	}
	void atrSet(long objRef, long atrRef, Object value, int accessKind) throws IllegalArgumentException, SnapException {
		Nset(objRef, atrRef, (String)value, false);
	}
	native static String Nget(long objRef, long atrRef, boolean isReal) throws SnapException;
	native static void Nset(long objRef, long atrRef, String value, boolean isReal) throws SnapException;
	native static String NcallString(long frameRef, boolean isReal) throws SnapException;
	native static void NaddStringParam(long frameRef, int ind, String arg, int kind, long varObj, long varAtr, boolean isReal) throws SnapException;
	private native static void NvarString(long[] info) throws SnapException;
}
