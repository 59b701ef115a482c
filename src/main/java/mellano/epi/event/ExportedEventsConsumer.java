package mellano.epi.event;

import mellano.core.CoreSession;
import mellano.epi.datamanager.Transaction;
import mellano.epi.datamanager.TransactionBeforeCommitEvent;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;

import com.mellano.aif.notify.EventPublisherConfig;
import com.mellano.aif.notify.EventPublisherContext;
import com.mellano.aif.notify.PublicationOptions;
import com.mellano.aif.notify.PublishedEvent;
import com.mellano.aif.notify.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Consumes exportable events and publishes them, either before the transaction commits
 * (guaranteed delivery) or asynchronously (non-guaranteed delivery).
 */
public abstract class ExportedEventsConsumer {
  /** Thread pool used for asynchronously reporting pending published events. */
  private static String threadPool;
  
  /**
   * Event classes already hooked to IMMEDIATE_CONSUMER, so each is added once; read and written
   * only under the class lock of the synchronized methods.
   */
  private static Set registeredConsumers = new HashSet();
  
  /** Indicates whether there is at least one consumer that has guaranteed events.  */
  private static boolean hasGuaranteedDeliveries;
  
  /** Indicates whether there is at least one consumer that does NOT have guaranteed events.  */
  private static boolean hasNonGuaranteedDeliveries;
  
  /** Transaction local storage key. */
  private static final Object TXN_KEY = ExportedEventsConsumer.class;
  
  private static final Log LOG = 
    LogManagerFactory.get().find(ExportedEventsConsumer.class);
  
  /**
   * Registers a consumer for an event.
   * This method is synchronized.
   * It is safe to call this method multiple times - each consumer is added only once.
   * 
   * @param eventClass the event to register for.
   * @param guaranteedDelivery indicates whether we want guaranteed delivery on this event.
   * @throws EpiIllegalArgumentException if eventClass is not a Exportable.
   */
  public static synchronized void registerConsumer(Class eventClass, boolean guaranteedDelivery) {
    EventManager eventManager = EventManagerFactory.get();
    
    // Only a class not yet registered is checked and hooked; a repeated call skips straight to the
    // delivery-mode step below.
    if (registeredConsumers.contains(eventClass) == false) {
      if (Exportable.class.isAssignableFrom(eventClass) == false) {
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expIllegalEventClassCN, 
          eventClass.getName()));
      }
      
      EventType eventType = eventManager.getEventType(eventClass);
      eventManager.addConsumer(IMMEDIATE_CONSUMER, eventType, EventMode.immediateCN);
      registeredConsumers.add(eventClass);
      
