package mellano.epi.xml;

import java.util.Map;

/**
 * <pre>
 * This gives access to the data of an element
 * as Maps for name-value pairs.
 * </pre>
 */
public interface XmlData
{
  /**
   * Returns the grammar used for validating this XmlData
   *
   * @returns the grammar for this XmlData
   * @throws IllegalValueException if this entire object is in some sort of invalid state
   */
  Grammar getGrammar() throws IllegalValueException;

  /**
   * <pre>
   * This returns the attributes of the element.
   * </pre>
   * @return map of attributes and their values
   * @throws IllegalValueException if the attributes are not available
   */
  Map getAttributes()
  throws IllegalValueException;

  /**
   * add an attribute
   *
   * @param av attribute to add
   * @return true if a change occured
   * @throws IllegalValueException
   */
  boolean putAttribute(NameValuePair av)
  throws IllegalValueException;

  /**
   * add an attribute
   *
   * @param name attribute name
   * @param value attribute value
   * @return true if a change occured
   * @throws IllegalValueException
   */
  boolean putAttribute(String name, Object value)
  throws IllegalValueException;

  /**
   * <pre>
   * This returns the elements of the element.
   * </pre>
   * @return map of sub elements of this element
   * @throws IllegalValueException this object is not in a valid state
   */
  Map getElements()
  throws IllegalValueException;

  /**
   * add an element
   *
   * @param av element to add
   * @return true if a change occured
   * @throws IllegalValueException
   */
  boolean putElement(NameValuePair av)
  throws IllegalValueException;

  /**
   * add an element
   *
   * @param name element name
   * @param value element value
   * @return true if a change occured
   * @throws IllegalValueException
   */
  boolean putElement(String name, Object value)
  throws IllegalValueException;

  /** does this element have character data content */
  boolean hasData();

  /** get the character data content */
  String getPCDATA();

  /** set the character data content */
  void setPCDATA(String pcdata);
}
