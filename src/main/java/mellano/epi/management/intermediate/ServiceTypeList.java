/*
 * Concrete service type list element that adds no content of its own to ServiceTypeListType. Each
 * override either forwards to the superclass or returns its result unchanged, and the constructors
 * add nothing to the parent's counts. Grammar lookup, attribute and element maps and element
 * parsing therefore behave exactly as in the parent.
 */
package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;

import java.util.Map;

public class ServiceTypeList extends ServiceTypeListType {
    static final long serialVersionUID = -9152928164887727773L;
    public ServiceTypeList() {
        super(0, 0);
    }
    protected ServiceTypeList(int i, int j) {
        super(0 + i, 0 + j);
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
        // Returns true only when the parent accepts the name. ServiceTypeListType refuses every
        // attribute, so this is false for any name.
        if (super.putAttribute(name, value)) 
            return true;
        return false;
    }
    @Override
    protected java.util.Map updateElements() throws mellano.epi.xml.IllegalValueException {
        Map elmMap = super.updateElements();
        return elmMap;
    }
    @Override
    public boolean putElement(String name, Object value) throws mellano.epi.xml.IllegalValueException {
        if (super.putElement(name, value)) 
            return true;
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
    /**
     * One empty list per class, created once and returned by getEmptyTypedList instead of being
     * built on each call.
     */
    private static final TypedList emptyServiceTypeListList = TypedList.getEmptyTypedList(ServiceTypeList.class);
    public static TypedList getEmptyTypedList() {
      return emptyServiceTypeListList;
    }
}
