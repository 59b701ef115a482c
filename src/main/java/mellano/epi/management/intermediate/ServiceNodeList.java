package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;

import java.util.Map;

/**
 * ServiceNodeList Element Description
 */
public class ServiceNodeList extends ServiceNodeListType {
    /**
     * Changing this value breaks deserialization of ServiceNodeList objects serialized with the
     * old value.
     */
    static final long serialVersionUID = -5631692867661933726L;

// Constructors
    /*
     * Default ServiceNodeList Constructor.
     */
    public ServiceNodeList() {
        // Adds no attributes or elements of its own. ServiceNodeListType supplies the single
        // NodeRef element, so the totals are 0 and 1.
        super(
            0,  // number of Attributes
            0    // number of Elements
        );
    }
    
    protected ServiceNodeList(int atrsNum, int elmsNum) {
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
        // Everything is delegated. ServiceNodeListType declines every attribute, so this returns
        // false for any name.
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
        // Only a NodeRef element is accepted. ServiceNodeListType handles it by appending it to
        // the list.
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
    private static final TypedList emptyServiceNodeListListCN = TypedList.getEmptyTypedList(ServiceNodeList.class);
    
    /**
    get an empty TypedList for an empty ServiceNodeList list
    @return
    empty TypedList for ServiceNodeList
    */
    public static TypedList getEmptyTypedList() {
        // This is a shared instance, separate from the empty list kept by ServiceNodeListType.
        return emptyServiceNodeListListCN;
    }

}
