package mellano.epi.security;

import mellano.epi.error.EpiIllegalArgumentException;

import java.security.Principal;
import java.util.HashMap;
import java.util.Set;

/**	This class is used to perform authorizations.
 * It requires an implementation of AuthorizationManagerReader
 * which will feed installation specific membership information
 * into this class for processing. User memberships are
 * cached by the EntityProfileManager to enhance overall performance of short term security
 * requests.
 * <p>
 * CACHE POLICIES: 
 * <br> 
 * User's Cache               -  See EntityProfile / EntityProfileManager 
 * <br>
 * Group's Cache              -  See GroupToGroup / GroupManager
 */


public class ExternalSourceDirectory extends MembershipDirectory implements AuthorizationManager {
 
/**
 * The group cache manager, and the reader which fetches the security
 * information from the data store.
 */
    
    private GroupManager groupCacheMgr = null;
    private AuthorizationManagerReader externalReader;
 
/**
 * Constructor for the ExternalSourceDirectory class.
 */

 public ExternalSourceDirectory(AuthorizationManagerReader sourceReader) {

    if(sourceReader == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "sourceReader"));
    }
 
    // Must be set before GroupManager is created, because its constructor loads the group cache
    // through getExternalReader().
    externalReader = sourceReader;
    groupCacheMgr = new GroupManager(this);    
 }

/**
 * Return the value of externalReader.
 *
 * @return externalReader
 */
 
 protected AuthorizationManagerReader getExternalReader() {
    return externalReader;
 }

/**
 * Get the value of the group cache
 */

 private HashMap getGroupCache() {
    if(groupCacheMgr == null) {
       return null;
    }

    return groupCacheMgr.getGroupCache();
 }

/**
 * Build the member list for a user.
 *
 */
   
 private String[] buildMemberListForUser(String userName) {

    if(externalReader == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expBadDataCN, "externalReader"));
    }

    if(groupCacheMgr == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expBadDataCN, "groupCacheMgr"));
    }

/*  
 * Keep a reference to the current group cache so that we can tell
 * afterwards whether it was replaced while the user was being built.
 */

    HashMap groupCache = getGroupCache();
    // This builder sees only the cache fetched above, even if GroupManager swaps in a new one
    // while the reader runs.
    BuilderUser userMembership = new BuilderUser(userName, groupCache);
    externalReader.loadUserMemberships(userMembership);
    // Identity comparison: GroupManager replaces the whole map on refresh, so a different
    // reference means a refresh happened during loading.
    if((groupCache != getGroupCache()) || 
       (!userMembership.isCacheInSyncWithDataStore())) {
/*
 * The group cache was replaced while the user's data was being built,
 * or it is out of date. In that case recalculate the user's memberships.
 */
       if(!userMembership.isCacheInSyncWithDataStore()) {
          // The cache is refreshed only when a group was missing. A cache swapped in by the timer
          // is already current.
          groupCacheMgr.refreshCache();
       }
       groupCache = getGroupCache();
       userMembership = new BuilderUser(userName, groupCache);
       // The rebuild happens once, and its result is returned even if it is out of sync again.
       externalReader.loadUserMemberships(userMembership);
    }    
    return userMembership.getGroupNames();
 }

/**
 * Utility method to deduce if the passed user belongs to the group passed.
 */

 public boolean isMember(Principal principal, Principal group) {
    if(principal == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "principal"));
    }
    if(group == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "group"));
    }
    return isMember(principal.getName(), group.getName());
 }

 public boolean isMember(Principal principal, String group) {
    if(principal == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "principal"));
    }
    return isMember(principal.getName(), group);
 }
    
 public boolean isMember(String principalName, String group){

    if(groupCacheMgr == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expBadDataCN, "groupCacheMgr"));
    }

    if(principalName == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "principalName"));
    }

    if(group == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "group"));
    }
    
    // A principal always counts as a member of a group with its own name, without any lookup.
    if(principalName.equals(group)) {
       return true;
    }

    return isUserInGroup(principalName, group);
 }

