/*
 * Groups PropertyValue items under three identifying attributes, DeploymentName, NodeName and
 * AppServerName, as one XML element. The attributes are plain strings whose setters raise
 * modifyAttributes. The items sit in a TypedList that stays null until first needed; its add,
 * remove and set methods raise modifyElements. updateAttributes and updateElements build the
 * outgoing maps. putAttribute and putElement take incoming named values, and each parsed
 * PropertyValue is appended through addPropertyValue.
 */
package mellano.epi.management.intermediate;

public class PropertyValueListType extends mellano.epi.xml.internal.XmlElementCls {
    
    static final long serialVersionUID = 4391667198532702561L;
    /**
     * Fully qualified name of PropertyValue, the only item type the list takes.
     */
    public static final String atch__PropertyValue__ElementType = "mellano.epi.management.intermediate.PropertyValue";
    /**
     * Attribute names; the same text appears as literals in updateAttributes and putAttribute, so
     * they must change together.
     */
    public static final String DeploymentNameCN = "DeploymentName";
    public static final String NodeNameCN = "NodeName";
    public static final String AppServerNameCN = "AppServerName";

    // class constructors
    public PropertyValueListType() {
        // 3 and 1 match the three attributes and the single repeating PropertyValue element.
        super(3,1);
    }

    protected PropertyValueListType(int atrsNum, int elmsNum) {
        super(atrsNum+3,elmsNum+1);
    }


    // get Grammar
    public mellano.epi.xml.Grammar getGrammar()
        throws mellano.epi.xml.IllegalValueException {
        return EpiApplication_1_0Grammar.create();
    }

    // attributes and elements fill function
    protected java.util.Map updateAttributes()
        throws mellano.epi.xml.IllegalValueException {
        // All three attributes are put on every call, null or not, after whatever the base
        // supplies.
        java.util.Map attList = super.updateAttributes();

        // fill attributes list
        attList.put("DeploymentName",
                    (new mellano.epi.xml.NameValuePair("DeploymentName",
                                                      getDeploymentName())));
        attList.put("NodeName",
                    (new mellano.epi.xml.NameValuePair("NodeName",
                                                      getNodeName())));
        attList.put("AppServerName",
                    (new mellano.epi.xml.NameValuePair("AppServerName",
                                                      getAppServerName())));

        return attList;
    }

    // attribute Put() interface:
    public boolean putAttribute(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {

        // Exact, case-sensitive match; value must be non-null because its toString is used, and an
        // unmatched name returns false.
        if (name.equals("DeploymentName")) {
            setDeploymentName(value.toString());
            return true;
        } else if (name.equals("NodeName")) {
            setNodeName(value.toString());
            return true;
        } else if (name.equals("AppServerName")) {
            setAppServerName(value.toString());
            return true;
        }
        return false;
    }

    protected java.util.Map updateElements()
        throws mellano.epi.xml.IllegalValueException {

        java.util.Map elmMap = super.updateElements();

        // fill elements list
        if (getPropertyValue().size()>0) {
            // The list is added as one entry only when it holds items, so an emptied list writes
            // no PropertyValue entry.
            elmMap.put("PropertyValue",
                       (new mellano.epi.xml.NameValuePair("PropertyValue",
                                                         (java.lang.Object)(getPropertyValue()))));
        }

        return elmMap;
    }

    // element Put() interface
    public boolean putElement(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {

        if (name.equals("PropertyValue")) {
            // The cast throws ClassCastException for anything but a PropertyValue; true is
            // returned once the name matches, whatever addPropertyValue returns.
            addPropertyValue((mellano.epi.management.intermediate.PropertyValue)(value));
            return true;
        }
        return false;
    }

    // has Data function
    public boolean hasData() {
        try {
            if (getElements().size()>0 || getAttributes().size()>0 )
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }


    private static final mellano.epi.util.TypedList emptyPropertyValueListTypeListCN = mellano.epi.util.TypedList.getEmptyTypedList(mellano.epi.management.intermediate.PropertyValueListType.class);

    static public mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyPropertyValueListTypeListCN;
    }

    private java.lang.String DeploymentName = null;

    public java.lang.String getDeploymentName() {
        return DeploymentName;
    }

    public void setDeploymentName(java.lang.String _data) {
        DeploymentName = _data;
        modifyAttributes = true;
    }

    private java.lang.String NodeName = null;

    public java.lang.String getNodeName() {
        return NodeName;
    }

    public void setNodeName(java.lang.String _data) {
        NodeName = _data;
        modifyAttributes = true;
    }

    private java.lang.String AppServerName = null;

    public java.lang.String getAppServerName() {
        return AppServerName;
    }

    public void setAppServerName(java.lang.String _data) {
        AppServerName = _data;
        modifyAttributes = true;
    }

    /**
     * Null until the first add or non-empty set; after the last item is removed it stays an empty
     * list, which getPropertyValue then returns instead of the shared one.
     */
    private mellano.epi.util.TypedList propertyValue = null;

    /**
     * implementation for mellano.epi.management.intermediate.PropertyValueListType
     *  Collection methods
     */
    public mellano.epi.util.TypedCollection getPropertyValue() {
        if (propertyValue == null) {
            // While nothing is stored, every caller gets the same shared empty list from
            // PropertyValue.
            return mellano.epi.management.intermediate.PropertyValue.getEmptyTypedList();
        }
        return propertyValue;
    }

    public void setPropertyValue(mellano.epi.util.TypedCollection _col) {
        // Null or empty input discards the list; for example, passing an empty collection after
        // three adds leaves propertyValue null and getPropertyValue returning the shared empty
        // list.
        if (_col == null || _col.isEmpty()) {
            propertyValue = null;
        } else if (_col != propertyValue) {
            if (propertyValue == null) {
                propertyValue = new mellano.epi.util.TypedList(mellano.epi.management.intermediate.PropertyValue.class, _col.size());
            } else {
                propertyValue.clear();
            }
            propertyValue.addAll(_col);
        }
        // Raised on every call, including clearing and passing the stored list back in.
        modifyElements = true;
    }


    public boolean addPropertyValue(mellano.epi.management.intermediate.PropertyValue _item) {
        // Null items are rejected and the flag is left alone.
        if (_item == null) {
            return false;
        }
        if (propertyValue == null) {
            propertyValue = new mellano.epi.util.TypedList(mellano.epi.management.intermediate.PropertyValue.class, 1);
        }
        if (propertyValue.add(_item)) {
            modifyElements = true;
            return true;
        }
        return false;
    }


    public boolean removePropertyValue(mellano.epi.management.intermediate.PropertyValue _item) {
        if (propertyValue != null) {
            // The flag is raised only on an actual removal; a list never created, or an absent
            // item, gives false.
            if (propertyValue.remove(_item)) {
                modifyElements = true;
                return true;
            }
        }
        return false;
    }

}
