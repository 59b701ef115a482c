package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 *  Information about a name space
 */

public class NameSpace
{

  private String nameSpace = null;
  private String nsName = null;

  /**
   * Create a name space with the given prefix and name.
   */

  public NameSpace(String ns, String name)
  {
    // Both setters reject null, so a constructed NameSpace never holds a null prefix or name.
    setNameSpace(ns);
    setNameSpaceName(name);
  }

  /**
   * Get the name space
   * @return the name space
   */

  public String getNameSpace()
  {
    return nameSpace;
  }

  /**
   * Set the name space
   * @param ns the name space
   */

  public void setNameSpace(String ns)
  {
    if(ns==null)
      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "ns" ) );
    nameSpace = ns;
  }

  /**
   * Get the name space name
   * @return the name space name
   */

  public String getNameSpaceName()
  {
    return nsName;
  }

  /**
   * Set the name space name
   * @param name the name space name
   */

  public void setNameSpaceName(String name)
  {
    if(name==null)
      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "name" ) );
    nsName = name;
  }

  /**
   * Print out the name space definition including the "xmlns:"
   * @return a string form of the name space definition
   */

  public String toString()
  {
    // Renders as xmlns:prefix='name'; for example prefix "a" and name "b" give xmlns:a='b'.
    StringBuffer buf = new StringBuffer( "xmlns:" );
    buf.append(getNameSpace());
    if(getNameSpaceName()!=null){
      buf.append( "='" );
      buf.append(getNameSpaceName());
      buf.append( "'" );
    }
    return buf.toString();
  }

  /**
   * Compare two name spaces for equivalence
   * @param o the object to compare
   * @return true if they are the same
   */

  public boolean equals(Object o)
  {
    // Equality compares the rendered form, so instances with the same prefix and name are equal;
    // hashCode uses the same string to stay consistent with it.
    if(o instanceof NameSpace)
      return(toString().equals(o.toString()));
    else
      return(false);
  }

  /**
   * Get the hash code for this object
   * @return hash code
   */

  public int hashCode()
  {
    return(toString().hashCode());
  }
}
