package mellano.epi.xml;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;
import mellano.epi.xml.internal.Content;
import mellano.epi.xml.internal.GrammarAttributeCls;
import mellano.epi.xml.internal.GrammarElement;
import mellano.epi.xml.internal.SimpleType;
import mellano.epi.xml.internal.datatypes.XmlID;
import mellano.epi.xml.internal.datatypes.XmlIDREF;
import mellano.epi.xml.internal.datatypes.XmlIDREFS;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * The Xml Processor class is the main class to parse any given
 * XML document utilizing a grammar object that represents the
 * schema for that XML document.
 *
 * @see Grammar
 */
public class Processor extends XmlValidator
{
  // should I log unknown elements?
  public static boolean unkElement = true;

  // should I log unknown attributes?
  public static boolean unkAttribute = true;

  // should I log unknown grammar files?
  public static boolean unkGrammar = true;

  /**
   * When true, a grammar found from a document gets its location set to that document's system id
   * or schema location.
   */
  public static boolean grammarLocationSet = true;

// The logger
  private static final Log log = LogManagerCls.findLog(
        mellano.epi.xml.Processor.class  );

// A string constant
  private static final String emptyString = "";

// Should the parser validate?
  private boolean validation = false;

// The top grammar element
  private Grammar grammar = null;

// ID map
  private HashMap idHash = new HashMap();

// String holder map

  private HashMap strHolderMap = new HashMap();

// Reference list
  private ArrayList refObjs = new ArrayList();

// The previous tag
  private String prevTag = null;

// Store the current element
  private Stack elmStk = new Stack();

// Whether each open element pushed onto elmStk
  private Stack elmPushed = new Stack();

// A data stack
  private Stack stack = new Stack();

  /**
   * Text gathered since the last tag event, including CDATA delimiters.
   */
  private StringBuffer buffer = new StringBuffer();

// The root object
  private Object root = null;

// A window for storing xml - only if tracking the parser
  private ArrayList window = new ArrayList();

// the xsd id
  private String docId = null;

// is the current element a simple data type stored into its parent?
  private boolean isSimpleDataType = false;

// should we track the parser?
  private boolean trackXmlParsing = false;

// The doctype name
  private String dtdName = null;

// flag we started a dtd
  private boolean dtdStart = false;

// start the DTDDeclaration
  private DTDDeclaration dtdDeclaration = null;

// Is schemaLocation attribute a pair of location uri and document
// name as defined by W3C specification?
  private transient boolean isPairedSchemaLocation = false;

/**
 * Constructor
 *
 */
  public Processor(  )
  {
    super( );
  }

/**
 * Constructor
 *
 * @param validating  Whether the parser should validate
 */
  public Processor (boolean validating)
  {
    super( );
    setValidating(validating);
  }

/**
 * Constructor
 *
 * @param validating  Whether the parser should validate
 * @param trackParser Whether to do internal tracking or not.  Notifies logger about
 *                     elements not found, specifically.
 */
  public Processor (boolean validating, boolean trackParser)
  {
    super();
    setValidating(validating);
    setTrackParser(trackParser);
  }


  // Is the attribute a namespace or schema location attribute?
  public static final boolean isNamespaceAttribute( String tag )
  {
    // Both the xsi-prefixed and unprefixed schema location forms match, as do xmlns and any xmlns:
    // prefix declaration.
    if( tag.equals("xsi:schemaLocation") ||
        tag.equals("schemaLocation") ||
        tag.equals("xmlns") ||
        tag.startsWith("xmlns:")||
        tag.equals("xsi:noNamespaceSchemaLocation")||
        tag.equals("noNamespaceSchemaLocation") )
    {
      return true ;
    }

    return false ;
  }

/**
 * Called at the start of the DTD; looks up the grammar from the system id.
 *
 * @param name The doc type's name
 * @param publicId  The public DTD id
 * @param systemId  The system DTD id, really the URL
 */
  public void startDTD( final String name, final String publicId,
                        final String systemId )
  {
    String splitChar = null;
    String id = null;
    int ndx;

    if(docId == null && systemId != null)
    {
      ndx = systemId.lastIndexOf("/");
      if(ndx != -1)
      {
        id = systemId.substring(systemId.lastIndexOf("/")+1);
        splitChar = "/";
      }
      else
      {
        ndx = systemId.lastIndexOf("\\");
        if(ndx != -1)
        {
          id = systemId.substring(systemId.lastIndexOf("\\") + 1);
          splitChar = "\\";
        }
        else
        {
          id = systemId;
        }
      }
    }

    if(id != null && grammar == null)  setGrammar( id, splitChar, systemId );

    dtdName = name;

    dtdStart = true;

    // A DTDDeclaration is created only for a doctype with neither public nor system id. Notation
    // and unparsed entity declarations are recorded only then.
    if(systemId == null && publicId == null)
    {
      dtdDeclaration = new DTDDeclaration(name);
    }

    return;
  }

/**
 *  flag that the dtd data has ended
 */
  public void endDTD() throws SAXException
  {
    dtdStart = false;
  }

/**
 * This method adds the start of a CData block to the temp buffer
 */
  public void startCDATA() throws SAXException
  {
    // The CDATA delimiters stay in the saved text. They also make the buffer non-empty, so
    // whitespace that follows is kept.
    this.buffer.append("<![CDATA[");
  }

/**
 * This method adds the end of a CData block to the temp buffer
 */
  public void endCDATA() throws SAXException
  {
    this.buffer.append("]]>");
  }

/**
 * This method saves the data associated with an xml element.
 *
 * @param ch The input buffer
 * @param start  The starting point in the buffer to start
 * @param len The amount of data in the buffer to copy
 */
  public void characters( char[] ch, int start, int len )
  {
    // Whitespace-only chunks are dropped only at the start of an element's text. Once the buffer
    // holds anything, or the element is a simple type, every chunk is kept, whitespace included.
    if( len > 0 )
    {
      // copy if a simple data type OR the buffer already holds data;
      // otherwise copy only if the chunk is not all whitespace

      if(isSimpleDataType || this.buffer.length() != 0)
      {      
        // copy this data: it may be needed to construct XML.
        this.buffer.append(ch,start,len);
      }
      else
      {
        final int n = start + len;
        for(int i = start; i < n; i++)
        {
          switch(ch[i])
          {
            case '\t': case '\n': case '\r': case ' ':
              break;
            default:
              // copy this data: it is needed to construct XML.
              this.buffer.append(ch,start,len);
              return;
          }
        }
      }
    }
  }

/**
 * Returns any error conditions found
 *
 * @param error  The error condition
 */
  public void error( SAXParseException error ) throws SAXException
  {
    // While validating, a recoverable error stops the parse by throwing; otherwise it is only
    // logged.
    if( validation )
    {
      StringBuffer col = new StringBuffer();
      StringBuffer line = new StringBuffer();
      StringBuffer idbuf = new StringBuffer();

      line.append(Msg.def.get(Msg.expParseLineCN));
      line.append(error.getLineNumber());
      col.append(Msg.def.get(Msg.expColumnCN));
      col.append(error.getColumnNumber());

      if(error.getPublicId() != null)
        idbuf.append(Msg.def.get(Msg.expPublicIdCN, error.getPublicId()));
      if(error.getSystemId() != null)
        idbuf.append(Msg.def.get(Msg.expSysIdCN, error.getSystemId()));

      throw new SAXException(
              Msg.def.get(Msg.expParseErrCN, line.toString(), col.toString(), idbuf.toString()),
              error);

    }
    else
    {
// log the error
     if(log.canLogError()) log.error( error.getMessage() );
    }
    return;
  }

/**
 * Throws an exception if any fatal errors occur
 *
 * @param error  The fatal error that occured
 */
  public void fatalError( SAXParseException error ) throws SAXException
  {
    StringBuffer col = new StringBuffer();
    StringBuffer line = new StringBuffer();
    StringBuffer idbuf = new StringBuffer();

    line.append(Msg.def.get(Msg.expParseLineCN));
    line.append(error.getLineNumber());
    col.append(Msg.def.get(Msg.expColumnCN));
    col.append(error.getColumnNumber());
    if(error.getPublicId() != null)
      idbuf.append(Msg.def.get(Msg.expPublicIdCN,error.getPublicId()));
    if(error.getSystemId() != null)
      idbuf.append(Msg.def.get(Msg.expSysIdCN,error.getSystemId()));
    throw new SAXException(
              Msg.def.get(Msg.expParseErrCN, line.toString(), col.toString(), idbuf.toString()),
          error);

  }

