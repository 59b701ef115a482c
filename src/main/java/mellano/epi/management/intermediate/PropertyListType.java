/*
 * Holds a repeating Property child element for a list element that has no attributes of its own.
 * The items live in a TypedList created on first use. addProperty, removeProperty and setProperty
 * change the list and raise modifyElements, and getProperty returns it, or a shared empty list
 * while it is null. updateElements exposes the whole collection under the one name Property, and
 * putElement feeds parsed Property values back one at a time through addProperty.
 */
package mellano.epi.management.intermediate;

public class PropertyListType extends mellano.epi.xml.internal.XmlElementCls {
    
    static final long serialVersionUID = 8090570685920704867L;
    /**
     * Fully qualified name of Property, the only item type this list takes.
     */
    public static final String atch__Property__ElementType = "mellano.epi.management.intermediate.Property";

    // class constructors
    public PropertyListType() {
        super(0,1);
    }

    protected PropertyListType(int atrsNum, int elmsNum) {
        super(atrsNum+0,elmsNum+1);
    }


    // get Grammar
    public mellano.epi.xml.Grammar getGrammar()
        throws mellano.epi.xml.IllegalValueException {
        return EpiApplication_1_0Grammar.create();
    }

    // attributes and elements fill function
    protected java.util.Map updateAttributes()
        throws mellano.epi.xml.IllegalValueException {
        java.util.Map attList = super.updateAttributes();

        return attList;
    }

    // attribute Put() interface:
    public boolean putAttribute(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {

        return false;
    }

    protected java.util.Map updateElements()
        throws mellano.epi.xml.IllegalValueException {

        java.util.Map elmMap = super.updateElements();

        // fill elements list
        if (getProperty().size()>0) {
            // The whole collection goes in as one entry, and only when it has items, so an emptied
            // list writes nothing.
            elmMap.put("Property",
                       (new mellano.epi.xml.NameValuePair("Property",
                                                         (java.lang.Object)(getProperty()))));
        }

        return elmMap;
    }

    // element Put() interface
    public boolean putElement(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {

        if (name.equals("Property")) {
            // Each parsed Property is appended; true is returned once the name matches, whatever
            // addProperty reports.
            addProperty((mellano.epi.management.intermediate.Property)(value));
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

    private static final mellano.epi.util.TypedList emptyPropertyListTypeListCN = mellano.epi.util.TypedList.getEmptyTypedList(mellano.epi.management.intermediate.PropertyListType.class);

    static public mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyPropertyListTypeListCN;
    }

    /**
     * Null until the first add or non-empty set; removing the last item leaves an empty list
     * rather than null.
     */
    private mellano.epi.util.TypedList property = null;

    /**
     * implementation for mellano.epi.management.intermediate.PropertyListType
     *  Collection methods
     */
    public mellano.epi.util.TypedCollection getProperty() {
        if (property == null) {
            // While nothing is stored, callers get Property's shared empty list, not a new one.
            return mellano.epi.management.intermediate.Property.getEmptyTypedList();
        }
        return property;
    }

    public void setProperty(mellano.epi.util.TypedCollection _col) {
        // A null or empty argument drops the list, so getProperty falls back to the shared empty
        // list.
        if (_col == null || _col.isEmpty()) {
            property = null;
        } else if (_col != property) {
            if (property == null) {
                property = new mellano.epi.util.TypedList(mellano.epi.management.intermediate.Property.class, _col.size());
            } else {
                property.clear();
            }
            property.addAll(_col);
        }
        // Raised on every call, including clearing and passing the stored list back in.
        modifyElements = true;
    }


    public boolean addProperty(mellano.epi.management.intermediate.Property _item) {
        // Null items are refused without touching modifyElements.
        if (_item == null) {
            return false;
        }
        if (property == null) {
            property = new mellano.epi.util.TypedList(mellano.epi.management.intermediate.Property.class, 1);
        }
        if (property.add(_item)) {
            modifyElements = true;
            return true;
        }
        return false;
    }


    public boolean removeProperty(mellano.epi.management.intermediate.Property _item) {
        if (property != null) {
            // The flag is raised only when an item was actually removed; a list never created
            // gives false.
            if (property.remove(_item)) {
                modifyElements = true;
                return true;
            }
        }
        return false;
    }

}
