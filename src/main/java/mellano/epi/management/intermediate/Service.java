package mellano.epi.management.intermediate;

import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;
import mellano.epi.xml.internal.datatypes.XmlBoolean;
import mellano.epi.xml.internal.datatypes.XmlString;

import java.util.Map;

/**
The Service element containes the details of a specific Service such as Dependency on specific nodes and sub-services, as well as service properties and exposed fields.
 * Service Element Description
 */
public class Service extends XmlElementCls {
    /**
     * Changing this value breaks deserialization of Service objects serialized with the old value.
     */
    static final long serialVersionUID = 2574289439557071983L;

// Constructors
    /*
     * Default Service Constructor.
     */
    public Service() {
        // The counts match the fields below. The five attributes are Name, Type, DomainName,
        // IsLocked and IsRegistry. The seven elements are Description, Comment, ClassName,
        // DependencyList, ServiceNodeList, ServicePropertyValueList and FieldList. Keep the counts
        // in step when a field is added.
        super(
            5,  // number of Attributes
            7    // number of Elements
        );
    }
    
    protected Service(int atrsNum, int elmsNum) {
        // Subclasses pass only their own counts, and this adds five and seven on top. For example,
        // a subclass passing 2 and 3 ends up with 7 attributes and 10 elements.
        super(atrsNum+5,elmsNum+7);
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
        // Starts from the parent's map so inherited attributes are kept. An entry put here with
        // the same name replaces the parent's.
        Map attList = super.updateAttributes();
        // Name, Type and DomainName are always put, even when their value is null. Only the two
        // flags are filtered through XmlBoolean.isNull.
        attList.put(NameCN, new NameValuePair(NameCN, getName()));
        attList.put(TypeCN, new NameValuePair(TypeCN, getType()));
        attList.put(DomainNameCN, new NameValuePair(DomainNameCN, getDomainName()));
        if(!XmlBoolean.isNull(getIsLocked())) {
            attList.put(IsLockedCN, new NameValuePair(IsLockedCN, XmlBoolean.toObject(getIsLocked())));
        }
        if(!XmlBoolean.isNull(getIsRegistry())) {
            attList.put(IsRegistryCN, new NameValuePair(IsRegistryCN, XmlBoolean.toObject(getIsRegistry())));
        }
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
        // Names are matched exactly and case-sensitively. A null name or a null value throws
        // NullPointerException. An unknown name returns false so the caller can handle it.
        if(name.equals( NameCN )) {
            setName(value.toString());
            return true;
        }
        else if(name.equals( TypeCN )) {
            setType(value.toString());
            return true;
        }
        else if(name.equals( DomainNameCN )) {
            setDomainName(value.toString());
            return true;
        }
        else if(name.equals( IsLockedCN )) {
            setIsLocked(XmlBoolean.toBoolean(value.toString()));
            return true;
        }
        else if(name.equals( IsRegistryCN )) {
            setIsRegistry(XmlBoolean.toBoolean(value.toString()));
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
        // The string elements are left out when XmlString.isNull says so. The child objects are
        // left out only when they are null.
        Map elmMap = super.updateElements();
        if(!XmlString.isNull(getDescription())) {
            elmMap.put("Description", new NameValuePair("Description", XmlString.toObject(getDescription())));
        }
        if(!XmlString.isNull(getComment())) {
            elmMap.put("Comment", new NameValuePair("Comment", XmlString.toObject(getComment())));
        }
        if(!XmlString.isNull(getClassName())) {
            elmMap.put("ClassName", new NameValuePair("ClassName", XmlString.toObject(getClassName())));
        }
        if(getDependencyList() != null) {
            elmMap.put("DependencyList", new NameValuePair("DependencyList", getDependencyList()));
        }
        if(getServiceNodeList() != null) {
            elmMap.put("ServiceNodeList", new NameValuePair("ServiceNodeList", getServiceNodeList()));
        }
        // getServicePropertyValueList returns a shared empty list instead of null, so this entry
        // is put even when no list was attached.
        if(getServicePropertyValueList() != null) {
            elmMap.put("ServicePropertyValueList", new NameValuePair("ServicePropertyValueList", getServicePropertyValueList()));
        }
        if(getFieldList() != null) {
            elmMap.put("FieldList", new NameValuePair("FieldList", getFieldList()));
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
            setDescription(XmlString.toString(value.toString()));
            return true;
        }
        else if(name.equals( "Comment" )) {
            setComment(XmlString.toString(value.toString()));
            return true;
        }
        else if(name.equals( "ClassName" )) {
            setClassName(XmlString.toString(value.toString()));
            return true;
        }
        else if(name.equals( "DependencyList" )) {
            // The value must already be the decoded child object, and any other type fails with
            // ClassCastException. A repeated element replaces the earlier one.
            setDependencyList((DependencyListType)value);
            return true;
        }
        else if(name.equals( "ServiceNodeList" )) {
            setServiceNodeList((ServiceNodeListType)value);
            return true;
        }
        else if(name.equals( "ServicePropertyValueList" )) {
            // Unlike the other children, this one is repeatable. Each occurrence is appended, so
            // parsing three such elements yields a list of three.
            addServicePropertyValueList((ServicePropertyValueList)value);
            return true;
        }
        else if(name.equals( "FieldList" )) {
            setFieldList((FieldListType)value);
            return true;
        }
        else
            return false;
    }

    
    
    /**
     * True once any element or attribute has been encoded. An exception while building the maps is
     * treated as no data.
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
    private static final TypedList emptyServiceListCN = TypedList.getEmptyTypedList(Service.class);
    
    /**
    get an empty TypedList for an empty Service list
    @return
    empty TypedList for Service
    */
    public static TypedList getEmptyTypedList() {
        // Every caller gets the same instance, created once when the class is loaded.
        return emptyServiceListCN;
    }

    
// Attributes    

    public static final String NameCN = "Name"; // NOI18N
    private String Name = null;
    /**
    Service name
    */
    public String getName() {
        return Name;
    }
    
    /**
    Service name
    @param _data Service name
    */
    public void setName(String _data) {
        Name = _data;
        // Flags the attributes as modified. Every setter here does this, even when the same value
        // is set again.
        modifyAttributes = true;
    }

    public static final String TypeCN = "Type"; // NOI18N
    private String Type = null;
    /**
    The type of the service
    */
    public String getType() {
        return Type;
    }
    
    /**
    The type of the service
    @param _data The type of the service
    */
    public void setType(String _data) {
        Type = _data;
        modifyAttributes = true;
    }


    public static final String DomainNameCN = "DomainName"; // NOI18N
    private String DomainName = null;
    /**
    The name of the domain containing the service
    */
    public String getDomainName() {
        return DomainName;
    }
    
    /**
    The name of the domain containing the service
    @param _data The name of the domain containing the service
    */
    public void setDomainName(String _data) {
        DomainName = _data;
        modifyAttributes = true;
    }


    public static final String IsLockedCN = "IsLocked"; // NOI18N
    /**
     * Defaults to false, so an element without this attribute decodes with the flag off.
     */
    private boolean IsLocked = false;
    /**
    Lock state of the service.
    */
    public boolean getIsLocked() {
        return IsLocked;
    }
    
    /**
    Lock state of the service.
    @param _data Lock state of the service.
    */
    public void setIsLocked(boolean _data) {
        IsLocked = _data;
        modifyAttributes = true;
    }


    public static final String IsRegistryCN = "IsRegistry"; // NOI18N
    private boolean IsRegistry = false;
    /**
    Registry flag of the service
    */
    public boolean getIsRegistry() {
        return IsRegistry;
    }
    
    /**
    Registry flag of the service
    @param _data Registry flag of the service
    */
    public void setIsRegistry(boolean _data) {
        IsRegistry = _data;
        modifyAttributes = true;
    }


// Elements
    private String Description = null;
    /**
    The description of the service
    */
    public String getDescription() {
        return Description;
    }
    
    /**
    The description of the service
    @param _data The description of the service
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

    private String ClassName = null;
    /**
    The class name of the service.
    */
    public String getClassName() {
        return ClassName;
    }
    
    /**
    The class name of the service.
    @param _data The class name of the service.
    */
    public void setClassName(String _data) {
        ClassName = _data;
        modifyElements = true;
    }

    private DependencyListType DependencyList = null;
    /**
    The Dependency List element contains Service Dependency elements.
    */
    public DependencyListType getDependencyList() {
        return DependencyList;
    }
    
    /**
    The Dependency List element contains Service Dependency elements.
    @param _data The Dependency List element contains Service Dependency elements.
    */
    public void setDependencyList(DependencyListType _data) {
        DependencyList = _data;
        modifyElements = true;
    }


    private ServiceNodeListType ServiceNodeList = null;
    /**
     * Fully qualified class name of the items held in servicePropertyValueList. It must stay in
     * step with that class's name.
     */
    public static final String atch__ServicePropertyValueList__ElementType = "mellano.epi.management.intermediate.ServicePropertyValueList";
    /**
    A Service Node List elements representing a reference to the EPI Managed Node on which the Service object resides.
    */
    public ServiceNodeListType getServiceNodeList() {
        return ServiceNodeList;
    }
    
    /**
    A Service Node List elements representing a reference to the EPI Managed Node on which the Service object resides.
    @param _data A Service Node List elements representing a reference to the EPI Managed Node on which the Service object resides.
    */
    public void setServiceNodeList(ServiceNodeListType _data) {
        ServiceNodeList = _data;
        modifyElements = true;
    }


    private TypedList servicePropertyValueList = null;
    /**
    Get Attached Service Property Value Lists.
    @return the members of ServicePropertyValueList.
    */
    public TypedCollection getServicePropertyValueList() {
        // A missing list is reported as the shared empty list, so callers can iterate without a
        // null check.
        if(servicePropertyValueList == null ) {
            return ServicePropertyValueList.getEmptyTypedList();
        }
        else {
            return servicePropertyValueList;
        }
    }
    
    /**
    Attaches a Service Property Value List collection to this parent.
    @param _col - A Typed Collection containing members of ServicePropertyValueList.
    */
    public void setServicePropertyValueList(TypedCollection _col) {
        // Null or empty input detaches the list entirely. Otherwise the contents are replaced, not
        // merged. The change flag is set in every case.
        if( _col == null || _col.isEmpty() )
            servicePropertyValueList = null;
        else {
            // The existing list is reused and cleared. A new one is created only on first use and
            // sized to the input.
            if(servicePropertyValueList == null)
                servicePropertyValueList = new TypedList(ServicePropertyValueList.class,_col.size());
            else if(servicePropertyValueList == _col) {
                modifyElements = true;
                return;
            }
            else {
                servicePropertyValueList.clear();
            }
            servicePropertyValueList.addAll(_col);
        }
        modifyElements = true;
    }
    
    /**
    Add a Service Property Value List to the parent.
    @param _item The Service Property Value List to be added
    @return successful insertion
    */
    public boolean addServicePropertyValueList(ServicePropertyValueList _item) {
        // Null items are refused without touching the change flag.
        if(_item == null)
            return false;
        if(servicePropertyValueList == null)
            servicePropertyValueList = new TypedList(ServicePropertyValueList.class,1);
        
        // The flag is set only when the list actually accepted the item.
        if(servicePropertyValueList.add(_item))
        {
            modifyElements = true;
            return true;
        }
        else
            return false;
    }
    
    /**
    Remove a Service Property Value List to the parent.
    @param _item The Service Property Value List to be removed
    @return removal success
    */
    public boolean removeServicePropertyValueList(ServicePropertyValueList _item) {
        // The null check short-circuits, so removing before anything was added returns false.
        // Removing the last item leaves an empty list, not null.
        boolean res = servicePropertyValueList != null && servicePropertyValueList.remove(_item);
        if(res) {
            modifyElements = true;
        }
        return res;
    }



    private FieldListType FieldList = null;
    /**
    This element contains the field that is provided by the service.
    */
    public FieldListType getFieldList() {
        return FieldList;
    }
    
    /**
    This element contains the field that is provided by the service.
    @param _data This element contains the field that is provided by the service.
    */
    public void setFieldList(FieldListType _data) {
        FieldList = _data;
        modifyElements = true;
    }

}
