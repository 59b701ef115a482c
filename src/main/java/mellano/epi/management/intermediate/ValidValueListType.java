/*
 * Holds the ValidValue children of a valid value list element in a TypedList created on first use.
 * putElement routes each parsed "ValidValue" child to addValidValue. updateElements writes the
 * list back as a single NameValuePair entry when it has items. The setter, adder and remover set
 * the inherited modifyElements flag when they change content, and hasData tests the sizes of the
 * element and attribute maps.
 */
package mellano.epi.management.intermediate;

import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;

import java.util.Map;

public class ValidValueListType extends XmlElementCls {
    static final long serialVersionUID = 4514954449847408723L;
    public ValidValueListType() {
        super(0, 1);
    }
    protected ValidValueListType(int i, int j) {
        super(0 + i, 1 + j);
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
        // An absent or emptied list adds no ValidValue entry.
        if (getValidValue().size() > 0)
            elmMap.put("ValidValue", new NameValuePair("ValidValue", 
                                                       getValidValue()));
        return elmMap;
    }
    @Override
    public boolean putElement(String name, Object value) throws mellano.epi.xml.IllegalValueException {
        // Each ValidValue element is appended, so several elements accumulate in arrival order. A
        // value of another type makes the cast throw ClassCastException.
        if (name.equals("ValidValue")) {
            addValidValue((mellano.epi.management.intermediate.ValidValue)value);
            return true;
        }
        return false;
    }
    @Override
    public boolean hasData() {
        try{
            if(getElements().size() > 0 || getAttributes().size() > 0)
                return true;
            else
                return false;
        } catch(Exception e){
            return false;
        }
    }
    private static final TypedList emptyValidValueListTypeList = 
        TypedList.getEmptyTypedList(ValidValueListType.class);
    public static TypedList getEmptyTypedList() {
        return emptyValidValueListTypeList;
    }
    public static final String atch__ValidValue__ElementType = "mellano.epi.management.intermediate.ValidValue";
    private TypedList validValues = null;
    /**
     * With no items this returns emptyValidValueList, the single static list held by ValidValue,
     * rather than null.
     */
    public TypedCollection getValidValue() {
        if (validValues == null) {
            return mellano.epi.management.intermediate.ValidValue.getEmptyTypedList();
        } else {
            return validValues;
        }
    }
    public void setValidValue(TypedCollection _col) {
        // Copies _col's items into a list owned here, and passing the list this object already
        // holds skips the clear and the copy. Null or empty input resets the field to null, after
        // which getValidValue returns the shared empty list. Example: two calls with 4 and then 2
        // items leave 2 items in the same list.
        if ((_col != null) && (!_col.isEmpty())) {
            if (validValues == null)
                    validValues = new 
                          TypedList(mellano.epi.management.intermediate.ValidValue.class, _col.size());
            else if (validValues != _col)
                    validValues.clear();
            if (validValues != _col)
                validValues.addAll(_col);
        }  else {
            validValues = null;
        }
        modifyElements = true;
    }
    public boolean addValidValue(mellano.epi.management.intermediate.ValidValue _item) {
        // Null items are refused. The first accepted item creates the list with capacity 1.
        if (_item == null)
                return false;
        if (validValues == null) {
            validValues = new 
                  TypedList(mellano.epi.management.intermediate.ValidValue.class, 1);    
        }
        if (validValues.add(_item)) {
            modifyElements = true;
            return true;
        } else {
            return false;
        }
    }
    public boolean removeValidValue(mellano.epi.management.intermediate.ValidValue _item) {
        // Returns false if nothing was ever added or the item is absent. The list is not reset to
        // null when it becomes empty.
        if ((validValues != null) && (validValues.remove(_item))) {
            modifyElements = true;
            return true;
        } else {
            return false;
        }
    }
}
