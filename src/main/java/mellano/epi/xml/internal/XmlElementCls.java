package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TypedList;
import mellano.epi.xml.DTDDeclaration;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.InvalidContentException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.ValidationError;
import mellano.epi.xml.XmlAttribute;
import mellano.epi.xml.XmlCommentContainer;
import mellano.epi.xml.XmlElement;
import mellano.epi.xml.XmlVariant;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base for XML element components. Extra elements, extra attributes, namespace attributes and
 * comments are kept in lists that are created on the first add. While a list is null, its getter
 * returns a shared read-only empty list. The attribute and element maps are caches that the update
 * hooks rebuild.
 */
public abstract class XmlElementCls implements XmlElement, XmlCommentContainer  {

    static final long serialVersionUID = 2091064559101956155L;

    /**
     * Read-only empty map.
     */
    public static final Map emptyMapCN = java.util.Collections.unmodifiableMap(new HashMap(0));
    /**
     * Read-only empty XmlElement list.
     */
    public static final TypedList emptyElemListCN = TypedList.getEmptyTypedList(XmlElementCls.class);
    
    /**
     * Read-only empty String list.
     */
    public static final TypedList emptyStringListCN = TypedList.getEmptyTypedList(java.lang.String.class);
    
    /**
     * Read-only empty List.
     */
    public static final List emptyListCN = Collections.unmodifiableList(new ArrayList(0));
    /**
     * Read-only empty String list.
     */
    public static final TypedList emptyStrListCN = TypedList.getEmptyTypedList(String.class);

    /**
     * Read-only empty Attribute list.
     */
    public static final TypedList emptyAtrListCN = TypedList.getEmptyTypedList(XmlAttribute.class);

    /**
     * Element type stored in the list of extra elements.
     */
    public static final String atch$ExtraElements$ElementType = "mellano.epi.xml.XmlElement";

    /**
     * Element type stored in the list of extra attributes.
     */
    public static final String atch$ExtraAttributes$ElementType = "mellano.epi.xml.XmlAttribute";

    /**
     * Element type in the list of namespace attributes.
     */
    public static final String atch$NamespaceAttributes$ElementType = "mellano.epi.xml.XmlAttribute";

    /**
     * List of extra elements.
     */
    private TypedList extraElements = null;
    /**
     * List of extra attributes.
     */
    private TypedList extraAttributes = null;
    /**
     * List of namespace attributes.
     */
    private TypedList nsAttributes = null;

    /**
     * Null until the first comment is added.
     */
    private TypedList xmlComments = null;

    /**
     * Attribute that represents timestamp when xml element was loaded.
     */
    private transient long creationTime = System.currentTimeMillis();

    /**
     * When true, the next getAttributes or getElements call empties its cached map and runs the
     * update hook again. The getter then resets the flag.
     */
    protected transient boolean modifyAttributes = false;
    protected transient boolean modifyElements = false;

    /**
     * Null means the map is not built yet. Because both maps are transient, they are null after
     * deserialization and are rebuilt on first access. Either map may also hold the shared
     * read-only emptyMapCN, which is never cleared.
     */
    private transient Map attributes = null;
    private transient Map elements = null;

    /**
     * Object that carries user context data.
     */
    private Serializable userCntx = null;

    /**
     * True when the element was created through the constructor that takes
     * the attribute and element counts.
     */
    private final boolean isNewRelease;

    /**
     * Reference to the DTD declaration object. 
     */
    private DTDDeclaration dtdDeclaration = null;

    /**
     * User friendly name of the XML element.
     *
     */
    private String virtualName = null;
    /**
     * Whether the namespace prefix is preserved for this element and its sub-elements.
     */
    private boolean preserveNS = false;

    /**
     * With this constructor the maps are built lazily on first access. The NameValuePair put
     * overloads are the ones a subclass overrides.
     */
    protected XmlElementCls(){
        isNewRelease = false;
    }

    /**
     * A zero count pins the map to the shared read-only emptyMapCN, so the getters never allocate
     * it. An update hook must not put into it, because the unmodifiable map throws
     * UnsupportedOperationException. This constructor also decides which put overload is the
     * working one.
     */
    protected XmlElementCls(int attrsNum, int elmsNum){
        if(attrsNum==0) attributes = emptyMapCN;
        if(elmsNum==0) elements = emptyMapCN;
        isNewRelease = true;
    }

