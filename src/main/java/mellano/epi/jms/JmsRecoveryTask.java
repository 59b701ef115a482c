/*
 * Loops until the manager connects, its service is no longer active, or stop() is called, sleeping
 * the retry interval before each connect attempt. stop() clears the volatile flag and interrupts
 * the running thread through EpiThread to cut a sleep short. Any error from the sleep or connect,
 * including that interrupt, is logged and the loop condition is re-checked. When run ends for any
 * reason, isActive is false.
 */
package mellano.epi.jms;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.session.EpiThread;

//Implements task that tries to reconnect in case if connection was lost
public class JmsRecoveryTask implements Runnable {
    
    private static final Log log =
        LogManagerCls.findLog(JmsRecoveryTask.class);
    
    private JmsManagerCls jmsManager;
    private Thread currentThread = null;
    private volatile boolean isActive = true;
    
    JmsRecoveryTask(JmsManagerCls jmsManager) {
        this.jmsManager = jmsManager;
    }
    
    void stop() {
        isActive = false;
        if (currentThread != null) {
            EpiThread.interrupt(currentThread);
        }
    }

    boolean isActive() {
        return isActive;
    }
    
    public void run() {
        try {
            currentThread = Thread.currentThread();
            while (isActive && jmsManager.isServiceActive() &&
                    !jmsManager.isConnected()) {
                try {
                    Thread.sleep(jmsManager.getRetryInterval());
                    jmsManager.connect();
                } catch (Throwable t) {
                    if (log.canLogError()) {log.error(t.getLocalizedMessage(), t);}
                }
            }
        } finally {
            isActive = false;
        }
    }
}
