package mellano.epi.xml;

/**
 * <pre>
 * INTERNAL CLASS
 * This is an internal class for support of XmlData
 </pre>
 */
public class XmlConfig
{
  private static volatile boolean globalIgnoreEmptyStrDTD = true;

  private boolean justXmlData = false;
  private boolean justElements = false;
  //null means the global policy applies
  private Boolean ignoreEmptyStrDTD = null;

  public final static XmlConfig defaultConfCN  = new XmlConfig();

  XmlConfig()
  {
  }

  void setJustXmlData(boolean val)
  {
    justXmlData = val;
  }
  
  /**
    * <pre>
      NOTE!:  THIS METHOD IS NOT FOR DIRECT USE BY DEVELOPERS
      </pre>
   */
  public boolean getJustXmlData()
  {
    return justXmlData;
  }
  
  /**
    * <pre>
      NOTE!:  THIS METHOD IS NOT FOR DIRECT USE BY DEVELOPERS
      </pre>
   */
  public boolean useEmptyString()
  {
    if (ignoreEmptyStrDTD != null)
      return !ignoreEmptyStrDTD.booleanValue();
    else
      return !globalIgnoreEmptyStrDTD;      
  }

  void setEmptyStringPolicy(boolean val)
  {
    if(val) 
      ignoreEmptyStrDTD=Boolean.TRUE;
    else
      ignoreEmptyStrDTD=Boolean.FALSE;
  }

  void setEmptyStringPolicy(Boolean val)
  {
    ignoreEmptyStrDTD = val;
  }

  Boolean getEmptyStringPolicy()
  {
    return ignoreEmptyStrDTD;
  }

  void setJustElements(boolean val)
  {
    justElements=val;
  }
  
  /**
    * <pre>
      NOTE!:  THIS METHOD IS NOT FOR DIRECT USE BY DEVELOPERS
      </pre>
   */
  public boolean getJustElements()
  {
    return justElements;
  }
  
  
  
  
  
  /*
   *Sets the global Xml empty String policy (true ignores empty strings)
  */
  static void setIgnoreEmptyString(boolean value)
  {
    globalIgnoreEmptyStrDTD = value;
  }

  /*
   *Returns the global Xml empty String policy (true ignores empty strings)
  */
  static boolean getIgnoreEmptyString()
  {
    return globalIgnoreEmptyStrDTD;
  }

}
