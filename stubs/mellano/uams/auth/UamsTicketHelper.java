package mellano.uams.auth;

import mellano.uams.UamsSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the sign-in service's ticket helper. Tickets are issued by the stand-in's direct
 * login only; a ticket is valid until it is revoked or older than SESS_FACT_EXP_TIMOUT seconds.
 */
public class UamsTicketHelper {

    private static final String PREFIX = "UAMS-TKT:";

    /** ticket -> {principal, issue time} */
    private final Map tickets = new HashMap();

    public synchronized String issue(String principal) {
        String ticket = PREFIX + UUID.randomUUID();
        tickets.put(ticket, new Object[] {principal, Long.valueOf(System.currentTimeMillis())});
        return ticket;
    }

    public synchronized boolean revoke(String ticket) {
        return tickets.remove(ticket) != null;
    }

    public boolean isTicket(Object context, String ticket) {
        return ticket != null && ticket.startsWith(PREFIX);
    }

    public synchronized boolean isValid(Object context, String ticket) {
        Object[] entry = (Object[]) tickets.get(ticket);
        if (entry == null) {
            return false;
        }
        long ttl = UamsSystem.getPropertyInt("SESS_FACT_EXP_TIMOUT", 86400) * 1000L;
        return System.currentTimeMillis() - ((Long) entry[1]).longValue() < ttl;
    }

    public synchronized String getPrincipalName(Object context, String ticket) throws Exception {
        Object[] entry = (Object[]) tickets.get(ticket);
        if (entry == null) {
            throw new Exception("Unknown ticket " + ticket);
        }
        return (String) entry[0];
    }
}
