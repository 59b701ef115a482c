package mellano.epi.xml;

import mellano.epi.datamanager.Transaction;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.ClassUtil;
import mellano.epi.xml.format.FormatFactory;
import mellano.epi.xml.format.Formatter;
import mellano.epi.xml.internal.DatContentHandler;
import mellano.epi.xml.internal.DatElementStrings;
import mellano.epi.xml.internal.DatReader;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class DatXmlReader extends DatReader implements DatElementStrings {

  /*
   * shared lookup table used by the process methods that take no lookup table
   */
  private static HashMap idhash = new HashMap();

  private Map lookupTable;
  private java.util.List objectList;
  private Set objHash;
  private String currentMkey;
  private String curAttr;
  private boolean handleInvalidValues = false;
  private List staticClass;
  private List objectResolvers = new ArrayList();

  private static final Log log = LogManagerCls.findLog(DatXmlReader.class);

  public static boolean disableClassAttributes = false;

  public DatXmlReader() {
    super();
  }
  public void addObjectResolver( ObjectResolver resolver )
  {
    objectResolvers.add(resolver);
  }
  public void removeObjectResolver( ObjectResolver resolver )
  {
    objectResolvers.remove(resolver);
  }
  /**
   * Returns an unmodifiable list of ObjectResolver objects.
   */
  public List getObjectResolvers(  )
  {
    return Collections.unmodifiableList(objectResolvers);
  }

  /**
   * Clears the internal cache of items shared by the
   * process methods that take no lookup table.
   */
  public void flushIdCache() {
    idhash.clear();
  }

  /**
   * This forces the current (and,
   * if changed, all future) processing
   * to operate with setting legal values.
   *
   * @param flag true for all values written false to honor legel values
   */
  public void setHandleInvalidValue(boolean flag) {
    handleInvalidValues = flag;
  }

  /**
   * returns the value of attribute tag in atts set.
   * This returns the first attribute with a localName the
   * same as tag.  That is the key setting the value of the return
   * is the name the attribute of the <attr> tag.
   * <br>For example:<div><pre>
   * &lt;attr name=somekey /&gt;
   * </pre></div>
   * would return "somekey" when called with the string 'name'
   * @param atts       the set of XML attributes
   * @param tag        the tag to be matched
   * @return           the value of tag in atts or null if none
   */
  public String getAttributeValue(Attributes atts, String tag) {
    String rtn = null;
    String atr = null;

    for(int ndx = 0; ndx < atts.getLength() && rtn == null; ndx++) {
      atr = atts.getLocalName(ndx);

      if (atr.equals(tag))
      {
        rtn = atts.getValue(ndx).trim();
      }
    }

    return rtn;
  }

  private Object handleAttr(Object obj, Attributes atts) {
    curAttr = getAttributeValue(atts, "name");

    return obj;
  }

  private Object handleClass(Object obj, Attributes atts)
      throws DatFormatException, ClassNotFoundException {

    Object rtn = null;
    String cls = null;
    String objName = null;
    String stat = null;
    cls = getAttributeValue(atts, "class");
    objName = getAttributeValue(atts, "id");
    stat = getAttributeValue(atts, "static");

    if(stat != null && (Boolean.valueOf(stat)).booleanValue()) {
      try {
        rtn = getClass(cls);
      } catch (Exception e) {
        throw new ClassNotFoundException(e.getMessage(), e);
      }
      if(rtn != null) {
        staticClass.add(rtn);
      }
    } else
    {
      if(objName == null) {
        objName = getPrimeKey(cls);
     }

      String key = makeKey(cls, objName);

      rtn = lookupTable.get(key);

      if (rtn == null)
      {
        rtn = getInstance(cls, objName);

        if (rtn == null)
        {
          throw new IllegalValueException(Msg.def.get(Msg.expUnCreatCN, cls) + " " + objName);
        }
        else
        {
          lookupTable.put(key, rtn);
        }
      }

      if(objHash.add(key) == true) {
        objectList.add(rtn);
      }

      if(obj != null) {
        if(curAttr != null) {
          setValue(curAttr, rtn, obj, null);
        } else
        {
          setValue("refer", rtn, obj, null);
        }
      }
    }
    return rtn;
  }

  /**
   * sets a reference mat within the tag 'refer'.
   */
  private Object handleObjRef(Object obj, String tag, Attributes atts)
      throws DatFormatException, ClassNotFoundException {
    String objName = null;
    String mkey = null;

    String cls = getAttributeValue(atts, "class");
    objName = getAttributeValue(atts, "id");
    mkey = getAttributeValue(atts, "mapKey");

    if(objName == null) {
      objName = getPrimeKey(cls);
    }
    String key = makeKey(cls, objName);

    Object ref = lookupTable.get(key);
    boolean resolved = false;
    if( ref == null && objectResolvers.size() > 0)
    {
      Class clsRef = getClass( cls );
      for( int i=0, n=objectResolvers.size(); i<n; i++)
      {
        ObjectResolver r = ( ObjectResolver ) objectResolvers.get(i);
        if( r.getClassFamilyToResolve().isAssignableFrom( clsRef ) )
        {
          ref = r.resolve( clsRef, objName );
          resolved = true;
          break;
        }
      }
    }
    if( !resolved && ref == null)
    {
      ref = getInstance(cls, objName);

      if (ref == null)
      {
        throw new IllegalValueException( Msg.def.get(Msg.expUnCreatCN, cls) + " " + objName );
      }
      lookupTable.put(key, ref);
    }
    if(getAttributeValue(atts, "name") == null) {
      setValue(tag, ref, obj, mkey);
    } else
    {
      setValue(getAttributeValue(atts, "name"), ref, obj, mkey);
    }

    return ref;
  }

  Object handleList(Object obj, Attributes atts)
      throws EpiIllegalArgumentException, DatFormatException {

    String name = getAttributeValue(atts, "name");
    String length = getAttributeValue(atts, "length");

    if(obj == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullObjCN));
    } else {
      try{
        Class atrClass;
        if(obj.getClass() == Class.class) {
          atrClass = (Class) obj;
        } else atrClass = obj.getClass();

        AttributeAccessor prop = AttributeAccessor.find(atrClass, name);

        if ( prop.isArray() )
        {
          int len = Integer.parseInt(length);

          startArray( prop, obj, len );
        } else if(prop.isCollection() || prop.isSet() || prop.isList())
        {
          startList(prop, obj);
        }
        pushIndex(0);
      } catch(IllegalArgumentException e) {
        throw new IllegalValueException(name + " " + length + " :", e, getSource());
      }
    }
     return obj;
  }

  private Object handleItem(Object obj, Attributes atts)
    throws DatFormatException {
    currentMkey = getAttributeValue(atts, "mapKey");

    return obj;
  }

  private Object handleFormatter(Object obj, Attributes atts)
    throws DatFormatException, ClassNotFoundException {

    String cls = getAttributeValue(atts, "class");

    if( cls != null) {

      Object rtn = getInstance(cls, null);

      if(rtn != null && rtn instanceof Formatter) {

        FormatFactory factory = FormatFactory.create();
        Formatter fmt = ((Formatter) rtn);

        factory.addFormatter(fmt);
        return fmt;
      }
    }

     return null;
  }

  public void handleTextData(String data, Object obj, String tag)
    throws DatFormatException {

    setValue(tag, data.trim(), obj, currentMkey);
  }

  /**
   * sets an empty value, only for elements directly within an 'attr' tag.
   */
  public void handleEmptyTextData(Object obj, String nameTag, String immedTag)
    throws DatFormatException {

    if("attr".equals(immedTag)) {
      setEmptyValue(nameTag, obj, currentMkey);
    }
  }

  public void endElement(String node) {

    if(node.equals("list")){
      popIndex();
      endList();
    } else if (node.equals("attr")) {
      curAttr = null;
    }
  }

  public Object handleElement(String node, Object lastObj, String tag, Attributes atts)
    throws DatFormatException, ClassNotFoundException {

    Object obj = null;

    if (node.equals("attr")) {
      obj = handleAttr(lastObj, atts);
    } else if (node.equals("refer")) {
      obj = handleObjRef(lastObj, tag, atts);
    } else if (node.equals("item")) {
      obj = handleItem(lastObj, atts);
    } else if (node.equals("object")) {
      obj = handleClass(lastObj, atts);
    } else if (node.equals("list")) {
      obj = handleList(lastObj, atts);
    } else if (node.equals("formatter")) {
      obj = handleFormatter(lastObj, atts);
    }

    return obj;
  }

  private void staticWrapUp(Class cls) {
      
      try {
        Method mth = cls.getMethod("staticEndData", (Class[])null);
        mth.invoke(null, (Object[]) null);
      }catch(NoSuchMethodException e) {
        log.error(Msg.def.get(Msg.expMethodMissingCN, cls.getName(), e.getMessage()), e);
      }catch(SecurityException e) {
        log.error(Msg.def.get(Msg.expMethodSecurityCN, cls.getName(), e.getMessage()), e);
      }catch(Exception e) {
        log.error(Msg.def.get(Msg.expMethodProblemCN, cls.getName(), e.getMessage()), e);
      }
  }

  private void wrapUp() {
    Object obj;
    XmlWrapup element;
    Set wrappedClasses = new HashSet();

    for(Iterator it = objectList.iterator(); it.hasNext(); ) {
      obj = it.next();

      if(obj instanceof XmlWrapup) {
        element = (XmlWrapup) obj;

        element.endData();
      }
      if( (obj instanceof XmlStaticWrapup) && wrappedClasses.add(obj.getClass())) {
        staticWrapUp(obj.getClass());
      }
    }

    for(Iterator it = staticClass.iterator(); it.hasNext(); ) {
      Class cls = (Class) it.next();

      if( cls != null && XmlStaticWrapup.class.isAssignableFrom(cls) && wrappedClasses.add(cls) ) {
        staticWrapUp(cls);
      }
    }
  }

  private void parse(InputSource uri)
      throws XmlParseException
  {
    try
    {
      Transaction.suspend();

      // Use the default (non-validating) parser
      SAXParserFactory dbf = SAXParserFactory.newInstance();

      // set the parsers properties
      dbf.setValidating(false);
      dbf.setNamespaceAware(true);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      SAXParser db = dbf.newSAXParser();

      // start the parser on the file
      db.parse(uri, new DatContentHandler(this, handleInvalidValues));
    }
    catch (SAXParseException spe)
    {
      StringBuffer col = new StringBuffer();
      StringBuffer line = new StringBuffer();
      StringBuffer idbuf = new StringBuffer();

      line.append( Msg.def.get(Msg.expParseLineCN) );
      line.append( spe.getLineNumber() );

      col.append( Msg.def.get(Msg.expColumnCN) );
      col.append( spe.getColumnNumber() );

      if( spe.getPublicId() != null )
      {
        idbuf.append( Msg.def.get(Msg.expPublicIdCN, spe.getPublicId() ) );
      }

      if( spe.getSystemId() != null )
      {
        idbuf.append( Msg.def.get(Msg.expSysIdCN, spe.getSystemId() ) );
      }

      throw new XmlParseException(Msg.def.get(Msg.expParseErrCN, line.toString(),
                                  col.toString(), idbuf.toString() ), spe, getSource());
    }
    catch (SAXNotRecognizedException ex)
    {
      throw new XmlParseException( ex.toString(), ex, getSource() );
    }
    catch (SAXNotSupportedException ex)
    {
      throw new XmlParseException( ex.toString(), ex, getSource() );
    }
    catch (SAXException se)
    {
      throw new XmlParseException( se.toString(), se, getSource() );
    }
    catch (Exception e)
    {
      throw new XmlParseException( e.toString(), e, getSource());
    } finally{
      Transaction.resume();
     }
  }

  /**
   * Parses the XML source, runs the wrap-up callbacks of the
   * objects built and returns the objects defined within it.
   * @param file the XML source
   * @param lookupTable Map of objects previously generated, a new one is used when null
   * @return A List of the objects generated.
   */
  private List parseXml(InputSource file, Map lookupTable) throws DatFormatException {

    if(lookupTable == null) {
      lookupTable = new HashMap();
    }
    this.lookupTable = lookupTable;
    objectList = new ArrayList();
    objHash = new HashSet();
    staticClass = new ArrayList();

    parse(file);

    /*
     * this sets the value of all of the contained objects
     */
    wrapUp();

    List retval = objectList;

    objectList = null;
    objHash = null;
    staticClass = null;
    return retval;
  }

  /*
   * returns all records within the local symbol table
   * that belong to this class family
   */
  public Collection findClassFamily(String cls)
   throws EpiIllegalArgumentException,
           ClassNotFoundException
  {
    ArrayList list = new ArrayList();
    Object rtn = null;

    if( cls == null )
    {
      throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN, "cls") );
    }

    Class clsObj = ClassUtil.safeForName( cls );


    Collection objs = lookupTable.values();

    for (Iterator it=objs.iterator(); it.hasNext(); )
    {
       rtn = it.next();

       if ( clsObj.isInstance( rtn ) )
       {
         list.add(rtn);
       }
    }

    return list;
  }

  /**
   * returns all of the objects within the local cache
   * that match the cls
   */
  public Collection findClass(String cls)
    throws EpiIllegalArgumentException {

    ArrayList list = new ArrayList();
    Object rtn = null;

    if( cls == null ) {

      throw new EpiIllegalArgumentException( Msg.def.get(Msg.expNullArgCN, "cls") );
    }

    Collection objs = lookupTable.values();

    for (Iterator it=objs.iterator(); it.hasNext(); )
    {
       rtn = it.next();

       if (cls.equals(rtn.getClass().getName())) {

         list.add(rtn);
       }
    }

    return list;
  }

  public Collection findClass(String file, boolean validate, Class cls)
                throws DatFormatException, EpiIllegalArgumentException
  {
    process(file, idhash, validate);

    return findClass(cls.getName());
  }

  public Collection findClass(InputStream file, boolean validate, Class cls)
                throws DatFormatException, EpiIllegalArgumentException
  {
    process(file, idhash, validate);

    return findClass(cls.getName());
  }

  public Collection findClass(Reader file, boolean validate, Class cls)
                throws DatFormatException, EpiIllegalArgumentException
  {
    process(file, idhash, validate);

    return findClass(cls.getName());
  }

  /**
   * take an open stream of XML and produce
   * the build Java objects as defined within the single XML document.
   * @param file InputStream to XML file to be translated
   * @param validate not used, the document is not validated
   * @return A Collection of generated objects.
   * @throws DatFormatException thrown when the a parsing error is encountered
   * @throws EpiIllegalArgumentException thrown when the passed parameters are not consistent
   */
  public Collection process(InputStream file, boolean validate)
                throws DatFormatException, EpiIllegalArgumentException {

    return process(file, idhash, validate);
  }

  /**
   * take an open stream of XML and produce
   * the build Java objects as defined within the single XML document.
   * @param file InputStream to XML file to be translated
   * @param lookupTable Map of objects previouslly generated
   * @param validate not used, the document is not validated
   * @return A Collection of generated objects.
   * @throws DatFormatException thrown when the a parsing error is encountered
   * @throws EpiIllegalArgumentException thrown when the passed parameters are not consistent
   */
  public Collection process(InputStream file, Map lookupTable, boolean validate)
                throws DatFormatException, EpiIllegalArgumentException {

    if(file == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "file"));
    }

    if(!(file instanceof BufferedInputStream)) {
      file = new BufferedInputStream(file);
    }

    return parseXml( new InputSource(file), lookupTable);
  }

  /**
   * take an XML file and produce
   * the build Java objects as defined within the single XML document.
   * @param file the name of the Xml file to be translated
   * @param validate not used, the document is not validated
   * @return A Collection of generated objects.
   * @throws DatFormatException thrown when the a parsing error is encountered
   * @throws EpiIllegalArgumentException thrown when the passed parameters are not consistent
   */
  public Collection process(String file, boolean validate)
                throws DatFormatException, EpiIllegalArgumentException {

    return process(file, idhash, validate);
  }

  /**
   * take an XML file and produce
   * the build Java objects as defined within the single XML document.
   * @param file the name of the Xml file to be translated
   * @param lookupTable Map of objects previouslly generated
   * @param validate not used, the document is not validated
   * @return A Collection of generated objects.
   * @throws DatFormatException thrown when the a parsing error is encountered
   * @throws EpiIllegalArgumentException thrown when the passed parameters are not consistent
   */
  public Collection process(String file, Map lookupTable, boolean validate)
                throws DatFormatException, EpiIllegalArgumentException {

    if(file == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "file"));
    }

    setSource(file);
    return parseXml( new InputSource(file), lookupTable);
  }

  /**
   * take an open reader of XML and produce
   * the build Java objects as defined within the single XML document.
   * @param file Reader of the XML to be translated
   * @param validate not used, the document is not validated
   * @return A Collection of generated objects.
   * @throws DatFormatException thrown when the a parsing error is encountered
   * @throws EpiIllegalArgumentException thrown when the passed parameters are not consistent
   */
  public Collection process(Reader file, boolean validate)
                throws DatFormatException, EpiIllegalArgumentException
  {
    return process(file, idhash, validate);
  }

  /**
   * take an open reader of XML and produce
   * the build Java objects as defined within the single XML document.
   * @param file Reader of the XML to be translated
   * @param lookupTable Map of objects previouslly generated, will generate new references
   * or re-mark originals when processed.
   * @param validate not used, the document is not validated
   * @return A Collection of generated objects.
   * @throws DatFormatException thrown when the a parsing error is encountered
   * @throws EpiIllegalArgumentException thrown when the passed parameters are not consistent
   */
  public Collection process(Reader file, Map lookupTable, boolean validate)
                throws DatFormatException, EpiIllegalArgumentException {

    if(file == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "file"));
    }

    return  parseXml( new InputSource(file), lookupTable);
  }

}
