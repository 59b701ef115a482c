package mellano.epi.management.intermediate;

import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;

import java.util.Map;

/**
 *
 * A bean herited from {@link mellano.epi.xml.internal.XmlElementCls }
 * <br>exposed at {@link EpiApplication_1_0Grammar}
 * <br>This bean has no attributes.
 * <br>This bean has the below elements which are exposed using setters/getters.
 * <ul><li>{@link #AppServer_2}(list)</ul>
 * 
 */
public class AppServerListType extends mellano.epi.xml.internal.XmlElementCls
{

	/**
	 * Changing this value stops instances serialized earlier from deserializing into this class.
	 */
	static final long serialVersionUID = 7822827201030930064L;

/**
 * Do not use this constructor directly please use factory instead.
 */
    public AppServerListType() {
        // No attributes and one list element (AppServer).
        super(0,1);
    }

/**
 * Do not use this constructor directly please use factory instead.
 * If anyone tries to extend this bean he should use this constructor.
 */
    protected AppServerListType(int atrsNum, int elmsNum) {
        // Counts add to the subclass's own. A subclass adding nothing passes 0 and 0, which reach
        // the base as 0 and 1.
        super(atrsNum+0, elmsNum+1);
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
        // This type declares no attributes, so every name is refused without consulting the
        // superclass.
        return false;
    }

/**
 * {@inheritDoc}
 */
    protected java.util.Map updateElements() throws IllegalValueException {
        Map elmMap = super.updateElements();
        // The AppServer element appears only while the list holds at least one item.
        if (getAppServer().size()> 0) {
            elmMap.put("AppServer",new NameValuePair("AppServer",getAppServer()));
        }
        return elmMap;
    }

/**
 * {@inheritDoc}
 */
    public boolean putElement(String name, Object value) throws IllegalValueException {
        if (name.equals("AppServer")) {
            // A value that is not an AppServer throws ClassCastException. A name match alone makes
            // this return true, even when addAppServer rejects a null item.
            addAppServer((AppServer)value);
            return true;
        }
        return false;
    }

/**
 * {@inheritDoc}
 */
    public boolean hasData() {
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
    private static final mellano.epi.util.TypedList emptyAppServerListTypeListCN = mellano.epi.util.TypedList.getEmptyTypedList(AppServerListType.class);
    public static mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyAppServerListTypeListCN;
    }

    /**
     * Holds the fully qualified name of AppServer. Moving or renaming that class leaves this
     * string stale.
     */
    public static final String atch__AppServer__ElementType = "mellano.epi.management.intermediate.AppServer";
/**
 * Here is the field that will hold the list.
 * Please use the corresponding getters,setters and removers to
 * manipulate the list.
 */
    private mellano.epi.util.TypedList AppServer_2 = null;

/**
 * Returns a list for the {AppServer}s or an empty list.
 * This method will never return a null value.
 */
    public mellano.epi.util.TypedCollection getAppServer() {
        // With no list yet, this returns the static empty list shared by all AppServer callers, so
        // callers must not modify it.
        if (AppServer_2 == null)
            return AppServer.getEmptyTypedList();
        return AppServer_2;
    }


/**
 * Replaces existing AppServers with the given collection
 * This method clears the collection if the parameter is null or empty.
 */
    public void setAppServer(mellano.epi.util.TypedCollection _col) {
        // Null and empty both drop the list back to null, and the elements are still marked
        // modified.
        if (_col== null || _col.isEmpty()) {
            AppServer_2 = null;
        } else {
            // An existing list other than _col itself is cleared and refilled rather than replaced.
            // A new list is sized to the incoming collection.
            if (AppServer_2 == null)
                AppServer_2 = new mellano.epi.util.TypedList(AppServer.class,_col.size());
            else if (AppServer_2 != _col)
                AppServer_2.clear();
            if (AppServer_2 != _col)
                AppServer_2.addAll(_col);
        }
        modifyElements = true;
    }


/**
 * Adds a single AppServer object to a collection.
 * This method automatically creates a collection.
 */
    public boolean addAppServer(AppServer _item) {
        // Null items are refused. The list is created on the first add with room for one item.
        if (_item== null) return false;
            if (AppServer_2 == null)
                AppServer_2 = new mellano.epi.util.TypedList(AppServer.class,1);

            if (AppServer_2.add(_item)) {
                modifyElements = true;
                return true;
            }
        return false;
    }

/**
 * Removes a single AppServer object from the collection if it exists.
 */
    public boolean removeAppServer(AppServer _item) {
            // Removing the last item leaves an empty list rather than null. The element is then
            // omitted because its size is 0.
            if (AppServer_2 != null && AppServer_2.remove(_item)) {
                modifyElements = true;
                return true;
            }
        return false;
    }

}//end of AppServerListType class