  public void skippedEntity(String name) throws SAXException
  {
    super.skippedEntity( name );

    if ( log.canLogInfo() )
    {
      log.info("The XML Entity '"+name+"' has been skipped by the SAX parser");
    }
  }

  public void notationDecl(String name,
                           String publicId,
                           String systemId) throws SAXException
  {
    if(dtdDeclaration != null)
    {
      dtdDeclaration.addItem(name,false,publicId,systemId,null);
    }
  }

  public void processingInstruction(String target, String data)
          throws SAXException
  {
    if ( log.canLogInfo() )
    {
      log.info("Processing instruction: target -  '"+target+"'; data - '"+data+"'.");
    }
  }

  public void unparsedEntityDecl(String name,
                                 String publicId,
                                 String systemId,
                                 String notationName) throws SAXException
  {
    if(dtdDeclaration != null)
    {
      dtdDeclaration.addItem(name,true,publicId,systemId,notationName);
    }
  }

/**
 * Returns any warnings found
 *
 * @param error  The warning condition
 */
  public void warning( SAXParseException error )
  {
    if( validation )
    {
      log.warning( error.getMessage() );
    }
    else
    {
// print out warnings
      if(log.canLogWarning()) log.warning( error.getMessage() );
    }
    return;
  }

/**
 * Create a new instance of the class.
 *
 * @param cls The type to instanciate
 * @return the new instance, or null if it could not be created
 */
  public Object newInstance( Class cls )
  {
    // Returns null when the class cannot be instantiated, and startElement then falls back to an
    // XmlVariant.
    Object rtn = null;
    try
    {
      rtn = cls.newInstance();
    }
    catch(IllegalAccessException e)
    {
    }
    catch(InstantiationException e)
    {
    }
    return rtn;
  }

/**
 * Processes elements (tags) found.
 *
 * @param namespaceURL The element namespace
 * @param localName  The element name without the namespace
 * @param qName The name with namspace.  This is the key needed since namespace
 *              was not included in the schema search!
 * @param atts  List of attributes associated with the element
 */
  public void startElement( String namespaceURL, String localName,
                            String qName,
                            Attributes atts ) throws SAXException
  {
    Object obj = null;
    GrammarElement elem = null;
    GrammarElement prevElem = null;
    String nvKey = null;
    boolean isEmptyElmStk = elmStk.empty();

// save the string data
    if(buffer.length() > 0)
    {
      // Text read before this child opens belongs to the parent grammar element. It is held in
      // strHolderMap under that element and joined with the parent's remaining text when the
      // parent closes.
      String str = buffer.toString();
      if ( str.length() > 0 && !isEmptyElmStk )
      {
        prevElem = (GrammarElement)elmStk.peek();
        if ( prevElem != null )
        {
          StringBuffer strBuf = (StringBuffer)strHolderMap.get(prevElem);
          if( strBuf == null )
          {
            strBuf = new StringBuffer( str );
            strHolderMap.put( prevElem, strBuf );
          }
          else
          {
            strBuf.append( str );
          }
        }
        else
        {
          if ( log.canLogWarning() )
            log.warning( Msg.def.get(Msg.warningLostStringCN, qName, str ) );
        }
      }
      buffer.setLength(0);
    }

// add to the window
    if(trackXmlParsing)  addToWindow(qName,atts);

    try
    {
// get the schema location, if there is one
      if(docId == null)  setXsdDocId(atts);

      if( grammar == null )
      {
        // A missing grammar is reported only for the root element, not for each descendant.
        if(unkGrammar && log.canLogInfo() && stack.empty())
        {
          log.info(Msg.def.get(Msg.infUnkGrammarCN, localName, qName));
        }
      }
      else
      {

        // find the element within the schema(s)
        Content contentInfo = null;

        if ( !isEmptyElmStk )
        {
          prevElem = (GrammarElement)elmStk.peek();
          // The parent's content model is searched first, by qualified name then local name, with
          // the last closed sibling as context. Only if that fails is the element looked up at the
          // top of the grammar.
          contentInfo = prevElem.findElement(qName, prevTag);
          if ( contentInfo == null )
          {
             contentInfo = prevElem.findElement(localName, prevTag);
          }
        }

        // if null contentInfo, get the element at the top of grammar
        if ( contentInfo == null )
        {
          elem = grammar.findElement(qName);
          if ( elem == null )
          {
            elem = grammar.findElement(localName);
          }
          if ( elem != null )
          {
            nvKey = elem.getTagName();
          }
        }
        else
        {
          elem = contentInfo.getElement();
          nvKey = contentInfo.getNVKey();
        }

// can the parser find the element?

        Class mapping = grammar.findMapping(qName);

        if(mapping == null)
        {
          mapping = grammar.findMapping(localName);
        }

        if( mapping == null )
        {
// have we found the element in the grammar?
          try
          {
            if(elem == null)
            {
              if(unkElement && log.canLogInfo())
              {
                if( grammar == null )
                  log.info(Msg.def.get(Msg.infUnkElementCN, qName, "null"));
                else
                  log.info(Msg.def.get(Msg.infUnkElementCN, qName, grammar.getName()));
              }
              obj = new XmlVariant( qName );
            }
            else
            {
              obj = elem.newInstance();
              if(obj == null)
              {
                if(elem.getDataType() == null)
                {
                  Collection geAtrs = elem.getAttributes();
                  Collection geContent = elem.getContent();
                  if(geAtrs != null && geAtrs.isEmpty() &&
                     geContent != null && geContent.isEmpty())
                  {
                    // An element with no data type, no attributes and no content is represented by
                    // the empty string.
                    obj = emptyString;
                  }
                }
                else
                {
                  // With a data type but no instance of its own, the parent object stays current,
                  // and isSimpleDataType keeps every text chunk. At the close the text is stored
                  // into the parent under this element's tag. The parent != obj check below keeps
                  // the parent from being attached to itself.
                  obj = stack.peek();
                  isSimpleDataType = true;
                }
              }
            }
          }
          catch(CreateException ce)
          {
            if(unkElement && log.canLogInfo())
            {
              if( grammar == null )
                log.info(Msg.def.get(Msg.infUnkElementCN,qName,"null"));
              else
                log.info(Msg.def.get(Msg.infUnkElementCN,qName,grammar.getName()));
            }
            obj = new XmlVariant( qName );
          }
        }
        else
        {
          obj = newInstance(mapping);
        }
      }

      // Reached when no grammar is known or no instance could be made; the element is then kept as
      // an XmlVariant.
      if( obj == null )
      {
        if(unkElement && log.canLogInfo())
        {
          if( grammar == null )
            log.info(Msg.def.get(Msg.infUnkElementCN,qName,"null"));
          else
            log.info(Msg.def.get(Msg.infUnkElementCN,qName,grammar.getName()));
        }
        obj = new XmlVariant( qName );
      }

// process the attributes
      processAttributes(atts,obj,elem);

      if( !stack.empty() )
      {
        Object parent = stack.peek();

        if(obj != null && parent != obj)
        {
// attach the new object to its parent
          setElementData(stack.peek(),elem,obj,nvKey);
        }
      }
      else
      {
        // The first element opened becomes the object returned by process.
        root = obj;
      }

      if ( elem != null )
      {
        // The grammar stack is pushed only for known elements, while the object stack is always
        // pushed, so the two can differ in depth. endElement pops elmStk only when the element
        // was pushed here and the closed element is not the root.
        elmStk.push(elem);
      }
      elmPushed.push(Boolean.valueOf(elem != null));
      stack.push(obj);
      // prevTag is null right after an opening tag and holds the last closed sibling's name after
      // a closing tag. findElement uses it to place the next child within the parent's content.
      prevTag = null;
    }
    catch(Exception e)
    {
      // getStack reports the class on top of the object stack and, when tracking, the last tags
      // seen.
      throw new ChainableSaxException(getStack(),e);
    }
    return;
  }

/**
 * Delivers the closing part of the tag.  Cleans up any data needed to parse
 * the upcoming elements.
 *
 * @param nameSpaceURI The tag namespace
 * @param localName The tag's local name
 * @param qname The tag's qualified name
 */
  public void endElement( String nameSpaceURI, String localName,
                          String qname ) throws SAXException
  {
    GrammarElement elem = null;
    // Pop before testing for emptiness: an empty stack afterwards means the element just closed is
    // the root.
    Object obj = stack.pop();
    boolean wasPushed = ((Boolean)elmPushed.pop()).booleanValue();
    boolean isEmpty = stack.empty();

// Look up the element and save any text collected for it.
// Text outside of the root element is only logged and dropped.
    try
    {
      if ( wasPushed )
      {
        // An element pushed by startElement is the current grammar element, however it was found.
        elem = (GrammarElement)elmStk.peek();
      }
      else if ( grammar != null )
      {
        // Otherwise the closing element is looked up at the top of the grammar, by qualified name
        // then local name.
        elem = grammar.findElement(qname);
        if(elem == null)
        {
           elem = grammar.findElement(localName);
        }
      }

      // Text after the root closes has no owner, so it is logged and dropped.
      if( isEmpty )
      {
        if(buffer.length() > 0)
        {
          String str = buffer.toString();
          if ( str.length() > 0 && log.canLogWarning() )
            log.warning( Msg.def.get(Msg.warningLostStringCN, qname,str ) );
          buffer.setLength(0);
        }
      }
      else
      {
// save the data
        StringBuffer tmpBuf = null;
        // Held text from before child elements is merged only for non-simple types. A simple
        // type's text goes straight into the buffer, whitespace included.
        if( !isSimpleDataType && elem != null )
        {
          tmpBuf = (StringBuffer)strHolderMap.remove(elem);
        }

        String strData = null;
        if ( buffer.length() > 0 )
        {
          strData = buffer.toString();
          if ( strData.length() > 0 )
          {
            if ( tmpBuf != null )
            {
              strData = tmpBuf.append( strData ).toString();
            }
          }
          else if ( tmpBuf != null )
          {
            strData = tmpBuf.toString();
          }
          else
          {
            strData = null;
          }
          buffer.setLength(0);
        }
        else if ( tmpBuf != null )
        {
          strData = tmpBuf.toString();
        }

        if ( strData != null )
        {
          saveTextData(strData, obj, elem);
        }
        else if( isSimpleDataType && elem != null )
        {
          // A simple-type element with no text, such as an empty tag, still stores a
          // type-dependent empty value.
          saveEmptyData(obj, elem);
        }
      }

      // Reset here so the next element again drops leading whitespace-only chunks.
      isSimpleDataType = false;
      if( elem == null )
      {
        // After a closing tag, prevTag holds the qualified name when the grammar knows the
        // element, otherwise the local name.
        prevTag = localName;
      }
      else
      {
        prevTag = qname;
        if ( !isEmpty && wasPushed )
        {
          elem = (GrammarElement)elmStk.pop();
        }
      }

      wrapUp(obj);

      // Cleared after text, child objects and wrap-up have been stored, so the status is reset
      // only once every value from the document is set.
      if(obj instanceof XmlAttributeStatus)
      {
        ((XmlAttributeStatus) obj).resetModificationStatus();
      }

    }
    catch(Exception e)
    {
      throw new ChainableSaxException(getStack(),e);
    }
    return;
  }

/**
 *  clears the internal data for this xml document
 */
  public void clear()
  {
    super.clear();
    root = null;
    dtdName = null;
    prevTag = null;
    dtdDeclaration = null;
    dtdStart = false;
    stack.clear();
    elmStk.clear();
    elmPushed.clear();
    refObjs.clear();
    window.clear();
    buffer.setLength(0);
    idHash.clear();
    strHolderMap.clear();
  }

/**
 * This method returns whether the parser is validating
 *
 * @return true / false
 */
  public boolean isValidating()
  {
    return validation;
  }

/**
 * This method sets whether the parser should validate or not
 *
 * @param flag The setting
 */
  public void setValidating( boolean flag )
  {
    validation = flag;
  }

/**
 * This method returns whether the parser should track to the logger the
 * elements and attributes.
 *
 * @return true / false
 */
  public boolean isTrackParser()
  {
    return trackXmlParsing;
  }

/**
 * This method sets the flag indicating whether the parser should track to
 * the logger the elements and attributes.
 *
 * @param flag The setting
 */
  public void setTrackParser( boolean flag )
  {
    trackXmlParsing = flag;
  }

/**
 * Processes the input and returns an Object.  The input really can be one of
 * 4 types:
 * 1) String representing a URL (may be file://)
 * 2) Reader object
 * 3) StringBuffer
 * 4) InputSource object
 *
 * @return A Java Object
 */
  public Object process(String systemId) throws XmlParseException,
                                                EpiIllegalArgumentException,
                                                IllegalValueException
  {
    try
    {
      if(systemId == null)
      {
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"systemId"));
      }
      parse(new InputSource(systemId));

// set the internal id reference and put in the objects
      return objFromTree();

    }
    finally
    {
      // clear() runs even when parsing fails. It keeps grammar and docId, so later documents
      // parsed with this instance use the same grammar.
      clear();
    }
  }

