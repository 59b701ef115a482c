package mellano.epi.security.ldap;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.HashMap;

/**
    Provides container for groups/users mapping Object Classes (LDAP schemes).
*/
public class MapManager {

    private MapUser[] userMaps;
    private MapGroup[] groupMaps;
    private String allGroupSearchFilter, searchBase;
    private String[] userIdAttrs, groupIdAttrs;

    private static final String closePar = ")";
    private static final String compositeOrOpenPar = "(|";

    /**
        Create a MapManager instance.
        @param  uMaps       user mapping definitions
        @param  gMaps       group mapping definitions
        @param  searchBaseContext   the base context for looking up user and group schemes
        @throws EpiIllegalArgumentException missing required parameter.
    */
    public MapManager (MapUser[] uMaps, MapGroup[] gMaps, String searchBaseContext) {
        if (uMaps == null || uMaps.length == 0) {
            throw new EpiIllegalArgumentException(mellano.epi.security.Msg.def.get(mellano.epi.security.Msg.expBadParamCN, "uMaps"));
        }
        // Callers may store either argument array, since it is kept as given and not copied.
        userMaps = uMaps;
        if (gMaps == null || gMaps.length == 0) {
            throw new EpiIllegalArgumentException(mellano.epi.security.Msg.def.get(mellano.epi.security.Msg.expBadParamCN, "gMaps"));
        }
        if (searchBaseContext == null) {
            throw new EpiIllegalArgumentException(mellano.epi.security.Msg.def.get(mellano.epi.security.Msg.expBadParamCN, "searchBaseContext"));
        }
        groupMaps = gMaps;
        searchBase = searchBaseContext;
        // Runs last, after all fields are set, because it reads both map arrays. Its results are
        // cached, so static id attribute names changed later are not seen here.
        initialize();
    }

    private void initialize() {
        // With one scheme, the filter is that scheme's filter unwrapped. With several, the filters
        // are joined into one OR filter, e.g. two schemes give "(|" + f1 + f2 + ")".
        if (groupMaps.length == 1) { // most common case: group = 1 scheme:
            allGroupSearchFilter = groupMaps[0].getObjectClassSearchFilter();
            groupIdAttrs = new String[] {groupMaps[0].getIdAttr()};
        }
         else {  // for a list length = n: somewhat longer loop, since n is small:
            // The map acts as a set: schemes sharing an id attribute give one entry. The array
            // order follows HashMap iteration, not the order of groupMaps.
            HashMap uniqueIds = new HashMap();
            StringBuffer thisBuff = new StringBuffer(compositeOrOpenPar);
            for (int i=0; i<groupMaps.length; i++) {
                thisBuff.append(groupMaps[i].getObjectClassSearchFilter());
                String attrName = groupMaps[i].getIdAttr();
                uniqueIds.put(attrName, attrName);
            }
            thisBuff.append(closePar);
            allGroupSearchFilter = thisBuff.toString();
            groupIdAttrs = (String[]) uniqueIds.values().toArray(new String[0]);
        }
        // create similar set of unique keys for users:
        HashMap uniqueIds = new HashMap();
        for (int i=0; i<userMaps.length;  i++) {
            String attrName = userMaps[i].getIdAttr();
            uniqueIds.put(attrName, attrName);
        }
        userIdAttrs = (String[]) uniqueIds.values().toArray(new String[0]);
    }
    /**
        Gets LDAP search Base Context.
    */
    public String getSearchBase() {
        return searchBase;
    }

    /**
        Gets a list of attributes that are used for identification of Users.
    */
    public String[] getUserIdAttrs() {
        // Returns the internal array itself, so changing its elements changes this manager.
        return userIdAttrs;
    }

    /**
        Gets a list of attributes that are used for identification of Groups.
    */
    public String[] getGroupIdAttrs() {
        return groupIdAttrs;
    }

    /**
        Gets a search filter that will look up any Group element,
        regardless of the specific object class of the Group object.
    */
    public String getAllGroupSearchFilter() {
        return allGroupSearchFilter;
    }

    /**
        Constructs search criteria for finding a given user.
        @param      id              user id
    */
    public String getEntitySearchFilter(String id) {
        StringBuffer thisBuff = null;
        // Only null is rejected; an empty id still builds a filter.
        if (id == null) {
            throw new EpiIllegalArgumentException(mellano.epi.security.Msg.def.get(mellano.epi.security.Msg.expBadParamCN, "id"));
        }
        if (userMaps.length == 1) { // most common case: list = 1 argument:
            thisBuff = new StringBuffer();
            userMaps[0].getEntitySearchFilter(id, thisBuff);
        }
         else {  // for a list length = n: somewhat longer loop, since n is small:
            // Each user map appends its own filter to the shared buffer. The outer "(|" ... ")"
            // makes any one scheme's match enough.
            thisBuff = new StringBuffer(compositeOrOpenPar);
            for (int i=0; i<userMaps.length; i++) {
                userMaps[i].getEntitySearchFilter(id, thisBuff);
            }
            thisBuff.append(closePar);
        }
        return thisBuff.toString();
    }

    /**
        Constructs composite search criteria for finding presence of a given
        user in member attribute of a group.
        @param      id              user id
    */
    public String getStaticMemberSearchFilter(String id) {
        StringBuffer thisBuff = null;
        if (id == null) {
            throw new EpiIllegalArgumentException(mellano.epi.security.Msg.def.get(mellano.epi.security.Msg.expBadParamCN, "id"));
        }
        if (groupMaps.length == 1) { // most common case: list = 1 argument:
            thisBuff = new StringBuffer();
            groupMaps[0].getMemberSearchFilter(id, thisBuff);
        }
         else {  // for a list length = n: somewhat longer loop, since n is small:
            // Same OR wrapping as for users, so membership in any group scheme matches.
            thisBuff = new StringBuffer(compositeOrOpenPar);
            for (int i=0; i<groupMaps.length; i++) {
                groupMaps[i].getMemberSearchFilter(id, thisBuff);
            }
            thisBuff.append(closePar);
        }
        return thisBuff.toString();
    }

}
