package mellano.epi.jms;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Wrapper around all jms message consumers.
 * Hides the differences betweem MessageConsumer and QueueReceiver
 */
public interface JmsConsumer 
{
    /**
     * Receives the next message that arrives within the specified timeout interval.
     */
    public Message receive(long timeout) throws JmsEpiException;
    
    /**
     * Receives the next message if one is immediately available.
     */
    public Message receiveNoWait() throws JmsEpiException;
    
    /**
     * Gets the consumer's message listener.
     * @return returns the consumer's  message listener, or null if the consumer has no listener set.
     */
    public MessageListener getMessageListener() throws JmsEpiException;
    
    /**
     * Sets the consumer's message listener. 
     * If a message listener is already registered, it will be replaced. 
     * @param ml - the listener to set.
     * @exception JmsEpiException if there is an internal error
     */
    public void setMessageListener(MessageListener ml) throws JmsEpiException;
    
    /**
     * Sets the consumer's message listener. 
     * If a message listener is already registered or if the session is not set to AUTO_ACK and the actionOnAutoAck is false,
     * it will be replaced. 
     * @param ml - the listener to set.
     * @param actionOnAutoAck should run MDB's action on auto-acknowledge
     */
    public void setMessageListener(MessageListener ml, boolean actionOnAutoAck) throws JmsEpiException;
    
    /**
     * Closes the message consumer. 
     * Since a provider typically allocates significant resources outside the JVM on behalf of 
     * a MessageConsumer, customers should close them when they are not needed.
     * @exception JmsEpiException if there is an internal error
     */
    public void close() throws JmsEpiException;
    
    /**
     * Start delivery of incoming messages.
     */
    public void startListener();
}
