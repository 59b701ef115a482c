package mellano.epi.xml;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TypedList;
import mellano.epi.xml.internal.Content;
import mellano.epi.xml.internal.ContentChoice;
import mellano.epi.xml.internal.ContentGroup;
import mellano.epi.xml.internal.ContentSimple;
import mellano.epi.xml.internal.GrammarAttributeCls;
import mellano.epi.xml.internal.GrammarDef;
import mellano.epi.xml.internal.GrammarElement;
import mellano.epi.xml.internal.SimpleType;
import mellano.epi.xml.internal.XmlElementCls;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is a special version of the {@link XmlElement}.
 * It keeps as a base object similar representation as 
 * any descendant of <code>XmlElement</code>.
 * To define a content it has the <code>String</code> character data
 * PCDATA (parsed character data). It retains all attributes and 
 * both objects and <code>String</code> elements with no way
 * to define their types or processing rules.
 */
public class XmlVariant extends mellano.epi.xml.internal.XmlElementCls{ 
  static final long serialVersionUID = -6689575360366358580L;

  /**
   * Static and guaranteed thread safe. Constant, immutable, empty list of XmlVariants.
   */
  public static final TypedList emptyXmlVariantListCN = 
    TypedList.getEmptyTypedList( XmlVariant.class);

  /**
   * Stays null after the name-only constructor. The copy constructor takes it from the original
   * directly, without the null check in setBaseData.
   */
  private String baseData = null;

  /**
   * Every constructor sets this through setXmlTagName, which rejects null, so it is non-null once
   * construction succeeds.
   */
  private String name = null;

  private Grammar docType = null;

  /**
   * Creates instance of the <code>XmlVariant</code> with name and data.
   * The name used as a tag name while storing or rendering the object.
   * @param name - the tag name
   * @param data - the string lexical representation of the data
   * @throws EpiIllegalArgumentException on missing or invalid argument
   */
  public XmlVariant( String name, String data) throws EpiIllegalArgumentException {
    setXmlTagName( name);
    setBaseData( data);
  }

  /**
   * Creates instance of the <code>XmlVariant</code> with the name only.
   * The name used as a tag name while storing or rendering the object.
   * @param name - the tag name
   * @throws EpiIllegalArgumentException on missing or invalid argument
   */
  public XmlVariant( String name) throws EpiIllegalArgumentException {
    setXmlTagName( name);
  }

  /**
   * Creates an instance of <code>XmlVariant</code> class in a depth of copy of original element.
   * The variant is a duplication of the <code>originalElement</code> with all its descendants,
   * but there is no guaranty that the new element may be used as a similar element per functionality. 
   * Usually you cannot set alone object and do other none relevant for the class operations.
   * For example, if you define <code>XmlVariant</code> object as an order, you should know that
   * only strings will be used in the inner place.
   * @param variantName - alternative name of the copy element 
   * @param originalElement - the element to be copied with all its content
   * @throws IllegalValueException on invalid copy object
   * @throws EpiIllegalArgumentException on missing or invalid argument
   */
  public XmlVariant( String variantName, XmlElementCls originalElement) 
    throws IllegalValueException, EpiIllegalArgumentException {
    this(variantName, originalElement, true);
  }

  /**
   * Creates an instance of <code>XmlVariant</code> class in a depth of copy of original element.
   * The variant is a duplication of the <code>originalElement</code> with all its descendants,
   * but there is no guaranty that the new element may be used as a similar element per functionality. 
   * Usually you cannot set alone object and do other none relevant for the class operations.
   * For example, if you define <code>XmlVariant</code> object as an order, you should know that
   * only strings will be used in the inner place.
   * @param variantName - alternative name of the copy element 
   * @param originalElement - the element to be copied with all its content
   * @param isDeepCopy   - if true perform deep copying if it is possible
   * @throws IllegalValueException on invalid copy object
   * @throws EpiIllegalArgumentException on missing or invalid argument
   * @see #convertByGrammar
   */
  public XmlVariant( String variantName, XmlElementCls originalElement, boolean isDeepCopy) 
    throws IllegalValueException, EpiIllegalArgumentException {
    // A null original is reported as IllegalValueException, not EpiIllegalArgumentException.
    if ( originalElement == null ) throw new IllegalValueException( Msg.def.get( Msg.expNullArgCN, "element"));
    // set name
    setXmlTagName( variantName);
    // set data
    baseData = originalElement.getPCDATA();
    // set namespace
    TypedList nsAtrs = originalElement.getNamespaceAttributes();
    // The original must return non-null lists here and for the extra elements and attributes
    // below.
    if ( nsAtrs.size() > 0 ) addAllNamespaceAttributes( nsAtrs);
    // convert attributes and elements
    convertByGrammar( this, originalElement, isDeepCopy);
    // copy all others (specific to implementation)
    TypedList extraElements = originalElement.getExtraElements();
    if ( extraElements.size() > 0 ) addAllExtraElements( extraElements);
    TypedList extraAtrs = originalElement.getExtraAttributes();
    if ( extraAtrs.size() > 0 ) addAllExtraAttributes( extraAtrs);
    // set a default DTD doc type
    setDTDDeclaration( originalElement.getDTDDeclaration());
  }

