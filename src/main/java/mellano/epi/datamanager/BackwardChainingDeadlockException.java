/*
 * Signals a deadlock hit while chaining backward to obtain an object, tags each instance with a
 * process-wide sequence number, and exposes a message that puts that number before the base text.
 */
package mellano.epi.datamanager;

import mellano.epi.error.ContractException;
import mellano.epi.error.LoggedException;

public class BackwardChainingDeadlockException extends ContractException
{
	static final long serialVersionUID = 1L;


	/**
	 * generateCaseId advances this under the class lock, so concurrent constructions each get a
	 * distinct id, counting up from 0.
	 */
	static int       currentDeadlockId  = 0;
	private final int deadlockId        = generateCaseId();
	/**
	 * Field initializers run after the superclass constructor returns, so super.getMessage() here
	 * already holds the message passed to super.
	 */
	private final String submsg         = LoggedException.appendApmVersion(Msg.def.get(Msg.warningDeadlockEntryCN, String.valueOf(deadlockId)) + super.getMessage());

	public BackwardChainingDeadlockException(String callerId, String objId, int timeout) 
	{
		super(Msg.def.get(Msg.expObtainDeadlockCN, callerId, objId, String.valueOf(timeout)));
	}

	public BackwardChainingDeadlockException(String msg)
	{
		super(msg);
	}
	public BackwardChainingDeadlockException(String msg, Throwable cause)
	{
		super(msg, cause);	
	}

	private static synchronized int generateCaseId()
	{
		return currentDeadlockId++;
	}

	public int getDeadlockId()
	{
		return deadlockId;
	}
	
	public String toString()
	{
		return getMessage();
	}
	
	public String getMessage()
	{
		
		// submsg is still null if getMessage is called while the superclass constructor runs,
		// before field initializers have assigned it.
		if (submsg == null)
		{	
			return super.getMessage();
		}
		return submsg;
	}
}