/**
 * Processes the input and returns an Object.  The input really can be one of
 * 4 types:
 * 1) String representing a URL (may be file://)
 * 2) Reader object
 * 3) StringBuffer
 * 4) InputSource object
 *
 * @return A Java Object
 */
  public Object process(InputStream stream) throws XmlParseException,
                        EpiIllegalArgumentException, IllegalValueException
  {
    try
    {
      if(stream == null)
      {
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"stream"));
      }
      parse(new InputSource(stream));
// set the internal id reference and put in the objects
      return objFromTree();

    }
    finally
    {
      clear();
    }
  }

/**
 * Processes the input and returns an Object.  The input really can be one of
 * 4 types:
 * 1) String representing a URL (may be file://)
 * 2) Reader object
 * 3) StringBuffer
 * 4) InputSource object
 *
 * @return A Java Object
 */
  public Object process(Reader stream) throws XmlParseException,
                                              EpiIllegalArgumentException,
                                              IllegalValueException
  {
    try
    {
      if(stream == null)
      {
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"stream"));
      }
      parse(new InputSource(stream));
// set the internal id reference and put in the objects
      return objFromTree();
    }
    finally
    {
      clear();
    }
  }

/**
 * Processes the input and returns an Object.  The input really can be one of
 * 4 types:
 * 1) String representing a URL (may be file://)
 * 2) Reader object
 * 3) StringBuffer
 * 4) InputSource object
 *
 * @return A Java Object
 */
  public Object process(StringBuffer stream) throws XmlParseException,
         EpiIllegalArgumentException, IllegalValueException
  {
    return process(new StringReader(stream.toString()));
  }

