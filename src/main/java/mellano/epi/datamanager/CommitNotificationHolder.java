/*
 * Collects the modified and deleted objects for one commit notification. The no-argument
 * constructor creates both lists at once, while the id constructor leaves them null until init
 * runs. The counters and clear accept null lists, but isEmpty does not.
 */
package mellano.epi.datamanager;

import java.util.ArrayList;
import java.util.List;

public class CommitNotificationHolder
{
	public final String notificationId;
	
	List modifiedObjs = null;
	List deletedObjs = null;
	
	public CommitNotificationHolder()
	{
		notificationId = null;
		modifiedObjs = new ArrayList();
		deletedObjs = new ArrayList();
	}
	
	public CommitNotificationHolder(String id)
	{
		notificationId = id;
	}
	
	public int getModificationCounter()
	{
		if (modifiedObjs == null){
		 return 0;
		}
		return modifiedObjs.size();
	}
	
	public int getDeletionCounter()
	{
		if (deletedObjs == null){
		 return 0;
		}
		return deletedObjs.size();
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers show up in this holder.
	 */
	public List getModifiedObjects()
	{
		return modifiedObjs;
	}
	
	public List getRemovedObjects()
	{
		return deletedObjs;
	}
	
	public boolean isEmpty()
	{
		return deletedObjs.isEmpty() && modifiedObjs.isEmpty();
	}
	
	void clear()
	{
		if (modifiedObjs != null)
			modifiedObjs.clear();
		if (deletedObjs != null)
			deletedObjs.clear();
	}
	
	public void init(){
		if (modifiedObjs == null){
			modifiedObjs = new ArrayList();
		}
		if (deletedObjs == null){
			deletedObjs = new ArrayList();
		}
	}
}
