/*
 * Collects group-to-group pairs into its own map through GroupToGroup.createGroupSet and passes on
 * that call's boolean result. getGroupCache returns the same map, not a copy.
 */
package mellano.epi.security;

import java.util.HashMap;

public class BuilderGroup {
    private HashMap groupCache = new HashMap(); // Main cache data structure
    
    protected BuilderGroup(){
    }
    
    public boolean assemble(String ownerGroup, String memberGroup) {
    	return GroupToGroup.createGroupSet(ownerGroup, memberGroup, groupCache);
    }

    protected HashMap getGroupCache() {
    	return groupCache;
    }
}
