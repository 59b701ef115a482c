package mellano.epi.datamanager;

import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventType;
import mellano.epi.event.LocalEventCls;
import mellano.epi.session.EpiSessionContext;

/**
 * Event that represents the completion of a Transaction(just before the commit).
 */
public class TransactionBeforeCommitEvent extends LocalEventCls
{
	/**
	 * One type shared by all instances, created when the class initializes. Listeners registered
	 * for it receive every instance of this event.
	 */
	public static final EventType type = EventManagerFactory.get().createEventType(TransactionBeforeCommitEvent.class);
	private final EpiSessionContext session;
	private final Transaction xa;

	/**
	 * The transaction and session are kept by reference and returned unchanged by the getters.
	 */
	public TransactionBeforeCommitEvent(Transaction xa, EpiSessionContext session)
	{
		this.xa= xa;
		this.session= session;
	}
	/**
	 * Get the transaction of this event.
	 * @return the transaction
	 */
	public Transaction getTransaction()
	{
		return xa;
	}
	/**
	 * Get the session context to the transaction.
	 * @return the transaction session
	 */
	public EpiSessionContext getSession()
	{
		return session;
	}
	/**
	 * get this event type
	 * @return TransactionBeforeCommitEvent.type
	 */
	public EventType getEventType()
	{
		return type;
	}
}
