package mellano.uams.login.direct;

/**
 * Stand-in for the result of a direct login: status 1 and a ticket on success, status 0 and no
 * ticket on a refusal.
 */
public class UamsDirectLoginContext {

    private final int status;

    private final String ticket;

    UamsDirectLoginContext(int status, String ticket) {
        this.status = status;
        this.ticket = ticket;
    }

    public int getStatus() {
        return status;
    }

    public String getTicket() {
        return ticket;
    }
}
