package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TypedList;
import mellano.epi.xml.CreateException;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.ValidationError;
import mellano.epi.xml.XmlAttribute;
import mellano.epi.xml.XmlCommentContainer;
import mellano.epi.xml.XmlConfig;
import mellano.epi.xml.XmlData;
import mellano.epi.xml.XmlElement;
import mellano.epi.xml.XmlVariant;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**

   An internal representation of an EPC XML Schema element declaration.
   
*/
public class GrammarElement extends GrammarDef implements Cloneable {
  /**
   * attributes holds every attribute added, including inherited ones, and is used for validation
   * and lookup. hardAttributes holds only those not inherited from this element, and only those
   * are marshalled here.
   */
  private List attributes = new ArrayList();
  private List hardAttributes = new ArrayList();
  private List content = new ArrayList();
  private XmlElementFactory elementFactory = null;
  private GrammarElement extend = null;

  final private static XmlAttribute genSchemaNS = new XmlAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
  
  final private static String noNSLocationCN = "xsi:noNamespaceSchemaLocation";

  // Status codes returned by writeElements
  final private static int normalMarshallCN = 1;
  final private static int closedElementCN = 2;
  final private static int justDataCN = 3;
  final private static int openedElementCN = 4;

 
  public GrammarElement(String tName, String nvKey, Class cls, 
                        SimpleType aType) {
    super(tName,nvKey,aType);
    this.elementFactory = new XmlElementFactoryImpl(cls);
  }
  
