package mellano.epi.jms;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * Interface for producing objects.
 * Action global code for MessageProducer & QueueSender & TopicPublisher.
 */
public interface JmsProducer 
{
    /**
     * Sends a message to the destination assigned to the producer.
     */
    public void send(Message msg) throws JmsEpiException;
    
    /**
     * Sends a message to the destination assigned to the producer, 
     * while giving some parameters explicitly
     * @param msg The message to send
     * @param deliveryMode The delivery mode
     * @param priority The message priority
     * @param timeToLive How much time the message is to live
     */
    public void send(Message msg, int deliveryMode, int priority, long timeToLive) throws JmsEpiException;
    
    /**
     * Sends the message to the default destination
     * and waits for the response (for temporary queues only)
     * @param message The message to send
     * @param timeout The max time to wait for the message
     * @return The message received
     */
    public Message sendReceive(Message message, long timeout) throws JmsEpiException;
    
    /**
     * Sends the message to a destination
     * and waits for the response (for temporary queues only)
     * @param message The message to send
     * @param dest The destination
     * @param timeout The max time to wait for the message
     * @return The message received
     */
    public Message sendReceive(Message message, Destination dest, long timeout) throws JmsEpiException;
    
    /**
     * Gets the delivery mode
     * @return the delivery mode
     */
    public int getDeliveryMode() throws JmsEpiException;
    
    /**
     * sets the delivery mode
     * @param deliveryMode the delivery mode to set.
     */
    public void setDeliveryMode(int deliveryMode) throws JmsEpiException;
    
    /**
     * closes the producer. 
     * Since a provider typically allocates significant resources outside the JVM on behalf of a 
     * MessageProducer, customers should close them when they are not needed. 
     * @throws JmsEpiException
     */
    public void close() throws JmsEpiException;
}
