package mellano.epi.event;

import mellano.epi.error.AssertionException;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * There is one instance per event class, kept in a static map. A type's consumers also receive
 * events of its subclasses, reached through the nearestAncWithCons chain.
 */
class EventTypeCls implements EventType {
    private Class cls;
    private EventTypeCls superType;
    /**
     * The nearest ancestor that has consumers, or null if none.
     */
    private EventTypeCls nearestAncWithCons;
    private List subTypes;

    private static int numModesCN = EventMode.getObjects().length;

    /**
     * Array indexed by EventMode enum values
     */
    private List[] consListAr = {new ArrayList(), new ArrayList(), new ArrayList()};
    /**
     * This counts direct consumers plus the consumers of every ancestor type.
     */
    private int numCons;

    /**
     * This map has no locking of its own; createEventType guards lookup and creation with the
     * manager's lock.
     */
    private static Map clsToEventType = new HashMap();


    private static final Log log = LogManagerFactory.get().find(EventTypeCls.class);


    EventTypeCls(Class cls) {
        Object prevReg = clsToEventType.put(cls, this);
        if (prevReg != null)
             throw new AssertionException("Attempting to register an event class more than once: " + cls.getName());
        this.cls = cls;
        subTypes = new ArrayList();

        Class superCls = cls.getSuperclass();
        // Ancestor types are created on demand, stopping at the first superclass that is not an
        // Event.
        superType = getEventTypeCls(superCls);
        if (superType==null  &&  Event.class.isAssignableFrom(superCls))
            superType = new EventTypeCls(superCls);
        if (superType != null) {
            // A new subtype copies its parent's count, and takes the parent itself as nearest
            // ancestor when it has consumers, so it starts consistent with consumers added earlier.
            numCons = superType.numCons;
            nearestAncWithCons = superType.getNumDirectCons() > 0 ? superType : superType.nearestAncWithCons;
            superType.subTypes.add(this);
        }
    }

    static EventTypeCls getEventTypeCls(Class cls) {
        return (EventTypeCls)clsToEventType.get(cls);
    }

    /**
     * Must go recursively to all sub events
     */
    private void deltaNumCons(int delta) {
        numCons += delta;
        int numS = subTypes.size();
        for (int s=0; s<numS; s++) {
            EventTypeCls subType = (EventTypeCls)subTypes.get(s);
            subType.deltaNumCons(delta);
        }
    }

    /**
     * Only links equal to oldNearest are replaced, so subtrees below a closer ancestor with
     * consumers keep their own link.
     */
    private void changeNearestAncesWithCons(
      EventTypeCls oldNearest, EventTypeCls newNearest) {
        int numS = subTypes.size();
        for (int s=0; s<numS; s++) {
            EventTypeCls subType = (EventTypeCls)subTypes.get(s);
            if (subType.nearestAncWithCons==oldNearest)
                subType.nearestAncWithCons = newNearest;
            subType.changeNearestAncesWithCons(oldNearest, newNearest);
        }
    }

    public Class getEventClass() {
        return cls;
    }

    int getNumDirectCons() {
        return consListAr[EventMode.immediateEnumValCN].size() +
               consListAr[EventMode.deferrableEnumValCN].size() +
               consListAr[EventMode.asyncEnumValCN].size();
    }

    void addCons(EventConsumer cons, EventMode mode) {
        deltaNumCons(1);
        // This is checked before the consumer is listed. The first direct consumer makes this type
        // the nearest ancestor for descendants that pointed past it.
        if (getNumDirectCons()==0)
            changeNearestAncesWithCons(nearestAncWithCons, this);

        if (cons instanceof ReadOnlyEventConsumer) {
            // Place read only consumers in the list after the existing read only ones.
            List consList = consListAr[mode.getValue()];
            int len  = consList.size();
            int i;
            // Example: adding read-only R3 to [R1, R2, N1] gives [R1, R2, R3, N1].
            for (i = 0; (i < len) && consList.get(i) instanceof ReadOnlyEventConsumer; i++) {}
            consList.add(i, cons);
        } else {
            // Normal consumers are delivered to after all the read only consumers.
            consListAr[mode.getValue()].add(cons);
        }
    }

