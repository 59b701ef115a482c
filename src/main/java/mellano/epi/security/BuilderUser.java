package mellano.epi.security;

import java.util.HashMap;
import java.util.Set;

/**
 * This class is used to build the list of groups a user belongs to.
 * An instance of this class will be passed to an AuthorizationManagerReader
 * object which will then perform the actual loading of the user memberships.
 * <p>
 * It is important to note that the ExternalSourceDirectory will call the reader,
 * and that in turn will load it with installation specific data using the methods
 * defined in this class.
 * If you have any problems accessing the data source where the user memberships reside
 * you will need to report it in the implementation of the reader.
 * <p>
 * A BuilderUser will contain a group membership list for
 * a particular user. That list will contain every Group that the user
 * belongs to directly or indirectly. Maintaining this list allows for quick lookup of
 * any group a user belongs to without having to re-walk the membership tree.
 * <p>
 * NOTE: This class is solely for use with the ExternalSourceDirectory
 * and AuthorizationManagerReader. Users wishing to use this Security
 * Architecture should not create an instance of this class.
 */

public class BuilderUser {
     private String name;
     /**
      * Maps each group name to its GroupToGroup, so a group reached through several paths or
      * several assemble calls is listed once.
      */
     private HashMap userMembership = new HashMap(); 
     /**
      * Kept as passed in, so every lookup sees the group cache the ExternalSourceDirectory held
      * when this builder was made.
      */
     private HashMap groupCache;
     /**
      * Starts true and is only ever set to false, by assemble when a group is missing from the
      * cache.
      */
     private boolean inSyncWithDataStore = true;

/**
 * This should not be called by the user of the Security Architecture.
 * It is called by the ExternalSourceDirectory when building the member list for a user.
 * <p>
 * Constructor for the BuilderUser class.
 * The constructor initializes the user name and the group cache.
 * 
 * @param userName          the name of the user whose memberships will be built.
 * @param tCache            the cache of groups, keyed by group name.
 */
     
 protected BuilderUser(String userName, HashMap tCache) {
    groupCache = tCache;
    name = userName;
 }

/**
 * Return the name of the current user
 *
 * @return the name of the current user
 */
 
 public String getName() {
    return name;
 }

/**
 * Add the named group, and every group it belongs to, to the user's memberships.
 * <p> 
 * If the group name or the group cache is missing, nothing is added.
 * <p> 
 * If the group is not part of the group cache, then one of two things has happened:
 * <br>
 *     (1) The data store has been recently updated and the group cache is out of date.
 * <br>
 *     (2) The group being loaded is in error.
 * <br>
 * In either case, this user is marked as out of sync with the data store so that
 * the ExternalSourceDirectory can refresh the group cache and rebuild the memberships.
 *
 * @return   true if the data was successfully loaded, false otherwise
 */

 public boolean assemble(String gName) {

    // A null name or a missing cache returns false without marking the user out of sync, so no
    // cache refresh is triggered.
    if(gName == null) {
       return false;
    }

    if(groupCache == null) {
       return false;
    }

    GroupToGroup thisGrp = getGroupFromNamedCache(gName, groupCache);
    // A name absent from the cache, or mapped to something other than a GroupToGroup, flags the
    // user for a cache refresh and rebuild.
    if(thisGrp == null) {
       inSyncWithDataStore = false;
       return false;
    }

    // Adds the group and every ancestor. For A in B and B in C, assembling A adds A, B and C.
    thisGrp.getAllParentGroupsInclusive(userMembership);

    return true;
 }
 
 private GroupToGroup getGroupFromNamedCache(String gName, HashMap thisCache) {
    if(gName == null) {
       return null;
    }

    if(thisCache == null) {
       return null;
    }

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
  * Return the list of groups to which this user belongs.
  * <p> 
  * The list of groups may be directly related to this user
  * but this list will also contain indirectly related groups. 
  * In other words, if this user belongs directly to group A, and
  * group A is part of group B, then this list will contain <i>group A and group B</i>.
  * <p> 
  * If no group was assembled, this method will return an empty array.
  *  
  * @return     the list of group names
  *
  * @see        mellano.epi.security.BuilderUser#assemble
  */
 
 public String[] getGroupNames() {
        // The order of the names follows HashMap iteration and is not defined.
        Set keys = userMembership.keySet();
        return (String[]) keys.toArray(new String[0]);
 }

/**
 * Returns a boolean indicating whether or not the current user information
 * is in sync with the data store.
 * <p> 
 * If a group passed to assemble() was not found in the group cache, the
 * group cache is considered out of date and this method returns false.
 * The ExternalSourceDirectory then refreshes the group cache and rebuilds
 * the user's memberships.
 *
 * @return  true if every assembled group was found in the group cache, false otherwise
 */
 public boolean isCacheInSyncWithDataStore() {
    return inSyncWithDataStore;
 }
}