  /**
   * Gets variant base data as the lexical representation of the object when contains character data.
   * @return character data of the element as string
   */
  public String getBaseData(){
    return baseData;
  }

  /**
   * Sets element data.
   * @param data - lexical string
   * @throws EpiIllegalArgumentException on invalid of missing argument
   */
  public void setBaseData( String data) throws EpiIllegalArgumentException {
    if ( data == null ) throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "data"));
    baseData = data;
  }
  
  /**
   * Same value as getXmlTagName; setName and setXmlTagName both write it.
   */
  public String getName() throws IllegalValueException{
    return getXmlTagName();
  }
  
  public String getXmlTagName() throws IllegalValueException{
  	return name;
  }

  /*
   *  Required part
   */
  /**
   * No validation rules can be implied by this implementation 
   * that provides no methods for <code>putElement</code> and <code>putAttribute</code> calls.
   * @return Returns always true.
   * @throws InvalidContentException
   */
  public boolean validate() throws InvalidContentException{
  	// Nothing can be added through putElement or putAttribute, so there is nothing to check;
  	// content arrives as extra elements and attributes instead.
  	return true;
  }
  
  /**
   * Sets variant alternative tag name.
   * Sets new name for the instantiated xml variant object.
   * @param data - lexical string
   * @throws EpiIllegalArgumentException on invalid of missing argument
   */
  public void setName(String data) throws EpiIllegalArgumentException{
    setXmlTagName(data);
  }
  
  /**
   * Sets variant alternative tag name.
   * Sets new name for the instantiated xml variant object.
   * @param data - lexical string
   * @throws EpiIllegalArgumentException on invalid of missing argument
   */
  public void setXmlTagName(String data) throws EpiIllegalArgumentException{
  	if ( data == null ) throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "data"));
    name = data;
  }
  
  /**
   * Simple type not implemented by the object.
   */
  public SimpleType getXmlType(String attrName){
	  return null;
  }
  
  /**
   * Simple type not implemented by the object.
   */
  public SimpleType getXmlType(String attrName, boolean isElement){
	  return null;
  }
  
  /**
   * Gets the grammar set for the object's data.
   * @return <code>Grammar</code> type of the object's data
   * @see mellano.epi.xml.XslRef
   */
  public Grammar getGrammar() { return this.docType; }
  
  /**
   * Sets the grammar for the object's data.
   * @param type - grammar reference
   * @see mellano.epi.xml.XslRef
   */
  public void setGrammar( Grammar type) { this.docType = type;}
  
  /**
   * Not implemented put data to element's attribute object.
   */
  public boolean putAttribute(String name, Object value)
    throws IllegalValueException{
  	// Returns false to report that named attributes are not accepted; no exception is thrown.
  	return false;
  }
  
  /**
   * Not implemented put data to element's attribute object.
   */
  public boolean putAttribute(NameValuePair item) throws IllegalValueException{
  	return false;
  }
  
  /**
   * Not implemented attribute validator.
   */
  public ValidationError validateAttributes(){
	return null;
  }

  /**
   * Not implemented put data to element object.
   */
  public boolean putElement(String name, Object value)
    throws IllegalValueException{
  	return false;
  }
  
  /**
   * Not implemented put data to element object.
   */
  public boolean putElement(NameValuePair item) throws IllegalValueException{
  	return false;
  }
  
  /**
   * Always reports that the object has data.
   * @return always <code>true</code>
   */
  public boolean hasData() { return true;}

  /**
   * Adds given element as extra object to the element and returns 
   * true when extra element operation is implemented. Load the determined by default object if no object
   * implements the method. This is a key to the inheritance technique:
   * If an object in the middle of inheritance hierarchy does not need to operate the method,
   * then it passes the arguments to the object's ancestor (invoke <code>super.addExtraElement( XmlElement obj)</code>)
   * with its own arguments. Always some determined object(s) attached to some object(s) has
   * to handle the event! 
   * @param obj - data to store as the extra element of the object
   * @return true if the operation implemented
   * @see #updateExtraElement( XmlElement element)
   */
  public boolean addExtraElement( XmlElement obj){
    return updateExtraElement( obj);
  }
  
  /**
   * Returns empty static <code>XmlVariant</code> typed list.
   * @return shared <code>mellano.epi.util.TypedList</code>;
   * @see mellano.epi.util.TypedList
   */
  public static TypedList getEmptyTypedList(){
    return XmlVariant.emptyXmlVariantListCN;
  }
  
  /**
   * Utility method to transform one element to another according to a grammar of 
   * the given object. Based on two instances of the <code>XmlElement</code>
   * the implementation uses one of them as a grammar and the second as a data source.
   * The data transfer is based on the called methods - method 
   * {@link XmlElement#getGrammar()} for the grammar operation and 
   * direct access for elements/attributes data retrieving.
   * <br>The procedure uses elements and attributes names and its values to transform
   * data from one element to another. Based on the names it finds natural sequences of data
   * (see at the code to understand morphology of elements and attributes). 
   * The procedure transforms initial strings per content rules 
   * found by name in the target grammar and matched by the existence of an
   * element in the source object; absent elements and attributes are skipped.
   * Without a grammar all elements and attributes are copied as they are.
   * Element values are converted to variants when deep copy is requested.
   * @see XmlElement#getGrammar()
   * @see mellano.epi.xml.internal.GrammarElement#toString(Object)
   * @see mellano.epi.xml.internal.GrammarAttribute#toString(Object)
   * @param variant -  target object that copies data as variant
   * @param originalElement - source object that supplies data 
   * @param isDeepCopy   - if true keeps original elements copies
   * @throws IllegalValueException on invalid presented data
   * @throws EpiIllegalArgumentException on missing or invalid argument
   */
  public final static void convertByGrammar( XmlVariant variant, XmlElement originalElement, 
    boolean isDeepCopy)
    throws IllegalValueException, EpiIllegalArgumentException {
    Grammar gr = originalElement.getGrammar();
    GrammarElement ge = null;
    // The grammar element is looked up by the original's class. If the grammar has none for that
    // class, everything is copied as is, exactly as without a grammar.
    if ( gr != null ) ge = gr.findElementByClass( originalElement.getClass()); 
    Map emap = originalElement.getElements();
    // copy elements
    if ( emap.size() > 0 ) {
      // With a grammar element, the copy follows the grammar's content order, and elements the
      // grammar does not mention are not copied. Without one, the order is the map's iteration
      // order.
      if ( ge != null ) {
      	List contents = ge.getContent();
      	int n = contents.size();
      	for ( int i = 0; i < n; i++ ){
      	  findByContent( variant, (Content) contents.get( i), emap, isDeepCopy);
      	}
      } else {
	    Collection elements = emap.values();
	    Iterator it = elements.iterator();
	    while ( it.hasNext() ) {
          NameValuePair nvp = (NameValuePair) it.next();
          obtainData( variant, nvp, null, isDeepCopy);
	    }
      }
    }
    // copy attributes
    emap = originalElement.getAttributes();
    if ( emap.size() > 0 ) {
      // Only attributes declared in the grammar are copied, under their qualified names and
      // converted by each attribute's own rule. Other attributes in the map are dropped.
      if ( ge != null ) {
        List list = ge.getAttributes();
        int n = list.size();
        for ( int i = 0; i < n ; i++ ) {
          GrammarAttributeCls ga = (GrammarAttributeCls) list.get( i);
          NameValuePair nv = (NameValuePair) emap.get( ga.getTagName());
          if ( nv != null )
            variant.addExtraAttribute( new XmlAttribute( ga.getQualifiedName( null, false),
              objectToString( nv.getValue(), ga)));
        }
      } else {
        Collection atrs = emap.values();
        Iterator it = atrs.iterator();
        while ( it.hasNext() ) {
          NameValuePair nvp = (NameValuePair) it.next();
          // No grammar: the name is kept as stored and the value goes through String.valueOf, so a
          // null value becomes the text "null".
          XmlAttribute atr = new XmlAttribute( nvp.getName(), String.valueOf( nvp.getValue()));
          variant.addExtraAttribute( atr);
        }
      }
    }
  }

  private static void findByContent( XmlVariant variant, Content cont, Map elements, 
    boolean isDeepCopy)
    throws IllegalValueException {
    // Simple content maps to one entry, looked up by its key; a missing entry is skipped without
    // error.
    if ( cont instanceof ContentSimple ) {
      // look up value
      NameValuePair nvp = (NameValuePair) elements.get( cont.getNVKey());
      // set if exists
      if ( nvp != null ) obtainData( variant, nvp, (ContentSimple) cont, isDeepCopy);
    } else {      // any choice/group
      // Any content that is neither simple nor a choice is treated as a group.
      List conts = null;
      if ( cont instanceof ContentChoice ) conts = ((ContentChoice) cont).getChoices();
      else conts = ((ContentGroup) cont).getGroup();
      int m = conts.size();
      loop:
      for ( int i = 0; i< m; i++ ) {
        Content content = (Content) conts.get( i);
        boolean alreadyProcessed = false;
        // first, check for the case when we have a Group Element 
        // with choices inside that have a duplicate name of the Group Element
        if ( cont instanceof ContentGroup ) {
          // A group whose own name holds a list of elements: each listed element's children are
          // matched against the choices by tag name and converted from that element's own map. Per
          // element and choice, only the first matching child is taken.
          String atrName = ((ContentGroup)cont).getAtrName();
          NameValuePair nv = (NameValuePair) elements.get( atrName);
          if ( nv != null && nv.getValue() != null ) {

	          Object obj = nv.getValue();	          
	          if ( obj instanceof TypedList ) {
	            TypedList tl = (TypedList)obj;
	            List choices = null;
	            if ( content instanceof ContentChoice ) choices = ((ContentChoice) content).getChoices();
	            else choices = ((ContentGroup) cont).getGroup();
	            int sz = tl.size();
	            for ( int j = 0; j < sz; j++ ) {
	              XmlElement groupElement = (XmlElement)tl.get(j);
	              Map groupElementMap = groupElement.getElements();
	              int numChoices = choices.size();	              
	              for ( int k = 0; k < numChoices; k++ ) {
	                  Content choice = (Content)choices.get(k);
		              Collection vals = groupElementMap.values();
		              Iterator itr = vals.iterator();            
		              while ( itr.hasNext()) {
		                NameValuePair nvPair = (NameValuePair)itr.next();
		                String strName = nvPair.getName();
		                if ( choice.getTagName().equals(strName) ) {
				          findByContent( variant, choice, groupElementMap, isDeepCopy);
				          alreadyProcessed = true;
		                  break;
		                }
		              }
	              }
	            }	            
	            // Once any listed element matched, the rest of this group's contents are skipped,
	            // since the list already supplied them.
	            if ( alreadyProcessed ) break loop;
	            
	          }
          }
        } 
	    // Otherwise the member is searched in the current element map; nested choices and groups
	    // recurse this way.
	    if ( !alreadyProcessed )
		    // run deep inside elements
		    findByContent( variant, content, elements, isDeepCopy);
      }
    }    
  }

  private static void obtainData( XmlVariant variant, NameValuePair nvp, ContentSimple cont, 
    boolean isDeepCopy)
    throws IllegalValueException {
    GrammarElement ge = null;
    if ( cont != null ) ge = cont.getElement();
    Object data = nvp.getValue();
    String name = nvp.getName();
    // transform to list
    if ( data instanceof TypedList ) {
      TypedList col = (TypedList) data;
      int m = col.size();
      for ( int j = 0; j < m; j++ ) {
        Object obj = col.get( j);
        if (obj instanceof XmlElement ){
          XmlElement elem = (XmlElement) obj;
          // Deep copy turns each element into a variant named by getElementName; otherwise the
          // element object itself is added.
          if ( isDeepCopy )
        	variant.addExtraElement( elem.toXmlVariant( getElementName( name, elem, ge)));
          else
            variant.addExtraElement(elem);
        } else {
          String str = objectToString( obj, ge);
          if ( str != null )
            variant.addExtraElement( new XmlVariant( name, str));
        }
      }
    } else if ( data instanceof XmlElement ) {
      // always (even if top and not in list) to keep element in place of its content
      if ( isDeepCopy ) {
          XmlElement elem = (XmlElement) data;
          variant.addExtraElement( elem.toXmlVariant( getElementName( name, elem, ge)));
        } else
        	variant.addExtraElement( (XmlElement) data);
    } else {
      String str = objectToString( data, ge);
      // Without a grammar, String.valueOf never returns null, so a null value becomes a child with
      // text "null". Only a grammar conversion that returns null skips the child, which also keeps
      // setBaseData from rejecting null.
      if (str != null)
        variant.addExtraElement( new XmlVariant( name, str));
    }
  }
  
  private static String objectToString( Object obj, GrammarDef gd) {
    if ( gd != null )
      return gd.toString( obj);
    return String.valueOf(obj);
  }

  private static String getElementName(String name, XmlElement elem, GrammarElement ge) {
    // The qualified name is used only when the pair name equals the grammar element's tag;
    // otherwise the stored name is kept.
    if ( ge != null && name.equals(ge.getTagName()) )
  	  return ge.getQualifiedName( elem.getVirtualName(), elem.isNamespacePreserved());
    return name;
  }
}
