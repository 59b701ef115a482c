package mellano.epi.security;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TimeManagerFactory;

import java.util.TimerTask;

/**
 * This class is used as a caching mechanism for entities'
 * previous authorizations.
 * <p>
 * Each time the group names of a principal are looked up, an instance of this class 
 * is created and that information is cached.
 * <p> 
 * Every lookup is first checked against the cached
 * information. If found within the cache, the cached group names
 * are returned without going back to the data store.
 * <p> 
 * If the cached information is older than the Time To Live (TTL) value of 
 * the client application, then that set of security information is 
 * discarded and new information is rebuilt on the next request.
 * <p> 
 * The time to live or TTL is the time to allow a cached
 * entity profile to remain active before it is invalidated. 
 * During this time the information for that principal will not be
 * refreshed from the data store. By default it is 
 * 300 seconds (300,000 milliseconds).
 */

class EntityProfile extends TimerTask {
    private String principalName;
    private String[] groupNames;
    private long startTime;
    private long timeToLive;
    
/**
 * Constructor for the EntityProfile class.
 * <p> 
 * The new profile is stored in the cache right away.
 * 
 * @param pName     The name of the principal
 * @param gNames    The group names to which the principal belongs
 */

 public EntityProfile(String pName, String[] gNames) {
    if(pName == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "pName"));
    }

    // The start time is taken here, at construction, and sets the expiry time together with the
    // time to live.
    setStartTime();
    principalName = pName;
    groupNames = gNames;
    // The time to live is copied now, so a later EntityProfileManager.setTimeToLive only affects
    // profiles created afterwards.
    timeToLive = EntityProfileManager.getTimeToLive();
    // Registering in the cache is part of construction. If a profile for this name is already
    // cached, this one is neither stored nor scheduled to expire.
    cache();
 }
 
/**
 * Find the cached information for the requested 
 * Principal and return it to the user.
 * <p> 
 * If no information is found for the user null is returned.
 *
 * @return The found cached information or null if not found.
 */
 
 public static EntityProfile getSecurityProfile(String pName) {
    if(pName == null) {
       return null;
    }
    
    EntityProfileManager cacheManager = EntityProfileManager.instance();
    if(cacheManager == null) {
       return null;
    }
    
    return cacheManager.getSecurityProfile(pName);
 }
 
 protected void cache() {
    EntityProfileManager cacheMgr = EntityProfileManager.instance();
    if(cacheMgr == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expGetErrorCN, "EntityProfileManager"));
    }
    cacheMgr.cache(this);
 }

/**
 * Get the time to live of this profile
 *
 * @return  the value of the timeToLive in milliseconds
 */

 public long getTimeToLive() {
    return timeToLive;
 }

/**
 * Get the name of the principal
 *
 * @return  the value of the principal name
 */
 
 public String getPrincipalName() {
    return principalName;
 }
 
/**
 * Get the group names of the principal
 *
 * @return  a String[] containing the group names
 */
 
 public String[] getGroupNames() {
    return groupNames;
 }

/**
 * Get the absolute time in milliseconds of when this instance will
 * become stale.
 *
 * @return  the absolute time in milliseconds.
 */

 public long getExpireTime(){
    // Example: started at 1,000 ms with a 300,000 ms time to live, it is stale from 301,000 ms.
    return startTime + getTimeToLive();
 }

 private void setStartTime() {
    startTime = TimeManagerFactory.get().getCurrentTimeMillis();
 }

/**
 * Determine if the passed profile was started after the "this" object.
 *
 * @return  true if "this" was started earlier, false otherwise
 */
 
 public boolean isEarlier(EntityProfile thisProfile) {
    if(thisProfile == null) {
       // A missing profile counts as later, so this one is reported earlier. Equal start times
       // give false.
       return true;
    }
    
    return startTime < thisProfile.startTime;
 }

/**
 * Method fired by the SharedTimer, to purge this entity from the cache
 */

 public void run() {
    // Scheduled by EntityProfileManager to fire once this profile's time to live has passed.
    purge();
 }

/**
 * Remove this profile from the cache.
 */
 
 public void purge() {
    EntityProfileManager cacheManager = EntityProfileManager.instance();
    if(cacheManager != null) {
       // Removes by principal name, so whatever profile is cached under this name at that moment
       // is removed.
       cacheManager.purgeFromCache(principalName);
    }
 }
}