    /**
     * Return the extra elements of this XmlElement.
     * This method does not perform validation and returns
     * contents of this component as added using <code>addExtraElement(XmlElement obj)</code> method
     * or other methods provided by this interface.
     *
     * @return the list of extra elements
     */
    @Override
    public TypedList getExtraElements (){
        // Returns the live list, so changes made by the caller affect this element. When there are
        // none, the shared read-only list is returned instead, and it cannot be added to.
        return( extraElements==null ? emptyElemListCN : extraElements );
    }

    /**
     * Add the given elements to this component through <code>addExtraElement(XmlElement obj)</code>.
     * A null or empty collection clears the list of extra elements.
     *
     * @param values collection of XmlElements that contains this object content
     */
     public void setExtraElements (Collection values){
         // Only null or empty clears the list. Otherwise items are appended to what is already
         // there, and each item may go into the element map rather than the extra list.
         if( values == null || values.isEmpty() ){
             this.extraElements = null;
         } else {
             for (Iterator it = values.iterator(); it.hasNext();) {
                 addExtraElement ((XmlElement)it.next());
             }
         }
     }

    @Override
    public Serializable getUserContext(){
        return this.userCntx;
    }

    @Override
    public void setUserContext(Serializable context) {
        this.userCntx = context;
    }

    /**
     * Process the current XML component through its validation module.
     */
    @Override
    public boolean validate() throws InvalidContentException {
        // The name is read first so the error message can name the tag. If that lookup fails, name
        // stays null and a default text is used. Any Throwable is wrapped in
        // InvalidContentException, including a NullPointerException from a null grammar.
        ValidationError err = null;
        String name = null;
        try {
            name = getXmlTagName();
            err = getGrammar().validate(this);
        } catch (Throwable otherError) {
            if( name == null ) name = Msg.def.get(Msg.unknownElementNameCN);
            throw new InvalidContentException(Msg.def.get(Msg.validationFailedCN, name), null, otherError);
        }
        // The grammar reports content problems by returning an error rather than throwing. This
        // method never returns false.
        if(err!=null) throw new InvalidContentException(Msg.def.get(Msg.invalidElementCN,name), err);
        return( true );
    }

    /**
     * Return xml defined type of specified attribute.
     * If no attribute with that name exists, the element with that name is looked up.
     *
     * @param attrName name of this component attribute that has to have its type defined by related XML grammar file.
     * @return xml defined type of specified attribute, or null if it is not defined
     * @throws IllegalValueException on grammar definition errors
     **/
    @Override
    public SimpleType getXmlType( String attrName) throws IllegalValueException {
        // Without a matching attribute, the name is tried as a child element. An attribute and an
        // element with the same name therefore resolve to the attribute. A null grammar or an
        // unmapped class gives null.
        Grammar grammar = getGrammar();
        if (grammar != null) {
            GrammarElement grElem = grammar.findElementByClass(getClass());
            if (grElem != null) {
                GrammarAttributeCls grAttr = grElem.findAttribute(attrName);
                if(grAttr != null) return grAttr.getDataType();
                grElem = grElem.findElement(attrName);
                if(grElem != null) return grElem.getDataType();
            }
        }
        return null;
    }

    /**
     * Return xml defined type of specified attribute or element.
     *
     * @param attrName name of this component attribute or element that has to have its type defined
     *   by related XML grammar file.
     * @param isElement true indicates that the attrName refers to element property, not attribute
     * @return xml defined type of specified attribute or element, or null if it is not defined
     * @throws IllegalValueException on grammar definition errors
     **/
    @Override
    public SimpleType getXmlType( String attrName, boolean isElement) throws IllegalValueException {
        // Unlike the one-argument form, only the kind chosen by isElement is searched.
        Grammar grammar = getGrammar();
        if (grammar != null) {
            GrammarElement grElem = grammar.findElementByClass(getClass());
            if (grElem != null) {
                if(isElement) {
                    grElem = grElem.findElement(attrName);
                    if (grElem != null){
                        return grElem.getDataType();
                    }
                } else {
                    GrammarAttributeCls grAttr = grElem.findAttribute(attrName);
                    if(grAttr != null) return grAttr.getDataType();
                }
            }
        }
        return null;
    }

