package mellano.epi.xml;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.ServiceableCls;
import mellano.epi.management.Unregisterable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

 /**
  *
  * Manager class for Grammar instances. 
  *
  *	<pre><h5>Property File Options (for Management): </h5></pre>
  *	<ul><li><h5>(Optional) Grammars - fully qualified name of property file to load. The default is /xml/grammar.properties</h5></li>
  * <li><h5>(Optional) IgnoreEmptyStringForImpliedAttributes - true | false.</h5></li>
  * <li><h5>(Optional) TimeZonePolicy - name of a {@link TimeZonePolicy}. The default is UTC.</h5></li></ul>
  *
  * <p>This class is registered via {@link XmlGrammarManagerFactory}.</p>
  * @see XmlGrammarManagerClsMBean
  * @see TimeZonePolicy
  * @see XmlGrammarManager
  */

public class XmlGrammarManagerCls extends ServiceableCls implements XmlGrammarManager, Registerable, Unregisterable, XmlGrammarManagerClsMBean {

  public final static String tmZoneKeyCN = "TimeZonePolicy";
  public final static String grammarsKeyCN = "Grammars";
  public final static String ignoreEmptyStrKeyCN = "IgnoreEmptyStringForImpliedAttributes";
  /**
   * One grammar can sit under two keys here: its id, when it has one, and its name. Any count or
   * listing of keys can therefore show a grammar twice.
   */
  private HashMap map = new HashMap();
  private String propFile = "/xml/grammar.properties";
  private TimeZonePolicy timeZonePolicy = TimeZonePolicy.UTCTimeZoneCN;

 /**
  *
  * Creates the manager from the given management settings.
  */

