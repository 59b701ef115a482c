package mellano.epi.management.intermediate;

import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;

/**
 *
 * A bean herited from {@link PropertyListType }
 * <br>exposed at {@link EpiApplication_1_0Grammar}
 * <br>This bean has no attributes.
 * <br>This bean has no elements.
 * 
 */
public class CustomPropertyList extends PropertyListType
{

	/**
	 * Changing this value stops instances serialized earlier from deserializing into this class.
	 */
	static final long serialVersionUID = 2377767013097539758L;

/**
 * Do not use this constructor directly please use factory instead.
 */
    public CustomPropertyList() {
        // Passes zero extra attributes and elements, because this subclass declares none beyond
        // PropertyListType.
        super(0,0);
    }

/**
 * Do not use this constructor directly please use factory instead.
 * If anyone tries to extend this bean he should use this constructor.
 */
    protected CustomPropertyList(int atrsNum, int elmsNum) {
        // A subclass passes only its own counts. This class adds nothing, so the sums reach
        // PropertyListType unchanged.
        super(atrsNum+0, elmsNum+0);
    }

/**
 * {@inheritDoc}
 */
    public Grammar getGrammar() throws IllegalValueException{
        return EpiApplication_1_0Grammar.create();
    }

/**
 * {@inheritDoc}
 */
    protected java.util.Map updateAttributes() throws IllegalValueException {
        return super.updateAttributes();
    }

/**
 * {@inheritDoc}
 */
    public boolean putAttribute(String name, Object value)throws IllegalValueException {
        if (super.putAttribute(name,value)) {
            return true;
        }
        return false;
    }

/**
 * {@inheritDoc}
 */
    protected java.util.Map updateElements() throws IllegalValueException {
        return super.updateElements();
    }

/**
 * {@inheritDoc}
 */
    public boolean putElement(String name, Object value) throws IllegalValueException {
        if (super.putElement(name,value)) {
            return true;
        }
        return false;
    }

/**
 * {@inheritDoc}
 */
    public boolean hasData() {
        // Any exception while reading elements or attributes is reported as no data rather than
        // thrown.
        try {
            if (getElements().size()>0 ||
                getAttributes().size()>0) {
                return true;
            }
            return false;
        } catch (Exception ex1) {
            return false;
        }
    }
    /**
     * One empty list for this class, built when the class loads and shared by every caller.
     */
    private static final mellano.epi.util.TypedList emptyCustomPropertyListListCN = mellano.epi.util.TypedList.getEmptyTypedList(CustomPropertyList.class);
    public static mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyCustomPropertyListListCN;
    }

}//end of CustomPropertyList class
