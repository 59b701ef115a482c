package mellano.epi.xml;

/**
 *
 *------------------------------------------------------------
 *
 * Interface defining a getter method for the string version of an
 * element's XML id.
 *
 */
 
 
 public interface XmlId {
 
 /**
  *
  * Returns the XML id of this object.
  *
  */
 
  public String getXmlId();
}
