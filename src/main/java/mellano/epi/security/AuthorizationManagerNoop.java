package mellano.epi.security;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.management.ManagementException;

import java.security.Principal;
import java.util.HashMap;

/**
 * AuthorizationManagerNoop provides default authorization functionality
 * without group data: it only compares names and logs a warning on first use.
 */
public class AuthorizationManagerNoop extends AuthorizationManagerCls implements AuthorizationManager, AuthorizationManagerNoopMBean {
	

	/**
	 * Registers itself as the manager; every query method logs a single warning per instance.
	 */
	public AuthorizationManagerNoop(HashMap initialSettings) throws ManagementException {
		super(initialSettings);
	}

	// -----------------------------------------------------------------------------
	protected AuthorizationManager createAuthManager() throws ManagementException {
	    // Returns itself, so the registered manager is this configured object.
	    return this;	    
	}


	
	// -----------------------------------------------------------------------------
	// AuthorizationManager implementation
	
	public String[] getAllGroupNames(){
		doWarning();
		// The same empty array is returned to every caller; with length 0 it has no contents to
		// change.
		return emptyStringArr;
	}
	
	public String[] getGroupNames(Principal member){
		doWarning();
		return emptyStringArr;
	}
	
	public String[] getGroupNames(String member){
		doWarning();
		return emptyStringArr;
	}
	
	/**
	 * Returns no parent groups.
	 * @param child child group
	 * @return an empty array
	 */
	public String[] getGroupNamesByGroup(Principal child) {
		doWarning();
		return emptyStringArr;
	}
	
	/**
	 * Returns no parent groups.
	 * @param child child group
	 * @return an empty array
	 */
	public String[] getGroupNamesByGroup(String child) {
		doWarning();
		return emptyStringArr;
	}

    /**
      * This method checks if both principals are identical.
      * @param member the entity
      * @param group the group (or user)
      * @return member == group
      */
    public boolean isMember(Principal member, Principal group){
		doWarning();
		// Names are compared exactly and case-sensitively; a null member throws
		// NullPointerException.
		return member.getName().equals(group.getName());
    }

    /**
      * This method checks if both names are identical.
      * @param member the entity
      * @param group the group (or user)
      * @return member == group
      */
    public boolean isMember(Principal member, String group){
		doWarning();
		return member.getName().equals(group);
    }
	
    /**
      * This method checks if both names are identical.
      * @param member the entity
      * @param group the group (or user)
      * @return member == group
      */
    public boolean isMember(String member, String group){
		doWarning();
		// A null member throws NullPointerException.
		return member.equals(group);
    }

    /**
      * This method checks if any group is identical to the member.
      * @param member the entity
      * @param groups list of groups (or users)
      * @return member equals one of the groups
      */
    public boolean isMember(Principal member, String[] groups){
		doWarning();
		return isMemberIntern(member.getName(), groups); 
    }

    /**
      * This method checks if any group is identical to the member.
      * @param member the entity
      * @param groups list of groups (or users)
      * @return member equals one of the groups
      */
    public boolean isMember(Principal member, Principal[] groups){
		doWarning();
		// Copies the names and applies the same exact comparison; a null entry in groups throws
		// NullPointerException.
		String[] groupNames = new String[groups.length];
		for (int i = 0, num = groups.length ; i < num ; i++)
		    groupNames[i] = groups[i].getName();
		return isMemberIntern(member.getName(), groupNames);
    }

	/**
	 * This method checks if any group is identical to the member.
	 * @param member the entity
	 * @param groups list of groups (or users)
	 * @return member equals one of the groups
	 */
	public boolean isMember(String member, String[] groups)  {
		doWarning();
		return isMemberIntern(member, groups);
	}

// -----------------------------------------------------------------------------
	
	private final String[] emptyStringArr = new String[0];

	/**
	 * Per instance, so each registered Noop manager warns once.
	 */
	private boolean didWarning = false;

	/**
	 * Linear scan; an empty list gives false and null entries never match.
	 */
	private boolean isMemberIntern(String principalName, String[] groupNames)  {
		for (int i = 0, num = groupNames.length ; i < num ; i++) {
			if (principalName.equals(groupNames[i]))
				return true;
		}
		return false;
	}

	/**
	 * The flag is set before logging, so even when warnings are disabled no later call tries
	 * again.
	 */
	private void doWarning() {
		if (!didWarning) {
			didWarning = true;
			Log log = LogManagerCls.findLog(AuthorizationManagerNoop.class);
			if (log.canLogWarning())
				log.warning(Msg.def.get( Msg.wrnUsingNoOpAuthCN));
			}
	}
}
