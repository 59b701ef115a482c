package mellano.epi.jms;

/**
 * Implemented by listeners whose JMS destination is configured.
 */
public interface ConfiguredListener
{
    /**
     * Sets the name of the JMS destination.
     * @param destinationName Name of the destination in the jndi
     */
    void setDestinationName(String destinationName);
}