/**
 * Processes the input and returns an Object.  The input really can be one of
 * 4 types:
 * 1) String representing a URL (may be file://)
 * 2) Reader object
 * 3) StringBuffer
 * 4) InputSource object
 *
 * @return A Java Object
 */
  public Object process(InputSource stream) throws XmlParseException,
                        EpiIllegalArgumentException, IllegalValueException
  {
    try
    {
      if(stream == null)
             throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"stream"));

      parse(stream);
// set the internal id reference and put in the objects
      return objFromTree();
    }
    finally
    {
     // cleanup internal data structures
      clear();
    }
  }

/**
 * Handles the XML Comments.
 *
 * @param ch The buffer
 * @param start The starting index into the buffer
 * @param len The number of characters to copy
 */
  public void comment(char[] ch, int start, int len) throws SAXException
  {
    // A comment attaches to the current object when it is an XmlCommentContainer. Otherwise,
    // including outside any element, it is only debug-logged.
    if(! stack.isEmpty() )
    {
      Object obj = stack.peek();
      if(obj instanceof XmlCommentContainer)
      {
        XmlCommentContainer xmlData = (XmlCommentContainer) obj;
        xmlData.addXmlComment(new String(ch,start,len));
        return;
      }
    }
    if(log.canLogDebug()) log.debug( Msg.def.get(Msg.infoLostCommentCN, new String(ch, start, len)));
  }

