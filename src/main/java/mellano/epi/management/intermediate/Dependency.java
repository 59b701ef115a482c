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
 * <ul><li>{@link #ServiceName}<li>{@link #IsRemote}</ul>
 * <br>This bean has no elements.
 * 
 */
public class Dependency extends mellano.epi.xml.internal.XmlElementCls
{
		/**
		 * Changing this value stops instances serialized earlier from deserializing into this
		 * class.
		 */
		static final long serialVersionUID = 7495424465721562840L;
    public static final String ServiceNameCN = "ServiceName";
    public static final String IsRemoteCN = "IsRemote";

	/**
 * Do not use this constructor directly please use factory instead.
 */
    public Dependency() {
        // Two attributes (ServiceName, IsRemote) and no elements.
        super(2,0);
    }

/**
 * Do not use this constructor directly please use factory instead.
 * If anyone tries to extend this bean he should use this constructor.
 */
    protected Dependency(int atrsNum, int elmsNum) {
        // Counts add to the subclass's own. A subclass with 1 attribute passes 1 and 0, which
        // reach the base as 3 and 0.
        super(atrsNum+2, elmsNum+0);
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
        // ServiceName is always written, even while it is null. IsRemote is written only when
        // XmlBoolean.isNull lets it through.
        attList.put(ServiceNameCN,new NameValuePair(ServiceNameCN,getServiceName()));
        if (!mellano.epi.xml.internal.datatypes.XmlBoolean.isNull(getIsRemote())) {
            attList.put(IsRemoteCN,new NameValuePair(IsRemoteCN,mellano.epi.xml.internal.datatypes.XmlBoolean.toObject(getIsRemote())));
        }
        return attList;
    }

/**
 * {@inheritDoc}
 */
    public boolean putAttribute(String name, Object value)throws IllegalValueException {
        // A null name or value throws NullPointerException here. Names other than ServiceName and
        // IsRemote return false.
        if (name.equals(ServiceNameCN)) {
            setServiceName(value.toString());
            return true;
        }
        if (name.equals(IsRemoteCN)) {
            setIsRemote(mellano.epi.xml.internal.datatypes.XmlBoolean.toBoolean(value.toString()));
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
        // This type declares no elements, so every element name is refused.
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
    private static final mellano.epi.util.TypedList emptyDependencyListCN = mellano.epi.util.TypedList.getEmptyTypedList(Dependency.class);
    public static mellano.epi.util.TypedList getEmptyTypedList() {
        return emptyDependencyListCN;
    }

    private String ServiceName = null;

    public String getServiceName() {
        return ServiceName;
    }

    public void setServiceName(String _value) {
        ServiceName = _value;
        // Both setters raise modifyAttributes, since ServiceName and IsRemote are attributes.
        modifyAttributes = true;
    }

    /**
     * Stays false until it is set directly or read from an IsRemote attribute.
     */
    private boolean IsRemote = false;

    public boolean getIsRemote() {
        return IsRemote;
    }

    public void setIsRemote(boolean _value) {
        IsRemote = _value;
        modifyAttributes = true;
    }

}//end of Dependency class
