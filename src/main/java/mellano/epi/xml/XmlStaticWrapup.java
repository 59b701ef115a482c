package mellano.epi.xml;

 /**
  *
  *------------------------------------------------------------
  *
  * Interface holding a single key constant, "staticEndData".
  *
  */
 
 public interface  XmlStaticWrapup {
 	
 	/**
 	 * Implementing classes inherit this key as staticEndDataCN.
 	 */
 	public final static String staticEndDataCN = "staticEndData";
 
 }
