package mellano.epi.session;

/**
 * Defines interface for a class to support UAMS associated functionality.
 */
public interface AsmHelper {

    /**
     * Determines whether string represents UAMS ticket.
     * @param tkt ticket
     * @return "true" if  string represents UAMS ticket.
     * @throws Exception caused by UAMS TicketHelper or string syntax.
     */
    boolean isTicket(String tkt) throws Exception;
    /**
     * Determines UAMS ticket validity.
     * @param tkt ticket
     * @return "true" if UAMS ticket is valid.
     * @throws Exception caused by UAMS TicketHelper.
     */
    boolean isValidTicket(String tkt) throws Exception;
    /**
     * Determines UAMS principal name.
     * @param tkt ticket
     * @return UAMS principal name
     * @throws Exception caused by UAMS TicketHelper.
     */
    String getPrincipalName(String tkt) throws Exception;
    /**
     * Returns ticket explict expiration timeout in millisecond.
     * @return ticket TTL in millisecond.
     */
    long getTicketExpirationTimeout();
}
