/*
 * Builds a warning that names an object, a session and the ids of the deadlock exceptions gathered
 * for it; getWarning renders the warning with its stack trace as text.
 */
package mellano.epi.datamanager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class BackwardChainingDeadlockWarning extends Throwable
{
	static final long serialVersionUID = 1L;
	private String msg;

	public BackwardChainingDeadlockWarning(List deadlocks, String sessionId, String objId)
	{		
		StringBuffer buf = new StringBuffer();
		for (int i = 0, n = deadlocks.size(); i < n; ++i)
		{			
			// Every list element must be a BackwardChainingDeadlockException, or this cast throws
			// ClassCastException; each id goes on its own tab-indented line.
			BackwardChainingDeadlockException bcd = (BackwardChainingDeadlockException) deadlocks.get(i);			
			buf.append("\n\t").append(Msg.def.get(Msg.warningDeadlockEntryCN, String.valueOf(bcd.getDeadlockId())));
		}
		msg = Msg.def.get(Msg.warningDeadlockCN, objId, sessionId, buf.toString());
	}

	public String toString()
	{
		return getMessage();
	}
	
	public String getMessage()
	{
		return msg;
	}
	
	public String getWarning()
	{
		StringWriter sw = new StringWriter();
		PrintWriter  pw = new PrintWriter(sw);
		this.printStackTrace(pw);		
		return sw.toString();
	}
}
