package mellano.epi.xml;

import mellano.epi.datamanager.Intermediate;
import mellano.epi.util.TypedList;
import mellano.epi.xml.internal.SimpleType;

import java.io.Serializable;
import java.util.Collection;

/**
 * <pre>
 * An XML element with its data, extra elements/attributes,
 * namespace attributes and related settings.
 * </pre>
 */
public interface XmlElement
    extends XmlData, Intermediate,
Serializable
{
  /**
   * used in our data memory implementation, to support storing
   * non conventional elements in a conventional way
   * @return list of extra elements
   */
  TypedList getExtraElements();
  
  /**
   * add an extra element
   * @param extra extra element
   * @return true if a change occured
   */
  boolean addExtraElement(XmlElement extra);

  /**
   * add extra elements
   * @param extra list of extra elements
   * @return true if a change occured
   */
  boolean addAllExtraElements(Collection extra);

  /**
   * set extra elements
   * @param extraElements extra elements
   */
  public void setExtraElements(TypedList extraElements);
  
  /**
   * used in our data memory implementation, to support storing
   * non conventional attributes in a conventional way
   * @return list of extra attributes
   */
  TypedList getExtraAttributes();
  
  /**
   * add an extra attribute
   * @param extra extra attribute
   * @return true if a change occured
   */
  boolean addExtraAttribute(XmlAttribute extra);

  /**
   * add extra attributes
   * @param extra list of extra attributes
   * @return true if a change occured
   */
  boolean addAllExtraAttributes(Collection extra);

  /**
   * set extra attributes
   * @param extraAttributes extra attributes
   */
  public void setExtraAttributes(TypedList extraAttributes);
  
  /**
   * Creates a variant object to explicitly access the relative document object in a generic way
   *
   * @param rootName name of the variant
   * @return the object model of the data structure
   * @see XmlVariant
   * @throws IllegalValueException
   */
  XmlVariant toXmlVariant(String rootName)
  throws IllegalValueException;

  /**
   * Creates a variant object to explicitly access the relative document object in a generic way
   *
   * @param rootName name of the variant
   * @return the object model of the data structure
   * @see XmlVariant
   * @throws IllegalValueException
   */
  XmlVariant toXmlVariant(String rootName, boolean onlyStructured)
  throws IllegalValueException;
  
  /**
   * This is the name used to construct the xml version.
   * @return the name of this grammar
   * @throws IllegalValueException
   */
  public String getName()
  throws IllegalValueException;

  /**
   * The name of the grammar tag for this xml message
   *
   * @return the name of the xml tag for this element
   * @throws IllegalValueException if the xml name is unknown
   */
  String getXmlTagName()
  throws IllegalValueException;

  /**
   * returns obj validated against the grammar.
   * @return true if and only if this validates
   * @throws InvalidContentException if validation fails and the content is invalid
   */
  public boolean validate() throws InvalidContentException;

  /**
   * for explicitly setting namespace attributes.
   * @return the attributes as a list of (qualified) attribute names and values
   */
  TypedList getNamespaceAttributes();
  
  /**
   * For explicit access to namespace attributes
   * @param namespaceAttribute
   */
  boolean addNamespaceAttribute(XmlAttribute namespaceAttribute);
  
  /**
   * For explicit access to namespace attributes
   * @param namespaceAttributes list of namespace attributes
   */
  boolean addAllNamespaceAttributes(Collection namespaceAttributes);

  /**
   * For explicit access to namespace attributes
   * @param namespaceAttributes list of namespace attributes
   */
  public void setNamespaceAttributes(TypedList namespaceAttributes);

  /**
   * Returns value of element name path, e.g. for <c>&lt;Root&gt;&lt;SubElement Num="6"/&gt;&lt;/Root&gt;</c>,
   * thisElement.getXmlType("SubElement/Num") should return 6
   * @param xPath xpath within this element, e.g. SubElement/Num
   * @throws IllegalValueException 
   */
  SimpleType getXmlType(String xPath) throws IllegalValueException;

  /** @see getXmlType(String xPath)
   * @throws IllegalValueException 
    */
  SimpleType getXmlType(String xPath, boolean useUnaryOperators) throws IllegalValueException;
  
  /**
   * Gets the DTD declaration to be rendered for this element.
   * @return the DTD declaration to be rendered, or NULL if none is set.
   */
  DTDDeclaration getDTDDeclaration();
  
  /**
   * Sets the DTD declaration to be rendered for this element.
   * @param decl the DTD declaration to be rendered, or NULL to remove one previously set.
   */
  void setDTDDeclaration(DTDDeclaration decl);

  /**
   * Gets the virtual name of this element.
   * @return the virtual name, or NULL if none is set.
   */
  String getVirtualName();
  
  /**
   * Sets the virtual name of this element.
   * @param name the virtual name, or NULL to remove the existing one.
   */
  void setVirtualName(String name);
  
  
 /**
  * This method returns the current object's user context
  * @return Serializable object
  */
  Serializable getUserContext();
 
  /** set the current object's user context
   * @param userContext user object
   */
  void setUserContext(Serializable userContext);
  
  /**
   * for internal use -
   * if true specifies that the element's namespace attribute should be 
   * retained even if it is the same as that of a parent node
   */
  public boolean isNamespacePreserved();
  
  /**
   * for internal use -
   * if param is true then the element's namespace attribute is retained
   * even if it is the same as that of a parent node
   */
  public void preserveNamespace(boolean b);
}
