package mellano.epi.xml;

/**
 * Interface to provide string encoding of values for XML.
 */
public interface XmlEncoding {

  /** encode. 
   * @param str is the string to encode
   * @return the encoded string (XML format) 
   * @throws IllegalValueException if the value cannot be encoded
   */  
  public String encode(String str) throws IllegalValueException;
  
  /** tell how encoding is done
   */ 
  public String getEncoding();
}
