/*
 * Keeps per-session state: the chosen application, agent and service, the credentials, and a login
 * status. Status moves through LOGGED_OFF (0), LOGGING_ON (1) and LOGGED_ON (2). Each new instance
 * registers itself under a random id in a static concurrent map. find returns the instance and
 * refreshes its last-access time. A shared timer task removes instances left idle longer than the
 * expiration period.
 */
package mellano.epi.management.services;

import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.SharedTimer;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

public class HttpContext {

    /**
     * Shared by every request thread and by the cleanup task, so it is built as a concurrent map.
     */
    private static Map contextMap = JdkCompatibilityHelperFactory.get().createConcurrentHashMap();

    private static final SecureRandom idGenerator = new SecureRandom();

    private long id;
    private long lastAccess;
    private ApplicationContext appCtx;
    private AgentContext agentCtx;
    private String service;
    private String username;
    private String password;
    private int status = LOGGED_OFF;

    public static final int LOGGED_OFF = 0;
    public static final int LOGGING_ON = LOGGED_OFF + 1;
    public static final int LOGGED_ON = LOGGING_ON + 1;
    /**
     * 30 minutes in milliseconds (1,800,000). With cleanup every 10 minutes (600,000), an idle
     * context can survive up to about 40 minutes before removal.
     */
    public static final int expirationPeriodCN = 30 * 60 * 1000;
    public static final int cleanupPeriodCN = 10 * 60 * 1000;

    static {
        // Scheduled once at class load, with the first run immediately and then every
        // cleanupPeriodCN milliseconds.
        SharedTimer.schedule(new ContextCleanup(), 0, cleanupPeriodCN);
    }

    public static HttpContext find(long id) {
        // The key must be boxed with the same makeLong helper the constructor uses, or lookups
        // will not match. Only a successful lookup refreshes lastAccess.
        HttpContext context = (HttpContext) contextMap.get(JdkCompatibilityHelperFactory.get().makeLong(id));
        if (context != null) {
            context.lastAccess = System.currentTimeMillis();
        }
        return context;
    }

    public HttpContext() {
        // unpredictable, non-negative session id
        id = idGenerator.nextLong() & Long.MAX_VALUE;
        lastAccess = System.currentTimeMillis();
        // Every new instance becomes findable and subject to expiry; a repeated random id would
        // replace the earlier entry in the map.
        contextMap.put(JdkCompatibilityHelperFactory.get().makeLong(id), this);
    }

    public long getId() {
        return id;
    }

    public ApplicationContext getAppCtx() {
        return appCtx;
    }

    public void setAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    public AgentContext getAgentCtx() {
        return agentCtx;
    }

    public void setAgentCtx(final AgentContext agentCtx) {
        this.agentCtx = agentCtx;
    }

    public String getService() {
        return service;
    }

    public void setService(final String service) {
        this.service = service;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    // Periodically removes contexts that have not been accessed within the expiration period.
    private static class ContextCleanup extends TimerTask {

        public void run() {
            long now = System.currentTimeMillis();
            Iterator it = contextMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                HttpContext context = (HttpContext) entry.getValue();

                if (context != null) {
                    // An entry is removed through the iterator once its idle time exceeds the
                    // expiration period.
                    if ((now - context.lastAccess) > expirationPeriodCN) {
                        it.remove();
                    }
                }
            }
        }
    }
}
