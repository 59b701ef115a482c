package com.clarify.cbo;

import mellano.core.AbstractCoreSession;
import mellano.core.CoreSessionCloseListener;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uams.login.direct.UamsDirectLoginContext;

import java.util.Calendar;

/**
 * Stand-in for the CRM session. It signs in only through the sign-in stand-in (mellano.uams):
 * predefinedLogin uses the account named by the system properties clarify.predefinedUser and
 * clarify.predefinedPassword, a ticket session needs a valid ticket. Status 1 means logged in.
 * It holds one BoContext in the global transaction; release tells the close listeners.
 */
public class Session extends AbstractCoreSession {

    private final Application app;

    private String asmTicket;

    private int status;

    private boolean released;

    private boolean rollbackOnly;

    private BoContext boContextInGT;

    public Session(Application app) {
        this.app = app;
    }

    /** A session from a sign-in ticket; logged in if the ticket is valid. */
    public Session(Application app, String asmTicket) {
        this.app = app;
        try {
            UamsTicketHelper helper = (UamsTicketHelper) UamsSystem.getService(null, "UamsTicketHelper");
            if (helper.isTicket(null, asmTicket) && helper.isValid(null, asmTicket)) {
                this.asmTicket = asmTicket;
                status = 1;
            }
        } catch (Exception e) {
            throw new CboError(e.getMessage(), e);
        }
    }

    public int getStatus() {
        return released ? 0 : status;
    }

    public void predefinedLogin() {
        try {
            DirectLoginService svc = (DirectLoginService) UamsSystem.getService(null, "UamsDirectLogin");
            UamsDirectLoginContext ctx = svc.login(null, System.getProperty("clarify.predefinedUser"),
                new UamsPasswordCredential(System.getProperty("clarify.predefinedPassword")), null, 0L, null, null, null);
            status = ctx.getStatus();
            asmTicket = ctx.getTicket();
        } catch (Exception e) {
            throw new CboError(e.getMessage(), e);
        }
    }

    public void logout() {
        status = 0;
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (boContextInGT != null) {
            boContextInGT.release();
        }
        CoreSessionCloseListener[] listeners;
        synchronized (m_SessionCloseListeners) {
            listeners = (CoreSessionCloseListener[]) m_SessionCloseListeners.toArray(new CoreSessionCloseListener[0]);
        }
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].onSessionClose(this);
        }
    }

    public String getAsmTicket() {
        return asmTicket;
    }

    public BoContext getBoContextInGT() {
        if (boContextInGT == null) {
            boContextInGT = new BoContext(this);
        }
        return boContextInGT;
    }

    public BoContext findBoContextInGT_() {
        return boContextInGT;
    }

    void boContextReleased(BoContext ctx) {
        if (boContextInGT == ctx) {
            boContextInGT = null;
        }
    }

    public void setRollbackOnly() {
        rollbackOnly = true;
    }

    boolean takeRollbackOnly() {
        boolean retval = rollbackOnly;
        rollbackOnly = false;
        return retval;
    }

    public Application getApp() {
        return app;
    }

    public void refreshDataDictionary() {
        // The stand-in keeps no data dictionary.
    }

    public Calendar getCurrentDate() {
        return Calendar.getInstance();
    }
}