/**
 * Processes the input and returns an Object.  The input really can be one of
 * 4 types:
 * 1) String representing a URL (may be file://)
 * 2) Reader object
 * 3) StringBuffer
 * 4) InputSource object
 *
 * @return A Java Object
 */
  public Object process(InputStream stream, String systemId) throws
         XmlParseException, EpiIllegalArgumentException, IllegalValueException
  {
    try
    {
      if(stream == null)
      {
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"stream"));
      }
      parse(stream, systemId);
// set the internal id reference and put in the objects
      return objFromTree();

    }
    finally
    {
      clear();
    }
  }

/**
 * Parses the data.
 *
 * @param source  The source input
 * @param systemId The system id associated to relative name issues
 */
  protected void parse( InputStream source, String systemId )
                throws XmlParseException
  {
    try
    {
      SAXParser db = getSAXParser(isValidating());
      db.parse( source, this, systemId );
      return ;
    }
    catch(SAXParseException spe)
    {
      // SAXParseException is caught before SAXException, its superclass, so the line, column and
      // ids can be reported.
      StringBuffer col = new StringBuffer();
      StringBuffer line = new StringBuffer();
      StringBuffer idbuf = new StringBuffer();

      line.append(Msg.def.get(Msg.expParseLineCN));
      line.append(spe.getLineNumber());
      col.append(Msg.def.get(Msg.expColumnCN));
      col.append(spe.getColumnNumber());
      if(spe.getPublicId() != null)
        idbuf.append(Msg.def.get(Msg.expPublicIdCN, spe.getPublicId()));
      if(spe.getSystemId() != null)
        idbuf.append(Msg.def.get(Msg.expSysIdCN, spe.getSystemId()));
      throw new XmlParseException(Msg.def.get(Msg.expParseErrCN, line.toString(), col.toString(), idbuf.toString()),
                                  spe, null);
    }
    catch(SAXNotRecognizedException ex)
    {
      throw new XmlParseException(ex, null);
    }
    catch(SAXNotSupportedException ex)
    {
      throw new XmlParseException(ex, null);
    }
    catch(SAXException se)
    {
      throw new XmlParseException(se, null);
    }
    catch(Exception e)
    {
      throw new XmlParseException(e, null);
    }
  }

/**
 * Parses the data.
 *
 * @param source  The source input
 */
  protected void parse( InputSource source )
                throws XmlParseException
  {
    try
    {
      SAXParser db = getSAXParser(isValidating());
      db.parse( source, this );
      return ;
    }
    catch(SAXParseException spe)
    {
      StringBuffer col = new StringBuffer();
      StringBuffer line = new StringBuffer();
      StringBuffer idbuf = new StringBuffer();

      line.append(Msg.def.get(Msg.expParseLineCN));
      line.append(spe.getLineNumber());
      col.append(Msg.def.get(Msg.expColumnCN));
      col.append(spe.getColumnNumber());
      if(spe.getPublicId() != null)
        idbuf.append(Msg.def.get(Msg.expPublicIdCN, spe.getPublicId()));
      if(spe.getSystemId() != null)
        idbuf.append(Msg.def.get(Msg.expSysIdCN, spe.getSystemId()));
      throw new XmlParseException(Msg.def.get(Msg.expParseErrCN, line.toString(), col.toString(), idbuf.toString()),
                                  spe, null);
    }
    catch(SAXNotRecognizedException ex)
    {
      throw new XmlParseException(ex, null);
    }
    catch(SAXNotSupportedException ex)
    {
      throw new XmlParseException(ex, null);
    }
    catch(SAXException se)
    {
      throw new XmlParseException(se, null);
    }
    catch(Exception e)
    {
      throw new XmlParseException(e, null);
    }
  }

/**
 * This method goes thru all id references found and sets the object
 * registered under the matching id, if there is one.
 *
 */
  private void processAllIds() throws IllegalValueException
  {
    Object obj;
    DefIdRefSet idref;
    Iterator it = refObjs.iterator();

    while(it.hasNext())
    {
      idref = (DefIdRefSet) it.next();
      // An id with no matching element is skipped, leaving the attribute unset.
      if( idHash.containsKey(idref.getId()) )
      {
        obj = idHash.get(idref.getId());
        idref.setObj(obj);
      }
    }
  }

/**
 * Saves the idrefs off in case cannot match id immediately.
 *
 * @param obj The parent who contains the idref string
 * @param attr The attribute
 * @param data The id string
 */
  private void addReffereance(Object obj, GrammarAttributeCls attr, String data)
  {
    StringTokenizer token;

    if( attr.getDataType() instanceof XmlIDREF )
    {
      refObjs.add( new DefIdRefSet(obj,attr,data) );
    }
    else if(attr.getDataType() instanceof XmlIDREFS)
    {
      // IDREFS values split on space and tab only: "a b\tc" gives three references. Newlines are
      // not separators.
      token = new StringTokenizer( data, " \t", false );
      while( token.hasMoreTokens() )
      {
        refObjs.add( new DefIdRefSet(obj,attr,token.nextToken()) );
      }
    }
  }


