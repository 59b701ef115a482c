package mellano.epi.xml;

/**
  *
  *	MBean for XMLLoader
  * 
  */
  
public interface XmlLoaderClsMBean {

 /**
  *
  * Returns loaded files (for management purpose only).
  * @see XmlLoaderCls
  */ 
	
  public String[] getLoadedFiles();
}
