package mellano.epi.security;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The entries in the list of parent groups are references to the
 * previously created GroupToGroup's, so each group exists only once in a cache.
 */

class GroupToGroup {
    /**
     * Keyed by owner name, so recording the same relationship twice stores it once.
     */
    private Hashtable parentGroups = new Hashtable();
    private String name;

/**
 * Constructor
 */
    
 private GroupToGroup(String gName) {
    // Instances come only from createGroupSet, which keeps one per name in the given map.
    name = gName;
 }

/**
 * Locate or create the group records for this relationship.
 * Once there they are tied together by the member group's list of parents.
 *
 * @param ownerName         the group that the member belongs to
 * @param memberName        the group to which we are recording a membership
 * @param tempCache         the map used to cache all the groups, since they can come in 
 *                              any order.
 * 
 * @return false if no owner name was given, true otherwise
 */

 protected static boolean createGroupSet(String ownerName, String memberName, HashMap tempCache) {

    if(tempCache == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "tempCache"));
    }

    if(ownerName == null) {
       return false;
    }

    // Groups may arrive in any order, so either side may already exist or be created here.
    GroupToGroup owner = getGroupFromNamedCache(ownerName, tempCache);
    if(owner == null) {
       owner = new GroupToGroup(ownerName);
       tempCache.put(ownerName, owner);
    }

    GroupToGroup member;
    // With a null member name the owner is still recorded, so a group without members still
    // appears in the cache.
    if(memberName == null) {
       member = null;
    } else {
       member = getGroupFromNamedCache(memberName, tempCache);
       if(member == null) {
          member = new GroupToGroup(memberName);
          tempCache.put(memberName, member);
       }
    }

    if(member != null) {
       // Links point upward from member to owner; the owner keeps no list of its members.
       member.parentGroups.put(ownerName, owner);
    }

    return true;
 }

 private static GroupToGroup getGroupFromNamedCache(String gName, HashMap thisCache) {
    Object foundObj = thisCache.get(gName);
    if(foundObj == null) {
       return null;
    }
    if(foundObj instanceof GroupToGroup) {
       return (GroupToGroup) foundObj;
    }
    
    return null;
 }

/**
 * Return the group name
 */

 public String getName() {
    return name;
 }

/**
 * Checks for the 'equals' of two GroupToGroups names. Since there is only one instance of
 * each name it is merely a check of the names that needs to be made.
 *
 * @param  obj an instance of GroupToGroup to check for having the same name
 *
 * @return boolean true if the names of the two groups are the same
 */
 
 public boolean equals(GroupToGroup obj){
    // This overload is chosen only when the argument's static type is GroupToGroup; otherwise
    // equals(Object) runs.
    if(obj == null) {
       return false;
    }
    if (name == null) { 
    	return false; 
    }
    return name.equals(obj.getName());
 }

/**
 * If o is not a GroupToGroup (or is null), return false.
 * Otherwise the groups are equal if their names are equal.
 */
 public boolean equals(Object o) {

	if (!(o instanceof GroupToGroup) || (o == null))  { return false; };
	
	GroupToGroup groupToGroupObj = (GroupToGroup) o;
	
	if (name.equals(groupToGroupObj.name)) { return true; }
		
	return false;
 }
 
 /**
  * Hashed by name to match equals(Object).
  */
 public int hashCode() {
	 return name.hashCode();
 }

 
/**
 * Recursively checks to see if the passed group is this group or any of its parent groups
 */

 public boolean isMember(GroupToGroup obj) {
    return checkMembership(obj, new HashMap());
 }
 
 private boolean checkMembership(GroupToGroup obj, HashMap checkedGroups) {
    if(obj == null) {
       return false;
    }

    if(checkedGroups == null) {
       return false;
    }

    // Groups already visited stop the walk, so cycles such as A in B and B in A terminate.
    if(checkedGroups.containsKey(getName())) {
       return false;
    }

    if((name != null) && (name.equals(obj.getName()))) {
       return true;
    }

    checkedGroups.put(getName(), this);

    Iterator loop = parentGroups.values().iterator();
    while(loop.hasNext()) {
       Object foundObj = loop.next();
       if(foundObj == null) {
          continue;
       }
       if(!(foundObj instanceof GroupToGroup)) {
          continue;
       }
       if(((GroupToGroup) foundObj).checkMembership(obj, checkedGroups)) {
          return true;
       }
    }

    return false;
 }

 protected void getAllParentGroupsExclusive(HashMap memberHolder) {
    if(memberHolder == null) {
       return;
    }

    Iterator loop = parentGroups.values().iterator();
    while(loop.hasNext()) {
       Object foundObj = loop.next();
       if(foundObj == null) {
          continue;
       }
       if(!(foundObj instanceof GroupToGroup)) {
          continue;
       }
       ((GroupToGroup) foundObj).getAllParentGroupsInclusive(memberHolder);
    }
 }
 
/**
 * Method to get the parent groups of this group via recursion
 */

 protected void getAllParentGroupsInclusive(HashMap memberHolder) {

    if(memberHolder == null) {
       return;
    }

    // Stopping at groups already collected ends recursion on cycles and skips repeated ancestors.
    if(memberHolder.containsKey(getName())) {
       return;
    }

    memberHolder.put(getName(), this);

    Iterator loop = parentGroups.values().iterator();
    while(loop.hasNext()) {
       Object foundObj = loop.next();
       if(foundObj == null) {
          continue;
       }
       if(!(foundObj instanceof GroupToGroup)) {
          continue;
       }
       ((GroupToGroup) foundObj).getAllParentGroupsInclusive(memberHolder);
    }
 }
}