/**
 * Processes a list of attributes and attempts to save the data
 * accordingly.
 *
 * @param atrList The attribute list
 * @param obj The parent data holding the attribute data
 * @param elem The Grammar object
 */
  private void processAttributes(Attributes atrList, Object obj,
      GrammarElement elem) throws IllegalValueException
  {
    boolean saved;
    String value;
    String name;
    String atr;
    XmlData xmlDat;

    // Attributes of objects that are not XmlData are ignored entirely.
    if( obj instanceof XmlData )
    {
      xmlDat = (XmlData) obj;

      for(int ndx = 0; ndx < atrList.getLength(); ndx++)
      {
        atr = atrList.getQName(ndx);
        name = atrList.getQName(ndx);
        value = atrList.getValue(ndx);
        saved = true;

        GrammarAttributeCls data;
        if(elem != null )
        {
          // The qualified name is tried first, then the local name; putAttribute follows the same
          // order.
          data = elem.findAttribute(atrList.getQName(ndx));
          if(data == null )
          {
            data = elem.findAttribute(atrList.getLocalName(ndx));
          }
        }
        else
        {
          data = null;
        }

        // IDREF and IDREFS values are not stored now. They are resolved after the whole document
        // is read, so references to IDs declared later still resolve.
        if(data != null &&
           (data.getDataType() instanceof XmlIDREF || data.getDataType() instanceof XmlIDREFS))
        {
          addReffereance(obj,data,value);
        }
        else
        {
// attempt to save
          if(!xmlDat.putAttribute(name, value))
          {
            name = atrList.getLocalName(ndx);
            if(!xmlDat.putAttribute(name, value))
            {
              if(obj instanceof XmlElement)
              {
                XmlElement el = (XmlElement) obj;
                // Unknown attributes on an XmlElement are kept, with trimmed values, as namespace
                // or extra attributes. They still count as not saved, so they are never registered
                // as IDs.
                XmlAttribute extAtr = new XmlAttribute(atr,value.trim());

                // namespace attribute
                if (isNamespaceAttribute(atr))
                  el.addNamespaceAttribute(extAtr);
                // any other unknown attribute is kept as an extra attribute
                else
                {
                  if(unkAttribute && log.canLogInfo())
                  {
                    if(elem == null)
                      log.info(Msg.def.get(Msg.infUnkAttributeCN, atr, "null"));
                    else
                      log.info(Msg.def.get(Msg.infUnkAttributeCN, atr, elem.getTagName()));
                  }
                  el.addExtraAttribute(extAtr);
                }
              }
              else
              {
                if(unkAttribute && log.canLogInfo())
                {
                  if(elem == null)
                    log.info(Msg.def.get(Msg.infUnkAttributeCN,atr,"null"));
                  else
                    log.info(Msg.def.get(Msg.infUnkAttributeCN,atr,elem.getTagName()));
                }
              }
              saved = false;
            }
          }

        }

// add to the idHash map
        if(saved && data != null && data.getDataType() instanceof XmlID)
        {
          // Only stored ID attributes are registered. A later element with the same ID value
          // replaces the earlier mapping.
          idHash.put(value, obj);
        }
      }
    }
  }

/**
 * This method is used by setElementData when an object has no grammar
 * element or when the parent or the child is an XmlVariant.  It adds the
 * child onto the parent's extra element list; nothing is done if the
 * parent is not a XmlElement object.
 *
 * @param parent The parent object
 * @param obj The child object
 */
  private void saveExtraElement(Object parent, Object obj)
  {
    if(parent instanceof XmlElement)
    {
      XmlElement el = (XmlElement) parent;
      // When the parent is an XmlElement the child must be one too; any other child type fails
      // this cast.
      el.addExtraElement((XmlElement) obj);
    }
  }

/**
 * This method sets the child object into its parent, either through the
 * grammar element or as an extra element.
 *
 * @param parent  The parent data
 * @param elem The Grammar instance
 * @param obj The data itself
 * @param nvKey The key the content is saved under
 */
  private void setElementData(Object parent, GrammarElement elem, Object obj, String nvKey)
             throws IllegalValueException
  {
    if( (elem == null) || (parent instanceof XmlVariant) ||
        (obj instanceof XmlVariant) )
    {
      saveExtraElement(parent,obj);
    }
    else
    {
      if(elem == null)
      {
        throw new IllegalValueException(Msg.def.get(Msg.expParsedElementExpCN, obj.toString()));
      }
      elem.saveContent(parent, obj, nvKey);
    }
  }

/**
 * Saves the data between begin/end element tags.
 *
 * @param value  The string data
 * @param parent  The parent object
 * @param elem The grammar instance
 */
  private void saveTextData(String value, Object parent,
                GrammarElement elem)
                throws IllegalValueException
  {

    if(parent instanceof XmlVariant)
    {
      XmlVariant var = (XmlVariant) parent;
      var.setBaseData(value);
    }
    else if(parent instanceof XmlData)
    {
      XmlData dat = (XmlData) parent;
      // Stored as a child value under the element's tag. PCDATA is used when there is no grammar
      // element or putElement refuses the value.
      if( elem == null || !dat.putElement(elem.getTagName(), value) )
      {
        dat.setPCDATA(value);
      }
    }
  }

private void saveEmptyData(Object parent,
                GrammarElement elem)
                throws IllegalValueException
{
  String value = emptyString;
  if(parent instanceof XmlVariant)
  {
    XmlVariant var = (XmlVariant) parent;
    var.setBaseData(value);
  }
  else if(parent instanceof XmlData)
  {
    XmlData dat = (XmlData) parent;
    Object xmlDataValue = getEmptyValue(elem);
    if( elem == null || !dat.putElement(elem.getTagName(), xmlDataValue) )
    {
      dat.setPCDATA(value);
    }
  }
}

