/*
 * Concrete Property list element that adds nothing to PropertyListType: each override calls the
 * parent and returns its result, and only getEmptyTypedList differs, by yielding a list typed to
 * PropertyList.
 */
package mellano.epi.management.intermediate;

public class PropertyList extends mellano.epi.management.intermediate.PropertyListType {

    static final long serialVersionUID = -5523557137406985645L;

    // class constructors
    public PropertyList() {
        // Adds no counts of its own, so PropertyListType(0,0) reaches the base as (0,1), for its
        // single Property element.
        super(0,0);
    }

    protected PropertyList(int atrsNum, int elmsNum) {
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
        // Delegates entirely, so only the parent's names are accepted and its answer is returned
        // unchanged.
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
        if (super.putElement(name,value)) {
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

    /**
     * Static, so it hides PropertyListType's list of the same role rather than overriding it; the
     * type used in the call decides which list is returned.
     */
    private static final mellano.epi.util.TypedList emptyPropertyListListCN = mellano.epi.util.TypedList.getEmptyTypedList(mellano.epi.management.intermediate.PropertyList.class);

    static public mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyPropertyListListCN;
    }

}
