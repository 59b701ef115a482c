package mellano.epi.management;

/**
 * All service classes that use connectors from EPI and at
 * start up call methods of gatway that can be rejected due to no network connection,
 * the services have to implement this interface. Calling activateCommunication() means
 * that network connetion is allowed.
 */

public interface CommunicationBlocker
{
    String getBlockerServiceName();
    /**
     * Signals that network connection is now allowed; this may fail with ManagementException.
     */
    void activateCommunication() throws ManagementException;
}
