package mellano.epi.xml;

import mellano.epi.error.ApplicationException;

/**
 * Indicates that the data content associated with an object is invalid.
 * Contains the ValidationError that was thrown during validation.
 */
public class InvalidContentException extends ApplicationException {
    static final long serialVersionUID = 1564970175619451052L;
    
	/**
	 * May be null if the caller passes null; it is returned unchanged by getValidationError.
	 */
	private final ValidationError validationError;

	/**
	 *  Convienence constructor. The validation error is set and a
	 *  detail message is provided. 
	 */
	public InvalidContentException(String errorMsg, ValidationError validationError) {
		// The detail message is independent of the validation error; neither is derived from the
		// other.
		super(errorMsg);
		this.validationError = validationError;
	}

	/**
	 *  Standard constructor. The validation error is set and a
	 *  detail message and nested exception is provided. 
	 */
	public InvalidContentException(String errorMsg, ValidationError validationError, Throwable cause) {
		super(errorMsg, cause);
		this.validationError = validationError;
	}
	/**
	 * Returns the ValidationError that lead to this exception being thrown.
	 * @return validation error returned by XmlData call to the validate method.
	 */
	public ValidationError getValidationError() {
		return validationError;
	}
}