/**
 * Check the group list of a user to see if the user is a member of the group.
 * <p>
 * Nested memberships are also checked here.
 * </p>
 * @param principal The name of the principal to check for group membership
 * @param group The group in which to check for the user
 * @return true if the group is contained in the member list (nested as well)
 */
 private boolean isUserInGroup(String principal, String group) {

    if(group == null) {
/*
       Should not happen, the calling methods already check it.
*/
       return false;
    }
 
    // Goes through getGroupNames, so the list comes from the cached EntityProfile while one exists
    // and is rebuilt only after it expires.
    String[] grps = getGroupNames(principal);
    if(grps == null) {
       return false;
    }
    for(int i=0; i<grps.length; i++) {
       if (group.equals(grps[i])) {
          return true;
       }
    }
    return false;
 }
 
 /**
 * Utility method to deduce if the passed user belongs to ANY of the groups passed.
 */
 
 public boolean isMember(Principal principal, Principal groups[]) {
    if(principal == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "principal"));
    }
    if((groups == null) || (groups.length == 0)) {
       return false; // no groups to check
    }
    for (int i = 0; i < groups.length; i++) {
       // A null element makes the single-group isMember throw EpiIllegalArgumentException.
       if(isMember(principal,groups[i])) {
          return true;
       }
    }
    return false;
 }
 
 public boolean isMember(Principal principal, String groups[]) {
    if(principal == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "principal"));
    }
    if((groups == null) || (groups.length == 0)) {
       return false; // no groups to check
    }
    for (int i = 0; i < groups.length; i++) {
       // A null element makes the single-group isMember throw EpiIllegalArgumentException.
       if(isMember(principal,groups[i])) {
          return true;
       }
    }
    return false;
}

 public boolean isMember(String principalName, String groups[]) {
    if(principalName == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "principalName"));
    }
    if((groups == null) || (groups.length == 0)) {
       return false; // no groups to check
    }
    for (int i = 0; i < groups.length; i++) {
       // A null element makes the single-group isMember throw EpiIllegalArgumentException.
       if(isMember(principalName,groups[i])) {
          return true;
       }
    }
    return false;
 }

/**
 * Get the name of the groups this user belongs to.
 *
 * @param   principal A representation of the user's principal.
 *
 * @return                  The group names of this user.
 */
 
 protected String[] findGroupNames(Principal principal) {
    if(principal == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "principal"));
    }
    return findGroupNames(principal.getName());
 }

/**
 * Build the group list of a user from the external data source.
 * The list is only built for the requested user, rather than for every
 * user up front.
 *
 * @param   principalName     The name of the principal
 *
 * @return                  The group names of this user.
 */
 
 protected String[] findGroupNames(String principalName) {
    if(groupCacheMgr == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expBadDataCN, "groupCacheMgr"));
    }

    if(principalName == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "principalName"));
    }

    // Always reads the data store. Cached lists are served by getGroupNames, which calls this only
    // on a cache miss.
    return buildMemberListForUser(principalName);
 }

/**
  * Return a list of the names of every existing group.
  *
  * @return The list of names of every group in the system.
  */
 
 public String[] getAllGroupNames() {
    if(groupCacheMgr == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expBadDataCN, "groupCacheMgr"));
    }
    return groupCacheMgr.getAllGroupNames();
 }

/**
 * Method to return the list of groups that a group instance belongs to
 */

 public String[] getGroupNamesByGroup(Principal group) {
    if(group == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "group"));
    }
    return getGroupNamesByGroup(group.getName());
 }

 public String[] getGroupNamesByGroup(String group) {
    // A null name makes getGroup throw EpiIllegalArgumentException, and a name not in the group
    // cache throws AuthorizationException below.
    GroupToGroup grp = groupCacheMgr.getGroup(group);
    if(grp == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expNotGroupCN, "group"));
    }
    HashMap groupHolder = new HashMap();
    // Collects ancestors only. For A in B and B in C, asking for A yields B and C, but not A
    // unless a cycle leads back to it.
    grp.getAllParentGroupsExclusive(groupHolder);
    Set keys = groupHolder.keySet();
    return (String[]) keys.toArray(new String[0]);
 }
}
