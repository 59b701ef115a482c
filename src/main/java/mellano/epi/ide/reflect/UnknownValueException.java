/*
 * Checked exception that carries only a message.
 */
package mellano.epi.ide.reflect;

public class UnknownValueException extends Exception {
    static final long serialVersionUID = 1L;
    
    public UnknownValueException(String msg) {
        super(msg);
    }
}
