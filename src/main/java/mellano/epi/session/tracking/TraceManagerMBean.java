package mellano.epi.session.tracking;

import mellano.epi.management.Schedulable;

/**
 * Management agent interface for a <font color="orangered">TraceManager</font>.
 */
public interface TraceManagerMBean extends Schedulable {

    /**
     * Shows all information about the trace types 
     * @return a message, if any
     */
    String showTraceTypes();

    /**
     * Sets the given traceType to be enabled or disabled.
     * @param traceType the trace type
     * @param isEnabled whether to enable or disable
     * @param sessionOnly whether the setting applies to the local session only
     * @return a message, if any
     */  
    String setTraceTypeIsEnabled(String traceType, boolean isEnabled, boolean sessionOnly);

    /**
     * Activates or deactivates tracing.
     * @param state whether to activate
     * @return a message, if any
     */
    String activate(boolean state);

    /**
     * Set to show stack trace in long/short format.
     * @param state whether to show long format
     */  
    void setShowLongFormat(boolean state);
        
}
