/*
 * Wraps a JMS QueueSender so that each send, reply wait and delivery-mode access runs as a
 * PrivilegedAction through the manager's client connection doAs. Each connection-bound method
 * checks the connection before building the action and again inside it, since the connection can
 * drop in between. Inside an action, failures are returned as a JmsEpiException object and not
 * thrown; the caller rethrows them after doAs. JMSExceptions are also passed to the manager's
 * onException with this producer's connect timestamp, unless the manager is in recovery.
 * setQueueSender lets the package swap in a new sender after closing the old one.
 */
package mellano.epi.jms;

import mellano.epi.appserver.ClientConnectionException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;

import java.security.PrivilegedAction;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSender;
import javax.jms.TemporaryQueue;

public class JmsQueueProducerCls implements JmsProducer {
    
    private static final Log log =
        LogManagerCls.findLog(JmsQueueProducerCls.class);
    
    private JmsManagerCls jmsManagerCls;
    private QueueSender queueSender;
    /**
     * Fixed at construction and passed unchanged with every failure this producer reports to
     * onException.
     */
    private long connectTimestamp;
    
    JmsQueueProducerCls(JmsManagerCls jmsMng, QueueSender sender,
            long connectTimestamp) {
        jmsManagerCls = jmsMng;
        queueSender = sender;
        this.connectTimestamp = connectTimestamp;
    }

