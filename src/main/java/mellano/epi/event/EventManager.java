package mellano.epi.event;

/**
 * This interface defines the methods to manage and propagate events.
 * The event manager is a singleton and is accessible through EVM member in
 * EPI_Bean_Facet.
 * <p>
 * Event framework should be used as means to achieve loose coupling between
 * entity beans. The interaction of these components, hitherto done in an
 * explicit mode has to be moved out by use of event driven design that
 * can be efficiently implemented using whole framework of
 * event management.
 * <p>
 *<UL>
 *<li> Define class(s) of events representing the actions defined or any
 *combination thereof
 *<li> Create an object of the event class representing the event taking place
 *<li>Populate it with relevant information associated with predefined
 * insertion point
 *<li> Report the event for consumption
 *<li> Define a helper class to respond to the event receipt
 *<li> Register the helper as consumer for the event reported with the
 * EventManager
 *</UL>
 *
 * The problem with the classical way of writing a event helper classes is that
 * the developer must add too many lines of code just for registration,
 * which can become cumbersome if there are multiple events being tracked.
 * </p>
 * The Following code shows how events can be reported and consumed.  The
 * example shows a generic fetch event being reported for an entity.
 * The example also shows the consumption of the event by a consumer.
 *
 * <pre>
 * // the event base class for the module under development
 * //please note the base class is not necessary. It is up to the developer
 * //to decide.
 *
 * public abstract class MyEvent extends EventCls {
 *    public static final EventType type =
 *      EventManagerFactory.get().createEventType(MyEvent.class);
 *   public EventType getEventType() { return type ; }
 *
 *   MyEvent(String fn) {
 *     super();
 *     funcName = fn;
 *   } //----------------------constructor----------------------//
 *
 *   protected String funcName;
 *   public String getFuncName() {
 *     return funcName;
 *   }
 * }
 *
 * //In Entity Bean
 *
 * public int ejbLoad() throws EpiException {
 *   ...
 *   EVM.report(new MyEvent(MyEvent.fetchCN));
 *   ...
 * } //-----------------------------ejbLoad----------------------------//
 *
 * //In a helper class
 * class MyHelper extends UseHelper implements EventConsumer{
 *  public void eventAvailable(Event event) throws java.lang.Exception {
 *         if (event instanceof MyEvent) {
 *            switch (((MyEvent)event).getFuncName() ) { _______//------(1)
 *              case MyEvent.fetchCN:
 *             <process>
 *             break;
 *              case MyEvent.updateCN:
 *             <process>
 *             break;
 *            }//swith
 *         }//if instanceof
 *         _event = event;
 *  } //----------------------eventAvailable----------------------//
 *
 *  //--others
 *} //end class
 * </pre>
 */
public interface EventManager {
    /**
     * This method gets the flyweight instance of <code>EventType</code> class
     * representing the supplied Class object.
     * Note that it is an error to try to use an Event class without
     * calling this method to create it.
     * The following code should exist in class Event.  If Event is an
     * interface then the following should exist in
     * its implementation class
     *     public static final EventType type =
     *       EventManagerFactory.get().createEventType(MyEvent.class);
     *@return Corresponding <code>EventType</code> object for <code>clz</code>
     * <code>Class</code> object.  If <code>clz</code> is null, this method
     * returns null.
     */
    EventType getEventType(Class clz);

    /**
     * This method creates a new flyweight instance of <code>EventType</code>
     * class representing the supplied <code>Class</code> object.
     *@return returns a new <code>EventType</code> object for <code>clz</code>
     * <code>Class</code> object.  If <code>clz</code> is null, this method
     * returns null.
     */
    EventType createEventType(Class clz);

    /**
     * This method should be used to register consumers with the EventManager.
     * If both the parameters : <code>consumer</code>,
      * <code>eventType</code> and
     * <code>mode</code> are null, all registrations made by this consumer are
     * removed.
     * Remove and add can be done in this way by passing the <code>mode</code>
     * parameter.
     * <p>
     * To further explain the behavior of the manager under different
     * combinations of the parameters, consider the following table
     * <table BORDER="">
     * <tr >
     *   <TD></TD>
     *   <TD><b>Value of <code>eventType</code></b></TD>
     *   <TD><b>Value of <code>mode</code></b></TD>
     * </tr>
     * <tr>
     * <td bgcolor="#FFFFFF"><b>Action for
     * <code>consumer</code> parameter</b></td>          <td bgcolor="#FFFFFF">
     *     Null</td>
     *          <td bgcolor="#FFFFFF">NotNull</td>
     *          <td bgcolor="#FFFFFF">Null</td>
     *          <td bgcolor="#FFFFFF">NotNull</td>
     *   </tr>
     *  <TR>
     *    <TD><b>Remove all consumers of selected type and mode</b></TD>
     *    <TD bgcolor="#FFFFFF">YES</TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *    <TD bgcolor="#FFFFFF">YES</TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *  </TR>
     *  <TR>
     *    <TD><b>Remove consumer from all event types of selected mode</b></TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *    <TD bgcolor="#FFFFFF">YES</TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *  </TR>
     *  <TR>
     *    <TD><b>Remove consumer from all event types of all modes</b></TD>
     *    <TD bgcolor="#FFFFFF">YES</TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *  </TR>
     *   <TR>
     *    <TD><b>Remove consumer from file event type of selected modes</b></TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *    <TD bgcolor="#FFFFFF">Yes</TD>
     *  </TR>
     *  <TR>
     *    <TD><b>Remove consumer from selected event types of
     *    selected mode</b></TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *    <TD bgcolor="#FFFFFF">Yes</TD>
     *    <TD bgcolor="#FFFFFF">-</TD>
     *    <TD bgcolor="#FFFFFF">Yes</TD>
     *  </TR>
     * </table >
     * </p>
     *@param consumer <code>EventConsumer</code> object, this should not be
     * null
     *@param eventType Event type to register for. Note that an
     * <code>EventType</code> object that corresponds to a <code>Class</code>
     *    object by
     * creating <code>EventType</code> using
     * <code>EventMngr.createEventType</code>.
     * If this parameter is null event corresponiding to consumer previously
     * registered using the same consumer is used for deregistration.
     *@param mode <code>EventMode</code> that determines the time of delivery
     *      EventMode.immediate - The event delivery in this case is
     *   immediate(well, almost, considering the implementation of the event
     *   delivery is as a consumer call. See syncTrans and async above).
     *   event delivery is done immediately on report by returning back to
     *   consumer the <code>Event</code> object which was reported.
     *   EventMode.LocalAsync - Should be delivered asynchronously in the
     *   context of the same user that posted the event
     *   EventMode.GlobalAsync - Should be delivered asynchronously but there
     *   is no concept of mapping the delivery of the event to specific user.
     *   EventMode.onNotificationEvent - Occurs only for online event. Event
     *   is to be given back to consumer on receipt of IJE.PanelNotification
     */
    void addConsumer(
      EventConsumer consumer, EventType eventType, EventMode mode);

