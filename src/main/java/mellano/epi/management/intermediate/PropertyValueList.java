/*
 * Concrete PropertyValue list element with no attributes or elements of its own: each override
 * delegates to PropertyValueListType, and getEmptyTypedList returns a shared empty list typed to
 * PropertyValueList instead.
 */
package mellano.epi.management.intermediate;

public class PropertyValueList extends mellano.epi.management.intermediate.PropertyValueListType {

    static final long serialVersionUID = -7266147074491589176L;
    
    // class constructors
    public PropertyValueList() {
        // With zero added here, PropertyValueListType(0,0) reaches the base as (3,1): the three
        // name attributes and the PropertyValue element.
        super(0,0);
    }

    protected PropertyValueList(int atrsNum, int elmsNum) {
        super(atrsNum+0,elmsNum+0);
    }


    // get Grammar
    public mellano.epi.xml.Grammar getGrammar()
        throws mellano.epi.xml.IllegalValueException {
        return EpiApplication_1_0Grammar.create();
    }

    // attributes and elements fill function
    protected java.util.Map updateAttributes()
        throws mellano.epi.xml.IllegalValueException {
        return super.updateAttributes();
    }

    // attribute Put() interface:
    public boolean putAttribute(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {
        // Accepts exactly what the parent accepts: DeploymentName, NodeName and AppServerName.
        if (super.putAttribute(name, value)) {
            return true;
        }
        return false;
    }

    protected java.util.Map updateElements()
        throws mellano.epi.xml.IllegalValueException {
        return super.updateElements();
    }

    // element Put() interface
    public boolean putElement(String name, Object value)
        throws mellano.epi.xml.IllegalValueException {
        // Only PropertyValue is accepted, through the parent's addPropertyValue.
        if (super.putElement(name,value)) {
            return true;
        }
        return false;
    }

    // has Data function
    public boolean hasData() {
        try {
            // True when either map has entries; exceptions are reported as false.
            if (getElements().size()>0 || getAttributes().size()>0 )
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Static, so it hides the parent's list rather than overriding it.
     */
    private static final mellano.epi.util.TypedList emptyPropertyValueListListCN = mellano.epi.util.TypedList.getEmptyTypedList(mellano.epi.management.intermediate.PropertyValueList.class);

    static public mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyPropertyValueListListCN;
    }

}