  public XmlGrammarManagerCls(HashMap initialSettings) throws ManagementException {
  	super(initialSettings);
  	
  	String setting = (String)initialSettings.get(grammarsKeyCN);
  	if (setting != null ) {
  		propFile = setting;
  	}
  	
  	setting = (String)initialSettings.get(tmZoneKeyCN);
  	if (setting != null ) {
  		// A null from valueOf becomes a ManagementException, so the policy is never left null.
  		timeZonePolicy = TimeZonePolicy.valueOf(setting);
      	if (timeZonePolicy == null) 
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, tmZoneKeyCN));
  	}

  	Boolean ignoreEmpty = (Boolean)initialSettings.get(ignoreEmptyStrKeyCN);
  	if (ignoreEmpty != null) {
  		// This flag is stored in XmlConfig, not in this instance, and the getter reads it back
  		// from there.
  		XmlConfig.setIgnoreEmptyString(ignoreEmpty.booleanValue());
  	}
  }

  /**
   * Returns the setting.
   * @return boolean
   */
 public boolean getIgnoreEmptyStringForImpliedAttributes() {
   return XmlConfig.getIgnoreEmptyString();
 }

  public void startService ()  throws ManagementException {
  	try {
  		// Grammars load when the service starts, not when it is constructed. Any failure,
  		// including CreateException, is rewrapped as a ManagementException.
  		loadGrammars(propFile);
  	}
  	catch(Exception e) {
  		throw new ManagementException(Msg.def.get(Msg.expGrammarLoadFailureCN), e);	
  	}
  }


 /**
  *
  * Loads the given properties configuration file, which defines a list of class names.  For each
  * class (Grammar) its static create() method is invoked.
  * <pre><h5>Property File Format</h5></pre>
  * <p>The first column is ignored, and should be used to manage your own definitions.</p>
  */
  public static void loadGrammars(String propFile) throws CreateException {
	String name = "";
	// A path without a leading "/" resolves relative to the mellano/epi/xml package. If the
	// resource is missing, nothing is loaded and no error is raised.
	InputStream stream= XmlGrammarManagerCls.class.getResourceAsStream(propFile);
	if (stream != null) {	
		try {
			Properties props = new Properties(); 
			props.load(stream);
			// Only the values, which are class names, are used; the keys are ignored. Properties
			// is a hash table, so the order in which grammars are created is not fixed.
			Collection col = props.values();
			Iterator it = col.iterator();
			while(it.hasNext()) {
				name = (String)it.next();
				Class cls = Class.forName(name);
				// create must be public, static and take no arguments. If it is not static, invoke
				// with a null target fails, and the catch below reports that generically. The
				// returned grammar is not kept here.
				Method mth = cls.getMethod("create",(Class [])null);
				Grammar gram = (Grammar)mth.invoke(null,(Object [])null);
			}
		}
		catch(ClassNotFoundException e)
		{
		    	// name holds the class being loaded when the failure happened.
		    	throw new CreateException(name, e);
		}
		catch(Exception e)
		{
			// Missing methods, failed casts, I/O and create errors all end up here.
			throw new CreateException(Msg.def.get(Msg.expGrammarLoadCN), e);	
		}
		finally
		{
			try {
				stream.close();
			}
			catch(IOException e) {
				// Nothing more can be done once the grammars have been processed.
			}
		}
	}
  }
 /**
  *
  * Gets the time zone policy.
  *
  */  
  public TimeZonePolicy getTimeZonePolicy() {
  	return timeZonePolicy;
  }
 /**
  *
  * Sets the time zone policy.
  *
  */   
  public void setTimeZonePolicy( TimeZonePolicy policy) {
  	if (policy == null) {
		throw new EpiIllegalArgumentException (Msg.def.get(Msg.expNullArgCN, "policy"));
  	}
  	timeZonePolicy = policy;
  }
  
 /**
  *
  * Returns the name of the time zone policy, for management purpose only.
  */
  public String getTimeZonePolicyName() {
  	// Never null, because the default, the constructor and the setter all exclude null.
  	return timeZonePolicy.toString();
  }

 /**
  *
  * Register the XmlGrammarManagerCls with {@link mellano.epi.xml.XmlGrammarManagerFactory}
  */
  public void register() throws ManagementException{
	  try {
	  	// Fails while another manager is registered; unregister must run first.
	  	XmlGrammarManagerFactory.set(this);
	  }
	  catch (SingletonAlreadySetException e) {
		throw new ManagementException(e.getMessage(), e);
	  }
  }
 /**
  *
  * Unregisters the manager from {@link mellano.epi.xml.XmlGrammarManagerFactory}
  */  
  public void unregister() {
	XmlGrammarManagerFactory.setNull();
  }
  
 /**
  *
  * Adds a Grammar to this instance's collection.  A grammar is added by its id (if available) and name.
  */ 
  public boolean add(Grammar grammar) {
  	if (grammar == null) {
		throw new EpiIllegalArgumentException (Msg.def.get(Msg.expNullArgCN, "grammar"));
  	}
  	// The id is added first, and its result is ignored. The return value reflects only the name
  	// key, so false can come back even though the id was added.
  	if (grammar.getId() != null ) {
  		add(grammar.getId(), grammar);
  	}
  	return add(grammar.getName(), grammar);
          	
  }
  
 /**
  *
  * @see #add
  */   
  public boolean add(String name, Grammar grammar) {
  	boolean rtn = false;
  	if (grammar == null) {
		throw new EpiIllegalArgumentException (Msg.def.get(Msg.expNullArgCN, "grammar"));
  	}
  	if (name == null) {
		throw new EpiIllegalArgumentException (Msg.def.get(Msg.expNullArgCN, "name"));
  	}
  	// The first registration under a key wins. A duplicate leaves the existing grammar in place
  	// and returns false.
  	if (!map.containsKey(name)) { 
  		map.put(name, grammar);
  		rtn = true;
  	}
  	return rtn;
  }
  
 /**
  *
  *  Removes the given grammar (by name and id) from the collection.
  */ 
  public void remove(Grammar grammar) throws EpiIllegalArgumentException {
	if (grammar == null) {
		throw new EpiIllegalArgumentException (Msg.def.get(Msg.expNullArgCN, "grammar"));
	}
  	// Whatever is stored under this name and id is removed, even if it is a different grammar
  	// instance.
  	map.remove(grammar.getName());
  	if (grammar.getId() != null) {
  		map.remove(grammar.getId());
  	}
  }

 /**
  *
  *  Removes the grammar from the collection given its name.
  */ 
  public void remove(String name) throws EpiIllegalArgumentException {
  	if (name == null) {
	    throw new EpiIllegalArgumentException (Msg.def.get(Msg.expNullArgCN, "name"));
	}
	map.remove(name);
  }
  
 /**
  *
  * @see #remove
  * @return Grammar or null
  */   
  public Grammar find(String name) throws EpiIllegalArgumentException {
  	if (name == null) {
	    throw new EpiIllegalArgumentException (Msg.def.get(Msg.expNullArgCN, "name"));
	}
	// An exact key match wins. Otherwise every stored value is scanned, and a grammar held under
	// both id and name is checked twice. If several grammars hold the element, which one is
	// returned is not fixed.
	if (map.containsKey(name)) {
		return (Grammar)map.get(name);
	}
	// no grammar with that name, check elements (items) inside grammars.
	Collection col = map.values();
	Iterator it = col.iterator();
	while(it.hasNext()) {
		Grammar rtn = (Grammar)it.next();
		if (rtn.findElement(name) != null) {
			return rtn;
		}
	}
	return null;			  
  }  
  
 /**
  *
  * Returns the names of all current grammars.
  * @see XmlGrammarManager
  * @return String[]
  */
  public String[] getAllGrammarsNames(){
  	String [] retval;
  	// The keys include ids as well as names.
  	Set keys = map.keySet();
	if (keys.isEmpty()) {
		retval = new String[0];
	}
	else {
		retval = (String [])keys.toArray(new String[0]);
	}
	return retval;
  }

 /**
  * @see XmlGrammarManagerClsMBean
  * @return String[]
  */
	
  public String[] getAllGrammars() {
  	String [] retval;
  	Set keys = map.keySet();
	if (keys.isEmpty()) {
		retval = new String[0];
	}
	else {
		retval = (String [])keys.toArray(new String[0]);
	}
	return retval;
  }
}
