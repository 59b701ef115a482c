package mellano.epi.error;

import java.io.Serializable;

/**Class that contains common code for chaining exceptions. This object's usefulness is derived from a Chainable class storing an instance as a member. */
public class ChainHelper implements Serializable {static final long serialVersionUID = -2551086695905069682L;

    private Throwable cause;

    /**Construct an instance of this class*/
    public ChainHelper(Throwable cause) {
        // The cause is kept as given. It is null when one of the one-argument exception
        // constructors was used.
        this.cause = cause;
    }
}
