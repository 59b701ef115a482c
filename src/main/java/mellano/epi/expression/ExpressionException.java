package mellano.epi.expression;

import mellano.epi.error.ApplicationException;

/*************************************************************************************
 * An exception that is thrown when something goes wrong with an Expression compilation
 * or evaluation.
 * The message text contains the expression text and the generated class, formatted
 * for display.
 *
 *************************************************************************************/
public class ExpressionException extends ApplicationException
{
  /**
   * A fixed serialVersionUID keeps serialized instances readable across compatible changes to this
   * class.
   */
  static final long serialVersionUID = -6028162460657948463L;

	/////////////////////////////////////////////////////////////////////////////
	// METHODS
	/////////////////////////////////////////////////////////////////////////////

   ExpressionException( String msg, Throwable t)
   {
      // The constructor is package-private, so only this package creates these exceptions; the
      // cause may be null, as it is for cached failures.
      super( msg, t);
   }
}