      if (LOG.canLogDebug()) {
        LOG.debug(Msg.def.get(Msg.dbgExportableEventsRegisteredConsumerCN, eventClass.getName()));
      }
    }
    
    // The flag only decides which shared consumer is plugged in, once each for the whole class;
    // per-event routing in IMMEDIATE_CONSUMER uses exportable.isGuaranteedDelivery() instead.
    // Registering one class as guaranteed and another as not installs both consumers.
    if (guaranteedDelivery) {
      if (hasGuaranteedDeliveries == false) {
        eventManager.addConsumer(TXN_CONSUMER, TransactionBeforeCommitEvent.type, 
          EventMode.immediateCN);
        hasGuaranteedDeliveries = true;
      }
    } else {
      if (hasNonGuaranteedDeliveries == false) {
        eventManager.addConsumer(DEFERRED_CONSUMER, PendingPublishedEventsEvent.type, 
          EventMode.deferrableCN);
        hasNonGuaranteedDeliveries = true;
      }
    }
  }
  
  /**
   * @return true if a consumer has been registered for the given event class.
   */
  public static synchronized boolean isRegistered(Class eventClass) {
    return registeredConsumers.contains(eventClass);
  }
  
  /**
   * Sets the thread pool for asynch notifications.
   */
  static void setThreadPool(String configuredPool) {
    threadPool = configuredPool;
  }
  
  /**
   * @return the thread pool name for asynch notifications.
   */
  static String getThreadPool() {
    return threadPool;
  }
  
  /** Converts exportable events to published events as soon as they are reported and queues them. */
  private static final EventConsumer IMMEDIATE_CONSUMER = new ReadOnlyEventConsumer() {
    @Override
    public void eventAvailable(Event event) throws Exception {
      Exportable exportable = (Exportable) event;
            
      if (exportable.isExported() == false) {
        if (LOG.canLogDebug()) {
          LOG.debug(Msg.def.get(Msg.dbgNoEventsToReportCN, exportable.toString()));
        }
        return;
      }

      // A null service name skips the default-options refresh in getContext; conversion only needs
      // the session's context.
      EventPublisherContext publisherContext = getContext(null);
      PublishedEvent[] publishedEvents = exportable.toPublishedEvents(publisherContext);
      
      // A null or empty conversion queues nothing, so report() never receives an empty array from
      // this path.
      if (publishedEvents == null || publishedEvents.length == 0) {
        if (LOG.canLogDebug()) {
          LOG.debug(Msg.def.get(Msg.dbgNoEventsToReportCN, exportable.toString()));
        }
        return;
      }
      
      PendingPublishedEvents pendingPublishedEvents = new PendingPublishedEvents(publishedEvents, 
        exportable.getServiceName(), exportable.isGuaranteedDelivery());
      
      // guaranteed events - kept in transaction storage until before commit
      if (pendingPublishedEvents.guaranteedDelivery) {
        EpiSessionContext sess = EpiSessionContext.getCurrentSession();
        Transaction txn = sess.getTransaction();
        Map txnLocalMap = txn.getTransactionLocalStorage();
        List pendingEvents = (List) txnLocalMap.get(TXN_KEY);
        
        // Created on the first guaranteed event only, so a transaction with none leaves the key
        // absent and TXN_CONSUMER sees null.
        if (pendingEvents == null) {
          pendingEvents = new ArrayList();
          txnLocalMap.put(TXN_KEY, pendingEvents);
        }
        
        pendingEvents.add(pendingPublishedEvents);
        
        if (LOG.canLogDebug()) {
          LOG.debug(Msg.def.get(Msg.dbgPendingEventsAddedToTnxCN, 
            pendingPublishedEvents.toString(), exportable.toString()));
        }
      }
      // non-guaranteed - reported asynch
      else {
        // The events are wrapped and reported again as a deferrable event, which DEFERRED_CONSUMER
        // hands to the thread pool.
        PendingPublishedEventsEvent deferredEvent = 
          new PendingPublishedEventsEvent(pendingPublishedEvents);
        EventManager eventManager = EventManagerFactory.get();
        eventManager.report(deferredEvent);
        
        if (LOG.canLogDebug()) {
          LOG.debug(Msg.def.get(Msg.dbgPendingEventsAddedAsyncCN, 
            pendingPublishedEvents.toString(), exportable.toString()));
        }
      }
    }
  };
  
  /**
   * Asynch notification consumer - plugged in for deferred events (non-guaranteed).
   */
  private static final EventConsumer DEFERRED_CONSUMER = new EventConsumer() {
    @Override
    public void eventAvailable(Event event) throws Exception {
      PendingPublishedEventsEvent deferredEvent = (PendingPublishedEventsEvent) event;
      PendingPublishedEvents pendingEvents = deferredEvent.pendingPublishedEvents;
      // Publication runs as a job on the pool named by threadPool, outside the reporting
      // transaction.
      EpiSessionContext.run(threadPool, new PendingEventsJob(pendingEvents));
    }
  };
  
  /**
   * Transactional publication - plugged in for guaranteed events.
   */
  private static final EventConsumer TXN_CONSUMER = new EventConsumer() {
    @Override
    public void eventAvailable(Event event) throws Exception {
      TransactionBeforeCommitEvent txnEvent = (TransactionBeforeCommitEvent) event;
      Transaction txn = txnEvent.getTransaction();
      Map txnLocalMap = txn.getTransactionLocalStorage();
      List pendingEvents = (List) txnLocalMap.get(TXN_KEY);
      
      // null if nothing was reported in the current transaction
      if (pendingEvents != null) {
        // Published in the order reported within the transaction; an exception from report() ends
        // the loop, leaving later entries unpublished.
        for (int i = 0; i < pendingEvents.size(); i++) {
          PendingPublishedEvents pendingPublishedEvents = 
            (PendingPublishedEvents) pendingEvents.get(i);
          
          if (LOG.canLogDebug()) {
            LOG.debug(Msg.def.get(Msg.dbgPendingEventReportedBeforeCommitCN, 
              pendingPublishedEvents.toString()));
          }
      
          report(pendingPublishedEvents);
        }
      }
    }
  };
  
  /**
   * Reports pending events when run on the asynch thread pool.
   */
  private static final class PendingEventsJob implements Runnable {
    private PendingPublishedEvents pendingEvents;
    
    public PendingEventsJob(PendingPublishedEvents pendingEvents) {
      this.pendingEvents = pendingEvents;
    }
    
    @Override
    public void run() {
      if (LOG.canLogDebug()) {
        LOG.debug(Msg.def.get(Msg.dbgPendingEventReportedAsyncCN, pendingEvents.toString()));
      }
      
      report(pendingEvents);
    }
  }
  
  /**
   * Reports the pending published events through the publisher context.
   */
  private static void report(PendingPublishedEvents pendingPublishedEvents) {
    PublishedEvent[] publishedEvents = pendingPublishedEvents.publishedEvents;
    // Passing the service name lets getContext refresh the default options for that service before
    // publishing.
    EventPublisherContext publisherContext = getContext(pendingPublishedEvents.serviceName);
    PublicationOptions options = publisherContext.getDefaultOptions();
    PublicationOptions newOptions = null;
    
    // A separate options object is prepared only when the batch's delivery flag differs from the
    // context default; otherwise the defaults are used as they are.
    if (options.isGuaranteedDelivery() != pendingPublishedEvents.guaranteedDelivery) {
      newOptions = Util.modifiablePublicationOption(options);
      newOptions.setGuaranteedDelivery(pendingPublishedEvents.guaranteedDelivery);
    }
    
    // A single event goes through reportEvent and larger batches through reportEvents.
    if (publishedEvents.length == 1) {
      if (newOptions == null) {
        publisherContext.reportEvent(publishedEvents[0]);
      } else {
        publisherContext.reportEvent(publishedEvents[0], newOptions);
      }
    } else {
      if (newOptions == null) {
        publisherContext.reportEvents(publishedEvents);
      } else {
        publisherContext.reportEvents(publishedEvents, newOptions);
      }
    }
  }
  
  /**
   * Gets the publisher context kept in the current session, creating it if needed.
   * When a service name is given, the context's default publication options are
   * re-created if the service or the configured publishing options changed.
   */
  private static EventPublisherContext getContext(String serviceName) {
    EpiSessionContext currentSession = EpiSessionContext.getCurrentSession();
    // One context per session, stored under the class name, so the immediate, deferred and
    // before-commit paths in the same session share it.
    String key = ExportedEventsConsumer.class.getName();
    EventPublisherContext context = (EventPublisherContext) currentSession.getData(key);
    
    if (context == null) {
      CoreSession coreSession = currentSession.getCoreSession();
      context = EventPublisherContext.createContext(coreSession);
      currentSession.putData(key, context);
    }
    
    if (serviceName != null) {
      PublicationOptions defaultOptions = EventPublisherConfig.get().getDefaultOptions();
      PublicationOptions lastOptions = context.getDefaultOptions();
      
      // update only if publishing options are different
      if (!serviceName.equals(lastOptions.getServiceName()) || 
        (defaultOptions.isPublishingEnabled() != lastOptions.isPublishingEnabled()) || 
        (defaultOptions.getFilter() != lastOptions.getFilter())) {
        
        PublicationOptions newOptions = Util.modifiablePublicationOption(defaultOptions);
        newOptions.setServiceName(serviceName);
        // The context's existing guaranteed-delivery default is kept; report() overrides it per
        // batch when needed.
        newOptions.setGuaranteedDelivery(lastOptions.isGuaranteedDelivery());
        context.setDefaultOptions(newOptions);
      }
    }
    
    return context;
  }
  
  /**
   * A reference to the event + its service and guaranteed attributes, in a serializable form.
   */
  private static class PendingPublishedEvents implements Serializable {
    private static final long serialVersionUID = 1L;
    PublishedEvent[] publishedEvents;
    String serviceName;
    boolean guaranteedDelivery;
    
    public PendingPublishedEvents(PublishedEvent[] publishedEvents, String serviceName, 
      boolean guaranteedDelivery) {

      this.publishedEvents = publishedEvents;
      this.serviceName = serviceName;
      this.guaranteedDelivery = guaranteedDelivery;
    }
    
    @Override
    public String toString() {
      // Returns null rather than an empty string when there is no array; the debug messages print
      // it as is.
      if (publishedEvents == null) {
        return null;
      }
      
      StringBuffer buf = new StringBuffer();
      
      for (int i = 0; i < publishedEvents.length; i++) {
        buf.append(publishedEvents[i].toString());
        
        if (i < publishedEvents.length -1) {
          buf.append(",");
        }
      }
      
      return buf.toString();
    }
  }
  
  /**
   * Lightweight, non-persistent event used to asynchronously report non-guaranteed events.
   */
  private static class PendingPublishedEventsEvent extends LocalEventCls {
    /** Event type. */
    static final EventType type = 
      EventManagerFactory.get().createEventType(PendingPublishedEventsEvent.class);

    PendingPublishedEvents pendingPublishedEvents;
    
    public PendingPublishedEventsEvent(PendingPublishedEvents pendingPublishedEvents) {
      this.pendingPublishedEvents = pendingPublishedEvents;
    }
    
    /**
     * {@inheritDoc}
     * <br>The implementation simply returns one identical constant event type.
     */
    @Override
    public EventType getEventType() {
      // Every instance returns the same type, so the single addConsumer call on this type in
      // registerConsumer receives all of them.
      return type;
    }
    
    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(getClass().getName());
      sb.append("\n   pendingPublishedEvents = " + pendingPublishedEvents);
      return sb.toString();
    }
  }
  
  // prevent instantiation
  private ExportedEventsConsumer() {
  }
}