private Object getEmptyValue(GrammarElement elem)
{
  Object retval = null;

  if (elem != null) {
    Class implClass = elem.getImplClass();

    if (implClass != null) {
      // An impl class of String yields "", and any other impl class yields null. Without an impl
      // class the data type parses "", with null used if it rejects that.
      if (implClass.equals(String.class)) {
       retval = emptyString;
      }
    } else {
      SimpleType simpleType = elem.getDataType();
      if (simpleType != null) {
        try {
          retval = simpleType.valueOf(emptyString);
        } catch (IllegalValueException e) {
          retval = null;
        }
      }
    }
  }
  return retval;
}

/**
 * This method allows the objects to cleanup the data after xml
 * data has been read.
 * @param obj The object instance
 */
  private void wrapUp(Object obj)
  {
    if(obj != null && obj instanceof XmlWrapup)
    {
      XmlWrapup element = (XmlWrapup) obj;
      element.endData();
    }
    else if(obj != null && XmlStaticWrapup.class.isAssignableFrom(obj.getClass()))
    {
      Method mth;
      try
      {
        // Found by name and invoked with a null receiver, so it must be a public static
        // no-argument method. Failures are logged, not thrown.
        mth = obj.getClass().getMethod("staticEndData",(Class[])null);
        mth.invoke(null,(Object[])null);
      }
      catch(Exception e)
      {
        log.error(Msg.def.get(Msg.expMethodMissingCN,obj.getClass().getName(),e.getMessage()),e);
      }
    }
  }

/**
 * This method returns the stack and whatever was stored in the window
 * array.
 *
 * @return A string that holds the data
 */
  private String getStack()
  {
    StringBuffer buf = new StringBuffer();
    Iterator it;


    if(! stack.empty())
    {
      buf.append(Msg.def.get(Msg.msgCurrObjectCN));
      buf.append(stack.peek().getClass().getName());
      buf.append("\n");
    }
    if(trackXmlParsing)
    {
      it = window.iterator();
      while(it.hasNext())
      {
        buf.append((String)it.next());
        buf.append("\n");
      }
    }
    buf.append("\n");

    return buf.toString();
  }

/**
 * This method stores the last xml tag found.
 *
 * @param qName The tags name with namespace
 * @param atts The tag's attributes
 */
  private void addToWindow(String qName, Attributes atts)
  {

    // At most the last 10 tags are kept, and adding an eleventh drops the oldest. Attributes are
    // shown by local name.
    if(window.size()+1 > 10)
    {
      window.remove(0);
    }
    StringBuffer buf = new StringBuffer();

    buf.append("<");
    buf.append(qName);
    buf.append(" ");
    if(atts != null)
    {
      for(int ndx = 0; ndx < atts.getLength(); ndx++)
      {
        buf.append(atts.getLocalName(ndx)); buf.append("=\"");
        buf.append(atts.getValue(ndx)); buf.append("\""); buf.append(" ");
      }
    }
    buf.append(">");

    window.add(buf.toString());
  }

/**
 * This method sets the grammar instance to use for the given document.
 *
 * @param use_grammar  the grammar to use.
 */
  public void setGrammar ( Grammar use_grammar )
  {
    grammar = use_grammar;
    docId   = use_grammar.getId();
  }

/**
 * This method attempts to find the correct grammar to use.  This is
 * accomplished by first see if the id passed exists in the grammar
 * manager.  Second, see if a path exists before the id and try that
 * as the name.  Else just use the id name as a last ditch effort.
 *
 * @param id The filename of the grammar
 * @param splitChar  The path slash character
 * @param docSpec The real XML document id
 */
  private void setGrammar ( String id, final String splitChar, final String docSpec )
  {
    XmlGrammarManager gm = null;
    //Internal grammars (read by Epi infrastructure) have ids
    //containing the "EpiApplication" string (specific root element name).
    if(id != null && id.indexOf("EpiApplication")>=0)
    {
      gm = EpiInternalGrammarManagerFactory.get();
    }
    else
    {
      gm = XmlGrammarManagerFactory.get();
    }
    setGrammar( gm, id, splitChar, docSpec );
  }

  /**
   * This method attempts to find the correct grammar to use.  This is
   * accomplished by first see if the id passed exists in the grammar
   * manager.  Second, see if a path exists before the id and try that
   * as the name.  Else just use the id name as a last ditch effort.
   *
   * @param gm Grammar manager to use to set grammar
   * @param id The filename of the grammar
   * @param splitChar  The path slash character
   * @param docSpec The real XML document id
   */
  private boolean setGrammar ( XmlGrammarManager gm, String id, final String splitChar, final String docSpec)
  {
    int loc, ndx;
    ArrayList path;
    StringTokenizer st;
    String tmp = null;

    // This overwrites any grammar set earlier, with null if the id is unknown. Callers invoke it
    // only while grammar is null.
    grammar = gm.find( id );
    if ( grammar != null )
    {
      docId = id;
    }

    if(grammar == null && splitChar != null) // for now, try with split char and before
    {
      loc = docSpec.lastIndexOf(splitChar);
      if(loc > -1)
      {
        path = new ArrayList();
        st = new StringTokenizer(docSpec.substring(0,loc), splitChar);
        while(st.hasMoreTokens())
        {
          path.add(st.nextToken());
        }
        tmp = id;
        // Path segments are prefixed right to left until a grammar is found. For example, docSpec
        // "a/b/order.xsd" with id "order.xsd" tries "b/order.xsd", then "a/b/order.xsd". docId
        // becomes the key that matched.
        for(ndx = path.size()-1; ndx > -1 && grammar == null; ndx--)
        {
          tmp = (String)path.get(ndx) + splitChar + tmp;
          grammar = gm.find(tmp);
          if ( grammar != null )
          {
            docId = tmp;
          }
        }

      }
    }

    if ( grammar != null )
    {
      // The location recorded is the full document spec, not the key that matched, and only while
      // grammarLocationSet is true.
      if(grammarLocationSet) grammar.setLocation(docSpec);
    }

    return ( grammar != null );
  }

