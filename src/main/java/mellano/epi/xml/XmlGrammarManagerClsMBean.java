package mellano.epi.xml;

import mellano.epi.management.Serviceable;

/**
  *
  *	MBean for XmlGrammarManagerCls.
  * 
  */
  
public interface XmlGrammarManagerClsMBean extends Serviceable 
{
 	
 /**
  *
  * Returns the names of all current grammars.
  * @return String[]
  */
  public String[] getAllGrammarsNames();
  
 /**
  *
  * Returns the keys of all current grammars.
  * @return String[]
  */
  	
  public String[] getAllGrammars();
 /**
  *
  * Returns the name of the time zone policy.
  * 
  */
  	
  public String getTimeZonePolicyName();

  /**
   * Returns the setting.
   * @return boolean
   */
  public boolean getIgnoreEmptyStringForImpliedAttributes();

}
