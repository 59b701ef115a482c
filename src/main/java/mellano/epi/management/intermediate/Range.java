/*
 * Models a range as an XML element with no attributes and two optional text child elements, Min
 * and Max. setMin and setMax store the strings and raise modifyElements. updateElements writes
 * each bound only when XmlString.isNull reports it set, and putElement reads them back through
 * XmlString.toString. Nothing here parses the bounds as numbers or compares them, so any text is
 * kept as given.
 */
package mellano.epi.management.intermediate;

public class Range extends mellano.epi.xml.internal.XmlElementCls {
    static final long serialVersionUID = -830844900908894031L;

    // class constructors
    public Range() {
        // 0 attributes and 2 elements, for Min and Max.
        super(0,2);
    }

    protected Range(int atrsNum, int elmsNum) {
        super(atrsNum+0,elmsNum+2);
    }

    // get Grammar
    public mellano.epi.xml.Grammar getGrammar()
        throws mellano.epi.xml.IllegalValueException {
        return EpiApplication_1_0Grammar.create();
    }

    // attributes and elements fill function
    protected java.util.Map updateAttributes()
        throws mellano.epi.xml.IllegalValueException {
        // With no attributes of its own, only what the base supplies is returned.
        return super.updateAttributes();
    }

    // attribute Put() interface:
    public boolean putAttribute(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {

        // Every attribute name is refused, since this element declares none.
        return false;
    }

    protected java.util.Map updateElements()
        throws mellano.epi.xml.IllegalValueException {

        java.util.Map elmMap = super.updateElements();

        // fill elements list
        if (!mellano.epi.xml.internal.datatypes.XmlString.isNull(getMin())) {
            // Each bound is independent: with only Min set, one entry is written, and with neither
            // set only the base's entries remain.
            elmMap.put("Min",
                       (new mellano.epi.xml.NameValuePair("Min",
                                                         mellano.epi.xml.internal.datatypes.XmlString.toObject(getMin()))));
        }
        if (!mellano.epi.xml.internal.datatypes.XmlString.isNull(getMax())) {
            elmMap.put("Max",
                       (new mellano.epi.xml.NameValuePair("Max",
                                                         mellano.epi.xml.internal.datatypes.XmlString.toObject(getMax()))));
        }

        return elmMap;
    }

    // element Put() interface
    public boolean putElement(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {

        // value must be non-null because its toString is called; names other than Min and Max
        // return false.
        if (name.equals("Min")) {
            setMin(mellano.epi.xml.internal.datatypes.XmlString.toString(value.toString()));
            return true;
        } else if (name.equals("Max")) {
            setMax(mellano.epi.xml.internal.datatypes.XmlString.toString(value.toString()));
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

    private static final mellano.epi.util.TypedList emptyRangeListCN = mellano.epi.util.TypedList.getEmptyTypedList(mellano.epi.management.intermediate.Range.class);

    static public mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyRangeListCN;
    }

    /**
     * Both bounds start null and are held as text.
     */
    private java.lang.String Min = null;

    public java.lang.String getMin() {
        return Min;
    }

    public void setMin(java.lang.String _data) {
        Min = _data;
        modifyElements = true;
    }

    private java.lang.String Max = null;

    public java.lang.String getMax() {
        return Max;
    }

    public void setMax(java.lang.String _data) {
        Max = _data;
        modifyElements = true;
    }

}
