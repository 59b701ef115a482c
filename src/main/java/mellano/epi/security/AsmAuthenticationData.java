/*
 * Adds an ASM ticket string to the generic authentication data; anyone can read it, but only code
 * in this package can set it.
 */
package mellano.epi.security;

public class AsmAuthenticationData extends AuthenticationData {
    static final long serialVersionUID = 1L;
    private String asmTicket = null;
    
    public AsmAuthenticationData() {
        super();
    }
    
    public String getAsmTicket() {
        return this.asmTicket;
    }

    void setAsmTicket(String ticket) {
        this.asmTicket = ticket;
    }
    
}
