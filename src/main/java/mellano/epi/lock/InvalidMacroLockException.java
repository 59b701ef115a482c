package mellano.epi.lock;

import mellano.epi.error.EpiRuntimeException;

/**
 * Runtime exception signalling an invalid macro lock.
 */
public class InvalidMacroLockException extends EpiRuntimeException {

	/**
	 * Fixed so that serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	InvalidMacroLockException(String msg) {
		super(msg);
	}

}
