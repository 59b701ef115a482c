package koala.dynamicjava.interpreter;

/**
 * Stand-in for the DynamicJava interpreter (not served by any registry): base of the evaluator
 * classes that the interpreter defines. While isForTypeCheckingOnly is set, the methods such a
 * class declares are only checked, not run: TreeInterpreter compiles the class, so the checking
 * is done when it is defined, and the methods then return their type's default value.
 */
public abstract class AmdocsExprEvaluator {

    public boolean isForTypeCheckingOnly = false;
}
