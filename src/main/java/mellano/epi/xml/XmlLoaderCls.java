package mellano.epi.xml;

import mellano.epi.datamanager.DataMapResolver;
import mellano.epi.datamanager.DataStoreResolver;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 *
 *------------------------------------------------------------
 *
 * This service, of type {@link mellano.epi.xml.XmlLoader}, supplies (initial)
 *  preloading of XML data given a mapping between names and files.  In 
 * addition to the mandatory {@link mellano.epi.datamanager.DataMapResolver} and
 * {@link mellano.epi.datamanager.DataStoreResolver}, further object resolvers
 * can be configured.
 *
 * <pre><h5>Properties File Format</h5></pre>
 * <p>Each key is a name under which the loaded data may be cached; each value 
 * is the resource name of the XML file to load.</p>
 * 
 * <pre><h5>Property File Options: </h5></pre>
 *	<ul><li>(Optional) CacheInitData - true | false.</li>
 *	<li>(Optional) ContinueOnInvalidValues - true | false.</li>
 *	<li>(Optional) FlushDatCacheTables - true | false.</li>
 *	<li>(Optional) ObjectResolverClasses - class names of additional object resolvers, or "none".</li>
 *	<li>(Optional) ObjectModel - properties file to load. The default is /xml/objectModel.properties</li></ul>
 *
 * @see mellano.epi.xml.XmlLoader
 * @see mellano.epi.xml.XmlLoaderClsMBean
 * @see mellano.epi.datamanager.DataMapResolver
 * @see mellano.epi.datamanager.DataStoreResolver
 *
 */
 
