package mellano.epi.security;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.SharedTimer;

import java.util.HashMap;
import java.util.TimerTask;

/**
 * This class is used to manage group information that is loaded from
 * an external data source, and for membership checks.
 * <p> 
 * The group cache is built from the reader of the ExternalSourceDirectory
 * passed to the constructor, and is rebuilt periodically by the SharedTimer.
 * A rebuilt cache replaces the previous one as a whole.
 */



public class GroupManager extends TimerTask{
    private ExternalSourceDirectory authManager = null;
    private HashMap groupCache = null;
    /**
     * Read only when a GroupManager is constructed, so setTimeToLive does not reschedule existing
     * managers.
     */
    private static long timeToLive = 300000L;     // milliseconds

 protected GroupManager(ExternalSourceDirectory thisMgr) {
    if(thisMgr == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "thisMgr"));
    }

    authManager = thisMgr;
    // Loaded before scheduling, so the cache is filled as soon as the constructor returns.
    refreshCache();

    // The first timed refresh comes after one period, then one every period; by default that is
    // 300,000 ms.
    SharedTimer.schedule(this, timeToLive, timeToLive);
 }

 public static void setTimeToLive(int second) {
    long millSec = 1000L;
    // Widened to long before multiplying. For example, 300 seconds gives 300,000 ms.
    timeToLive = ((long) second) * millSec;
 }

/**
 * Return the group cache
 */

 protected synchronized HashMap getGroupCache() {
    return groupCache;
 }

 protected void refreshCache() {
    BuilderGroup thisBuilder = new BuilderGroup();

    if(authManager == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expBadDataCN, "authManager"));
    }
    AuthorizationManagerReader thisReader = authManager.getExternalReader();
    if(thisReader == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expGetErrorCN, "ExternalReader"));
    }
/*
 * Collect and build up the group cache from the external data source
 */
    thisReader.loadGroupToGroupMemberships(thisBuilder);
    // The new map is built outside the lock and swapped in under it. The field is only assigned
    // here, so a changed reference from getGroupCache marks a refresh.
    synchronized(this) {
       groupCache = thisBuilder.getGroupCache();
    }
 }

/**
 * Return the GroupToGroup instance of the passed name.
 *
 * @param   gName   The name of the GroupToGroup to find
 * @return  If found then the GroupToGroup instance, null otherwise
 */
 
 protected GroupToGroup getGroup(String gName) {
    if(gName == null) {
       throw new EpiIllegalArgumentException(Msg.def.get(Msg.expBadParamCN, "gName"));
    }
    
    HashMap thisCache = getGroupCache();
    if(thisCache == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expGetErrorCN, "GroupCache"));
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
 * Return the names of all groups in the cache.
 */

 public String[] getAllGroupNames() throws AuthorizationException {

    HashMap thisCache = getGroupCache();
    if(thisCache == null) {
       throw new AuthorizationException(Msg.def.get(Msg.expGetErrorCN, "GroupCache"));
    }

    return (String[]) thisCache.keySet().toArray(new String[0]);
 }

/**
 * Rebuild the group cache; fired periodically by the SharedTimer.
 */

 public void run() {
    refreshCache();
 }
}
