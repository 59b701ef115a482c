/*
 * Base type for the evaluator classes generated per expression; ExprImpl creates one and calls
 * eval, which returns a boxed primitive result, or null for a statement.
 */
package mellano.epi.expression;

import koala.dynamicjava.interpreter.AmdocsExprEvaluator;

public abstract class ExprEvaluator extends AmdocsExprEvaluator
{
   /////////////////////////////////////////////////////////////////////////////
   // METHODS
   /////////////////////////////////////////////////////////////////////////////
   
   public         abstract Object eval( Object p_ctxObjects);
   public         abstract Object eval( Object p_ctxObj, Object p_elemObj);
   /**
    * Generated subclasses override this form; element i is cast to the i-th context type, so the
    * array order must follow the context names.
    */
   public         abstract Object eval( Object[] p_ctxObjects);
}
