/*
 * Stands for a void return type. Only frameCall does work: it runs the frame through native Ncall
 * and always returns null. Adding, checking, reading or writing a void as a parameter or attribute
 * throws. frameMutateParam does nothing, and dup returns the same instance because the class holds
 * no state beyond its kind.
 */
package mellano.epi.ide.reflect;

/**
 * Corresponds to 'void' return values.
 **/
class VoidTP extends SnapType {
	private VoidTP(int kind) {
		super(kind);
	}
	protected static Factory getFactory(final int type) {
		return new Factory() {
			public SnapType createByAtr(long atrRef) {
				return new VoidTP(PARAMKIND_IN);
			}
			public SnapType createByFunc(long funcRef) {
				return new VoidTP(PARAMKIND_IN);
			}
			public SnapType createByFuncParam(long funcRef, int i, int kind) {
				return new VoidTP(kind);
			}
		};
	}
	void frameAddParam(long frameRef, int ind, Object p) throws SnapException {
		throw new SnapException("Can't add a void parameter.");
	}
	void frameMutateParam(Object p) {
	}
	Object frameCall(long frameRef) throws SnapException {
		Ncall(frameRef);
		return null;
	}
	/**
	 * Throws instead of returning an expected class, since no argument can match a void.
	 */
	Class paramCheck(Object[] args, int idx) throws SnapException {
		throw new SnapException("converting a void to a parameter!");
	}
	public SnapType dup(int invokeKind) {
		return this;
	}
	Object atrGet(long objRef, long atrRef, int accessKind) throws IllegalArgumentException, SnapException {
		throw new IllegalArgumentException("can't get a void attribute");
	}
	void atrSet(long objRef, long atrRef, Object value, int accessKind) throws IllegalArgumentException, SnapException {
		throw new IllegalArgumentException("can't set a void attribute");
	}
	public String toString() {
		return "void";
	}
	private native static void Ncall(long frameRef) throws SnapException;
	
	native static void NaddUnknownParam(long frameRef, int ind) throws SnapException;
	native static void NsetUnknown(long objRef, long atrRef) throws SnapException;
	native static void NdropSnapReference(long objRef);
}
