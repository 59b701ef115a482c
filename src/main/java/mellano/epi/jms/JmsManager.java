package mellano.epi.jms;

import mellano.epi.management.Serviceable;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;

/**
 * Interface for JMS resources
 */
public interface JmsManager extends Serviceable
{
    /**
     * Looks up for a destination - usually done on the EJB components. 
     * @param producerBeanName the name of the producer bean in the jndi
     * @param mdbName the name of the message driven bean
     * @param destClass The class of the destination (Queue or Topic)
     * @return a Destination object
     * @throws JmsEpiException
     */
    public Destination lookupDestination(String producerBeanName, String mdbName, 
            Class destClass) throws JmsEpiException;
    
    /**
     * Returns a destination available in this jmsManager
     * @param destinationName The descriptive name of the destination
     * @return a destination available in this jmsManager
     */
    public Destination getDestination(String destinationName) throws JmsEpiException;
    
    /**
     * Creates a producer of jms messages for the destination
     * @param dest The message destination
     * @return the producer created
     */
    public JmsProducer createProducer(Destination dest) throws JmsEpiException;
    
    /**
     * Creates a jms consumer with no message listener for the destination
     * @param dest The message destination
     * @return the consumer created
     */
    public JmsConsumer createConsumer(Destination dest) throws JmsEpiException;
    
    /**
     * Creates a jms consumer for the destination.
     * @param dest The message destination
     * @param maxSimultaneousJobs The max number of jobs run simultaneously
     * @return the consumer created
     */
    public JmsConsumer createConsumer(Destination dest, Integer maxSimultaneousJobs) throws JmsEpiException;
    
    /**
     * Creates a consumer that listens all the times
     * @param dest
     * @param listener
     * @return the consumer created
     * @throws JmsEpiException
     */
    public JmsConsumer createConsumer(Destination dest, MessageListener listener) throws JmsEpiException;
    
    /**
     * Starts a new bytes message
     * @return a byte empty message
     * @throws JmsEpiException
     */
    public BytesMessage createByteMessage() throws JmsEpiException;
    
    /**
     * Starts a new map message
     * @return a map message that can be filled in
     * @throws JmsEpiException
     */
    public MapMessage createMapMessage() throws JmsEpiException;
    
    /**
     * Starts a new message, that is, a message with no body
     * @return a message with no body
     * @throws JmsEpiException
     */
    public Message createMessage() throws JmsEpiException;
    
    /**
     * Starts a new object message
     * @return an empty object message
     * @throws JmsEpiException
     */
    public ObjectMessage createObjectMessage() throws JmsEpiException;

    /**
     * Starts a new object message
     * @param body The message body
     * @return an object message with the given body
     * @throws JmsEpiException
     */
    public ObjectMessage createObjectMessage(Serializable body) throws JmsEpiException;
    
    /**
     * Starts a new stream message
     * @return an empty stream message
     * @throws JmsEpiException
     */
    public StreamMessage createStreamMessage() throws JmsEpiException;
    
    /**
     * Starts a new text message
     * @return an empty text message
     * @throws JmsEpiException
     */
    public TextMessage createTextMessage() throws JmsEpiException;
    
    /**
     * creates a text message with a text body
     * @param text The text body of the message
     * @return a text message with a text body
     * @throws JmsEpiException
     */
    public TextMessage createTextMessage(String text) throws JmsEpiException;
    
    /**
     * creates a temporary queue to use in sendReceive
     * @return a temporary queue to use in sendReceive
     * @throws JmsEpiException
     */
    public TemporaryQueue createTemporaryQueue() throws JmsEpiException;
    
    /**
     * creates a temporary topic to use in sendReceive
     * @return a temporary topic to use in sendReceive
     * @throws JmsEpiException
     */
    public TemporaryTopic createTemporaryTopic() throws JmsEpiException;

    /**
     * send to JMS a JSR MsgRunnable interface (impelemted by RunBeans).
     * This method queues the JMS action and can be rolled back.
     *  The data is taken from the current transaction.
     *  @param destination the JMS destination
     *  @param priority the JMS priority
     *  @param runnable the runnable to be queued as JMS message
     */
    public void sendToJmsRunBean(Destination destination, int priority, MsgRunnable runnable) throws JmsEpiException;

    /**
     * send to JMS a JSR MsgRunnable interface (impelemted by RunBeans).
     * This method executes the JMS action immediately and cannot be rolled back.
     * If an exception occures it might be roll-backed of the whole transaction,
     * but if the transaction succeeds, there will be no retry and the data sent 
     * to JMS will not be rolled back. 
     *  @param destination the JMS destination
     *  @param priority the JMS priority
     *  @param runnable the runnable to be queued as JMS message
     */
    public void sendToJmsRunBeanNow(Destination destination, int priority, MsgRunnable runnable)
    	throws JmsEpiException;
    
    /**
     * Adds a configured consumer. 
     * @param destinationName
     * @param beanName
     * @param minConsumers
     * @param maxConsumers
     * @throws JmsEpiException
     */
    public void addConfiguredConsumer(String destinationName, String beanName, 
            Integer minConsumers, Integer maxConsumers) throws JmsEpiException;
    
    /**
     * returns the name (id) of the service used for running the asynchronoous messages.
     *  @return the name of the threadPool
     */
    public String getThreadPoolName();
    
    /**
     * Returns the interval in ms required between polling attempts
     * for transaction object completition in j2ee environment 
     * @return the interval (in ms) required between polling attempts
     * for transaction object completition in j2ee environment
     */
    public long getJ2eePollingTimeout();
    
    /**
     * Returns the max (accumulative) interval in ms allowed to wait for 
     * j2ee transaction object completition. After that, a serious problem is assumed
     * @return the max (accumulative) interval in ms
     */
    public int getJ2eePollingMaxSleep();
    
    
    /**
     * Disconnect from the JMS server immediately.
     * Abort all the managed JMS threads.
     */
	void disconnect();
	
	/**
	 * Connect to the JMS server immediately.
	 * @throws JmsEpiException
	 */
	void connect() throws JmsEpiException;
	
}