/**
 * This method attempts to find the correct grammar to use from the
 * schema location attributes of the tag.
 *
 * @param atts The tag's attributes
 */
  private void setXsdDocId(Attributes atts)
  {
    String id;
    String loc;
    String atr;
    String splitChar = null;
    String nameSpace = emptyString;
    int ndx = 0;

    while(ndx < atts.getLength())
    {
      atr = atts.getQName(ndx);
      if ((atr.compareTo("xsi:schemaLocation") == 0) || (atr.compareTo("schemaLocation") == 0))
      {
        //
        // Paired schemaLocation: location uri and schema document
        //

        if (isPairedSchemaLocation)
        {

          String pair = atts.getValue(ndx);
          pair = pair.trim();

          // Exactly two tokens are required, separated by any run of whitespace. The exception is
          // wrapped into a ChainableSaxException by startElement.
          String[] pairEls = pair.split("\\p{Space}+");
          if (pairEls.length != 2)
          {
            String m = Msg.def.get(Msg.expMalformedSchemaLocationCN, pair);
            throw new EpiIllegalArgumentException(m);
          }

          final String schemaUrl = pairEls[0];
          String schemaId = pairEls[1];
          schemaId = schemaId.replace('\\','/');
          int lastSlashIdx = schemaId.lastIndexOf('/');
          if (lastSlashIdx > 0 && lastSlashIdx < schemaId.length() - 1)
          {
            schemaId = schemaId.substring(lastSlashIdx + 1);
          }

          final String schemaLoc = schemaUrl + '/' + schemaId;

          setGrammar(schemaId, "/", schemaLoc);
        }
        else
        {
          //
          // Traditional schemaLocation with single space separating uri from schema document
          //

          loc = atts.getValue(ndx);
          id = loc.substring(loc.lastIndexOf("/")+1);
          if(id != null && grammar == null)  setGrammar( id, "/", loc );

          if(grammar == null) // try space
          {
            // Retry with the text after the last space. With no space, the whole value is tried
            // again.
            id = loc.substring(loc.lastIndexOf(" ")+1);
            if(id != null && grammar == null)  setGrammar( id, " ", loc );
          }
        }

        break;
      }
      else if ((atr.compareTo("xsi:noNamespaceSchemaLocation") == 0) || (atr.compareTo("noNamespaceSchemaLocation") == 0))
      {
        loc = atts.getValue(ndx);
        // ndx, the attribute index, is reused here for string positions. The break below ends the
        // loop, so without it scanning would resume at the wrong attribute.
        ndx = loc.lastIndexOf("/");
        if(ndx != -1)
        {
          id = loc.substring(loc.lastIndexOf("/")+1);
          splitChar = "/";
        }
        else
        {
          ndx = loc.lastIndexOf("\\");
          if(ndx != -1)
          {
            id = loc.substring(loc.lastIndexOf("\\") + 1);
            splitChar = "\\";
          }
          else
          {
            id = loc;
          }
        }

        // The extension is dropped: "schemas/order.xsd" gives id "order", looked up with "/" as
        // separator. A leading dot, as in ".xsd", is kept because ndx must be above 0.
        ndx = id.lastIndexOf('.');
        if(ndx > 0)
        {
          id = id.substring(0,ndx);
        }

        if(id != null && grammar == null)  setGrammar( id, splitChar, loc );

        if(grammar == null) // try space
        {
          id = loc.substring(loc.lastIndexOf(" ")+1);
          if(id != null && grammar == null)  setGrammar( id, " ", loc );
        }
        break;
      }
      ndx++;
    }
  }


/**
 * This method tells whether W3C rules regarding the schemaLocation XML
 * attribute processing inside xml root element are applied.
 *
 * @return boolean value, true for paired system document schema file and its location
 */
  public boolean getPairedSchemaLocation()
  {
    return isPairedSchemaLocation;
  }

/**
 * This method sets the flag for implementing W3C rules regarding
 * the schemaLocation XML attribute processing inside xml root element.
 *
 * @param val true for paired system document schema and its location, false otherwise
 */
  public void setPairedSchemaLocation(boolean val)
  {
    isPairedSchemaLocation = val;
  }


/**
 * This method returns the top level object from this xml object tree.
 *
 * @return the top level object with all sub objects attached
 */
  private Object objFromTree() throws IllegalValueException
  {

    // Ids are resolved only once the whole tree exists. If no element was read, null is returned.
    if(root != null)
    {
// set the internal id reference and put in the objects
      processAllIds();

      if(dtdDeclaration != null)
      {
        // The declaration is attached only to an XmlElement root that has content; it is dropped
        // either way.
        if(dtdDeclaration.hasContent() && root instanceof XmlElement)
        {
          ((XmlElement)root).setDTDDeclaration(dtdDeclaration);
        }
        dtdDeclaration = null;
      }
    }
    return root;
  }

/**
 * An internal class to hold needed double references and references of
 * ids to these references
 */
  static class DefIdRefSet
  {
    String idref = null;
    GrammarAttributeCls attr = null;
    Object refObj = null;

    public DefIdRefSet(Object obj, GrammarAttributeCls atr, String id)
    {
      attr = atr;
      refObj = obj;
      idref = id;
    }

    public void setObj(Object obj) throws IllegalValueException
    {
      XmlData xmlDat;

      if(refObj instanceof XmlData)
      {
        // Only Serializable targets are stored. They go in as the object itself under the
        // attribute's tag name, not as the ID string.
        if(obj instanceof Serializable)
        {
          xmlDat = (XmlData) refObj;
          xmlDat.putAttribute(attr.getTagName(),obj);
        }
      }

    }

    public String getId()
    {
      return idref;
    }
  }

  static class ArrayInd
  {
    private String name = null;
    private int ndx = 0;

    public ArrayInd(String aName)
    {
      name = aName;
    }

    public String getName()
    {
      return name;
    }
    /**
     * Returns the index before incrementing: 0, then 1, then 2.
     */
    public int next()
    {
      return ndx++;
    }
    public int getNdx()
    {
      return ndx;
    }
  }

}
