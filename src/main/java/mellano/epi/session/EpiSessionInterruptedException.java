/*
 * Contract exception for an interrupted session operation; takes a message and optionally a cause.
 */
package mellano.epi.session;

import mellano.epi.error.ContractException;

public class EpiSessionInterruptedException extends ContractException {
    static final long serialVersionUID = 8779096934302352282L;
    public EpiSessionInterruptedException(String msg) {
        super(msg);
    }
    public EpiSessionInterruptedException(String msg, Throwable t) {
        super(msg, t);
    }
}
