package mellano.epi.reflect;

import mellano.epi.error.ContractException;

/**
 * Signals that an business method was called in an illegal or
 * inappropriate way.
 *
 * @see mellano.epi.reflect.Accessor
 * @see mellano.epi.reflect.MethodFilter
 * @see mellano.epi.reflect.BOUtil#getAccessor
 */
public class BadAccessException extends ContractException {
  
  /**
   * Fixed value keeps serialized instances readable after the class is recompiled.
   */
  static final long serialVersionUID = 3380413888397173445L;

  /**
   * Construct a BadAccessException with the specified detail message.
   *
   * @param s   the detail message
   */
  BadAccessException(String s) {
    // Package-private constructors, so only code in mellano.epi.reflect can throw this exception.
    super(s) ;
  }
  
  /**
   * Construct a BadAccessException with the specified detail message
   * and a resone for throwing the exception.
   * It is recommended to send the cause, if available.
   *
   * @param s       the detail message
   * @param cause   the exception catched which produces this exception
   *
   */
  BadAccessException(String s, Throwable cause) {
    super(s,cause) ;
  }
  
}
