package mellano.epi.management.intermediate;

import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;

import java.util.Map;

/**
 * ServiceNodeListType Element Description
 */
public class ServiceNodeListType extends XmlElementCls {
    static final long serialVersionUID = 6597150772000256533L;

// Constructors
    /*
     * Default ServiceNodeListType Constructor.
     */
    public ServiceNodeListType() {
        // The only element is the repeatable NodeRef list, and there are no attributes.
        super(
            0,  // number of Attributes
            1    // number of Elements
        );
    }
    
    protected ServiceNodeListType(int atrsNum, int elmsNum) {
        // Subclasses pass their own counts and this adds one element. ServiceNodeList passes 0 and
        // 0, so it ends up with 0 attributes and 1 element.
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
        // This type has no attributes, so every name is declined without inspecting the name or
        // value.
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
        // getNodeRef never returns null, so emptiness is tested by size. An empty list produces no
        // NodeRef entry.
        if(getNodeRef().size() > 0) {
            elmMap.put("NodeRef", new NameValuePair("NodeRef", getNodeRef()));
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
        if(name.equals( "NodeRef" )) {
            // Each NodeRef element is appended, and another type fails with ClassCastException. A
            // null value is ignored by addNodeRef, yet this still returns true.
            addNodeRef((NodeRef)value);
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
    private static final TypedList emptyServiceNodeListTypeListCN = TypedList.getEmptyTypedList(ServiceNodeListType.class);
    /**
     * Fully qualified class name of the items held in the nodeRef list.
     */
    public static final String atch__NodeRef__ElementType = "mellano.epi.management.intermediate.NodeRef";
    
    /**
    get an empty TypedList for an empty ServiceNodeListType list
    @return
    empty TypedList for ServiceNodeListType
    */
    public static TypedList getEmptyTypedList() {
        return emptyServiceNodeListTypeListCN;
    }

    private TypedList nodeRef = null;
    /**
    Get Attached Node Refs.
    @return the members of NodeRef.
    */
    public TypedCollection getNodeRef() {
        if(nodeRef == null ) {
            // Returns the shared empty list from NodeRef when nothing is attached, so callers need
            // no null check.
            return NodeRef.getEmptyTypedList();
        }
        else {
            return nodeRef;
        }
    }
    
    /**
    Attaches a Node Ref collection to this parent.
    @param _col - A Typed Collection containing members of NodeRef.
    */
    public void setNodeRef(TypedCollection _col) {
        // Null or empty input detaches the list. Otherwise the contents are replaced, so setting
        // one reference after four leaves one. The change flag is set in every case.
        if( _col == null || _col.isEmpty() )
            nodeRef = null;
        else if(_col != nodeRef) {
            if(nodeRef == null)
                nodeRef = new TypedList(NodeRef.class,_col.size());
            else {
                nodeRef.clear();
            }
            nodeRef.addAll(_col);
        }
        modifyElements = true;
    }
    
    /**
    Add a Node Ref to the parent.
    @param _item The Node Ref to be added
    @return successful insertion
    */
    public boolean addNodeRef(NodeRef _item) {
        // Null items are refused and leave the change flag alone.
        if(_item == null)
            return false;
        if(nodeRef == null)
            nodeRef = new TypedList(NodeRef.class,1);
        
        // The flag is set only when the list accepted the item.
        if(nodeRef.add(_item))
        {
            modifyElements = true;
            return true;
        }
        else
            return false;
    }
    
    /**
    Remove a Node Ref to the parent.
    @param _item The Node Ref to be removed
    @return removal success
    */
    public boolean removeNodeRef(NodeRef _item) {
        // Removing when no list exists returns false. Emptying the list keeps an empty list rather
        // than null.
        boolean res = nodeRef != null && nodeRef.remove(_item);
        if(res) {
            modifyElements = true;
        }
        return res;
    }

}
