package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;

import java.util.Map;

/**
 * ServicePropertyValueList Element Description
 */
public class ServicePropertyValueList extends PropertyValueListType {
    /**
     * Changing this value breaks deserialization of ServicePropertyValueList objects serialized
     * with the old value.
     */
    static final long serialVersionUID = -6570394818873946418L;

// Constructors
    /*
     * Default ServicePropertyValueList Constructor.
     */
    public ServicePropertyValueList() {
        // Adds no attributes or elements of its own. The counts, encoding and decoding all come
        // from PropertyValueListType.
        super(
            0,  // number of Attributes
            0    // number of Elements
        );
    }
    
    protected ServicePropertyValueList(int atrsNum, int elmsNum) {
        super(atrsNum+0,elmsNum+0);
    }
    
    
    public Grammar getGrammar() throws IllegalValueException {
        return EpiApplication_1_0Grammar.create();
    }
    
    /**
      * Encodes all the xml attributes associated with this element.
      *
      * @return                         JDK Map contaning ((String)name, (NameValuePair)value)
      * @throws IllegalValueException   
      */
    protected Map updateAttributes() throws IllegalValueException {
        return super.updateAttributes();
    }
    
    /**
      * Decode an attribute associated with this element.
      *
      * @param name   The attribute name.
      * @param value  The String representation of the attribute value.
      * @throws IllegalValueException  if value is not lexically compatible
      *          with its type.
      */
    public boolean putAttribute( String name, Object value ) throws IllegalValueException {
        // Fully delegated, so the result is whatever PropertyValueListType decides for the name.
        if(super.putAttribute(name, value)) return true;
        else
            return false;
    }
    
    /**
      * Encodes all the xml sub-elements associated with this element.
      * The values in the elements map can be String, XmlAtom or XmlDataType values.
      * @return                         JDK Map contaning ((String)name, (NameValuePair)value)
      * @throws IllegalValueException   
      */
    protected Map updateElements() throws IllegalValueException {
        return super.updateElements();
    }
    
    /**
      * Decode an element associated with this element.
      *
      * @param name   The element name.
      * @param value  The Object representation of the element value.
      * @throws IllegalValueException  if value is not lexically compatible
      *          with its type.
      */
    public boolean putElement( String name, Object value ) throws IllegalValueException {
        // Fully delegated, so only elements known to PropertyValueListType are accepted.
        if(super.putElement(name, value)) return true;
        else
            return false;
    }

    
    
    /**
     * True once any element or attribute is encoded, and false if encoding throws.
     */
    public boolean hasData() {
        try {
            if((getElements().size()>0)||(getAttributes().size()>0))
                return true;
            else
                return false;
        }
        catch(Exception e) {
            return false;
        }
    }

// Static List Maker
    private static final TypedList emptyServicePropertyValueListListCN = TypedList.getEmptyTypedList(ServicePropertyValueList.class);
    
    /**
    get an empty TypedList for an empty ServicePropertyValueList list
    @return
    empty TypedList for ServicePropertyValueList
    */
    public static TypedList getEmptyTypedList() {
        // Service.getServicePropertyValueList returns this shared instance when no lists are
        // attached.
        return emptyServicePropertyValueListListCN;
    }

}
