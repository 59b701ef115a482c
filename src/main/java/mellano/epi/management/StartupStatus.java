package mellano.epi.management;

import java.io.Serializable;

/**
 * Keeps public the startup status
 */
public final class StartupStatus implements Serializable {
    static final long serialVersionUID = 1L;
    /**
     * The defaults describe a successful startup with a graceful shutdown until failStartup is
     * called.
     */
    private ShutdownType shutdownType = ShutdownType.gracefulCN;
    private boolean successStatus = true;
    private Throwable startupFailure = null;
    private final String appName;
    
    public StartupStatus(final String applicationName) {
        this.appName = applicationName;
    }
    
    /**
     * @return The name of the application for the corresponding {@link StartupStatus} instance
     */
    public String getApplicationName() {
        return appName;
    }

    /**
     * @return The type of shutdown
     */
    public ShutdownType getShutdownType() {
        return shutdownType;
    }

    /**
     * @return <b>true</b> if successful startup
     */
    public boolean getSuccessStatus() {
        return successStatus;
    }

    /**
     * @return The status error
     */
    public Throwable getError() {
        return startupFailure;
    }
    
    /**
     * Set the error
     * @param error The error
     * @param type The type of shutdown
     */
    public void failStartup(final Throwable error, final ShutdownType type) {
        // Nothing resets the status to success. A second call overwrites both the error and the
        // shutdown type.
        this.startupFailure = error; 
        this.successStatus = false;
        this.shutdownType = type;
    }
} // end class StartupStatus