    /**
     * Add the given elements to this component through <code>addExtraElement(XmlElement obj)</code>.
     * A null or empty list clears the list of extra elements.
     *
     * @param values list of XmlElements that contains this object content
     */
    @Override
    public void setExtraElements(TypedList values) {
        // Same rule as the Collection overload: existing extra elements are kept, and new ones are
        // appended.
        if( values == null || values.isEmpty() ){
            this.extraElements = null;
        } else {
            int n = values.size();
            for(int i=0; i<n; i++){
                addExtraElement((XmlElement)values.get(i));
            }
        }
    }

    /**
     * Insert collection of XML element components into current element.
     *
     * @param values the collection to insert
     *
     * @return true if the collection was not empty
     * @throws EpiIllegalArgumentException collection is null
     */
    @Override
    public boolean addAllExtraElements(Collection values){
        if(values == null){
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"values"));
        } else if(values.size()>0){
            for (Iterator it = values.iterator(); it.hasNext();) {
                addExtraElement ((XmlElement)it.next());
            }
            return( true );
        }
        return( false );
    }

    /**
     * Insert XML element component into current element.
     * If it cannot be stored as a known element, it is added to the extra elements.
     *
     * @param obj the XmlElement to insert
     *
     * @return true on success
     */
    @Override
    public boolean addExtraElement(XmlElement obj){
        // Null is refused with false rather than an exception, unlike the attribute adders.
        if(obj==null) return( false );

        boolean isAdded = false;

        // Variants always go to the extra list. Other elements are first offered to the element
        // map by tag name, using the put overload that matches the constructor. Only a false
        // result puts them in the extra list.
        if( !(obj instanceof XmlVariant) ){
            try {
                if(isNewRelease){
                    isAdded = putElement(obj.getXmlTagName(), obj);
                } else {
                    NameValuePair nvp = new NameValuePair(obj.getXmlTagName(), obj);
                    isAdded = putElement(nvp);
                }
            } catch (IllegalValueException ex) {
                // A failed tag lookup surfaces as the unchecked EpiIllegalArgumentException, so
                // callers need not handle IllegalValueException.
                throw new EpiIllegalArgumentException(Msg.def.get(Msg.expUnknownNameArgCN,"obj"),ex);
            }
        }
        if(isAdded==false){
            if (extraElements == null) {
                extraElements = new TypedList(XmlElementCls.class, 1);
            }
            return extraElements.add(obj);
        }
        return isAdded;
    }

    @Override
    public TypedList getNamespaceAttributes() {
        // Unlike the extra lists, namespace attributes are handed out only as a read-only view.
        return( nsAttributes==null ? emptyAtrListCN : nsAttributes.unmodifiableList() );
    }

    /**
     * Insert XML namespace attribute into the nsAttributes list of current element.
     *
     * @param obj the attribute to insert
     *
     * @return true on success
     * @throws EpiIllegalArgumentException attribute is null
     */
    @Override
    public boolean addNamespaceAttribute(XmlAttribute obj){
        if(obj == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"obj"));
        if (nsAttributes == null) {
            nsAttributes = new TypedList(XmlAttribute.class, 1);
        }
        return nsAttributes.add(obj);
    }

    /**
     * Insert collection of XML namespace attributes into the nsAttributes list of current element.
     *
     * @param values the collection to insert
     *
     * @return true on success
     * @throws EpiIllegalArgumentException collection is null
     */
    @Override
    public  boolean addAllNamespaceAttributes( Collection values ){
        if(values == null){
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"values"));
        }
        int sz = values.size();
        if( sz>0 ){
             // The collection size is used only as the initial capacity of a new list.
             if (nsAttributes == null) {
                nsAttributes = new TypedList(XmlAttribute.class, sz);
            }
            return nsAttributes.addAll( values );
        }
        return( false );
    }

    /**
     * Return reference to the DTD declaration object. 
     */
    @Override
    public DTDDeclaration getDTDDeclaration(){
        return( dtdDeclaration );
    }

    /**
     * Set reference to the DTD declaration object for current XML element.
     * @param dtd DTD declaration object reference
     */
    @Override
    public void setDTDDeclaration(DTDDeclaration dtd){
        this.dtdDeclaration = dtd;
    }

    /**
     * Set content of this component as a list of XML namespace components.
     * The existing namespace attributes are replaced; a null or empty list clears them.
     *
     * @param values list of namespace attributes
     */
    @Override
    public void setNamespaceAttributes (TypedList values) {
        // Replaces the current contents, reusing the existing list when there is one.
        if( values == null || values.isEmpty() ){
            this.nsAttributes = null;
        } else if (nsAttributes == null) {
            this.nsAttributes = new TypedList(XmlAttribute.class, values);
        } else {
            this.nsAttributes.clear();
            this.nsAttributes.addAll( values );
        }
    }

    /**
     * Return a list of extra attributes that were defined for this XML element.
     *
     * @return the list of extra attributes for this XML element
     */
    @Override
    public TypedList getExtraAttributes() {
        // Live list, or the shared read-only empty list when there are none.
        return( extraAttributes==null ? emptyAtrListCN : extraAttributes );
    }

    /**
     * Add the given attribute components to the extra attributes.
     * A null or empty list clears the extra attributes.
     *
     * @param values list of attributes
     */
    @Override
    public void setExtraAttributes(TypedList values) {
        // Unlike setNamespaceAttributes, a non-empty argument is appended to the existing extra
        // attributes instead of replacing them.
        if( values == null || values.isEmpty() ) {
            this.extraAttributes = null;
        } else if (extraAttributes == null) {
            this.extraAttributes = new TypedList(XmlAttribute.class,values);
        } else {
            this.extraAttributes.addAll(values);
        }
    }

    /**
     * Insert collection of XML attribute components into the extraAttributes attribute of current element.
     * A null or empty collection clears the extra attributes.
     *
     * @param values the collection to insert
     */
    public void setExtraAttributes(Collection values) {
        if( values == null || values.isEmpty() ) {
            this.extraAttributes = null;
        } else{
            if (extraAttributes == null) {
                // The size is used only as the initial capacity. Existing attributes are kept, and
                // the new ones are appended.
                extraAttributes = new TypedList(XmlAttribute.class, values.size());
            }
            this.extraAttributes.addAll(values);
        }
    }

    /**
     * Insert collection of XML attribute components into the extraAttributes attribute of current element.
     *
     * @param values the collection to insert
     *
     * @return true on success
     * @throws EpiIllegalArgumentException         collection is null
     */
    @Override
    public boolean addAllExtraAttributes(Collection values){
        if(values == null){
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"values"));
        }
        int sz = values.size();
        if( sz>0 ){
             if (extraAttributes == null) {
                extraAttributes = new TypedList(XmlAttribute.class, sz);
            }
            return extraAttributes.addAll(values);
        }
        return( false );
    }

    /**
     * Insert XML attribute component into the extraAttributes attribute of current element.
     *
     * @param obj the XmlAttribute to insert
     *
     * @return true on success
     * @throws EpiIllegalArgumentException attribute is null
     */
    @Override
    public boolean addExtraAttribute(XmlAttribute obj){
        if(obj == null){
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"obj"));
        }
        if (extraAttributes == null) {
            extraAttributes = new TypedList(XmlAttribute.class, 1);
        }
        return extraAttributes.add(obj);
    }

    /**
     * Create and return accessor map for this component's attributes.
     * The map is rebuilt through <code>updateAttributes()</code> when it is first
     * requested or after it has been marked as modified.
     *
     * @return accessor map for this component's attributes
     */
    @Override
    public Map getAttributes () throws IllegalValueException {
        // The update hook fills this.attributes in place. Its return value is not used.
        if( this.attributes==null ){
            this.attributes = new HashMap();
            updateAttributes();
            this.modifyAttributes = false;
        } else if( this.modifyAttributes ){
            // The shared emptyMapCN is unmodifiable, so clearing it would throw. The hook is still
            // run.
            if( this.attributes != XmlElementCls.emptyMapCN ) this.attributes.clear();
            updateAttributes();
            this.modifyAttributes = false;
        }
        return( this.attributes );
    }

    /**
     * Add attribute name-value pair association.
     * Only effective for elements created through the counting constructor,
     * where it delegates to putAttribute( String, Object ).
     *
     * @param item attribute name-value pair
     *
     * @return true on success, false otherwise
     *
     * @throws IllegalValueException
     * @see XmlElement#putAttribute( String name, Object value )
     */
    @Override
    public boolean putAttribute (NameValuePair item) throws IllegalValueException {
        // The two overloads hand off to each other by constructor kind. Counting-constructor
        // elements forward to the String form, and others forward to the pair form. A subclass
        // overrides the form its constructor selects; otherwise the base returns false.
        if( isNewRelease == false ) return( false );
        return putAttribute(item.getName(), item.getValue());
    }

    /**
     * Add attribute name-value association.
     * For elements created through the default constructor this
     * composes a temporary name-value pair
     * and calls putAttribute( NameValuePair item ).
     *
     * @param name attribute name
     * @param value attribute value
     * @return true on success operation result
     * @throws IllegalValueException
     */
    @Override
    public boolean putAttribute (String name, Object value) throws IllegalValueException {
        // This guard stops the two overloads from calling each other endlessly when neither is
        // overridden.
        if (isNewRelease) return( false );
        return putAttribute( new NameValuePair (name, value));
    }

    /**
     * Get a map with all the elements contained in this XML component.
     * Do not make any validations while calculating the component contents.
     * <pre>
     * Typical sequence of the method invocations:
     *
     * getElements()
     * getPCDATA()
     * getExtraAttributes()
     * getAttributes() ( for Intermediate XML element component only )
     *
     *</pre>
     *
     * @return an accessor map for this component's elements
     */
    @Override
    public Map getElements () throws IllegalValueException {
        // Same caching rules as getAttributes: the hook fills this.elements, and emptyMapCN is
        // never cleared.
        if( this.elements==null ){
            this.elements = new HashMap();
            updateElements();
            this.modifyElements = false;
        } else if( this.modifyElements ){
            if( this.elements != XmlElementCls.emptyMapCN ) this.elements.clear();
            updateElements();
            this.modifyElements = false;
        }
        return( this.elements );
    }

    /**
     * Add name-value association.
     * Only effective for elements created through the counting constructor,
     * where it delegates to putElement( String, Object ).
     *
     * @param item name-value association
     *
     * @return true on success,
     *         false otherwise
     *
     * @throws IllegalValueException
     * @see XmlElement#putElement( String name, Object value )
     */
    @Override
    public boolean putElement (NameValuePair item) throws IllegalValueException {
        // Same hand-off as putAttribute. A false result means the element was not taken, and
        // addExtraElement then stores it in the extra list.
        if( isNewRelease == false ) return( false );
        return putElement( item.getName(), item.getValue() );
    }

    /**
     * Add name-value association.
     * For elements created through the default constructor this
     * composes a temporary name-value pair
     * and calls putElement( NameValuePair item ).
     *
     * @param name attribute name
     * @param value attribute value
     *
     * @return true on success,
     *         false otherwise
     *
     * @throws IllegalValueException
     */
    @Override
    public boolean putElement (String name, Object value) throws IllegalValueException {
        // The guard ends the hand-off when neither overload is overridden.
        if (isNewRelease) return( false );
        return putElement( new NameValuePair (name, value));
    }

    /**
     * Check to see if the current object has valid data.
     * Verifies existence of entries in at least one of the containers in this XML element.
     * No data content verification is done.
     * This method is intended to provide a quick check for preventing useless
     * creation of the XML components during data maintenance or retrieval.
     *
     * @return true if it does,
     */
    @Override
    public boolean hasData(){
        try {
            // Evaluation stops at the first non-empty container. getElements and getAttributes may
            // rebuild their caches here. Any exception from them counts as no data, including one
            // from an unmapped tag name.
            if ( getExtraElements().size()>0 ||
                getExtraAttributes().size()>0 ||
                getElements().size()>0 ||
                getAttributes().size()>0 ) return( true );
            return( false );
        } catch (Exception e){
            return( false );
        }
    }

    /**
     * Return timestamp when this xml element was loaded.
     * @return timestamp in milliseconds
     */
    @Override
    public long getLoadTime(){
        return( creationTime );
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        creationTime = System.currentTimeMillis();
    }

    /**
     * Create XML variant from current XML tree.
     *
     * @param name name that defines XML variant
     * @return new XmlVariant object reference
     */
    @Override
    public XmlVariant toXmlVariant(String name) throws IllegalValueException {
        // A null name is rejected here, before the variant is built.
        if(name == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"name"));
        return( new XmlVariant(name, this) );
    }

    /**
     * Return XmlVariant object initialized with content of this XML element.
     *
     * @param name name that defines XML variant
     * @param isDeepCopy whether the content of this element is deep-copied into the XML variant
     * @return new XmlVariant object reference
     */
    @Override
    public XmlVariant toXmlVariant(String name, boolean isDeepCopy) throws IllegalValueException {
        if(name == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"name"));
        return( new XmlVariant( name, this, isDeepCopy ) );
    }

    /**
     * Get the name of this component.
     * The default implementation calls the <code>getXmlTagName()</code> method.
     *
     * @return the name for this XmlElement
     */
    @Override
    public String getName() throws IllegalValueException {
         return getXmlTagName();
    }

    /**
     * Get the name of the XML transfer tag that describes this component.
     * The default implementation takes this information from the XML grammar,
     * looking up the element and then the content group for this class.
     *
     * @return the name of the XML transfer tag that describes this component
     * @throws EpiIllegalArgumentException if the grammar does not define this class
     */
    @Override
    public String getXmlTagName() throws IllegalValueException {
        // An element mapping takes precedence over a content group. For a group, the tag name
        // comes from its attribute name. A null grammar or an unmapped class throws the unchecked
        // EpiIllegalArgumentException rather than IllegalValueException.
        Grammar grammar = getGrammar();
        if (grammar != null) {
            GrammarElement grElem = grammar.findElementByClass(getClass());
            if (grElem != null) {
                return grElem.getTagName();
            }
            ContentGroup contenGroup = grammar.findGroupByClass(getClass());
            if (contenGroup != null) {
                return contenGroup.getAtrName();
            }
        }
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"name"));
    }

    /**
     * Return 'user friendly' name of the XML element.
     * @return name that is defined for the XML tag name.
     */
    @Override
    public String getVirtualName(){
        return( virtualName );
    }

    /**
     * Set 'user friendly' name as a substitution for the XML tag name.
     * @param name virtual name for XML tag name.
     */
    @Override
    public void setVirtualName(String name){
        virtualName = name;
    }

    /**
     * Check if namespace prefix has to be preserved for element and all its sub-elements.
     *
     * @return false - namespace prefix is not preserved,
     *   true - namespace prefix is preserved.
     */
    @Override
    public boolean isNamespacePreserved(){
        return( preserveNS );
    }

    /**
     * Change current namespace status.
     * Control weather namespace prefix has to be removed or preserved at current and sub-elements level.
     *
     * @param value false - namespace prefix will be removed,
     * true - namespace prefix will be preserved.
     */
    @Override
    public void preserveNamespace(boolean value){
        this.preserveNS = value;
    }

    /**
     * Return contents of this object's value as parsed character data.
     *
     * @return parased character data from XML tag
     */
    @Override
    public String getPCDATA(){
        return( null );
    }

    /**
     * Specify data from parsed XML data for that element.
     *
     * @param data data to set into this XML element
     */
    @Override
    public void setPCDATA(String data){
    }

    /**
     * Return XML comments for root XML element.
     *
     * @return list of XML comments for root XML element.
     */
    @Override
    public TypedList getXmlComment(){
        // Live list, or the shared read-only empty list when no comment was added.
        return( xmlComments==null ? emptyStrListCN : xmlComments );
    }

    /**
     * Set XML comments as a new list for the root element.
     * This list will replace existing list describing XML comments.
     * A null list is ignored and the current comments are kept.
     *
     * @param commentList list of comments to replace currently defined comments.
     */
    @Override
    public void setXmlComment(TypedList commentList) {
        // A null list is ignored. Otherwise the given list itself is stored, so later changes made
        // through the caller's reference show up here.
        if( commentList!=null ) this.xmlComments = commentList;
    }

    @Override
    public boolean addXmlComment(String obj){
        if (xmlComments == null) {
            xmlComments = new TypedList(String.class, 1);
        }
        return xmlComments.add(obj);
    }
    
    @Override
    public boolean removeXmlComment(String obj){
        // Without comments, nothing is allocated and false is returned.
        if (xmlComments == null) {
           return( false );
        }
        return xmlComments.remove(obj);
    }

    /**
     * Get an empty TypedList.
     * The defaults may not be modified.
     *
     * @return an empty TypedList.
     */
    public static TypedList getEmptyTypedList(){
        // The shared element list constant; callers must not modify it.
        return( XmlElementCls.emptyElemListCN );
    }

    /**
     * Appends straight to the extra list, bypassing putElement, so a hook can store an element it
     * does not map.
     */
    protected boolean updateExtraElement(XmlElement obj){
        if (extraElements == null) {
            extraElements = new TypedList(XmlElementCls.class, 1);
        }
        return extraElements.add(obj);
    }

    /**
     * Hook called by getElements after the cache is created or emptied. Returning the cached map
     * lets an override get it through super and fill it. getElements ignores the return value.
     */
    protected Map updateElements() throws IllegalValueException {
        return( elements );
    }

    /**
     * Same contract as updateElements, for the attribute map.
     */
    protected Map updateAttributes() throws IllegalValueException {
        return( this.attributes );
    }
}
