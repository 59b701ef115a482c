package mellano.epi.security.ldap;

import mellano.epi.error.EpiIllegalArgumentException;

/**
    Defines the mapping from a composite LDAP group to a string key.
    The search is assumed to be done in a certain context,
    limiting the scope of the search to specific objects.
    <P>
    Mapping is done on a list of object classes, since a single tree context
    can support multiple group definitions.  For example, each group can be
    defined by a different object class, while the same users can be used in
    multiple groups (so the same context maps several groups).
*/
public class MapGroup extends MapEntity {
    private String memberAttr, memberSearchPrefix;
    /**
     * Static, so it is shared by every MapGroup; setAttrGroupId changes it for all of them. A
     * MapManager reads it only when it is built, so a later change does not reach existing
     * managers.
     */
    private static String attrGroupId = "cn";

    /**
        Creates new Group mapping.

        @param objCls  Object Class name: identifies a scheme of group search.
        @param attrMem Attribute name which identifies members
    */
    public MapGroup (String objCls, String attrMem) {
        super(objCls);
        if (attrMem == null) {
            throw new EpiIllegalArgumentException(mellano.epi.security.Msg.def.get(mellano.epi.security.Msg.expBadParamCN, "attrMem"));
        }
        memberAttr = attrMem;
        // Built once from the member attribute so that each member filter reuses it instead of
        // rebuilding it per search.
        memberSearchPrefix = getAndSearchPrefix(memberAttr);
    }

    /**
        Constructs composite search criteria for finding presence of a given
        entity in members attribute..
        @param      id              entity id
        @param      thisBuf         buffered sandbox for building the result filter.
    */
    public void getMemberSearchFilter(String id, StringBuffer thisBuf) {
        // Appends to thisBuf rather than returning a string, so MapManager can chain several
        // groups into one buffer.
        getSearchFilter(escapeFilterValue(id), thisBuf, memberSearchPrefix);
    }

    protected String getIdAttr() {
        return attrGroupId;
    }


    /**
        Sets static Group ID attribute name.
    */
    public static void setAttrGroupId(String attrName) {
        attrGroupId = attrName;
    }
}
