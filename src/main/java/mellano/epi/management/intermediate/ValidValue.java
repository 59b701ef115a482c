/*
 * Models one valid-value entry that carries a DiscreteValue string, a Range, or both. putElement
 * fills these from parsed children, converting the DiscreteValue text through XmlString and
 * casting the Range value. updateElements writes back only the parts that are present into the map
 * supplied by XmlElementCls. Each setter sets the inherited modifyElements flag after its change.
 */
package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;
import mellano.epi.xml.internal.datatypes.XmlString;

import java.util.Map;

public class ValidValue extends XmlElementCls {
    static final long serialVersionUID = -4116407512209396610L;
    public ValidValue() {
        super(0, 2);
    }
    protected ValidValue(int i, int j) {
        super(0 + i, 2 + j);
    }
    @Override
    public mellano.epi.xml.Grammar getGrammar() throws mellano.epi.xml.IllegalValueException {
        return mellano.epi.management.intermediate.EpiApplication_1_0Grammar.
          create();
    }
    @Override
    protected java.util.Map updateAttributes() throws mellano.epi.xml.IllegalValueException {
        Map atrMap = super.updateAttributes();
        return atrMap;
    }
    @Override
    public boolean putAttribute(String name, Object value) throws mellano.epi.xml.IllegalValueException {
        return false;
    }
    @Override
    protected java.util.Map updateElements() throws mellano.epi.xml.IllegalValueException {
        Map elmMap = super.updateElements();
        // DiscreteValue is written only when XmlString.isNull rejects it, and Range only when it
        // is non-null. An entry with neither adds nothing here.
        if (!(XmlString.isNull(getDiscreteValue())))
            elmMap.put("DiscreteValue", 
                       new NameValuePair("DiscreteValue", 
                                         XmlString.toObject(getDiscreteValue())));
        if (getRange() != null)
            elmMap.put("Range", new NameValuePair("Range", getRange()));
        return elmMap;
    }
    @Override
    public boolean putElement(String name, Object value) throws mellano.epi.xml.IllegalValueException {
        if (name.equals("DiscreteValue")) {
            // value.toString() throws NullPointerException for a null value. Range values must
            // already be Range instances, or the cast fails.
            setDiscreteValue(XmlString.toString(value.toString()));
            return true;
        }
        if (name.equals("Range")) {
            setRange((mellano.epi.management.intermediate.Range)value);
            return true;
        }
        return false;
    }
    @Override
    public boolean hasData() {
        try{
            // Exceptions while building the maps count as no data.
            if(getElements().size() > 0 || getAttributes().size() > 0)
                return true;
            else
                return false;
        } catch(Exception e){
            return false;
        }
    }
    private static final TypedList emptyValidValueList = TypedList.getEmptyTypedList(ValidValue.class);
    public static TypedList getEmptyTypedList() {
        return emptyValidValueList;
    }
    private String DiscreteValue = null;
    public String getDiscreteValue() {
        return DiscreteValue;
    }
    public void setDiscreteValue(String _data) {
        this.DiscreteValue = _data;
        modifyElements = true;
    }
    private Range range = null;
    public Range getRange() {
        return range;
    }
    public void setRange(Range _data) {
        this.range = _data;
        modifyElements = true;
    }
}
