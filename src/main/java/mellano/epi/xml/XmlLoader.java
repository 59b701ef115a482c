package mellano.epi.xml;

import java.util.Collection;

/**
  *
  * Interface criteria for initially loading of XML data.  
  * 
  */

 public interface XmlLoader {
 	
 /**
  *
  * Access method for any individually loaded and processed XML data
  * 
  */
 	
  public Object find(String key);
  
 /**
  *
  * List of currently loaded XML data
  * 
  */
  	
  public Collection getInitData(); 
 	
 /**
  *
  * List of currently loaded XML data
  * 
  */
  	
  public Collection getXmlData(); 

 /**
  *
  * Clears XML cache.
  * 
  */
  	
  public void clearCache(); 
   
  
}
