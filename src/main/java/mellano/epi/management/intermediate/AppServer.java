/*
 * Represents one XML element with the attributes Name and IsGeneric and the child elements
 * InfoClass and AppConfigPropertyList, each held in a private field. Incoming values arrive by
 * name through putAttribute and putElement, which convert them and call the matching setter.
 * Outgoing values are gathered by updateAttributes and updateElements, which read the getters and
 * add NameValuePair entries to the maps the superclass returns. Each setter also raises the
 * inherited modifyAttributes or modifyElements flag. AppServerListType collects instances of this
 * class through its addAppServer method.
 */
package mellano.epi.management.intermediate;

import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;

import java.util.Map;

/**
 *
 * A bean herited from {@link mellano.epi.xml.internal.XmlElementCls }
 * <br>exposed at {@link EpiApplication_1_0Grammar}
 * <br>This bean has the below attributes which are exposed using setters/getters.
 * <ul><li>{@link #Name}<li>{@link #IsGeneric}</ul>
 * <br>This bean has the below elements which are exposed using setters/getters.
 * <ul><li>{@link #InfoClass}<li>{@link #AppConfigPropertyList}</ul>
 * 
 */
public class AppServer extends mellano.epi.xml.internal.XmlElementCls
{

	static final long serialVersionUID = -6384736342631953575L;
    public static final String NameCN = "Name";
    public static final String IsGenericCN = "IsGeneric";

/**
 * Do not use this constructor directly please use factory instead.
 */
    public AppServer() {
        // Reserves room for two attributes and two elements.
        super(2,2);
    }

/**
 * Do not use this constructor directly please use factory instead.
 * If anyone tries to extend this bean he should use this constructor.
 */
    protected AppServer(int atrsNum, int elmsNum) {
        // Subclass counts are added to this class's own two and two, so a subclass passing (1, 0)
        // reaches the superclass as (3, 2).
        super(atrsNum+2, elmsNum+2);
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
        Map attList = super.updateAttributes();
        // Name is put on every call, even while it is still null.
        attList.put(NameCN,new NameValuePair(NameCN,getName()));
        // IsGeneric is added only when XmlBoolean.isNull reports the primitive value as not null.
        if (!mellano.epi.xml.internal.datatypes.XmlBoolean.isNull(getIsGeneric())) {
            attList.put(IsGenericCN,new NameValuePair(IsGenericCN,mellano.epi.xml.internal.datatypes.XmlBoolean.toObject(getIsGeneric())));
        }
        return attList;
    }
    
/**
 * {@inheritDoc}
 */
    public boolean putAttribute(String name, Object value)throws IllegalValueException {
        // Names are matched exactly and case-sensitively, and a name matching neither attribute
        // returns false. A null value under a matching name throws NullPointerException at
        // toString.
        if (name.equals(NameCN)) {
            setName(value.toString());
            return true;
        }
        if (name.equals(IsGenericCN)) {
            setIsGeneric(mellano.epi.xml.internal.datatypes.XmlBoolean.toBoolean(value.toString()));
            return true;
        }
        return false;
    }

/**
 * {@inheritDoc}
 */
    protected java.util.Map updateElements() throws IllegalValueException {
        Map elmMap = super.updateElements();
        if (!mellano.epi.xml.internal.datatypes.XmlString.isNull(getInfoClass())) {
            elmMap.put("InfoClass",new NameValuePair("InfoClass",mellano.epi.xml.internal.datatypes.XmlString.toObject(getInfoClass())));
        }
        // The nested list is tested only for null, not through an XmlString check like InfoClass.
        if (getAppConfigPropertyList() != null) {
            elmMap.put("AppConfigPropertyList",new NameValuePair("AppConfigPropertyList",getAppConfigPropertyList()));
        }
        return elmMap;
    }

/**
 * {@inheritDoc}
 */
    public boolean putElement(String name, Object value) throws IllegalValueException {
        if (name.equals("InfoClass")) {
            setInfoClass(mellano.epi.xml.internal.datatypes.XmlString.toString(value.toString()));
            return true;
        }
        if (name.equals("AppConfigPropertyList")) {
            // A value that is not a PropertyListType makes this cast throw ClassCastException.
            setAppConfigPropertyList((PropertyListType)value);
            return true;
        }
        return false;
    }

/**
 * {@inheritDoc}
 */
    public boolean hasData() {
        // Any exception from getElements or getAttributes is swallowed and reported as no data.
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
     * One empty list per class, shared by every caller; AppServerListType.getAppServer returns it
     * when it holds no servers.
     */
    private static final mellano.epi.util.TypedList emptyAppServerListCN = mellano.epi.util.TypedList.getEmptyTypedList(AppServer.class);
    public static mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyAppServerListCN;
    }

    private String Name = null;

/**
 * {@inheritDoc}
 */
    public String getName() {
        return Name;
    }

    public void setName(String _value) {
        Name = _value;
        // Records the change in the inherited flag rather than rebuilding the attribute map here.
        modifyAttributes = true;
    }

    private boolean IsGeneric = false;

    public boolean getIsGeneric() {
        return IsGeneric;
    }

    public void setIsGeneric(boolean _value) {
        IsGeneric = _value;
        modifyAttributes = true;
    }

    private String InfoClass = null;

    public String getInfoClass() {
        return InfoClass;
    }

    public void setInfoClass(String _value) {
        InfoClass = _value;
        modifyElements = true;
    }

    private PropertyListType AppConfigPropertyList = null;

    public PropertyListType getAppConfigPropertyList() {
        return AppConfigPropertyList;
    }

    public void setAppConfigPropertyList(PropertyListType _value) {
        AppConfigPropertyList = _value;
        modifyElements = true;
    }

}//end of AppServer class