public class XmlLoaderCls extends ConfigurableCls
	implements XmlLoader, XmlLoaderClsMBean  {
	
  /**
   * These fields are static and shared by every instance. Each constructor overwrites the flags it
   * is given. loadFiles only grows, and clearCache leaves it untouched.
   */
  private static Collection loadFiles = new ArrayList();
  private static HashMap initData = new HashMap();
  private static boolean cacheInitData = false;
  private static boolean continueOnInvalidValues = false;
  private static boolean flushDatCacheTables = true;
  private static final Log log = LogManagerFactory.get().find(XmlLoaderCls.class);
  private List objectResolvers = new ArrayList();

  public XmlLoaderCls(HashMap initialSettings)  throws ManagementException {
  	super(initialSettings);
  	String propFile = "/xml/objectModel.properties";
  	try {
  		// A flag missing from the settings keeps its current static value, possibly one set by an
  		// earlier instance.
  		Boolean cache = (Boolean)initialSettings.get("CacheInitData");
  		if (cache != null) {
  			cacheInitData = cache.booleanValue();
  		}
  		cache = (Boolean)initialSettings.get("ContinueOnInvalidValues");
  		if (cache != null) {
  			continueOnInvalidValues = cache.booleanValue();
  		}
  		cache = (Boolean)initialSettings.get("FlushDatCacheTables");
  		if (cache != null) {
  			flushDatCacheTables = cache.booleanValue();
  		}
  		// Entries equal to "none" are skipped, so {"none"} yields just the two mandatory
  		// resolvers.
  		Object [] objectResolverClassNames = (Object [])initialSettings.get("ObjectResolverClasses");
		if (objectResolverClassNames == null) {
			objectResolvers.add(new DataMapResolver());
			objectResolvers.add(new DataStoreResolver());
		}
		else {
			boolean hasDataMapResolver = false;
			boolean hasDataStoreResolver = false;
			int num = objectResolverClassNames.length;
			for (int i=0;i<num;i++) {
				String clsName = (String)objectResolverClassNames[i];
				if (!clsName.equals("none")) {
		        	Class cls = Class.forName(clsName);
					// The class needs an accessible no-argument constructor and must implement
					// ObjectResolver.
					ObjectResolver resolver = (ObjectResolver)cls.newInstance();
					objectResolvers.add(resolver);
	    			// If we are not sure that we have the MANDATORY 
	    			// datamap and datastore resolvers, 
	    			// then check here.
	    			
		    		Class resolvedCls = resolver.getClassFamilyToResolve();
		    		// This is true when the declared family is DataMapResolver or one of its
		    		// supertypes. A family of Object counts for both mandatory resolvers.
		    		if (resolvedCls.isAssignableFrom(DataMapResolver.class)) {
						hasDataMapResolver = true;
		    		}
		    		if (resolvedCls.isAssignableFrom(DataStoreResolver.class)) {
						hasDataStoreResolver = true;
		    		}
		    	}
			}
			// add mandatory ones if not added already
			if (!hasDataMapResolver) {
				objectResolvers.add(new DataMapResolver());
			}
			if (!hasDataStoreResolver) {
				objectResolvers.add(new DataStoreResolver());
			}					
		}
		String objModel = (String)initialSettings.get("ObjectModel");
		if (objModel != null) {
			propFile = objModel;
		}
  		load(propFile);
  	}
  	catch(Exception e) {
		throw new ManagementException(Msg.def.get(Msg.expModelLoadFailureCN), e);	  
	}
  }
  
 /**
  *
  * Loads the given properties configuration file.  Each value names an XML resource, which
  * is processed with the configured object resolvers.
  * <pre><h5>Property File Format</h5></pre>
  * <p>Each key is a name under which the loaded data may be cached; each value 
  * is the resource name of the XML file to load.</p>
  */
  public void load(String objModel) 
 	throws DatFormatException, XmlParseException, 
 			ManagementException, IllegalValueException,
 			java.lang.ClassNotFoundException {
	// ClassLoader lookups take no leading slash: "/xml/objectModel.properties" becomes
	// "xml/objectModel.properties". A missing file loads nothing, without error.
	if (objModel.startsWith("/")) {
		objModel = objModel.substring(1);
	}
	InputStream stream= XmlLoader.class.getClassLoader().getResourceAsStream(objModel);
	if (stream != null) {	
		try {
			Properties props = new Properties(); 
			try {
				props.load(stream);
			}
			finally {
				stream.close();
			}
			Collection rtn = null;
			Set keys = props.keySet();
			// One reader handles every file, so its id cache spans all of them until the flush
			// below.
			DatXmlReader xmlReader = new DatXmlReader();
			int n = objectResolvers.size();
			for (int i=0; i< n; i++) {
				xmlReader.addObjectResolver((ObjectResolver) objectResolvers.get(i));
			}
			xmlReader.setHandleInvalidValue(continueOnInvalidValues);
			Iterator it = keys.iterator();
			while(it.hasNext()) {
				String pk = (String)it.next();
				String name = props.getProperty(pk);
				if (name != null ) {
					// Unlike the lookup above, this goes through Class. Names without a leading
					// "/" resolve under mellano/epi/xml.
					stream = XmlLoader.class.getResourceAsStream(name);
					if (stream == null) {
		  				// This is thrown outside the inner try, so a missing XML file stops
		  				// loading even when continueOnInvalidValues is set.
		  				throw new XmlParseException(Msg.def.get(Msg.expInvalidPropCN, objModel, name), name);
					}
					try {
  		  				rtn = xmlReader.process(stream, null, false);
  		  				if (cacheInitData) {
  		  					// Stored under both key and file name, so getInitData returns each
  		  					// result twice.
  		  					initData.put(pk, rtn);
							initData.put(name, rtn);
  		  				}
						// Only files that processed without error are recorded.
						loadFiles.add(name);
					}
					catch(XmlParseException e) {
		  				if (!continueOnInvalidValues) {  // if so, don't throw exception and simply skip this entry.
			  				throw e;
		  				}
		  				else {
		  					log.error(Msg.def.get(Msg.expParseExpCN, ""), e);
		  				}
		  			}
  		  		}
		  	}
			// Runs once, after every entry has been processed.
			if (flushDatCacheTables) {
			  	xmlReader.flushIdCache();
		  	} 
		}
		catch(IOException e) {
			throw new ManagementException(Msg.def.get(Msg.expModelLoadFailureCN), e);	 
		}
	}
  }
  
 /**
  *
  * Returns loaded XML data files (for management purpose only).
  * @see XmlLoaderCls
  */
 
  public String [] getLoadedFiles() {
  	String [] retval;
  	if (loadFiles.isEmpty()) {
		retval = new String[0];
	}
	else {
		retval = (String [])loadFiles.toArray(new String[0]);
	}
	return retval;
   }
   
 /**
  * 
  * Access method for any individually loaded and processed XML data
  */
   
  public Object find(String key) {
  	// Returns null unless cacheInitData was true during loading.
  	return initData.get(key);
  }

 /**
  * 
  * Returns a collection of all data from xml loaded files.
  */
  
  public Collection getInitData() {
  	return initData.values();
  }

 /**
  * 
  * @see #getInitData
  */
  
  public Collection getXmlData() {
  	return initData.values();
  }
   
 /**
  * 
  * Clears the cache
  */
  
  public void clearCache() {
  	initData.clear();
  }


}
