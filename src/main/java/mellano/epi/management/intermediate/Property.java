/*
 * Models a property description as an XML element with two attributes, Name and Type, and three
 * optional child elements, Comment, ValidValueList and DefaultValue. All five fields start null.
 * Each setter stores its value and raises the inherited modifyAttributes or modifyElements flag.
 * updateAttributes and updateElements turn the fields into maps of NameValuePair entries.
 * putAttribute and putElement work the other way, routing a named incoming value to the matching
 * setter and returning false for names this class does not own.
 */
package mellano.epi.management.intermediate;

public class Property extends mellano.epi.xml.internal.XmlElementCls {
    
    static final long serialVersionUID = 2385878848344206132L;
    /**
     * Attribute names as constants; updateAttributes and putAttribute repeat the same text as
     * literals, so a rename must change both.
     */
    public static final String NameCN = "Name";
    public static final String TypeCN = "Type";

    // class constructors
    public Property() {
        // 2 and 3 match the two attributes and three child elements declared below.
        super(2,3);
    }

    protected Property(int atrsNum, int elmsNum) {
        // Subclasses pass their own counts, which are added to these; for example, a subclass with
        // one extra attribute and no extra elements reaches the base with (3,3).
        super(atrsNum+2,elmsNum+3);
    }

    // get Grammar
    public mellano.epi.xml.Grammar getGrammar()
        throws mellano.epi.xml.IllegalValueException {
        return EpiApplication_1_0Grammar.create();
    }

    // attributes and elements fill function
    protected java.util.Map updateAttributes()
        throws mellano.epi.xml.IllegalValueException {
        // Starts from the base map so inherited entries are kept; Name and Type are then put
        // unconditionally, so both appear even while still null.
        java.util.Map attList = super.updateAttributes();

        // fill attributes list
        attList.put("Name",
                    (new mellano.epi.xml.NameValuePair("Name", getName())));
        attList.put("Type",
                    (new mellano.epi.xml.NameValuePair("Type", getType())));

        return attList;
    }

    // attribute Put() interface:
    public boolean putAttribute(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {

        // Matching is exact and case-sensitive; value must be non-null because its toString is
        // called, and any unknown name yields false.
        if (name.equals("Name")) {
            setName(value.toString());
            return true;
        } else if (name.equals("Type")) {
            setType(value.toString());
            return true;
        }
        return false;
    }

    protected java.util.Map updateElements()
        throws mellano.epi.xml.IllegalValueException {

        java.util.Map elmMap = super.updateElements();

        // fill elements list
        if (!mellano.epi.xml.internal.datatypes.XmlString.isNull(getComment())) {
            // Child elements, unlike attributes, are added only when set: the two strings are
            // checked with XmlString.isNull and the list with a plain null check.
            elmMap.put("Comment",
                       (new mellano.epi.xml.NameValuePair("Comment",
                                                         mellano.epi.xml.internal.datatypes.XmlString.toObject(getComment()))));
        }
        if (getValidValueList() != null) {
            elmMap.put("ValidValueList",
                       (new mellano.epi.xml.NameValuePair("ValidValueList",
                                                         (java.lang.Object)(getValidValueList()))));
        }
        if (!mellano.epi.xml.internal.datatypes.XmlString.isNull(getDefaultValue())) {
            elmMap.put("DefaultValue",
                       (new mellano.epi.xml.NameValuePair("DefaultValue",
                                                         mellano.epi.xml.internal.datatypes.XmlString.toObject(getDefaultValue()))));
        }

        return elmMap;
    }

    // element Put() interface
    public boolean putElement(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {

        if (name.equals("Comment")) {
            setComment(mellano.epi.xml.internal.datatypes.XmlString.toString(value.toString()));
            return true;
        } else if (name.equals("ValidValueList")) {
            // The cast throws ClassCastException unless the value is already a ValidValueListType.
            setValidValueList((ValidValueListType)(value));
            return true;
        } else if (name.equals("DefaultValue")) {
            setDefaultValue(mellano.epi.xml.internal.datatypes.XmlString.toString(value.toString()));
            return true;
        }
        return false;
    }

    // has Data function
    public boolean hasData() {
        try {
            // True when either map has an entry; any exception while getting them is swallowed and
            // reported as no data.
            if (getElements().size()>0 || getAttributes().size()>0 )
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One empty list typed to Property, built when the class loads; getEmptyTypedList returns this
     * same instance each time, and PropertyListType hands it out while it holds no properties.
     */
    private static final mellano.epi.util.TypedList emptyPropertyListCN = mellano.epi.util.TypedList.getEmptyTypedList(mellano.epi.management.intermediate.Property.class);

    static public mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyPropertyListCN;
    }

    private java.lang.String Name = null;

    public java.lang.String getName() {
        return Name;
    }

    public void setName(java.lang.String _data) {
        Name = _data;
        // Only the attribute setters raise modifyAttributes; the three element setters below raise
        // modifyElements instead.
        modifyAttributes = true;
    }

    private java.lang.String Type = null;

    public java.lang.String getType() {
        return Type;
    }

    public void setType(java.lang.String _data) {
        Type = _data;
        modifyAttributes = true;
    }

    private java.lang.String Comment = null;

    public java.lang.String getComment() {
        return Comment;
    }

    public void setComment(java.lang.String _data) {
        Comment = _data;
        modifyElements = true;
    }

    private mellano.epi.management.intermediate.ValidValueListType ValidValueList = null;

    public mellano.epi.management.intermediate.ValidValueListType getValidValueList() {
        return ValidValueList;
    }

    public void setValidValueList(mellano.epi.management.intermediate.ValidValueListType _data) {
        ValidValueList = _data;
        modifyElements = true;
    }

    private java.lang.String DefaultValue = null;

    public java.lang.String getDefaultValue() {
        return DefaultValue;
    }

    public void setDefaultValue(java.lang.String _data) {
        DefaultValue = _data;
        modifyElements = true;
    }

}