    /**
     * This method should be used for defering the delivery of any type of
     * event until the termination of the current event. Must be followed by
     * a call to undefer in the same level in the call stack in which it was
     * deferred. Failing to do so could potentially cause deadlock or
     * invalid access.
     * <p>
     * Following code indicates the use of this operation.
     * <pre>
     *
     *   //In A.jsp
     *   try {
     *     try {
     *       EVM.defer();
     *       <execute business method1>
     *       <execute business method2>
     *       ...
     *     }cacth (AppException ae) {
     *          EVM.discardEvents(); <-------------(1)
     *     } finally {
     *       EVM.undefer();
     *     }
     *   }cacth (Exception se) {
     *     ...
     *   }
     *</pre>
     * </p>
     * As can be seen, any event generated at <code>(1)</code> till
     * <code>EVM.undefer()</code> is called is not reported.
     * This is useful in the scheme of error handling, where partial active
     * event is considered wrong.
     * See <code>undefer()</code>.
     * <p>
     */
    void defer();

    /**
     * This method should be called after calling the defer method to deliver
     * any deferred events. Note that for async events, the playback delivery
     * occurs on the a new thread where the same session is applied. This is
     * because all of the events have already been posted so the current
     * transaction can continue to execute without being affected.
     */
    void undefer();

    /**
     * This method should be called after calling the defer method to deliver
     * any deferred events. Note that for async events, the playback delivery
     * occurs on the a new thread where the same session is applied. This is
     * because all of the events have already been posted so the current
     * transaction can continue to execute without being affected.
     */
    void undefer(mellano.epi.session.EpiSessionContext session);

    /**
     *This method reports an event. If there are no defers, every
     * synchronous(sync) consumers for this type and its super types are
     * invoked. A notification is posted for asynchronous(asyn) consumer(s)
     * for this type. Events for all the super event types are deliverd.
     * Once any synchronous consumer caused invocation is over, the
     * control returns to the AppManager.
     *@param event new Event reported by AppManager.
     */
    void report(Event event,mellano.epi.session.EpiSessionContext session);

    /**
     * Same as the other report method but uses the session that is soon going
     * to deliver the event. While it would be faster to not call
     * EpiSessionContext.getThreadSession(), doing so causes problems because
     * this method could be called just before some sort of rollback operation
     * such as an ejb container.
     * */
    void report(Event event);

    /**
     * This method finds out if any consumers are listening to the specified
     * event type. Note this does not check any super event or sub event types
     * of the specified event which might also have listeners.
     *@param eventType the Type of Event to check for consumers
     *@return true if there are any consumers for this event type.
     */
    boolean hasConsumers(EventType eventType);

    /** This method removes consumer from receiving by-type specified
     * events delivered by mode as specified.
     * @param consumer ojbect that was previously registered.
     * @param eventType Event type the consumer was registered for.
     * @param mode <code>EventMode</code> the consumer was registered with.
     */
    void removeConsumer(EventConsumer consumer, EventType eventType,
                                  EventMode mode);

    /**
     * This method should be used to throw away any queued deferred events.
     * Note that this method is most useful in situations in which an error
     * occurs that causes you to rollback part of a transaction but you want to
     * keep the other part. This could also be used in the error handling case
     * in which it is undesirable to post events unless all work is committed
     * or rolled back entirely.
     * @return true if the discard is done
     */
    boolean discardEvents();

    /**
     * This method should be used to throw away any queued deferred events.
     * Note that this method is most useful in situations in which an error
     * occurs that causes you to rollback part of a transaction but you want to
     * keep the other part. This could also be used in the error handling case
     * in which it is undesirable to post events unless all work is committed
     * or rolled back entirely.
     * @return true if the discard is done
     */
    boolean discardEvents(mellano.epi.session.EpiSessionContext context);

    /**
     * Returns an <code>EventSessionResolver</code> instance that has
     * the default settings of the first-choice priorities of where to get
     * the <code>EpiSessionContext</code> objects from when delivering events
     * asynchronously. This object is what is passed to each
     * application server manager when its <code>start(EpiSessionResolver)</code>
     * is called.
     */
    EventSessionResolver getEventSessionResolver();
}
