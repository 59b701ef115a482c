package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;
import mellano.epi.xml.internal.datatypes.XmlString;

import java.util.Map;

/**
The Service Type element defines a generic Type of Service.
 * Service Type Element Description
 */
public class ServiceType extends XmlElementCls {
    /**
     * Changing this value breaks deserialization of ServiceType objects serialized with the old
     * value.
     */
    static final long serialVersionUID = 9095107034681296771L;

// Constructors
    /*
     * Default ServiceType Constructor.
     */
    public ServiceType() {
        // There is one attribute, Name. The four elements are Description, Comment, EpiInterface
        // and CustomPropertyList. Keep these counts in step with the fields below.
        super(
            1,  // number of Attributes
            4    // number of Elements
        );
    }
    
    protected ServiceType(int atrsNum, int elmsNum) {
        // Subclasses pass their own counts and this adds one and four. For example, a subclass
        // passing 2 and 1 ends up with 3 attributes and 5 elements.
        super(atrsNum+1,elmsNum+4);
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
        // Starts from the parent's map. A Name entry put here replaces any inherited entry of that
        // name.
        Map attList = super.updateAttributes();
        // Name is always put, even when its value is null.
        attList.put(NameCN, new NameValuePair(NameCN, getName()));
        return attList;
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
        // Only Name is recognized, matched exactly. A null name or value throws
        // NullPointerException, and any other name returns false.
        if(name.equals( NameCN )) {
            setName(value.toString());
            return true;
        }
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
        Map elmMap = super.updateElements();
        // The three strings are left out when XmlString.isNull says so. The property list is left
        // out only when it is null.
        if(!XmlString.isNull(getDescription())) {
            elmMap.put("Description", new NameValuePair("Description", XmlString.toObject(getDescription())));
        }
        if(!XmlString.isNull(getComment())) {
            elmMap.put("Comment", new NameValuePair("Comment", XmlString.toObject(getComment())));
        }
        if(!XmlString.isNull(getEpiInterface())) {
            elmMap.put("EpiInterface", new NameValuePair("EpiInterface", XmlString.toObject(getEpiInterface())));
        }
        if(getCustomPropertyList() != null) {
            elmMap.put("CustomPropertyList", new NameValuePair("CustomPropertyList", getCustomPropertyList()));
        }
        return elmMap;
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
        if(name.equals( "Description" )) {
            // Element text goes through XmlString.toString before it is stored.
            setDescription(XmlString.toString(value.toString()));
            return true;
        }
        else if(name.equals( "Comment" )) {
            setComment(XmlString.toString(value.toString()));
            return true;
        }
        else if(name.equals( "EpiInterface" )) {
            setEpiInterface(XmlString.toString(value.toString()));
            return true;
        }
        else if(name.equals( "CustomPropertyList" )) {
            // The value must already be a decoded PropertyListType, and anything else fails with
            // ClassCastException. Unlike the repeatable lists in Service, a second occurrence
            // replaces the first.
            setCustomPropertyList((PropertyListType)value);
            return true;
        }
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
    private static final TypedList emptyServiceTypeListCN = TypedList.getEmptyTypedList(ServiceType.class);
    
    /**
    get an empty TypedList for an empty ServiceType list
    @return
    empty TypedList for ServiceType
    */
    public static TypedList getEmptyTypedList() {
        // Every caller gets the same instance, created once when the class is loaded.
        return emptyServiceTypeListCN;
    }

    
// Attributes    

    public static final String NameCN = "Name"; // NOI18N
    private String Name = null;
    /**
    The generic name of the service type.
    */
    public String getName() {
        return Name;
    }
    
    /**
    The generic name of the service type.
    @param _data The generic name of the service type.
    */
    public void setName(String _data) {
        Name = _data;
        // Flags the attributes as modified, even when the same value is set again.
        modifyAttributes = true;
    }

// Elements
    private String Description = null;
    /**
    The description of the service type.
    */
    public String getDescription() {
        return Description;
    }
    
    /**
    The description of the service type.
    @param _data The description of the service type.
    */
    public void setDescription(String _data) {
        Description = _data;
        modifyElements = true;
    }

    private String Comment = null;
    /**
    This item can be used to supply comments for the item.
    */
    public String getComment() {
        return Comment;
    }
    
    /**
    This item can be used to supply comments for the item.
    @param _data This item can be used to supply comments for the item.
    */
    public void setComment(String _data) {
        Comment = _data;
        modifyElements = true;
    }

    private String EpiInterface = null;
    /**
    The interface class of the service type.
    */
    public String getEpiInterface() {
        return EpiInterface;
    }
    
    /**
    The interface class of the service type.
    @param _data The interface class of the service type.
    */
    public void setEpiInterface(String _data) {
        EpiInterface = _data;
        modifyElements = true;
    }

    private PropertyListType CustomPropertyList = null;
    /**
    The custom property list of the service type.
    */
    public PropertyListType getCustomPropertyList() {
        return CustomPropertyList;
    }
    
    /**
    The custom property list of the service type.
    @param _data The custom property list of the service type.
    */
    public void setCustomPropertyList(PropertyListType _data) {
        CustomPropertyList = _data;
        // Setting null removes this element from the encoded output.
        modifyElements = true;
    }

}
