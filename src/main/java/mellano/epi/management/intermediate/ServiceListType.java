package mellano.epi.management.intermediate;

import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;

import java.util.Map;

/**
 * ServiceListType Element Description
 */
public class ServiceListType extends XmlElementCls {
    static final long serialVersionUID = 7466635927859090052L;

// Constructors
    /*
     * Default ServiceListType Constructor.
     */
    public ServiceListType() {
        // The only element is the repeatable Service list, and there are no attributes.
        super(
            0,  // number of Attributes
            1    // number of Elements
        );
    }
    
    protected ServiceListType(int atrsNum, int elmsNum) {
        // Subclasses pass their own counts and this adds one element. ServiceList passes 0 and 0,
        // so it ends up with 0 attributes and 1 element.
        super(atrsNum+0,elmsNum+1);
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
        // This type has no attributes, so every name is declined. The name and value are never
        // inspected, so null causes no exception here.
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
        // getService never returns null, so emptiness is tested by size. An empty list produces no
        // Service entry.
        if(getService().size() > 0) {
            elmMap.put("Service", new NameValuePair("Service", getService()));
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
        if(name.equals( "Service" )) {
            // Each Service element is appended, and a value of another type fails with
            // ClassCastException. A null value is ignored by addService, yet this still returns
            // true.
            addService((Service)value);
            return true;
        }
        else
            return false;
    }

    
    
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
    private static final TypedList emptyServiceListTypeListCN = TypedList.getEmptyTypedList(ServiceListType.class);
    /**
     * Fully qualified class name of the items held in the service list.
     */
    public static final String atch__Service__ElementType = "mellano.epi.management.intermediate.Service";
    
    /**
    get an empty TypedList for an empty ServiceListType list
    @return
    empty TypedList for ServiceListType
    */
    public static TypedList getEmptyTypedList() {
        return emptyServiceListTypeListCN;
    }

    private TypedList service = null;
    /**
    Get Attached Services.
    @return the members of Service.
    */
    public TypedCollection getService() {
        // Returns the shared empty list from Service when nothing is attached.
        if(service == null ) {
            return Service.getEmptyTypedList();
        }
        else {
            return service;
        }
    }
    
    /**
    Attaches a Service collection to this parent.
    @param _col - A Typed Collection containing members of Service.
    */
    public void setService(TypedCollection _col) {
        // Null or empty input detaches the list. Otherwise the contents are replaced, so setting
        // two services after five leaves two. The change flag is set in every case.
        if( _col == null || _col.isEmpty() )
            service = null;
        else if(_col != service) {
            if(service == null)
                service = new TypedList(Service.class,_col.size());
            else {
                service.clear();
            }
            service.addAll(_col);
        }
        modifyElements = true;
    }
    
    /**
    Add a Service to the parent.
    @param _item The Service to be added
    @return successful insertion
    */
    public boolean addService(Service _item) {
        // Null items are refused and leave the change flag alone.
        if(_item == null)
            return false;
        if(service == null)
            service = new TypedList(Service.class,1);
        
        if(service.add(_item))
        {
            modifyElements = true;
            return true;
        }
        else
            return false;
    }
    
    /**
    Remove a Service to the parent.
    @param _item The Service to be removed
    @return removal success
    */
    public boolean removeService(Service _item) {
        // Removing when no list exists returns false. Emptying the list keeps an empty list rather
        // than null.
        boolean res = service != null && service.remove(_item);
        if(res) {
            modifyElements = true;
        }
        return res;
    }

}
