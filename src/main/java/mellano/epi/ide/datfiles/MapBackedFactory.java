/*
 * Builds dynamic proxies whose interface calls are served by a MapBackedModel map, and turns
 * data-file type names into interface classes. useExtensions parses an XML extensions file and,
 * for each gide-type listed under process-types, step-types and alarm-types, records a
 * name-to-interface mapping that toClass checks before falling back to the default package prefix.
 * With upconvert set, every listed type maps to its section's parent interface and quiet calls are
 * switched on. newInstance reads m_quietCalls when it creates each proxy, so changing the flag
 * affects only proxies created afterwards.
 */
package mellano.epi.ide.datfiles;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MapBackedFactory implements DataModelFactory {

  /**
   * Put in front of a type's full interface name when show-package-in-data is true, so that key
   * cannot clash with the short-name keys.
   */
  private static final String IGNORED_PREFIX
      = "gide.";

  /**
   * Upconvert mode maps every type in the matching section to this parent interface instead of its
   * own.
   */
  private static String PROC = "mellano.epi.ide.extensions.BusinessProcess";
  private static String STEP = "mellano.epi.ide.extensions.Step";
  private static String ALARM = "mellano.epi.ide.extensions.Alarm";  
  /**
   * Loader toClass uses to find and initialise classes; the no-argument constructor uses the
   * loader that loaded this factory.
   */
  private ClassLoader cl = null;

  /**
   * Copied into each new MapBackedModel; when true, calls that are not accessors return null
   * instead of throwing.
   */
  private boolean m_quietCalls = false;
  
  private boolean m_upconvert = false;

  /**
   * Maps data-file type name to fully qualified interface name; filled by useExtensions and
   * addClassMapping and read by toClass, with a later put for the same key replacing the earlier
   * one.
   */
  private Map<String,String> m_extensions
      = new HashMap<String,String>();

  public MapBackedFactory()
  {
    cl = getClass().getClassLoader();
  }

  public MapBackedFactory(ClassLoader cl)
  {
    this.cl = cl;
  }

  public void setQuietCalls(boolean flag)
  {
    m_quietCalls = flag;
  }

  public boolean isQuietCalls()
  {
    return m_quietCalls;
  }


  public Object newInstance(Class c, String objname)
  {
    // The proxy is defined in the interface's own loader rather than cl, which keeps the interface
    // visible to the proxy class.
    ClassLoader cl = c.getClassLoader();
    Class[] args = new Class[] {c};
    // Each proxy gets its own handler and therefore its own value map.
    InvocationHandler handler = new MapBackedModel(c, objname, m_quietCalls);
    Object retval = Proxy.newProxyInstance(cl,args,handler);
    return retval;
  }

  public Class toClass(String classname)
      throws ClassNotFoundException
  {
    String name = classname;
    // A mapped name wins; otherwise the name is appended to the default extensions package, so an
    // unmapped "Step" resolves to the package's Step interface.
    String jname = m_extensions.get(name);
    if (jname == null)
    {

      jname = "mellano.epi.ide.extensions." + name;
    }
    assert cl != null;
    // Throws ClassNotFoundException when neither the mapped nor the default name exists in cl.
    Class retval = Class.forName(jname,true,cl);
    return retval;
  }
  
  public void useExtensions(String extFileName, boolean upconvert)
  {
    // A null file name leaves both flags and the map untouched.
    if (extFileName == null)
    {
        return;
    }
    // Must be set before addTypesToMap runs, because that method reads it for every entry.
    m_upconvert = upconvert;
    
    //Since we may be upconverting a file, let's go quiet mode
    if (upconvert)
    {
        m_quietCalls = true;
    }

    try
    {
      File f = new File(extFileName);
      Document ext = readExtensions(f);
      Element baseElem = ext.getRootElement();

      // getChild returns null for an absent section, and addTypesToMap skips null, so any of the
      // three sections may be missing.
      Element ptypes = baseElem.getChild("process-types");
      addTypesToMap(ptypes, PROC);
      
      Element stypes = baseElem.getChild("step-types");
      addTypesToMap(stypes, STEP);
      
      Element atypes = baseElem.getChild("alarm-types");
      addTypesToMap(atypes, ALARM);
    }
    catch (Exception e)
    {
      // A missing file, parse error, bad attribute or missing child is printed and swallowed, and
      // any mappings added before the failure stay in the map.
      System.out.format("Failed to process %s\n",extFileName);
      e.printStackTrace();
    }
  }

  private void addTypesToMap(Element types, String parentIntf)
      throws DataConversionException
  {
    if (types == null) return;
    List<Element> subtype = types.getChildren("gide-type");
    for (Element type : subtype)
    {
      // Each gide-type needs an interface child carrying a show-package-in-data attribute, or a
      // NullPointerException ends processing in useExtensions' catch.
      Element intf = type.getChild("interface");
      String iname = intf.getTextTrim();
      String targetIntf = iname;
      if (m_upconvert)
      {
          targetIntf = parentIntf;
      }
      
      Attribute attr = intf.getAttribute("show-package-in-data");
      // getBooleanValue throws DataConversionException when the text is not a boolean.
      boolean showPackage = attr.getBooleanValue();
      if (showPackage)
      {
        // For interface "a.b.Foo", true gives key "gide.a.b.Foo" and false gives "Foo"; a name
        // with no dot yields lastIndexOf -1, so the whole name becomes the key.
        m_extensions.put(IGNORED_PREFIX + iname, targetIntf);
      }
      else
      {
        int last = iname.lastIndexOf(".");
        String key = iname.substring(last+1);
        m_extensions.put(key, targetIntf);
      }
    }
  }

  private Document readExtensions(File f)
      throws JDOMException, IOException
  {
    SAXBuilder builder = new SAXBuilder();
    // Validation is off, but the DOCTYPE's DTD is still requested, so the resolver must supply it.
    builder.setValidation(false);
    builder.setEntityResolver(new ExtensionEntityResolver());
    Document doc 
        = builder.build(f);
    return doc;
  }


  /**
   * Class to resolve DTDs.
   */
  private static class ExtensionEntityResolver
      extends DefaultHandler
  {

    //GIDE 1.0...
    static String EXT_1_0 = "-//MELLANO//DTD EPI GIDE Extensions 1.0//EN";
    /**
     * Classpath resource returned when the matching public ID is requested.
     */
    static String DTD_1_0 = "/tools/dtd/gide-extensions_1_0.dtd";

    //GIDE 1.1
    static String EXT_1_1 = "-//MELLANO//DTD APM GIDE Extensions 1.1//EN";
    static String DTD_1_1 = "/tools/dtd/gide-extensions_1_1.dtd";

    //GIDE 1.2
    static String EXT_1_2 = "-//MELLANO//DTD APM GIDE Extensions 1.2//EN";
    static String DTD_1_2 = "/tools/dtd/gide-extensions_1_2.dtd";




    public ExtensionEntityResolver()
    {
      // Nothing to do.
    }

    public InputSource resolveEntity(String publicId, String systemId)
      throws java.io.IOException, SAXException
    {
      InputSource retval = null;

      Throwable problem = null;
      //First see if the base handler resolves this...
      try
      {
        // DefaultHandler.resolveEntity returns null, so control normally falls through to the
        // public-ID table below.
        retval = super.resolveEntity(publicId, systemId);
        if (retval != null)
        {
          return retval;
        }
      }
      catch (Exception e)
      {
        problem = e;
      }

      //If that failed then look it up with our tables...
      try
      {
        // Public IDs must match exactly; an unmatched or null ID ends at the RuntimeException
        // below, and a null ID's NullPointerException is reported in its message.
        if (publicId.equals(EXT_1_2))
        {
          InputStream in = getClass().getResourceAsStream(DTD_1_2);
          return new InputSource(in);
        }
        else if (publicId.equals(EXT_1_1))
        {
          InputStream in = getClass().getResourceAsStream(DTD_1_1);
          return new InputSource(in);
        }
        else if (publicId.equals(EXT_1_0))
        {
          InputStream in = getClass().getResourceAsStream(DTD_1_0);
          return new InputSource(in);
        }


      }
      catch (Exception e)
      {
        problem = e;
      }

      //We weren't able to figure out what to do here - so throw an exception...
      throw new RuntimeException("Failed to look up the DTD with public ID '"
          + publicId + "' and system ID '" + systemId + "'.  The underlying "
          + "exception was: " + String.valueOf(problem));
    }
  }


  /**
   * {@inheritDoc}
   * This call needs to add the given mapping to extensions hash.
   */
  public void addClassMapping(String datfileName,  String instantiateAs)
  {
    // Overrides any mapping loaded from the extensions file under the same key.
    m_extensions.put(datfileName, instantiateAs);
  }


}