    public void send(final Message message) throws JmsEpiException {
        if (log.canLogDebug()) {log.debug("JmsQueueProducerCls.send() called");}
        // Fails fast without entering doAs; the repeated check inside run() covers a connection
        // lost after this point.
        if (queueSender == null || !jmsManagerCls.isConnected()){
            throw new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
        }  
        // run() cannot throw checked exceptions, so its result carries the outcome: null means
        // success, anything else is the exception to rethrow.
        PrivilegedAction pa = new PrivilegedAction() {
            public Object run() {
                try {
                    if (queueSender == null || !jmsManagerCls.isConnected()){
                        return new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
                    }                    
                    queueSender.send(message);
                    return null;
                } catch (JMSException e){
                    JmsEpiException jmsException = new JmsEpiException(
                            e.getLocalizedMessage(), e);
                    // While the manager is recovering, the failure is only returned to the caller
                    // and not reported again.
                    if (!jmsManagerCls.isRecovery()) {
                        jmsManagerCls.onException(jmsException,
                                connectTimestamp, true);
                    }                    
                    return jmsException;
                }
            }
        }; 
        try {           
            // doAs hands back whatever run() returned, and this action only returns null or a
            // JmsEpiException, so the cast cannot fail.
            Object ret =  jmsManagerCls.getClientConnection().doAs(pa);
            if (ret != null) {
                throw (JmsEpiException)ret;
            }
        } catch (ClientConnectionException e) {
            // Errors from the client connection's doAs itself are rewrapped so callers see only
            // JmsEpiException.
            throw new JmsEpiException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same flow as send(Message), forwarding delivery mode, priority and time-to-live to the JMS
     * send.
     */
    public void send(final Message message, final int deliveryMode,
            final int priority, final long timeToLive)
    throws JmsEpiException {
        if (log.canLogDebug()) {log.debug("JmsQueueProducerCls.send() called");}
        if (queueSender == null || !jmsManagerCls.isConnected()){
            throw new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
        }                 
        PrivilegedAction pa = new PrivilegedAction() {
            public Object run() {
                try {
                    if (queueSender == null || !jmsManagerCls.isConnected()){
                        return new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
                    }                    
                    queueSender.send(message, deliveryMode, priority, timeToLive);
                    return null;
                } catch (JMSException e){
                    JmsEpiException jmsException = new JmsEpiException(
                            e.getLocalizedMessage(), e);
                    if (!jmsManagerCls.isRecovery()) {
                        jmsManagerCls.onException(jmsException,
                                connectTimestamp, true);
                    }
                    return jmsException;
                }
            }
        }; 
        try {            
            Object ret =  jmsManagerCls.getClientConnection().doAs(pa);
            if (ret != null) {
                throw (JmsEpiException)ret;
            }
        } catch (ClientConnectionException e) {
            throw new JmsEpiException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Uses a fresh temporary queue as the reply destination and delegates to the three-argument
     * sendReceive, so that call runs its own doAs nested inside this one and does its own failure
     * reporting.
     */
    public Message sendReceive(final Message message, final long timeout)
    throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsQueueProducerCls.sendReceive(Message, long) called");
        }
        if (queueSender == null || !jmsManagerCls.isConnected()){
            throw new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
        }                 
        PrivilegedAction pa = new PrivilegedAction() {
            public Object run() {
                try {
                    if (queueSender == null || !jmsManagerCls.isConnected()){
                        return new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
                    }
                    // A JmsEpiException from creating the queue is caught below and returned
                    // without calling onException.
                    TemporaryQueue tempQueue =
                        jmsManagerCls.createTemporaryQueue();
                    Message msg = null;
                    try {
                        msg = sendReceive(message, tempQueue, timeout);
                    } finally {
                        try {
                            tempQueue.delete();
                        } catch (JMSException e) {
                            //nothing to do, cannot continue;
                            if (log.canLogDebug()) {
                                log.debug(e.getLocalizedMessage(), e);
                            }
                        }
                    }
                    return msg;
                } catch (JmsEpiException jmsE){                  
                    return jmsE;
                }
            }
        }; 
        try {            
            Object ret =  jmsManagerCls.getClientConnection().doAs(pa);
            // Null means the wait produced no reply message; the caller gets null, not an
            // exception.
            if (ret == null) {
                return null;
            }
            // Both replies and errors come back as Object, so the type test tells them apart; a
            // JmsEpiException here may come from the nested call.
            if (!(ret instanceof Message)) {
                throw (JmsEpiException)ret;
            }
            return (Message)ret;
        } catch (ClientConnectionException e) {
            throw new JmsEpiException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Sends the message with replyDest as its reply-to address and waits up to timeout for one
     * message on replyDest.
     */
    public Message sendReceive(final Message message,
            final Destination replyDest, final long timeout)
    throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsQueueProducerCls.sendReceive(Message, Destination, " +
                    "long) called");
        }
        if (queueSender == null || !jmsManagerCls.isConnected()){
            throw new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
        }                 
        PrivilegedAction pa = new PrivilegedAction() {
            public Object run() {
                try {
                    if (queueSender == null || !jmsManagerCls.isConnected()){
                        return new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
                    }
                    // This changes the caller's message object, and the header stays set after the
                    // call.
                    message.setJMSReplyTo(replyDest);
                    JmsConsumer consumer;
                    // A timeout of 0 picks the createConsumer overload with a trailing 0 argument;
                    // any other value uses the three-argument form.
                    if (timeout == 0) {
                        consumer = jmsManagerCls.createConsumer(
                                replyDest, null, true, 0);
                    } else {
                        consumer = jmsManagerCls.createConsumer(
                                replyDest, null, true);
                    }
                    // The consumer already exists when the message is sent and is closed in
                    // finally, whether the receive returns, times out or throws.
                    try {
                        queueSender.send(message);
                        Message msg = consumer.receive(timeout);
                        return msg;
                    } finally {
                        consumer.close();
                    }
                } catch (JMSException e){
                    JmsEpiException jmsException = new JmsEpiException(
                            e.getLocalizedMessage(), e);
                    if (!jmsManagerCls.isRecovery()) {
                        jmsManagerCls.onException(jmsException,
                                connectTimestamp, true);
                    } 
                    return jmsException;
                } catch (JmsEpiException jmsE){                  
                    if (!jmsManagerCls.isRecovery()) {
                        jmsManagerCls.onException(jmsE, connectTimestamp, true);
                    }                
                    return jmsE;
                } 
            }
        }; 
        try {            
            Object ret =  jmsManagerCls.getClientConnection().doAs(pa);
            if (ret == null) {
                return null;
            }
            if (!(ret instanceof Message)) {
                throw (JmsEpiException)ret;
            }
            return (Message)ret;
        } catch (ClientConnectionException e) {
            throw new JmsEpiException(e.getLocalizedMessage(), e);
        }    
    }

    public int getDeliveryMode() throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsQueueProducerCls.getDeliveryMode() called");
        }
        if (queueSender == null || !jmsManagerCls.isConnected()){
            throw new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
        }
        // A one-element array lets the anonymous action hand back the int, since captured locals
        // must be final; it is read only when run() returned null.
        final int[] intHolder = new int[1];
        PrivilegedAction pa = new PrivilegedAction() {
            public Object run() {
                try {
                    if (queueSender == null || !jmsManagerCls.isConnected()){
                        return new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
                    }                    
                    intHolder[0] = queueSender.getDeliveryMode();
                    return null;
                } catch (JMSException e){
                    JmsEpiException jmsException = new JmsEpiException(
                            e.getLocalizedMessage(), e);
                    if (!jmsManagerCls.isRecovery()) {
                        jmsManagerCls.onException(jmsException,
                                connectTimestamp, true);
                    }
                    return jmsException;
                }
            }
        }; 
        try {
            Object ret = jmsManagerCls.getClientConnection().doAs(pa);
            if (ret != null) {
                throw (JmsEpiException)ret;
            } else {
                return intHolder[0];
            }
        } catch (ClientConnectionException e) {
            throw new JmsEpiException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same check, doAs and report flow as send, applied to the sender's delivery mode.
     */
    public void setDeliveryMode(final int deliveryMode) throws JmsEpiException {
        if (log.canLogDebug()) {
            log.debug("JmsQueueProducerCls.setDeliveryMode() called");
        }        
        if (queueSender == null || !jmsManagerCls.isConnected()){
            throw new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
        }                 
        PrivilegedAction pa = new PrivilegedAction() {
            public Object run() {
                try {
                    if (queueSender == null || !jmsManagerCls.isConnected()){
                        return new JmsEpiException(Msg.def.get(Msg.errNoJmsConnCN));
                    }                    
                    queueSender.setDeliveryMode(deliveryMode);
                    return null;
                } catch (JMSException e){
                    JmsEpiException jmsException = new JmsEpiException(
                            e.getLocalizedMessage(), e);
                    if (!jmsManagerCls.isRecovery()) {
                        jmsManagerCls.onException(jmsException,
                                connectTimestamp, true);
                    }
                    return jmsException;
                }
            }
        }; 
        try {            
            Object ret =  jmsManagerCls.getClientConnection().doAs(pa);
            if (ret != null) {
                throw (JmsEpiException)ret;
            }
        } catch (ClientConnectionException e) {
            throw new JmsEpiException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Works without checking the connection, so a producer can be closed after the connection is
     * gone; with no sender it does nothing.
     */
    public void close() throws JmsEpiException {
        if (log.canLogDebug()) {log.debug("JmsQueueProducerCls.close() called");}
        final JmsQueueProducerCls queueProducer = this;
        PrivilegedAction pa = new PrivilegedAction() {
            public Object run() {
                if (queueSender != null) {
                    try {
                        queueSender.close();
                        // The field is cleared only after a successful close, so if closing
                        // throws, the sender stays set and a later close() tries again.
                        queueSender = null;
                    } catch (JMSException e){
                        // Close failures go back to the caller but are not reported to
                        // onException.
                        return new JmsEpiException(e.getLocalizedMessage(), e);
                    }
                }
                return null;
            }
        }; 
        try {            
            Object ret =  jmsManagerCls.getClientConnection().doAs(pa);
            if (ret != null) {
                throw (JmsEpiException)ret;
            }
        } catch (ClientConnectionException e) {
            throw new JmsEpiException(e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * Package-level hook that installs a replacement sender, first closing the old one when a
     * sender is set or the manager reports no connection.
     */
    void setQueueSender(QueueSender queueSender) {
        final JmsQueueProducerCls queueProducer = this;
        if (this.queueSender != null || !jmsManagerCls.isConnected()){          
            PrivilegedAction pa = new PrivilegedAction() {
                public Object run() {
                    try {
                        queueProducer.queueSender.close();
                    } catch (JMSException e) {
                        //nothing to do, cannot continue
                    }                    
                    return null;
                }
            }; 
            // Any exception from the close or the doAs is swallowed, so the new sender is stored
            // even when closing the old one fails.
            try {           
                jmsManagerCls.getClientConnection().doAs(pa);
            } catch (Exception e) {
                //nothing to do, cannot continue
                if (log.canLogDebug()) {log.debug(e.getLocalizedMessage(), e);}
            }
        }
        this.queueSender = queueSender;
    }
}
