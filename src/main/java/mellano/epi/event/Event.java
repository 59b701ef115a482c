package mellano.epi.event;

/**
 * Base interface for all event.  Consumers of event should have need for
 * manipulating these attributes.
 *@see mellano.epi.event.EventType
 *@see mellano.epi.event.Msg#def
 */
public interface Event extends mellano.epi.reflect.SupportsClassFamilyIterator {
    /**
     * This method gets the flyweight instance of <code>EventType</code> class.
     *@return Corresponding <code>EventType</code> object for the current
     *  <code>Event</code> class.  This method should never return null
     */
    EventType getEventType();

    /**
     * This method gets the time stamp.
     * @return time when this <code>Event</code> was created.
     */
    long getTimeStamp();

    /**
     * This method gets the ID of the initiating session.
     * @return session ID of event initiating <code>Session</code>.
     */
    mellano.epi.session.EpiSessionId getSessionId();

    /**
     * This method gets the username of the initiating session.
     * @return name of principal corresponding to the session of event
     * initiating <code>Session</code>.
     */
    String getPrincipalName();

    /**
     * This method sets the time stamp on initiating Event.
     * @param timeStamp -  time stamp when the event is created.
     * If not set by the creator of this event, this is set by the EventManager.
     */
    void setTimeStamp(long timeStamp);

    /**
     * This method sets the ID of the initiating session.
     * @param sessionId -  ID of the session that initiated this event.
     * If not set by the creator of this event, this is set by the EventManager.
     */
    void setSessionId(mellano.epi.session.EpiSessionId sessionId);

    /**
     * This method sets the name of the initiating principal.
     * @param principalName -  name of the principal that initiated this event.
     * If not set by the creator of this event, this is set by the EventManager.
     */
    void setPrincipalName(String principalName);

}