    static void remConsFromList(EventConsumer cons, EventMode mode, List consList) {
        // This uses equals and removes only the first match; a consumer that is not listed is
        // rejected.
        boolean removed = consList.remove(cons);
        if (!removed)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNoConsCN, String.valueOf(cons), String.valueOf(mode)));
    }

    void remCons(EventConsumer cons, EventMode mode) {

        List consList = consListAr[mode.getValue()];
        remConsFromList(cons, mode, consList);

        if (getNumDirectCons()==0)
            changeNearestAncesWithCons(this, nearestAncWithCons);

        // The count drops only after a successful removal, so a rejected consumer leaves the
        // counts unchanged.
        deltaNumCons(-1);
    }


    int getNumCons() {
        return numCons;
    }

    private static void callCons(Event event, EventConsumer cons) {
        try {
            // Runtime exceptions pass through unchanged and checked ones are wrapped. Either way,
            // the remaining consumers are not called.
            cons.eventAvailable(event);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            String msg = Msg.def.get(Msg.expConsumerDeliveryCN, String.valueOf(cons.getClass().getName()), String.valueOf(event));
            throw new EventException(msg, e);
        }
    }

    /**
     * Calls each consumer in the list.  An index out of bounds from the list shrinking meanwhile
     * ends the delivery quietly; one thrown by a consumer reaches the caller.
     * @param event the event to deliver
     * @param consList the consumers to call
     */
    static void callListedCons(Event event, List consList) {
        boolean inCons = false;
        try {
            // Consumers may get removed during the iteration; the list size is read on every pass.
            for (int c=0; c<consList.size(); c++) {
                 EventConsumer cons = (EventConsumer)consList.get(c);
                 // Example: in [A, B, C], if A removes itself while at c=0, B moves to index 0 and
                 // the next pass calls B.
                 inCons = true;
                 callCons(event, cons);
                 inCons = false;
                 if (c < consList.size() && consList.get(c) != cons)
                     c--;
            }
        } catch (IndexOutOfBoundsException e) {
            if (inCons)
                throw e;
        }
    }

    /**
     * Used to deliver previously deferred events of the assigned mode.
     * @param event the event to deliver
     * @param mode the mode whose consumers get the event
     */
    void deliver(Event event, EventMode mode) {
        // This starts at this type and then visits only ancestors that have consumers.
        for (EventTypeCls type=this;  type!=null;  type = type.nearestAncWithCons) {
            callListedCons(event, type.consListAr[mode.getValue()]);
        }
    }

    void report(Event event, EpiSessionContext session) {
        DeferInfo deferInfo = DeferInfo.get(session);

        if (deferInfo == null) {
            // If there are no defers then deferrable consumers are called right away.
            boolean foundAsync = false;

            // Break when there are no more ancestors with consumers.
            for (EventTypeCls type=this;  type!=null;  type = type.nearestAncWithCons) {
                callListedCons(event, type.consListAr[EventMode.immediateEnumValCN]);

                callListedCons(event, type.consListAr[EventMode.deferrableEnumValCN]);

                if (!foundAsync && (type.consListAr[EventMode.asyncEnumValCN].size() > 0)) {
                    // The event is handed over once, even if several ancestors have async
                    // consumers.
                    DeliverAsync.deliverLater(Collections.singletonList(event), session);
                    foundAsync = true;
                }
            }
        } else {
            boolean foundDeferrable = false;
            boolean foundAsync = false;

            for (EventTypeCls type=this;  type!=null;  type = type.nearestAncWithCons) {
                callListedCons(event, type.consListAr[EventMode.immediateEnumValCN]);

                if (!foundDeferrable && (type.consListAr[EventMode.deferrableEnumValCN].size() > 0)) {
                    // The event is queued once, and deliver later walks the whole chain for all
                    // deferrable consumers.
                    deferInfo.addDeferredEvent(event);
                    foundDeferrable = true;
                }

                if (!foundAsync && (type.consListAr[EventMode.asyncEnumValCN].size() > 0)) {
                    deferInfo.addAsyncEvent(event);
                    foundAsync = true;
                }
            }
        }
    }

    public void dump(String indent, StringBuffer sb) {
        sb.append(indent);
        sb.append(cls.getName());
        sb.append(" ancWcons="+(nearestAncWithCons==null ? "null" : nearestAncWithCons.cls.getName()));
        sb.append(" numCons="+numCons);

        for (int m=0; m<numModesCN; m++) {
            if (consListAr[m].size() > 0 ) {
                sb.append(" mode="+EventMode.valueOf(m));
                int numC = consListAr[m].size();
                for (int c=0;  c<numC;  c++) {
                    EventConsumer cons =  (EventConsumer)consListAr[m].get(c);
                    sb.append(" con="+cons.getClass().getName() + " ");
                }
            }
        }

        sb.append("\n");
        indent = indent.concat("   ");
        int numC = subTypes.size();
        for (int c=0; c<numC; c++) {
            EventTypeCls subType = (EventTypeCls)subTypes.get(c);
            if (subType.superType != this)
                sb.append("BAD supertype is " + (subType.superType==null ? "null" : subType.superType.cls.getName()));
            subType.dump(indent, sb);
        }
    }

    public static void dump() {
        // The dump starts at the EventCls root and locks on the registered manager, like consumer
        // changes do.
        EventTypeCls type = EventTypeCls.getEventTypeCls(EventCls.class);
        StringBuffer sb = new StringBuffer();
        synchronized(EventManagerFactory.get()) {
            type.dump("", sb);
        }
        log.info(sb.toString());
    }

    List getConsumersByMode(EventMode mode) {
        // This returns the live list, not a copy.
        return consListAr[mode.getValue()];
    }

    /**
     * Returns the next event type to call consumers from, or null if none.
     */
    EventTypeCls getNextEventType() {
        return nearestAncWithCons;
    }
}
