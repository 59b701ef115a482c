package mellano.epi.event;

import mellano.epi.concurrent.ThreadPoolFactory;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.ServiceableCls;
import mellano.epi.management.Unregisterable;
import mellano.epi.reflect.ClassFamilyIteratorFactory;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.TimeManagerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A singleton class which defines all allowed events in the application.
 * It allows to define consumers for each of the events.
 */

public class EventManagerCls extends ServiceableCls implements
        EventManager, EventManagerClsMBean, Registerable, Unregisterable {
    /**
     * The logger is looked up under the EventManager interface, not this class.
     */
    private static final Log log = LogManagerFactory.get().find(EventManager.class);

    /**
     * The parameter name in the configuration data for the consumers.<br>
     * The parameter is optional.<br>
     * If it exists then it is an array of ComplexObj members, each holding 3 string values:<br>
     * 1. full class name of the consumer<br>
     * 2. full class name of the event<br>
     * 3. delivery mode name (valueOf form; immediate, deferrable, or async)<br>
     */
    private static String eventConsumersTagCN = "eventConsumers";
    private static String sessionResolverTagCN = "sessionResolver";
    private static final String threadPoolTagCN = "ThreadPool";
    private static final String exportedEventsThreadPoolTagCN = "ExportedEventsThreadPool";

    /**
     * This keeps the map passed to the constructor; startService reads consumer, resolver and
     * thread pool entries from it later.
     */
    private HashMap settings;

    private EventSessionResolver sessionResolver;

    /**
     * This stays null until startService runs, and stays null afterwards if no ThreadPool entry is
     * configured.
     */
    private String threadPool = null;

    /**
     * Create an EventManager with set configuration parameters.
     * See eventConsumersTagCN for the optional consumer configuration.
     */

    public EventManagerCls(HashMap initialSettings) throws ManagementException {
        super(initialSettings);
        settings = initialSettings;
    }

    /*
     * EXTERNAL INTERFACE
     */

    /**
     * @param cls Class the type of the event to map to an Event Type
     * @return the EventType of the event class, or null if it is not registered
     */
    public EventType getEventType(Class cls) {
        if (cls==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "cls"));
        return EventTypeCls.getEventTypeCls(cls);
    }

    /**
     * Defines a consumer for events of certain type
     * @param consumer EventConsumer the event consumer
     * @param type EventType the exact event type
     * @param mode EventMode how to deliver the event to the consumer (immediate, deferrable, or async)
     */
    public void addConsumer(EventConsumer consumer, EventType type, EventMode mode) {
        if (consumer==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "consumer"));
        if (type==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "type"));
        if (mode==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "mode"));

        // Consumer changes and createEventType share this lock. EventTypeCls.dump locks on
        // EventManagerFactory.get(), which is the same object once this manager is registered.
        synchronized(this) {
            ((EventTypeCls)type).addCons(consumer, mode);
        }
    }

    /**
     * This version of addConsumer creates the consumer from its class name and
     * reports failures as ManagementException.
     *
     * @param eventConsumerClassName full class name of the consumer
     * @param eventTypeClassName full class name of the event
     * @param eventMode how to deliver the event to the consumer
     */
    private void addConsumer(String eventConsumerClassName, String eventTypeClassName, EventMode eventMode) throws ManagementException {
        // Create the instance of the given class.
        Class tempClass;
        try {
            tempClass = Class.forName(eventConsumerClassName);
        } catch (ClassNotFoundException e) {
            throw new ManagementException(Msg.def.get(Msg.expFindClassCN, eventConsumerClassName), e);
        }
        Object tempObj;
        try {
            // This needs an accessible no-arg constructor; any failure to instantiate is reported
            // as a ManagementException.
            tempObj = tempClass.newInstance();
        } catch (Exception e) {
            throw new ManagementException(Msg.def.get(Msg.expInstClassCN, tempClass.getName()), e);
        }
        if (!(tempObj instanceof EventConsumer))
            throw new ManagementException(Msg.def.get(Msg.expConsumerInstCN, tempClass.getName()));
        EventConsumer eventConsumer = (EventConsumer)tempObj;

        // Find the matching EventType object.
        Class eventTypeClass;
        try {
            eventTypeClass = Class.forName(eventTypeClassName);
        } catch (ClassNotFoundException e) {
            throw new ManagementException(Msg.def.get(Msg.expFindClassCN, eventTypeClassName), e);
        }
        // This is null when no type was created for the event class. The public addConsumer then
        // throws EpiIllegalArgumentException, not ManagementException.
        EventType type = EventTypeCls.getEventTypeCls(eventTypeClass);

        // Add the created consumer and type via the public addConsumer().
        addConsumer(eventConsumer, type, eventMode);
    }

    /**
     * Defers nest, and each call must be matched by an undefer on the same session.
     */
    public void defer() {
        EpiSessionContext session = EpiSessionContext.getCurrentSession();
        if (session == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expValidSessionCN));
        DeferInfo deferInfo = DeferInfo.getOrCreate(session);
        deferInfo.deltaNumDefers(1);
    }

    public void undefer() {
        EpiSessionContext session = EpiSessionContext.getCurrentSession();

        undefer(session);
    }

    public void undefer(EpiSessionContext session) {
        if (session == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expValidSessionCN));
        // Calling undefer on a session that was never deferred is an illegal state.
        DeferInfo deferInfo = DeferInfo.get(session);
        if (deferInfo == null)
            throw new EpiIllegalStateException(Msg.def.get(Msg.expTooManyUndefersCN));
        // Deferred events are delivered only when the count drops below 1, so two defers need two
        // undefers.
        if (deferInfo.deltaNumDefers(-1) < 1) {
            // The outermost undefer delivers what was deferred.
            deferInfo.remove(session);

            boolean allEventsDelivered = deliverEvents(deferInfo.getDeferredEvents(),
                                                       EventMode.deferrableCN);

            List asyncEvents = deferInfo.getAsyncEvents();

            // Once the deferrable events are delivered, hand the async events over too.
            if (allEventsDelivered && (asyncEvents.size() > 0))
                DeliverAsync.deliverLater(asyncEvents, session);
        }
    }

    /**
     * Discard all events deferred for EpiSessionContext.getCurrentSession()
     * @return true if the session had deferred state to discard
     */
    public boolean discardEvents() {
        EpiSessionContext session = EpiSessionContext.getCurrentSession();
        return discardEvents(session);
    }

    /**
     * Discard all events deferred for the given session
     * @return true if the session had deferred state to discard
     */
    public boolean discardEvents(EpiSessionContext session) {

        // Only the queued events are cleared; the defer count is kept. The matching undefers are
        // still needed, and the last one delivers only events reported after the discard.
        DeferInfo deferInfo = DeferInfo.get(session);
        if (deferInfo != null) {
            deferInfo.clearEvents();
            return true;
        } else
            return false;
    }

    /**
     * @return the resolver that determines the session used for each consumer call
     */
    public EventSessionResolver getEventSessionResolver() {
        return sessionResolver;
    }

    // Needed for instrumentation
    public String getSessionResolverName() {
        // This throws NullPointerException before startService has set a resolver.
        return sessionResolver.getClass().getName();
    }

    // Needed for instrumentation
    public String getThreadPool() { return threadPool; }
    public String getExportedEventsThreadPool() {
        return ExportedEventsConsumer.getThreadPool();
    }

    /**
     * Deliver events that were deferred.
     *
     * @param events list of Event
     * @param mode the mode whose consumers get the events
     * @return always true
     */
    static boolean deliverEvents(List events, EventMode mode) {
        // The size is read once, so events appended during delivery are not delivered by this
        // loop.
        int numE = events.size();
        for (int e = 0; e < numE; e++) {
            Event event = (Event)(events.get(e));
            EventTypeCls type = (EventTypeCls)(event.getEventType());
            type.deliver(event, mode);
        }

        return true;
    }

    /**
     * Passes the event to all its consumers, within the current session.
     * @param event Event the event, an instance of Event and the real event type
     * @throws EpiIllegalArgumentException when the event is null, there is no current session,
     * or the event type is not registered
     */
    public void report(Event event) {
        if (event==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "event"));
        // With no current session, the two-argument report rejects the null session.
        report(event, EpiSessionContext.getCurrentSession());

    }

     /**
     * Stamps and passes the event to all its consumers.
     * @param event Event the event, an instance of Event and the real event type
     * @param session  EpiSessonContext the current session
     * @throws EpiIllegalArgumentException when the event or session is null,
     * or the event type is not registered
     */
    public void report(Event event, EpiSessionContext session) {
        if (event==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "event"));
        if (session==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "session"));

        // This is whatever getEventType returns; it is null when the event class never created its
        // type.
        EventTypeCls type = (EventTypeCls)(event.getEventType());
        if (type==null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expEventTypeCN, event.getClass().getName(), getDeclExampleStr(event.getClass())));
        // This catches a subclass that inherits its parent's type field instead of declaring its
        // own. It is checked only with assertions enabled.
        assert type.getEventClass()==event.getClass() :
          "Event class '" + event.getClass().getName() + "' does not register itself properly or has a faulty getType()."+
          "  It has registered '" + type.getEventClass().getName() + ".  It should be registered as\n" +
          getDeclExampleStr(event.getClass());

        // All events are timestamped now.
        event.setTimeStamp(TimeManagerFactory.get().getCurrentTimeMillis());
        event.setSessionId(session.getSessionId());
        event.setPrincipalName(session.getPrincipalName());

        type.report(event, session);
    }

    /**
     * This builds the declaration text shown in errors and warnings for badly declared event
     * classes.
     */
    static String getDeclExampleStr(Class cls) {
        return
          "public static final EventType type = EventManagerFactory.get().createEventType( "+cls.getName()+".class);\n"+
          "public EventType getEventType() {\n"+
          "   return type;\n"+
          "}";
    }

    /**
     * Test if this type, and any of its super, has at least one consumer.
     * @param type EventType the event type to test
     * @return boolean true if at least one consumer
     */
    public boolean hasConsumers(EventType type) {
        if (type==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "type"));
        // numCons includes consumers of all ancestor types, so this is true when any superclass
        // type has a consumer.
        return ((EventTypeCls)type).getNumCons()>0;
    }

    /**
     * Delete a consumers for events of certain type
     * @param consumer EventConsumer
     * @param type EventType the exact event type
     * @param mode EventMode how to deliver the event to the consumer
     */
    public void removeConsumer(EventConsumer consumer, EventType type, EventMode mode) {
        if (consumer==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "consumer"));
        if (type==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "type"));
        if (mode==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "mode"));

        synchronized(this) {
            ((EventTypeCls)type).remCons(consumer, mode);
        }
    }

    /**
     * Define a new event type, or return the existing one.
     * The EventType should be declared as a static member of the event class.
     * @param eventCls Class event class
     * @return EventType the Event Type
     */
    public EventType createEventType(Class eventCls) {
        if (eventCls==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "eventCls"));
        EventType retval;
        // Lookup and creation are done under one lock because EventTypeCls rejects a second type
        // for the same class.
        synchronized(this) {
            retval = EventTypeCls.getEventTypeCls(eventCls);
            if (retval==null)
                retval = new EventTypeCls(eventCls);
        }
        return retval;
    }

    public void register() throws ManagementException {
        try {
            // Only one manager can be registered; a second register fails until
            // EventManagerFactory.setNull is called.
            EventManagerFactory.set(this);
        } catch (SingletonAlreadySetException e) {
            throw new ManagementException(e.getMessage(), e);
        }
    }

    public void unregister() {

    }

    /**
     * This creates a type for every concrete Event class found, building the hierarchy links
     * before configured consumers are added. Bad declarations only produce warnings.
     */
    private void registerEventClasses() {
        List eventClses = new ArrayList(50);
        ClassFamilyIteratorFactory.get().getClassFamily(Event.class, eventClses);

        int numC = eventClses.size();
        for (int c = 0; c < numC; c++) {
            Class eventCls = (Class)(eventClses.get(c));
            if (eventCls.isInterface()) {
                Field typeField = null;
                try {
                    typeField = eventCls.getDeclaredField("type");
                } catch (NoSuchFieldException e) {}

                if (typeField != null) {
                    // Event interfaces must not declare a type field.
                    log.warning(Msg.def.get(Msg.expIntWithTypeCN, eventCls.getName()));
                }
            } else {
                EventType type = EventTypeCls.getEventTypeCls(eventCls);
                if (type==null)
                    type = new EventTypeCls(eventCls);

                // Make sure the type field is set to the correct event type.
                try {
                    Field typeField = null;
                    try {
                        typeField = eventCls.getDeclaredField("type");
                    } catch (NoSuchFieldException e) {}

                    // The isStatic test must come before get(null), which is valid only for a
                    // static field. A private field raises IllegalAccessException and is skipped
                    // without a warning.
                    if ((typeField == null) || !Modifier.isFinal(typeField.getModifiers())
                            || !Modifier.isStatic(typeField.getModifiers())
                            || (typeField.get(null) != type)) {
                        // Only warn the user if the declaration differs from the example.
                        log.warning(Msg.def.get(Msg.expTypeNotStaticFinalCN,
                                                eventCls.getName(),
                                                getDeclExampleStr(eventCls)));
                    }
                } catch (SecurityException se) {
                } catch (IllegalAccessException ae) {}
            }
        }
    }

    /**
     * See eventConsumersTagCN for details about eventConsumers.
     */
    public void startService() throws ManagementException {
        super.startService();
        // This must run before configured consumers are added, because the name-based addConsumer
        // only finds types that already exist.
        registerEventClasses();

        // Create and add consumers if the configuration calls for it.
        Object rawData = settings.get(eventConsumersTagCN);
        if (rawData != null) {
            if (!rawData.getClass().isArray())
                throw new ManagementException(Msg.def.get(Msg.msgInvalidConfigDataTypeCN, eventConsumersTagCN));
            Object[] eventData = (Object[])rawData;

            for (int i=0; i<eventData.length; i++) {
                // Each element must be a ComplexObj. Values beyond the third are ignored.
                Object[] valArray = ((ComplexObj)eventData[i]).getObjAr();
                if (valArray.length < 3)
                    throw new ManagementException(Msg.def.get(Msg.msgInvalidConfigArrayCN, eventConsumersTagCN));
                String eventConsumerClassName = (String)valArray[0];
                String eventTypeClassName = (String)valArray[1];
                EventMode eventMode = EventMode.immediateCN;
                try {
                    // Only the exact non-localized names match: immediate, deferrable or async.
                    eventMode = EventMode.valueOf((String)valArray[2]);
                } catch (NoSuchElementException e) {
                    throw new ManagementException(Msg.def.get(Msg.msgInvalidEventModeCN, (String)valArray[2]), e);
                }

                addConsumer(eventConsumerClassName, eventTypeClassName, eventMode);
            } // End creation of event consumers via configuration information
        }

        String className = (String)settings.get(sessionResolverTagCN);
        if (className != null) {
            // Any failure, including a class that is not an EventSessionResolver, is reported as a
            // ManagementException.
            className = className.trim();
            try {
                Class cls = Class.forName(className);
                sessionResolver = (EventSessionResolver)(cls.newInstance());
            } catch (Throwable ex) {
                throw new ManagementException(Msg.def.get(Msg.msgInvalidConfigDataTypeCN, sessionResolverTagCN), ex);
            }
        } else {
            // Without a configured resolver, OriginalSessionResolver is used.
            sessionResolver = new OriginalSessionResolver();
        }

        threadPool = (String)settings.get(threadPoolTagCN);
        if (threadPool != null) {
            ThreadPoolFactory.get().validateThreadPool(threadPool);
        }

        String exportedEventsThreadPool = (String)settings.get(exportedEventsThreadPoolTagCN);
        if (exportedEventsThreadPool != null) {
            ThreadPoolFactory.get().validateThreadPool(exportedEventsThreadPool);
            ExportedEventsConsumer.setThreadPool(exportedEventsThreadPool);
        }

        // This comes last, so EventManagerFactory.isSet() is true only after startService
        // completes without an exception.
        EventManagerFactory.setIsSet();
    }
}
