package mellano.epi.error;

/**Used by exceptions that chain directly to another Throwable to fix their
 * "chained" nature.*/
public interface Chainable {
    /**Returns the causing error, if any*/
    public Throwable getCause();

    /**Used by chaining methods to chain two together */
    public Throwable initCause(Throwable cause);
}
