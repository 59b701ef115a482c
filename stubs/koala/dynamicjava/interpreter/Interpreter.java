package koala.dynamicjava.interpreter;

import java.io.Reader;

/**
 * Stand-in for the DynamicJava interpreter (not served by any registry): an interpreter of Java
 * source text that keeps variables between calls.
 */
public interface Interpreter {

    /**
     * Interprets the statements, variable declarations or class declaration the reader holds.
     * @return the value of a trailing expression, the Class of a declared class, or null.
     */
    Object interpret(Reader r, String fname);

    /**
     * Sets the value of a variable, declaring it with the value's class when it is new.
     */
    void setVariable(String name, Object value);
}
