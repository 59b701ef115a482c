/*
 * Subclass of LoggedRuntimeException that adds only a message constructor and a message-and-cause
 * constructor, passing both straight to the superclass.
 */
package mellano.epi.management;

import mellano.epi.error.LoggedRuntimeException;

public class EpiServiceInstantiationException extends LoggedRuntimeException
{
  static final long serialVersionUID = 1595381483375825847L;

  public EpiServiceInstantiationException(String msg) {super(msg);}
  public EpiServiceInstantiationException(String msg, Throwable cause) {super(msg, cause);}
}