  public GrammarElement(String tName, String nvKey, XmlElementFactory factory, 
                        SimpleType aType) {
    super(tName,nvKey,aType);
    // The factory constructors reject null. The constructors without a class or factory leave it
    // null, so getImplClass and newInstance return null.
    if (factory == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"factory"));      
    }    
    this.elementFactory = factory;
  }
  public GrammarElement(String tName, Class cls, 
                        SimpleType aType) {
    super(tName,aType);
    this.elementFactory = new XmlElementFactoryImpl(cls);
  }
  
  public GrammarElement(String tName, XmlElementFactory factory, 
                        SimpleType aType) {
    super(tName,aType);
    if (factory == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"factory"));      
    }    
    this.elementFactory = factory;
  }
  public GrammarElement(String tName, String nvKey, SimpleType aType) {
    super(tName,nvKey,aType);
  }
  public GrammarElement(String tName,SimpleType aType) {
    super(tName,aType);
  }
  public GrammarElement(String tName, String nvKey, Class cls) {
    super(tName,nvKey);
    this.elementFactory = new XmlElementFactoryImpl(cls);
  }
  
  public GrammarElement(String tName, String nvKey, XmlElementFactory factory) {
    super(tName,nvKey);
    if (factory == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"factory"));      
    }    
    this.elementFactory = factory;
  }
  public GrammarElement(String tName,Class cls) {
    super(tName);
    this.elementFactory = new XmlElementFactoryImpl(cls);
  }
  
  public GrammarElement(String tName, XmlElementFactory factory) {
    super(tName);
    if (factory == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"factory"));      
    }    
    this.elementFactory = factory;
  }
  
  public GrammarElement(String tName, String nvKey) {
    super(tName,nvKey);
  }

  public GrammarElement(String tName) {
    super(tName);
  }

  /* follow method used to clone a grammar element
  */
  /* the content list and the attributes are duplicated, 
   and not just the references brought over */
  public Object clone() throws CloneNotSupportedException {
    GrammarElement elem = (GrammarElement) super.clone();
    elem.attributes = new ArrayList(attributes);
    elem.hardAttributes = new ArrayList(hardAttributes);
    elem.content = new ArrayList(content);
    elem.elementFactory = this.elementFactory;
    elem.setNameSpace(getNameSpace());
    return elem;
  }
  /**
     Copies the attributes of elem into this object. 
  */
  public void copy(GrammarElement elem) {
    // A null element is ignored. Entries are appended to any already present, and each attribute
    // is reclassified as hard or inherited relative to this element.
    if (elem != null) {
      setNameSpace(elem.getNameSpace());
      List list = elem.getAttributes();
      for(int i=0,sz=list.size(); i < sz; i++) {
        add((GrammarAttribute) list.get(i));
      }
      list = elem.getContent();
      for(int i=0,sz=list.size(); i < sz; i++) {
        add((Content) list.get(i));
      }
    }
  }
  
  // Return true if the object is of the type Collection.
  protected boolean isCollection(Object type) {
    if (type instanceof Collection) return true;
    return false;
  }
  
  private boolean isPrimitive(Object obj) {
    if (obj instanceof Integer ||
        obj instanceof Boolean ||
        obj instanceof Date || 
        obj instanceof mellano.epi.reflect.Enum || 
        obj instanceof Float || 
        obj instanceof Double ||
        obj instanceof Byte ||
        obj instanceof Long ||
        obj instanceof Short ||
        obj instanceof Character ||
        obj instanceof BigDecimal ||
        obj instanceof Calendar) {
      return true;
    }
    return false;
  }

  /**
     Validates the object with respect to this element declaration.
  */
  public ValidationError validate(Object obj, Grammar grammar) 
    throws IllegalValueException {
    // A null object always passes.
    if (obj == null) {
      return null;
    }
    // Objects other than XmlData are checked only against the data type. Without one they pass,
    // and the grammar is not needed.
    if (!(obj instanceof XmlData)) {
      if (this.getDataType() != null) {
        if (!this.getDataType().validate(obj)) {
          return new ValidationError(Msg.def.get(Msg.errElemCN),obj,getTagName());
        }
      }
      return null;
    }
    if (grammar == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));      
    }
    // The extended element is validated first, and its first error is returned.
    if (getExtendElement() != null) {
      ValidationError rtn = getExtendElement().validate(obj,grammar);
      if (rtn != null) {
        return rtn;
      }
    }
    XmlData xmlDat = (XmlData) obj;
    GrammarAttribute atr;
    Map map = xmlDat.getAttributes();
    // Every attribute, inherited ones included, is checked against the data's attribute map. The
    // first failure is reported under that attribute's tag name.
    for(Iterator it = this.attributes.iterator(); it.hasNext();) {
      atr = (GrammarAttribute) it.next();
      if (!atr.validate(map,grammar)) {
        return new ValidationError(Msg.def.get(Msg.errAttrCN),obj,atr.getTagName());
      }
    }
    map = xmlDat.getElements();
    if (getDataType() != null) {
      // A simple-typed element validates only the value stored under its NV key. A missing pair or
      // a null value passes.
      NameValuePair nv = (NameValuePair) map.get(this.getNVKey());
      Object nvValue = null;
      if (nv != null) nvValue = nv.getValue();
      if (nvValue != null) {
        if (!this.getDataType().validate(nvValue)) {
          return new ValidationError(Msg.def.get(Msg.errElemCN),obj,getTagName());
        }
      }
      return null;
    }
    else {
      ValidationError err = null; 
      List list = getContent();
      int n = list.size();
      // Content entries are validated in order, and the first error stops the check.
      for(int i=0; i < n; i++) {
        Content elem = (Content) list.get(i);
        err = elem.validate(map, grammar,0);
        if (err != null) return err;
      }
    }
    return null;
  }  

  /**
   * Writes two spaces per level.
   */
  protected void indent (OutputSource out, int tabs) {
    for(int ndx=0; ndx < tabs; ndx++) {
      out.print("  ");
    }
  }

  protected void writeExtraElements(OutputSource out, 
                                    XmlVariant elem,
                                    int tabs, Grammar grammar, XmlConfig xmlConf) 
    throws IllegalValueException {

    String elemName = elem.getXmlTagName();
    XmlLayout.start(out,tabs,elemName,true);
    XmlAttribute atr;
    TypedList list = elem.getExtraAttributes();
    int sz = list.size();
    if (sz > 0) {
      for(int i=0; i < sz; i++) {
        atr = (XmlAttribute) list.get(i);
        String data = atr.getValue();
        XmlLayout.filterEncodeAndAddAttribute(out,atr.getName(),data,grammar.getEncoding());
      }
    }
    list = elem.getExtraElements();
    sz = list.size();

    String baseData = elem.getBaseData();
    // Empty base data counts as absent, so an element with no children and no base data is written
    // self-closing.
    if ((baseData != null) && (baseData.length() == 0)) {
      baseData = null; // treat empty base data as absent
    }

    if (sz < 1 && (baseData == null)) {
      XmlLayout.endAndPrintComments(out, true, tabs, elemName, xmlConf.getJustXmlData() ? null : elem.getXmlComment());
      return;
    }
    XmlLayout.endAndPrintComments(out, false, tabs, elemName, xmlConf.getJustXmlData() ? null : elem.getXmlComment());

    for (int i=0; i < sz; i++) {
      Object tmp = list.get(i);
      if (tmp instanceof XmlVariant) {
        // Nested extra elements are indented four more levels than their parent.
        writeExtraElements(out, (XmlVariant) tmp, tabs+4, grammar, xmlConf);
      } else if (tmp instanceof XmlData) {
        XmlData xmlDat = (XmlData) tmp;
        // Without a grammar, the one from the first nested XmlData is used, and it is kept for the
        // later siblings and for encoding base data.
        if (grammar == null) {
          grammar = xmlDat.getGrammar();
          if (grammar == null) {
            throw new IllegalValueException(Msg.def.get(Msg.unknownGrammarCN,xmlDat.getClass().getName()));	
          }
        }
        GrammarElement ge = grammar.findElementByClass(xmlDat.getClass());
        if (ge == null) {
          throw new IllegalValueException(Msg.def.get(Msg.unknownGECN, xmlDat.getClass().getName(),
	                                              grammar.getName()));
        }
        ge.marshal(out, xmlDat, grammar, tabs+4, false,xmlConf);
      }
    }
    // Base data follows any children, and the end tag goes directly after it with no indent.
    if (baseData != null) {
      out.print(grammar.getEncoding().encode(baseData));
      XmlLayout.end(out,0, elemName,false);
    }  else {
      XmlLayout.end(out,tabs, elemName,true);
    }
  }

  private boolean writeContent(OutputSource out, Object obj, Grammar grammar, int tabs, XmlConfig xmlConf) 
    throws IllegalValueException {
    boolean shift = false;
    if (obj instanceof XmlData) {
      XmlData xmlDat = (XmlData) obj;
      Content elem;
      List list = getContent();
      int n = list.size();
      if (n > 0) {
        Map emap = xmlDat.getElements();
        for (int i=0; i < n; i++) {
          elem = (Content) list.get(i);
          // Children get two more levels of indent. The flag turns true if any child reports
          // output.
          if (elem.marshal(out, emap,grammar,tabs + 2,-1,xmlConf)) {
            shift = true;
          }
        }
      }
      // Retrieve the raw PCDATA, if any.
      String pcdata = ((XmlData) obj).getPCDATA();
      if (pcdata != null && pcdata.length() > 0) {
        // PCDATA is written after the child content. It resets the flag, so the end tag is written
        // with false, as after inline text elsewhere.
        shift = false;
        String s = XmlLayout.filter(pcdata);
        s = grammar.getEncoding().encode(s);
        out.print(s);
      }
    }
    else if (obj instanceof String) {
      // A plain string is filtered and encoded but, unlike PCDATA in writeElements, not trimmed.
      String s = XmlLayout.filter((String) obj);
      s = grammar.getEncoding().encode(s);
      out.print(s);
    }
    return shift;
  }

 
  protected int writeElements(OutputSource out, Object obj, Grammar grammar, 
                               int tabs, boolean close, boolean justData, boolean openedElm, XmlConfig xmlConf) 
    throws IllegalValueException {
    XmlElement data = null;
    TypedList list = null;
    TypedList comments = null;
    int sz = 0;
    int st = normalMarshallCN;
    String elemName;
 
    if (obj instanceof XmlElement) {
      data = (XmlElement) obj;
      elemName = getQualifiedName(data.getVirtualName(),data.isNamespacePreserved());
      list = data.getExtraElements();
      sz = list.size();
    } else {
      elemName = getQualifiedName(null,false);
    }
    if (obj instanceof XmlCommentContainer) {
      comments = ((XmlCommentContainer) obj).getXmlComment();
    }
    // Takes the content path when the declaration has content and the object reports data, or when
    // the object carries extra elements, even without declared content.
    if ((getContent().size() >= 1 && hasData(obj,grammar)) || (list != null && sz >= 1)) {
      boolean shift = true;
      st = openedElementCN;			

      if (!justData) {
        // The root element always ends its start tag as a non-empty element, whatever its content.
        if (this == grammar.getRoot()) {
          XmlLayout.endAndPrintComments(out, false, tabs, elemName, comments);
        } else if (!hasContent(obj,grammar)) {
          if (close) {
            if (getExtendElement() == null) { 
              String pcdata = (obj instanceof XmlData) ? ((XmlData) obj).getPCDATA() : null;
              if (pcdata != null) {
                XmlLayout.endAndPrintComments(out, false, tabs, elemName, comments);
                String s = pcdata.trim();
                s = XmlLayout.filter(s);
                s = grammar.getEncoding().encode(s);
                out.print(s);
                XmlLayout.end(out, tabs, elemName, false); 
              } else {
                XmlLayout.endAndPrintComments(out, true, tabs, elemName, comments);
              }
            }
	    else {
              XmlLayout.end(out,tabs,elemName,shift);
            }
            return closedElementCN;
          }
          XmlLayout.endAndPrintComments(out, false, tabs, elemName, comments);
        } else {
          // With content, the end tag's flag starts false and becomes true only if children or
          // extra elements are written.
          shift = false;
          XmlLayout.endAndPrintComments(out, false, tabs, elemName, comments);
        }
      }
      GrammarElement extendedElement = getExtendElement();
      // Content is written here unless an extended element already wrote it, which the caller
      // signals by passing justData as true.
      if (extendedElement == null || !justData) {
        st = justDataCN;
        if (writeContent(out,obj,grammar,tabs,xmlConf)) shift = true;
        if (list != null) {
          for (int i=0; i < sz; i++) {
            Object tmp = list.get(i);
            if (tmp instanceof XmlVariant) {
              writeExtraElements(out, (XmlVariant) tmp, tabs+4, grammar, xmlConf);
              // Extra elements always set the flag, so the end tag is written the way it is after
              // child elements.
              shift = true; // We had extraElements
            }
          }
        }
      }
      if (close) {
        XmlLayout.end(out,tabs,elemName,shift);
        return closedElementCN;
      }
      return st;
    } else if (getDataType() == null) {
      if (close) {
        if (openedElm) {
          XmlLayout.end(out,tabs,elemName,false);
        }
        else {
          XmlLayout.endAndPrintComments(out, true, tabs, elemName, comments);
        }
        return closedElementCN;
      }
      return st;
    } else {
      if (obj instanceof XmlData) {
        XmlData xmlDat = (XmlData) obj;
        NameValuePair nv = (NameValuePair) xmlDat.getElements().get(getNVKey());
        Object val;
        if (nv != null) {
          val = nv.getValue();
        }
        else {
          val = xmlDat.getPCDATA();
        }

        // A missing value yields a self-closing tag even when close is false. Returning
        // closedElementCN stops the caller from closing it again.
        if (val == null || String.valueOf(val) == null) {
          XmlLayout.endAndPrintComments(out, true, tabs, elemName, comments);
          return closedElementCN;
        }
        else {
          XmlLayout.endAndPrintComments(out, false, tabs, elemName, comments);
          getDataType().marshall(out, val, grammar.getEncoding());
          if (close) {
            XmlLayout.end(out,tabs,elemName,false);
            return closedElementCN;
          }
          else {
            return openedElementCN;
          }
        }
      } else {
        XmlLayout.endAndPrintComments(out, false, tabs, elemName, comments);
        getDataType().marshall(out, obj, grammar.getEncoding());
        if (close) {
          XmlLayout.end(out,tabs,elemName,false);
          return closedElementCN;
        }
        else {
          return openedElementCN;
        }
      }
    }
  } 
  protected void writeAttributes (OutputSource out, Object obj, Grammar grammar, int tabs, 
                                  boolean isRoot, XmlConfig xmlConf) 
    throws IllegalValueException { 

    // Attributes of the extended element are written first, so base attributes come before this
    // element's own.
    if (getExtendElement() != null) {
      getExtendElement().writeAttributes(out,obj,grammar,tabs,isRoot,xmlConf);
    }
    List allExtraAttributes = null;
    // Extra and namespace attributes come only from the element with no extended element, so they
    // are written once per tag.
    boolean isTopLevelElement = (getExtendElement() == null);
    if (obj instanceof XmlElement && isTopLevelElement) {
      XmlElement data = (XmlElement) obj;
      allExtraAttributes = data.getExtraAttributes();
      if (GrammarType.SchemaCN == grammar.getType()) {
        // Namespace attributes carried by the data take precedence. The default xsi namespace and
        // noNamespaceSchemaLocation are added only on the root, and only when the data carries
        // none.
        List nsAttributes = data.getNamespaceAttributes();
        int n = nsAttributes.size();
        if (n > 0) { 
          String item;
          for(int i=0; i < n; i++) {
            XmlAttribute atr = (XmlAttribute) nsAttributes.get(i);
            item = atr.getValue();
            if (item != null) {
              XmlLayout.filterEncodeAndAddAttribute(out,atr.getName(),item,grammar.getEncoding());
            }
          }
        }
        else {
          if (isRoot) {
            String item = genSchemaNS.getValue();
            XmlLayout.filterEncodeAndAddAttribute(out,genSchemaNS.getName(),item,grammar.getEncoding());
            if (!grammar.getSuppressesNoNamespaceHeader()) {
              item = grammar.getLocation();
              XmlLayout.filterEncodeAndAddAttribute(out,noNSLocationCN,item,grammar.getEncoding());
            }
 
          }
        }
      }
    }
    if (obj instanceof XmlData) {
      XmlData xmlDat = (XmlData) obj;
      GrammarAttribute atr;
      Map atrMap = xmlDat.getAttributes();
      List list = getHardAttributes();
      // The skipper is pointed at the current data before any hard attribute is marshalled.
      grammar.getAttributeSkipper().setCurrentElement(xmlDat);
      for (int i=0,sz=list.size(); i < sz; i++) {
        atr = (GrammarAttribute) list.get(i);
        atr.marshal(atrMap, out, grammar, xmlConf); 
      }
    }
    if (allExtraAttributes != null && isTopLevelElement) {
      int n = allExtraAttributes.size();
      for(int i=0; i < n; i++) {
        XmlAttribute atr = (XmlAttribute) allExtraAttributes.get(i);
        String item = atr.getValue();
        // Extra attributes with a null value are left out.
        if (item != null) {
          item = atr.getValue();
          XmlLayout.filterEncodeAndAddAttribute(out, atr.getName(),item,grammar.getEncoding());
        }
      }
    }
  }

  /**
     Marshalls the content of this object, as described by the grammar object passed in.
     @param out xml output stream
     @param obj the object to be marshalled out
     @param grammar the Grammar object describing the content of obj grammar
     @param tabs Number of tabs to indent by
     @throws IllegalValueException When something bad happens.

     @see mellano.epi.xml.Grammar
  */
  final public void marshal(OutputSource out, Object obj, Grammar grammar, int tabs)
    throws IllegalValueException {
    marshal(out,obj,grammar,tabs,false,XmlConfig.defaultConfCN);
  }
  final public void marshal(OutputSource out, Object obj, Grammar grammar, int tabs, XmlConfig xmlConf)
    throws IllegalValueException {
    marshal(out,obj,grammar,tabs,false,xmlConf);
  }

  public void marshal(OutputSource out, Object obj, Grammar grammar, int tabs, 
                      boolean isRoot) 
    throws IllegalValueException {
    marshal(out,obj,grammar,tabs,isRoot,XmlConfig.defaultConfCN);
  }

  /**
   * out and grammar are required even for a null object, which writes nothing.
   */
  public void marshal(OutputSource out, Object obj, Grammar grammar, int tabs, 
                      boolean isRoot, XmlConfig xmlConf)
    throws IllegalValueException {
    boolean justData = false;
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"out"));      
    }
    if (grammar == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));      
    }
    // The null check comes after the argument checks, so a missing out or grammar is reported even
    // when there is nothing to write.
    if (obj == null) {
      return;
    }
    if (obj instanceof XmlElement) {
      XmlElement elem = (XmlElement) obj;
      XmlLayout.start(out,tabs,getQualifiedName(elem.getVirtualName(),elem.isNamespacePreserved()),true);
    } else {
      XmlLayout.start(out,tabs,getQualifiedName(null,false),true);
    }	

    writeAttributes(out,obj,grammar,tabs,isRoot,xmlConf);
    int marshallStatus = normalMarshallCN;
    // An extended element writes first and is told not to close, so base content comes before this
    // element's own and only one end tag is written.
    if (getExtendElement() != null) {
      marshallStatus = getExtendElement().writeElements(out,obj,grammar,tabs,false,false, false, xmlConf);
    }

    // If the extended element wrote the end tag, this element must write nothing more, or the
    // output would hold a second end tag.
    if (marshallStatus != closedElementCN) {
      // justData is set when the extended element already wrote its content, and openedElm when it
      // already finished the start tag. This tells the second call not to repeat that output.
      writeElements(out,obj,grammar,tabs,true,(marshallStatus == justDataCN), (marshallStatus == openedElementCN), xmlConf);
    }
  }

  /**
     Marshalls the content of this object, as described by the grammar object passed in
     @param out xml output stream
     @param obj the object to be marshalled out
     @param grammar the Grammar object describing the content of obj grammar
     @param tabs Number of tabs to indent by
     @param isRoot Normally false, except when we are called by root element.  This
                   would be true in most cases. This allows the indentation to be 
                   set up correctly.
     @throws IllegalValueException When something bad happens.

     @see mellano.epi.xml.Grammar
  */
  final public void marshal(PrintStream out, Object obj, Grammar grammar, int tabs, 
                      boolean isRoot) 
    throws IllegalValueException {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"out"));      
    }
    marshal(new OutputSource(out),obj,grammar,tabs,isRoot,XmlConfig.defaultConfCN);
  }

  final public void marshal(PrintStream out, Object obj, Grammar grammar, int tabs) 
    throws IllegalValueException {
    marshal(new OutputSource(out),obj,grammar,tabs,false,XmlConfig.defaultConfCN);
  }

  // Save the extra element.
  private void saveExtraElement(Object parent, Object obj) {
    if (parent instanceof XmlElement) {
      XmlElement el = (XmlElement) parent;
      if (obj instanceof XmlElement) {
        el.addExtraElement((XmlElement) obj);
      }
    }
  }

  /**
     Save the instance data in the appropriate place in the parent container.
     If the parent does not accept it as a known element, it is stored as an extra element.

     @param parent The containing instance data.
     @param data The instance data to save.
     @param xmlName the Element name description in xsd or dtd. If this is null, use 
                    the default @link{GrammarDef#getTagName}.
     @throws IllegalValueException When something bad happens.

     @see mellano.epi.xml.Grammar
  */ 
  public void saveContent(Object parent, Object data, String xmlName) 
    throws IllegalValueException {
    if (parent == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"parent"));      
    }
    Content rtn = null;
    if (xmlName == null) xmlName = getTagName();
    if (parent instanceof XmlData) {  

      XmlData dat = (XmlData) parent;
      // If the parent rejects the name, the data is kept as an extra element. That only happens
      // when both parent and data are XmlElement; otherwise the data is dropped. Parents that are
      // not XmlData store nothing.
      if (!dat.putElement(xmlName,data)) {
        saveExtraElement(parent, data);
      }
        
    }
  }

  /** The java class name to instantiate that represents this object* */
  public Class getImplClass() {
    if (elementFactory != null) {
      return elementFactory.getElementClass();
    }
    else {
      return null;
    }
  } 
  public void setImplClass(Class cls) {
    this.elementFactory = new XmlElementFactoryImpl(cls);
  }  
  /** Returns the @link{XmlElementFactory} which is used to
      create instances of the object associated with this grammar element. */
  public XmlElementFactory getFactory() {
    return elementFactory;
  }  
  /** Sets the @link{XmlElementFactory} which is used to
      create instances of the object associated with this grammar element. */
  public void setFactory(XmlElementFactory factory) {
    this.elementFactory = factory;
  }  
  public GrammarElement getExtendElement() {
    return extend;
  }  
  public void setExtendElement(GrammarElement value) {
    this.extend = value;
  }  

  /** Get a collection of <xs:elements>. If no <xs:element> are present
      and there are no <xs:choice> or <xs:group> in this element. The 
      dataType of this element will be non-null */
  public List getContent() {
    return content;
  }
  public void setContent(Collection x) {
  }
  /** Added element to the <xs>:sequence, <choice> or <group> inside this element. **/
  public boolean add(Content element) {
    // A null entry is not added and returns false.
    if (element != null) {
      return content.add(element);
    }
    return false;
  }
  public boolean remove(Content element) {
    if (element == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"element"));      
    }
    return content.remove(element);
  }

  /* Finds the GrammarElement from the XML name, using this element as the starting point. */
  public GrammarElement findElement(String name) {
    Content rtn = null;
    if (name == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"name"));      
    }
    if (getExtendElement() != null) {
      GrammarElement tmp = getExtendElement().findElement(name);
      if (tmp != null) return tmp;
    }
    List list = getContent();
    int n = list.size();
    for(int i=0; i < n; i++) {
      rtn = (Content) list.get(i); 
      GrammarElement tmp = rtn.findElement(name);
      if (tmp != null) return tmp;
    }
    return null;
  }
  /* Finds the content object of the GrammarElement from the XML name, using this element as the starting point.
     If a name of the Grammar element of a element(s) content in it is provided, the search is started 
     after it. Otherwise the search starts at the first content entry of this element. */  
  public Content findElement(String name, String after) {
    if (name == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"name"));      
    }
    GrammarElement extGrElem = getExtendElement();
    Content rtn = null;
    if (extGrElem != null) {
      // The extended element is searched first with the same after, and a hit there wins.
      rtn = extGrElem.findElement(name, after);
      if (rtn != null) return rtn;
    }
    boolean found = false;
    Content node;
    List list = getContent();
    int i = 0;
    int n = list.size();
    if (after != null) {
      // Content entries are searched from the one after the entry that holds after. For entries
      // [A, B, C] with after in B, the search covers C only. If after is in none of them, the
      // search starts at A.
      for(node = null; i < n; ++i) {
        node = (Content) list.get(i); 
        if (node.findElement(after) != null) {
          found = true;
          ++i;
          break;
        }
      }
      
      if (!found) {
        i = 0;
      }
    }
    // Stops at the first entry that yields a match. The name after is passed on to nested content
    // too.
    do {
      if (i >= n || rtn != null) {
        break;
      }
      node = (Content) list.get(i);
      rtn = node.findElement(name, after);
      i += 1;
    }
    while (true); 
    return rtn;
  }

  /** Returns a list of GrammarAttributes associated with this element, and all its
      extended parent elements if any exists. **/
  public List getAttributes() {
    return attributes;
  }
  /** Returns a list of GrammarAttributes associated with this particular element only
   **/
  private List getHardAttributes() {
    return hardAttributes;
  }
  /** Does nothing. Please use add(GrammarAttribute)/remove(GrammarAttribute)
      to add/remove GrammarAttributes from this element's list.
  */
  public void setAttributes(Collection x) {
  }

  /** Adds a GrammarAttribute to this elements list **/
  public boolean add(GrammarAttribute attr) {
    // A null attribute is not added and returns false. The attribute joins hardAttributes only
    // when it is not inherited by this element.
    if (attr != null) {
      if (!attr.isInherited(this)) {
        hardAttributes.add(attr);
      }
      return attributes.add(attr);
    }
    return false;
  }
  /** Removes a GrammarAttribute from this elements list. The GrammarAttribute
   * removed must either be attached to this element directly, or must be an inherited
   * attribute from the extended element. Returns the removed GrammarAttribute **/
  public Object remove(GrammarAttribute attr) {
    if (attr == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"attr"));      
    }
    // An inherited attribute is only in attributes, so only that list is searched for it.
    if (!attr.isInherited(this)) {
      int ndx = hardAttributes.indexOf(attr);
      if (ndx != -1) {
        hardAttributes.remove(ndx);
      }
    } 
    int ndx = attributes.indexOf(attr);
    if (ndx != -1) {
      return attributes.remove(ndx);
    }
    return null;
  }
  
  /* follow method looks for a GrammarAttribute by tagName, first in the
   * extended element (recursively), then in the attribute list of this
   * element, including attribute groups
   */
  public GrammarAttributeCls findAttribute(String name) {
    GrammarAttributeCls rtn = null;
    if (name == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"name"));      
    }

    if (getExtendElement() != null) {
      // The extended chain is searched first, so a base attribute shadows one of the same name
      // here. Attribute groups are searched through their own lookup.
      rtn = getExtendElement().findAttribute(name);
      if (rtn != null) return rtn;
    }
    
    List list = getAttributes();
    for (int i=0,sz=list.size(); i < sz; i++) {
      GrammarAttribute tmp = (GrammarAttribute) list.get(i); 
      if (tmp instanceof GrammarAttrGroup) {
         GrammarAttrGroup group = (GrammarAttrGroup) tmp;
         rtn = group.findAttribute(name);
         if (rtn != null) {
            return rtn;
         }
      } 
      else {
         rtn = (GrammarAttributeCls) tmp;
         if (rtn.getTagName().equals(name)) {
             return rtn;
         }
      }
    }
    return null;
  }
  /**
     Converts the string using the data type of this element; returns null if there is none.
     throws IllegalValueException When something bad happens.
  */
  public Object valueOf(String str) throws IllegalValueException {
    // A null string is rejected even when there is no data type to convert with.
    if (str == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"str"));      
    }
    if (getDataType() != null) {
      return getDataType().valueOf(str);
    }
    return null;
  }
  /** Creates a new instance using the element factory, or returns null if there is none.
   * @throws CreateException if there was problem creaing an instance 
   */
  public Object newInstance()  throws CreateException {
    // Elements built without a factory or class produce null here instead of failing.
    if (elementFactory == null) return null;
    return elementFactory.newInstance();
  }  

  public boolean hasData(Object obj, Grammar grammar) {
    if (grammar == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));      
    }
    if (obj == null) return false;
    // A collection has data only when it is non-empty. Objects other than collections and XmlData,
    // strings included, never count as having data.
    if (obj instanceof Collection) {
      Collection col = (Collection) obj;
      if (col.size() > 0) return true;
      return false;
    }
    else if (obj instanceof XmlData) {
      XmlData xmlDat = (XmlData) obj;
      return xmlDat.hasData();
    }
    return false;
  }

  public boolean hasContent(Object obj, Grammar grammar) 
    throws IllegalValueException {
    if (grammar == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));      
    }
    if (obj == null) return false; 
      
    GrammarElement extGrElem = getExtendElement();
    if (extGrElem != null) {
      // If the extended element reports no content, this element reports none either, whatever its
      // own data holds.
      boolean rtn = extGrElem.hasContent(obj,grammar);
      if (rtn == false) return false;
    }
    if (obj instanceof XmlElement) {
      XmlElement data = (XmlElement) obj;
      if (data.getExtraElements().size() > 0 || data.getElements().size() > 0) {
        return true; 
      }
    }
    else if (obj instanceof XmlData) {
      XmlData data = (XmlData) obj;
      if (data.getElements().size() > 0) {
        return true; 
      }
    }
    else if (obj instanceof String) {
       return true;
    }
    return false;
  }
  public String toString() {
    Class cls = getImplClass();
    if (cls != null) 
      return super.toString() + " " + cls.getName();
    else 
      return super.toString();
  }

}
