package mellano.epi.xml;

import mellano.epi.error.EpiIllegalArgumentException;

import java.io.Serializable;

/**
 * This is an XmlAttribute and is used when constructing an XmlVariant
 */
public class XmlAttribute
    implements Serializable
{
  static final long serialVersionUID = 524985864628376229L;

  /** name of attribute */
  private String name;

  /** value of attribute */
  private String value;

  /**
   * Constructor
   * This creates a XmlAttribute from a name/value pair.
   */
  public XmlAttribute( String aName, String aValue)
  {
    value = null;
    name = null;
    setValue( aValue );
    setName( aName );
  }

  /**
   * getValue
   * This returns the value of the attribute.
   */
  public String getValue( )
  {
    return value;
  }

  /**
   * setValue
   * This sets the value of the attribute.
   */
  public void setValue( String aValue )
  throws EpiIllegalArgumentException
  {
    if ( aValue == null )
    {
      throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN, "aValue") );
    }

    value = aValue;
  }

  /**
   * getName
   * This returns the name of the attribute.
   */
  public String getName( )
  {
    return name;
  }

  /**
   * setName
   * This sets the name of the attribute.
   */
  public void setName( String aName )
  throws EpiIllegalArgumentException
  {
    if ( aName == null )
    {
      throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN, "name") );
    }

    name = aName;
  }

}
