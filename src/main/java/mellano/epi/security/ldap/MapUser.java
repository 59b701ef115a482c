package mellano.epi.security.ldap;

/**
    Defines the mapping from LDAP entity to a string key.
    The search is assumed to be done in a certain context,
    limiting the scope of the search to specific objects.
    <P>
    Mapping is done on a list of object classes, since a single tree context
    can support multiple group definitions.  For example, each group can be
    defined by a different object class, while the same users can be used in
    multiple groups (so the same context maps several groups).
*/
public class MapUser extends MapEntity {

    /**
     * Static, so it is shared by every MapUser, and setAttrUserId changes it for all of them. A
     * MapManager keeps the value it read when it was built.
     */
    private static String attrUserId = "uid";

    /**
        Creates new User mapping.

        @param objCls  Object Class of a scheme being searched.
    */
    public MapUser (String objCls) {
        super(objCls);
    }

    protected String getIdAttr() {
        return attrUserId;
    }

    /**
        Sets static User ID attribute name.
    */
    public static void setAttrUserId(String attrName) {
        attrUserId = attrName;
    }
}
