package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;

import java.util.Map;

/**
 * ServiceList Element Description
 */
public class ServiceList extends ServiceListType {
    /**
     * Changing this value breaks deserialization of ServiceList objects serialized with the old
     * value.
     */
    static final long serialVersionUID = 7501889893780140642L;

// Constructors
    /*
     * Default ServiceList Constructor.
     */
    public ServiceList() {
        // Adds no attributes or elements of its own. ServiceListType supplies the single Service
        // element, so the totals are 0 and 1.
        super(
            0,  // number of Attributes
            0    // number of Elements
        );
    }
    
    protected ServiceList(int atrsNum, int elmsNum) {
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
        // Everything is delegated. ServiceListType declines every attribute, so this returns false
        // for any name.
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
        // Only a Service element is accepted. ServiceListType handles it by appending it to the
        // list.
        if(super.putElement(name, value)) return true;
        else
            return false;
    }

    
    
    /**
     * Same rule as the parent: true once any element or attribute is encoded, and false if
     * encoding throws.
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
    private static final TypedList emptyServiceListListCN = TypedList.getEmptyTypedList(ServiceList.class);
    
    /**
    get an empty TypedList for an empty ServiceList list
    @return
    empty TypedList for ServiceList
    */
    public static TypedList getEmptyTypedList() {
        // This is a shared instance, separate from the empty list kept by ServiceListType.
        return emptyServiceListListCN;
    }

}
