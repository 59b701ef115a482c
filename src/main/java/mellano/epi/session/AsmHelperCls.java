package mellano.epi.session;

import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;

/**
 * Helper class to access UAMS helper.
 */
public class AsmHelperCls implements AsmHelper {

    /**
     * Looked up once per instance, as a field initializer, before the constructor body runs.
     */
    private UamsTicketHelper ticketHelper = (UamsTicketHelper)UamsSystem.getService(null, "UamsTicketHelper");
    private long ticketExpirationTimeout;

    /**
     * Constructor also initializes ticket expiration timeout
     * @throws  Exception caused by get UAMS property.
     */
    public AsmHelperCls() throws Exception {
        // The property is in seconds; the default 86400 is 24 hours.
        int ticketExpirationTimeoutInSeconds = UamsSystem.getPropertyInt("SESS_FACT_EXP_TIMOUT", 86400);
        // The 1000L makes the multiplication long. An int product would overflow above 2,147,483
        // seconds; 86400 gives 86,400,000 ms.
        ticketExpirationTimeout = ticketExpirationTimeoutInSeconds * 1000L;
    }

    /**
     * Determines whether string represents UAMS ticket.
     * @param tkt ticket
     * @return "true" if  string represents UAMS ticket.
     * @throws Exception caused by UAMS TicketHelper or string syntax.
     */
    public boolean isTicket(String tkt) throws Exception {
       return this.ticketHelper.isTicket(null, tkt);
    }
    /**
     * Determines UAMS ticket validity.
     * @param tkt ticket
     * @return "true" if UAMS ticket is valid.
     * @throws Exception caused by UAMS TicketHelper.
     */
    public boolean isValidTicket(String tkt) throws Exception {
        return this.ticketHelper.isValid(null, tkt);
    }
    /**
     * Determines UAMS principal name.
     * @param tkt ticket
     * @return UAMS principal name
     * @throws Exception caused by UAMS TicketHelper.
     */
    public String getPrincipalName(String tkt) throws Exception {
        return this.ticketHelper.getPrincipalName(null, tkt);
    }

    /**
     * Returns ticket explict expiration timeout in millisecond.
     * @return ticket TTL in millisecond.
     */
    public long getTicketExpirationTimeout() {
        return ticketExpirationTimeout;
    }
}
