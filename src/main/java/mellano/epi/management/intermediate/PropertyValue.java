/*
 * Models one property value as an XML element whose single attribute, PropertyName, names the
 * property and whose optional child elements Comment and Value carry text. Setters store the field
 * and raise modifyAttributes or modifyElements. updateAttributes and updateElements turn the
 * fields into NameValuePair maps. putAttribute and putElement route incoming named values back to
 * the setters and return false for any name not handled here.
 */
package mellano.epi.management.intermediate;

public class PropertyValue extends mellano.epi.xml.internal.XmlElementCls {
    
    static final long serialVersionUID = -3208685482228966231L;
    public static final String PropertyNameCN = "PropertyName";

    // class constructors
    public PropertyValue() {
        // 1 and 2 match PropertyName and the two child elements Comment and Value.
        super(1,2);
    }

    protected PropertyValue(int atrsNum, int elmsNum) {
        super(atrsNum+1,elmsNum+2);
    }

    // get Grammar
    public mellano.epi.xml.Grammar getGrammar()
        throws mellano.epi.xml.IllegalValueException {
        return EpiApplication_1_0Grammar.create();
    }

    // attributes and elements fill function
    protected java.util.Map updateAttributes()
        throws mellano.epi.xml.IllegalValueException {
        // PropertyName is put even while null, so the map always has this entry in addition to the
        // base's.
        java.util.Map attList = super.updateAttributes();

        // fill attributes list
        attList.put("PropertyName",
                    (new mellano.epi.xml.NameValuePair("PropertyName",
                                                      getPropertyName())));

        return attList;
    }

    // attribute Put() interface:
    public boolean putAttribute(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {

        // value must be non-null, since its toString is called; other names return false.
        if (name.equals("PropertyName")) {
            setPropertyName(value.toString());
            return true;
        }
        return false;
    }

    protected java.util.Map updateElements()
        throws mellano.epi.xml.IllegalValueException {

        java.util.Map elmMap = super.updateElements();

        // fill elements list
        if (!mellano.epi.xml.internal.datatypes.XmlString.isNull(getComment())) {
            // Comment and Value are each added only when XmlString.isNull reports the string as
            // set; unset ones write no entry.
            elmMap.put("Comment",
                       (new mellano.epi.xml.NameValuePair("Comment",
                                                         mellano.epi.xml.internal.datatypes.XmlString.toObject(getComment()))));
        }
        if (!mellano.epi.xml.internal.datatypes.XmlString.isNull(getValue())) {
            elmMap.put("Value",
                       (new mellano.epi.xml.NameValuePair("Value",
                                                         mellano.epi.xml.internal.datatypes.XmlString.toObject(getValue()))));
        }

        return elmMap;
    }

    // element Put() interface
    public boolean putElement(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {

        if (name.equals("Comment")) {
            // Incoming text passes through XmlString.toString before it is stored, while
            // updateElements wraps stored text with XmlString.toObject.
            setComment(mellano.epi.xml.internal.datatypes.XmlString.toString(value.toString()));
            return true;
        } else if (name.equals("Value")) {
            setValue(mellano.epi.xml.internal.datatypes.XmlString.toString(value.toString()));
            return true;
        }
        return false;
    }

    // has Data function
    public boolean hasData() {
        try {
            // True if either map has an entry; any exception counts as no data.
            if (getElements().size()>0 || getAttributes().size()>0 )
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static final mellano.epi.util.TypedList emptyPropertyValueListCN = mellano.epi.util.TypedList.getEmptyTypedList(mellano.epi.management.intermediate.PropertyValue.class);

    static public mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyPropertyValueListCN;
    }

    /**
     * Starts null; setPropertyName raises modifyAttributes, while setComment and setValue raise
     * modifyElements.
     */
    private java.lang.String PropertyName = null;

    public java.lang.String getPropertyName() {
        return PropertyName;
    }

    public void setPropertyName(java.lang.String _data) {
        PropertyName = _data;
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

    private java.lang.String Value = null;

    public java.lang.String getValue() {
        return Value;
    }

    public void setValue(java.lang.String _data) {
        Value = _data;
        modifyElements = true;
    }

}
