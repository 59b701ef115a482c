/*
 * Holds the content of a service type list element: an optional CommonPropertyList and any number
 * of ServiceType children kept in a TypedList created on first use. Parsing feeds children in
 * through putElement, which routes each one by element name to a setter or an adder. Serialization
 * goes the other way through updateElements, which copies the current fields into the map produced
 * by XmlElementCls as NameValuePair entries. Every mutator that changes content sets the inherited
 * modifyElements flag, and hasData reports content by checking the sizes of the element and
 * attribute maps.
 */
package mellano.epi.management.intermediate;

import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;

import java.util.Map;

public class ServiceTypeListType extends XmlElementCls {
    static final long serialVersionUID = 2107561058276254677L;
    public ServiceTypeListType() {
        super(0, 2);
    }
    protected ServiceTypeListType(int i, int j) {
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
        // Declares no attributes, so every attribute name is refused.
        return false;
    }
    @Override
    protected java.util.Map updateElements() throws mellano.epi.xml.IllegalValueException {
        Map elmMap = super.updateElements();
        // Only present values go into the map. CommonPropertyList is written when it is set, and
        // ServiceType only when at least one item exists, so an emptied list writes no element.
        if (getCommonPropertyList() != null)
            elmMap.put("CommonPropertyList", 
                       new NameValuePair("CommonPropertyList", 
                                         getCommonPropertyList()));
        if (getServiceType().size() > 0)
            elmMap.put("ServiceType", new NameValuePair("ServiceType", 
                                                        getServiceType()));
        return elmMap;
    }
    @Override
    public boolean putElement(String name, Object value) throws mellano.epi.xml.IllegalValueException {
        // The cast throws ClassCastException if the value is not of the element's type. A
        // ServiceType element is appended rather than replacing earlier ones, so repeated
        // ServiceType elements accumulate in arrival order.
        if (name.equals("CommonPropertyList")) {
            setCommonPropertyList((mellano.epi.management.intermediate.PropertyListType)value);
            return true;
        }
        if (name.equals("ServiceType")) {
            addServiceType((mellano.epi.management.intermediate.ServiceType)value);
            return true;
        }
        return false;
    }
    @Override
    public boolean hasData() {
        try{
            // Any exception while building the maps is treated as having no data.
            if(getElements().size() > 0 || getAttributes().size() > 0)
                return true;
            else
                return false;
        } catch(Exception e){
            return false;
        }
    }
    private static final TypedList emptyServiceTypeListTypeList = 
        TypedList.getEmptyTypedList(ServiceTypeListType.class);
    public static TypedList getEmptyTypedList() {
        return emptyServiceTypeListTypeList;
    }
    private PropertyListType CommonPropertyList = null;
    public PropertyListType getCommonPropertyList() {
        return CommonPropertyList;
    }
    public void setCommonPropertyList(PropertyListType _data) {
        this.CommonPropertyList = _data;
        modifyElements = true;
    }

    public static final String atch__ServiceType__ElementType = "mellano.epi.management.intermediate.ServiceType";
    private TypedList serviceTypes = null;
    /**
     * A null field means no items. In that case the list from ServiceType.getEmptyTypedList() is
     * returned instead of null.
     */
    public TypedCollection getServiceType() {
        if (serviceTypes == null) {
            return mellano.epi.management.intermediate.ServiceType.getEmptyTypedList();
        } else {
            return serviceTypes;
        }
    }
    public void setServiceType(TypedCollection _col) {
        // Copies the items rather than keeping _col, and passing the list this object already
        // holds leaves it as it is. A null or empty collection resets the field to null. Example:
        // a 3-item collection on a fresh object builds a list with capacity 3 and adds all three
        // items.
        if ((_col != null) && (!_col.isEmpty())) {
            if (serviceTypes == null)
                    serviceTypes = new 
                          TypedList(mellano.epi.management.intermediate.ServiceType.class, _col.size());
            else if (serviceTypes != _col)
                    serviceTypes.clear();
            if (serviceTypes != _col)
                serviceTypes.addAll(_col);
        }  else {
            serviceTypes = null;
        }
        modifyElements = true;
    }
    public boolean addServiceType(mellano.epi.management.intermediate.ServiceType _item) {
        // Null items are refused without setting the flag. The first add creates the list with
        // capacity 1.
        if (_item == null)
                return false;
        if (serviceTypes == null) {
            serviceTypes = new 
                  TypedList(mellano.epi.management.intermediate.ServiceType.class, 1);    
        }
        if (serviceTypes.add(_item)) {
            modifyElements = true;
            return true;
        } else {
            return false;
        }
    }
    public boolean removeServiceType(mellano.epi.management.intermediate.ServiceType _item) {
        // Removing the last item leaves an empty list rather than null. updateElements then omits
        // ServiceType because it checks the size.
        if ((serviceTypes != null) && (serviceTypes.remove(_item))) {
            modifyElements = true;
            return true;
        } else {
            return false;
        }
    }
}
