package mellano.epi.xml;

/**
 * After loading NVP-based objects, the class implementing the interface may take off
 * all known (e.g., this particular data-storing object) initialization data from
 * the old XML data record. It will allow the object to load the rest as extra data,
 * plus it can check the consistence of the input data in the loaded object.
 */
public interface  XmlWrapup{
  /**
   * The method implements wrapup of the data loaded from <code>XmlElement</code>-based object.
   * It is assumed that the object keeps the data in the form of <code>NameValuePair</code>.
   */
  public void endData();
}
