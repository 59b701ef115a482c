package mellano.epi.appserver;

import mellano.epi.error.EpiIllegalStateException;

import java.security.PrivilegedAction;

/**
 * The following is simply a basic helper class to be used for privileged action cases.
 * <p/>
 * Provide an implementation to the runIntern() method to allow an internal execution.
 *
 */
public abstract class PrivilegedActionHelper implements PrivilegedAction {

	/* (non-Javadoc)
	 * @see java.security.PrivilegedAction#run()
	 */
	public Object run() {
		Object o;
		// PrivilegedAction.run cannot throw checked exceptions. Any Exception from runIntern is
		// therefore wrapped in an unchecked EpiIllegalStateException, while Errors pass through
		// unwrapped.
		try {
			o = runIntern();
		} catch (Exception e) {
			String m = Msg.def.get(Msg.expFailedToAccessBeanCN);
			throw new EpiIllegalStateException(m, e);
		}

		return o;
	}

	/**
	 * You must provide an implementation to this method.
	 * Your implementation should include the regular method logic that should be
	 * performed in a controlled user environment.
	 * <p/>This method is an internal method, thus you are allowed to throw any type
	 * of exception. The exception will be attached to an EpiIllegalStateException
	 * exception which will be thrown.
	 * @return the return value of your method's execution.
	 */
	protected abstract Object runIntern() throws Exception;

}
