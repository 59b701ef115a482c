package mellano.epi.management.intermediate;

import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;

/**
 *
 * A bean herited from {@link AppServerListType }
 * <br>exposed at {@link EpiApplication_1_0Grammar}
 * <br>This bean has no attributes.
 * <br>This bean has no elements.
 * 
 */
public class AppServerList extends AppServerListType
{

	/**
	 * Changing this value stops instances serialized earlier from deserializing into this class.
	 */
	static final long serialVersionUID = 5851138420292697242L;

/**
 * Do not use this constructor directly please use factory instead.
 */
    public AppServerList() {
        // Passes zero extra counts, because this subclass declares nothing beyond
        // AppServerListType.
        super(0,0);
    }

/**
 * Do not use this constructor directly please use factory instead.
 * If anyone tries to extend this bean he should use this constructor.
 */
    protected AppServerList(int atrsNum, int elmsNum) {
        // A subclass passes only its own counts. This class adds nothing, so AppServerListType
        // receives them as given.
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
     * One empty list for this class, created at class load and shared by all callers.
     */
    private static final mellano.epi.util.TypedList emptyAppServerListListCN = mellano.epi.util.TypedList.getEmptyTypedList(AppServerList.class);
    public static mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyAppServerListListCN;
    }

}//end of AppServerList class
