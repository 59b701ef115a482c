package mellano.uams;

import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.login.direct.DirectLoginService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the sign-in service (UAMS): the service registry and its settings. It holds no
 * accounts of its own, so every login is refused until test code registers one with addUser.
 * Settings are read from system properties "uams.&lt;name&gt;".
 */
public class UamsSystem {

    private static final Map accounts = new HashMap();

    private static final UamsTicketHelper ticketHelper = new UamsTicketHelper();

    private static final DirectLoginService directLogin = new DirectLoginService();

    public static Object getService(Object context, String name) throws Exception {
        if ("UamsTicketHelper".equals(name)) {
            return ticketHelper;
        }
        if ("UamsDirectLogin".equals(name)) {
            return directLogin;
        }
        throw new Exception("No UAMS service " + name);
    }

    public static int getPropertyInt(String name, int defaultValue) {
        return Integer.getInteger("uams." + name, defaultValue).intValue();
    }

    /** Test code only: registers an account. */
    public static synchronized void addUser(String user, String password) {
        accounts.put(user, password);
    }

    public static synchronized boolean checkPassword(String user, String password) {
        return user != null && password != null && password.equals(accounts.get(user));
    }
}
