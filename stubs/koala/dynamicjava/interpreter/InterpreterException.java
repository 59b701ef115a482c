package koala.dynamicjava.interpreter;

/**
 * Stand-in for the DynamicJava interpreter (not served by any registry): thrown when a text cannot
 * be compiled or its evaluation fails; the cause is the compiler's error or the thrown exception.
 */
public class InterpreterException extends RuntimeException {

    public InterpreterException(Throwable cause) {
        super(cause.toString(), cause);
    }
}
