package mellano.epi.xml;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.management.ManagementException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * This class provides the implementation for registering
 * and caching Grammars.  It is an internal class that is not
 * exposed to clients.
 *
 * @see XmlGrammarManager
 */
public class EpiInternalGrammarManagerCls implements XmlGrammarManager {

    private HashMap map=new HashMap();
    private String propFile = "/xml/epigrammar.properties";
    private TimeZonePolicy timeZonePolicy = TimeZonePolicy.UTCTimeZoneCN;

    /**
     * Constructor
     * The config map is currently used for obtaining the properties
     * file of another grammar ("Grammars") and the time zone policy ("TimeZonePolicy").
     *
     * @param config                 initial settings.
     * @exception ManagementException Generated for any errors detected in the constructor.
     */

    public EpiInternalGrammarManagerCls(HashMap config) throws ManagementException{
        // config must be non-null; absent keys keep the defaults above.
        String str = (String) config.get("Grammars");
        if (str != null) {
            propFile = str;
        }

        str = (String)config.get("TimeZonePolicy");

        if(str!=null) {
         timeZonePolicy = TimeZonePolicy.valueOf(str);
         if(timeZonePolicy==null) throw new ManagementException(Msg.def.get(Msg.expNullArgCN,"TimeZonePolicy"));
        }

    }
    @Override
    public TimeZonePolicy getTimeZonePolicy() {
        return timeZonePolicy;
    }
    @Override
    public void setTimeZonePolicy(TimeZonePolicy policy) {
        if(policy==null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"policy"));
        timeZonePolicy = policy;
    }
    public String getTimeZonePolicyName() {
        return timeZonePolicy.toString();
    }
    /**
    * This method is invoked when the service is started.  It
    * is here that the service can do any object initialization.
    *
    * @exception ManagementException Generated for any errors detected at startup.
    */
    public void startService() throws ManagementException{
           try{
               // Any failure while loading, checked or not, becomes a ManagementException.
               loadGrammars(propFile);
           } catch (Exception e) {
               throw new ManagementException(Msg.def.get(Msg.expGrammarLoadFailureCN), e);
           }
    }

    /**
     * Load the initial set of grammars the mellano.epi package needs to function.
     * Each property value names a grammar class whose static create method is invoked.
     * If the file cannot be found, a default application grammar is loaded.
     *
     * @param propFile               Resource containing grammar property items.
     * @exception CreateException Generated if any errors are detected loading the grammars.
     */
    public static void loadGrammars(String propFile) throws CreateException{
        String name = "";
        // The leading slash resolves the path from the classpath root rather than from this
        // package.
        InputStream stream = EpiInternalGrammarManagerCls.class.getResourceAsStream(propFile);
        Properties props = new Properties();
        if (stream != null) {
            try {
                props.load(stream);
            } catch (IOException ioe) {
                throw new CreateException(Msg.def.get(Msg.expGrammarLoadCN), ioe);
            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        } else {  /*Set the default grammars to load*/
            // Without the resource, only this one grammar is loaded.
            props.put("epiapplication", "mellano.epi.management.intermediate.EpiApplication_1_0Grammar");
        }
        try {

           // Only property values are used and keys are ignored. Load order follows Properties
           // iteration, which is unspecified.
           Collection col = props.values();
           Iterator it = col.iterator();
           while (it.hasNext()) {
               // name holds the class currently being loaded, so a ClassNotFoundException reports
               // it.
               name = (String)it.next();
               Class cls = Class.forName(name);
               // Each named class needs a public static no-argument create method, since invoke is
               // given no target. The result must be a Grammar or the cast fails.
               Method mth = cls.getMethod("create",(Class[])null);
               Grammar gram = (Grammar)mth.invoke(null, (Object[])null);
           }

        } catch (ClassNotFoundException e) {
             throw new CreateException(name, e);
        } catch (Exception e) {
               throw new CreateException(Msg.def.get(Msg.expGrammarLoadCN), e);
        }
    }

    /**
     * Set the grammar manager.
     *
     * @exception ManagementException Generated if the manager is already set.
     */

    public void register() throws ManagementException{
          try{
              // Fails if any manager, including this one, is already set.
              EpiInternalGrammarManagerFactory.set(this);
          } catch (SingletonAlreadySetException e) {
              throw new ManagementException(e.getMessage(),e);
          }
    }


    /**
     * Add a grammar to the manager.  Both the grammar's name
     * and id will be used as manager's key.  If the key already
     * exists, the statement is ignored and returns false.
     *
     * @param grammar                Grammar to manage.
     * @exception EpiIllegalArgumentException  is generated if the grammar object is null.
     */
    @Override
    public boolean add(Grammar grammar) {
        if (grammar == null) {
      	   throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "grammar"));
        }
        // The id entry is tried first and its result is discarded, so the return value reflects
        // only the name key. A null name throws after the id entry was already added.
        if (grammar.getId()!=null){
           add(grammar.getId(), grammar);
        }
        return add(grammar.getName(), grammar);
    }

    /**
     * Add a grammar to the manager with a given name.  If the
     * key already exists, the statement is ignored
     * and false is returned.
     *
     * @param name                   Name of grammar to use for the key.
     * @param grammar                Grammar to manage.
     * @exception EpiIllegalArgumentException  is generated if the grammar or name is null.
     */
    @Override
    public boolean add(String name, Grammar grammar) {
      boolean rtn=false;
      if (grammar == null) {
          throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "grammar"));
      }
      if (name == null) {
          throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "name"));
      }

      // The first grammar under a key stays; later adds with that key change nothing.
      if (!map.containsKey(name)) {
         map.put(name,grammar);
         rtn=true;
      }
      return rtn;
    }

    /**
     * Remove a grammar from the manager.  Both the grammar
     * name and id will be used as key.
     *
     * @param grammar                 Grammar to remove from manager.
     * @exception EpiIllegalArgumentException   is generated if grammar is null.
     */
    @Override
    public void remove(Grammar grammar) throws EpiIllegalArgumentException {
       if (grammar == null) {
          throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "grammar"));
       }
       // Removes whatever is stored under these keys, even if another grammar was added under the
       // same name or id.
       map.remove(grammar.getName());
       if(grammar.getId() != null){
          map.remove(grammar.getId());
       }
    }

    /**
     * Remove a grammar from the manager using a specified
     * name as its key.
     *
     * @param name                    Name of the grammar to remove.
     * @exception EpiIllegalArgumentException   Generated if the name is null.
     */
    @Override
    public void remove(String name) throws EpiIllegalArgumentException {
        if (name == null) {
           throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "name"));
       }
       map.remove(name);
    }

    /**
     * Find a grammar in the manager based on a specific name.
     *
     * @param name                   Name of grammar.
     * @return Grammar               Reference to grammar.     Will be null if not found.
     * @exception EpiIllegalArgumentException  Generated if name is null.
     */
    @Override
    public Grammar find(String name) throws EpiIllegalArgumentException {
       if (name == null) {
          throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "name"));
       }
       // An exact key match wins. Otherwise each grammar is asked for an element of that name, and
       // the first hit in HashMap iteration order is returned. A grammar stored under both name
       // and id is checked twice.
       if (map.containsKey(name)) {
           return (Grammar)map.get(name);
       }
       Grammar rtn;
       Collection col = map.values();
       Iterator it = col.iterator();
       while(it.hasNext()) {
         rtn = (Grammar)it.next();
         if (rtn.findElement(name) != null) {
             return rtn;
         }
       }
       return null;
    }
    /**
     * Get all of the managed grammars known to this manager.
     *
     * @return String[]    An array of all grammar names known.
     */

    public String[] getAllGrammarsNames() {
      // Keys include ids as well as names, because add stores a grammar under both.
      Set keys = map.keySet();
      String[] retval;
      if(keys.isEmpty()){
         retval = new String[0];
      }
      else{
         retval = (String[])keys.toArray(new String[0]);
      }
      return retval;
    }
    /**
    * Get all of the managed grammars known to this manager.
    *
    * @return String[]    An array of all grammar names known.
    */
    public String[] getAllGrammars() {
      // Returns the same keys as getAllGrammarsNames, not Grammar objects.
      Set keys = map.keySet();
      String[] retval;
      if(keys.isEmpty()){
         retval = new String[0];
      }
      else{
         retval = (String[])keys.toArray(new String[0]);
      }
     return retval;
   }

}
