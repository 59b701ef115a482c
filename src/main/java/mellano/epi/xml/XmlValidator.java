package mellano.epi.xml;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validates XML document.<br> Allows validate xml document conform to the XMLSchema document.<br>
 * The parser is created by the <code>SAXParserFactory</code>; its properties and reader features
 * can be adjusted before validation, for example:
 * <br> <code> new XmlValidator().setDynamicSchemaValidation(true);</code>
 */
public class XmlValidator extends DefaultHandler implements LexicalHandler{
	  private static final Log log = LogManagerFactory.get().find( XmlValidator.class );
	  private static String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	  private static String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	  private static String SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	  private static String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";
	  private static String NS_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";
	  private static String VALIDATION = "http://xml.org/sax/features/validation";
	  private static String DYNAMIC = "http://apache.org/xml/features/validation/dynamic";
	  private static String SCHEMA_VAL = "http://apache.org/xml/features/validation/schema";
	  private static String RESOLVE_DTD_URIS = "http://xml.org/sax/features/resolve-dtd-uris";
	  private static String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
	  private static String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
	  private static final List EMPTY_LIST = Collections.unmodifiableList( new ArrayList( 0 ) );
	  
	  /**
	   * The default entity resolver used by all instances of XmlValidator
	   * that have no resolver of their own.
	   */
	  public static EntityResolver defaultEntityResolver = null;
	  
	  private boolean throwWarning = false;
	  private boolean stopOnFirst  = false;
	  private boolean allowDynamicSchemaValidation = true;
	  /**
	   * One list per instance, reset at the start of each parse, so an instance should validate
	   * one document at a time.
	   */
	  private List errors = null;
	  private EntityResolver entity = null;
	  private Map parserProps = null; 
	  private Map readerFeatures = null;
	  private Map readerProps = null;
	  
	  /**
	   * Constructs XML validator  that uses factory to create parser.
	   */
	  public XmlValidator() {
	  }
	  
	  /**
	   * Constructs XML validator.
	   * @param catchWarning true to throw warning exception
	   * @param stopOnFirstError true to stop parser at first validation error encountered
	   */
	  public XmlValidator( boolean catchWarning, boolean stopOnFirstError ) {
	    // Both flags default to false: warnings are only logged, and all recoverable errors are
	    // collected.
	    throwWarning = catchWarning;
	    stopOnFirst = stopOnFirstError;
	  }
	  
	  
	  /**
	   * Set the parser property. Can be invoked multiple times.
	   * <p>The default properties are set automatically; calling this
	   * method will adds an arbitrary property to an XML parser.
	   * Properties are defined by SAX and vendor extensions. Setting an
	   * unsupported property will usually result in some exception; that
	   * exception is ignored.
	   * <p>Properties are applied before every parse operation.
	   * @param name The property Name
	   * @param value The property value
	   * @see #getParserProperty
	   */
	  public void setParserProperty(String name, Object value) {
	    if (parserProps == null) {
	      parserProps = new HashMap();
	    }
	    // A later call with the same name replaces the earlier value. Values are kept across
	    // parses and applied to every new parser.
	    parserProps.put(name, value);
	  }
	  
	  /**
	   * Get the parser property value.
	   * @param name The property Name
	   * @return The property value
	   * @see #setParserProperty
	   */
	  public Object getParserProperty(String name) {
	    // Reports only values set through setParserProperty, not defaults applied to the parser
	    // such as the lexical handler.
	    if (parserProps == null) {
	      return null;
	    } else {
	      return parserProps.get(name);
	    }
	  }
	  
	  /**
	   * Set the reader arbitrary property. Can be invoked multiple times.
	   * <p>The default properties are set automatically; calling this
	   * method will adds an arbitrary property to an XML reader.
	   * Properties are defined by SAX and vendor extensions. Setting an
	   * unsupported property will usually result in some exception; that
	   * exception is ignored.
	   * <p>Properties are applied before every XML parse operation.
	   * @param name The property Name
	   * @param value The property value
	   * @see #getReaderProperty
	   */
	  public void setReaderProperty(String name, Object value) {
	    if (readerProps == null) {
	      readerProps = new HashMap();
	    }
	    readerProps.put(name, value);
	  }
	  
	  /**
	   * Get the reader property value.
	   * @param name The property Name
	   * @return The property value
	   * @see #setReaderProperty
	   */
	  public Object getReaderProperty(String name) {
	    if (readerProps == null) {
	      return null;
	    } else {
	      return readerProps.get(name);
	    }
	  }
	  
	  /**
	   * Set a reader feature for boolean (flag) property. Can be invoked multiple times.
	   * <p>The default features are set automatically; calling this
	   * method will adds an arbitrary feature to an XML reader.
	   * Features are defined by SAX and vendor extensions. Setting an
	   * unsupported feature will usually result in some exception; that
	   * exception is ignored.
	   * <p>Features are applied before every XML parse operation.
	   * @param name The feature Name.
	   * @param val Either <code>true</code> or <code>false</code>.
	   * @see #getReaderFeature
	   */
	  public void setReaderFeature(String name, boolean val) {
	    if (readerFeatures == null) {
	      readerFeatures = new HashMap();
	    }
	    if (val) {
	      readerFeatures.put(name, Boolean.TRUE);
	    } else {
	      readerFeatures.put(name, Boolean.FALSE);
	    }
	  }
	  
	  /**
	   * Get the reader feature value.
	   * @param name The feature Name.
	   * @return Boolean - either <code>true</code> or <code>false</code>.
	   * @see #setReaderFeature
	   */
	  public boolean getReaderFeature(String name) {
	    // Unset names read as false, so an explicit false cannot be told apart from no request.
	    // The reader's own defaults are not reflected.
	    if (readerFeatures != null) {
	      Boolean bObj = (Boolean)readerFeatures.get(name);
	      if (bObj != null) {
	        return bObj.booleanValue();
	      }
	    }
	    return false;
	  }
	  
	  /**
	   * Returns true if throw <code>Warning</code> exception. 
	   * @return true means throw warning exception
	   */
	  public boolean isCatchingWarning() {
	    return throwWarning; 
	  }
	  
	  /**
	   * Catch warning exception during parsing.
	   * @param flag true means throw warning exception, otherwise false
	   */
	  public void setCatchingWarning( boolean flag) {
	    throwWarning = flag;
	  }
	  
	  /**
	   * Returns true if stop-on-first error state. 
	   * @return true if stops on first error
	   */
	  public boolean isStopOnError() {
	    return stopOnFirst;
	  }
	  
	  /**
	   * Stop parsing on first error. 
	   * @param flag true to stop parsing on first validation error, otherwise false
	   */
	  public void setStopOnError( boolean flag) {
	    stopOnFirst = flag;
	  }

	  /**
	   * Set an <code>EntityResolver</code> to be used by the parser to resolve
	   * system- and public-ids to <code>InputSource</code>s. Applies only to this
	   * parser. This method must be called for specific instances
	   * of this class. 
	   * @param aResolver - the <code>EntityResolver</code> or null for parser default
	   * @see org.xml.sax.EntityResolver
	   */
	  public void setEntityResolver( EntityResolver aResolver) {
	    entity = aResolver;
	  }

	  /**
	   * Allow/dis-allow dynamic (by namespace defined XSD/etc reference) schema validation.
	   * By default it is enabled if the input is being read with validation enabled.
	   * @param isDynamic true to allow dynamic validation, false to turn it off
	   */
	  public void setDynamicSchemaValidation( boolean isDynamic ) {
	    // Read when the reader is set up, so it affects the next parse, not one already running.
	    allowDynamicSchemaValidation = isDynamic;
	  }

	  /**
	   * Resolve an external entity. Uses the resolver set for this instance,
	   * then the default resolver, then the SAX default.
	   * @see org.xml.sax.EntityResolver
	   */
	  public InputSource resolveEntity( String publicId, String systemId )
	    throws SAXException {
	    // Lookup order is this instance's resolver, then the shared static one, then the
	    // DefaultHandler default. A resolver that returns null is not followed by the next one;
	    // the parser then opens the system id itself.
	    try {
	      if ( entity != null )
	        return entity.resolveEntity( publicId, systemId );
	      if ( defaultEntityResolver != null )
	        return defaultEntityResolver.resolveEntity( publicId, systemId );
	      return super.resolveEntity( publicId, systemId );
	    } catch ( IOException ioe ) {
	      String msg = Msg.def.get( Msg.expResolverIoProblemCN );
	      // Wrapped because this method may throw only SAXException.
	      throw new ChainableSaxException( msg, ioe );
	    }
	  }

	  /**
	   * Receive notification of a parser warning. Catch warning propagation if flag is true.
	   * Records all warnings in a list if stopOnFirst is false; stops parsing otherwise. 
	   * @param warning The warning information encapsulated in a
	   *   SAX parse exception.
	   * @exception SAXException Any SAX exception, possibly wrapping <code>warning</code>.
	   * @see org.xml.sax.ErrorHandler#warning
	   * @see org.xml.sax.SAXParseException
	   */
	  public void warning( SAXParseException warning ) throws SAXException {
	    if ( throwWarning ) {
	      // fillInStackTrace resets the trace to this point and returns the same exception, which
	      // aborts the parse; parse then records it. Without stopOnFirst, a caught warning is only
	      // recorded, but it still makes isValid return false.
	      if ( stopOnFirst ) throw (SAXException) warning.fillInStackTrace();
	      saveError( warning);
	    } else if ( log.canLogWarning() ) {
	        log.warning( warning.getMessage());
	    }
	  }

	  /**
	   * Receive notification of a recoverable error. Adds error to error list if stop flag is false; 
	   * throw exception otherwise.
	   * @param error The error information encapsulated in a
	   *   SAX parse exception.
	   * @exception SAXException Any SAX exception, possibly wrapping <code>error</code>.
	   * @see org.xml.sax.ErrorHandler#error
	   * @see org.xml.sax.SAXParseException
	   */
	  public void error( SAXParseException error ) throws SAXException {
	    // Recoverable errors normally let parsing continue, so that all of them are collected.
	    // With stopOnFirst the first one aborts the parse.
	    if ( stopOnFirst ) throw (SAXException) error.fillInStackTrace();
	    saveError( error);
	  }
	  
	  /**
	   * Receive notification of a non-recoverable error. 
	   * @param error The error information encapsulated in a
	   *   SAX parse exception.
	   * @exception SAXException Any SAX exception, possibly wrapping <code>error</code>.
	   * @see org.xml.sax.ErrorHandler#error
	   * @see org.xml.sax.SAXParseException
	   */
	  public void fatalError( SAXParseException error ) throws SAXException {
	    // Always aborts the parse; parse records the exception and returns false.
	    throw (SAXException) error.fillInStackTrace();
	  }

	  /**
	   * Return the collection of errors collected during most recent validation process.
	   * <br>Previous errors are cleared when the validator is called to parse a new instance.
	   * <br>The collection holds warnings too if warnings are caught and the stop flag is false;
	   * otherwise only errors.
	   * @return Collection of errors; empty collection if no errors been collected.
	   * @see #clear
	   */
	  public Collection getErrors() {
	    if ( errors == null )
	      return EMPTY_LIST;
	    // This is a read-only view of the live list, not a copy. It is emptied by the next parse
	    // or clear and then refilled.
	    return Collections.unmodifiableList( errors );
	  }

	  /**
	   * Parse the input stream for document conformance to W3C Schema.
	   * @param stream <code>InputStream containing XML document to parse</code>
	   * @param systemId base URI used to resolve relative references of the document
	   * @return true if document is valid; false otherwise
	   * @exception EpiIllegalArgumentException on invalid or missing argument
	   */
	  public boolean isValid( InputStream stream, String systemId ) {
	    if ( stream == null )
	      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "stream") );

	    // The system id is the base for resolving relative references in the stream.
	    return parse( stream, systemId);
	  }

	  /**
	   * Parse the XML document for conformance to W3C Schema.
	   * @param systemId An URI that specifies the data source from which the to parse is read
	   * @return true if document is valid; false otherwise
	   * @exception EpiIllegalArgumentException on invalid or missing argument
	   */
	  public boolean isValid( String systemId ) {
	    if ( systemId == null )
	      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "systemId") );

	    return parse( new InputSource( systemId));
	  }

	  /**
	   * Parse the input stream for document conformance to W3C Schema. 
	   * The DOCTYPE specified in the parsing document will be used as a schema grammar. 
	   * @param stream <code>InputStream containing XML document to parse</code>
	   * @return true if document is valid; false otherwise
	   * @exception EpiIllegalArgumentException on invalid or missing argument
	   */
	  public boolean isValid( InputStream stream ) {
	    if ( stream == null )
	      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "stream") );

	    return parse( new InputSource( stream));
	  }
	  
	  /**
	   * Parse the input stream for document conformance to W3C Schema. 
	   * The DOCTYPE specified in the parsing document will be used as a schema grammar. 
	   * @param stream <code>Reader containing XML document to parse</code>
	   * @return true if document is valid; false otherwise
	   * @exception EpiIllegalArgumentException on invalid or missing argument
	   */
	  public boolean isValid( Reader stream) {
	    if ( stream == null )
	      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "stream") );
	    return parse( new InputSource( stream));
	  }
	  
	  /**
	   * Parse the input stream for document conformance to W3C Schema. 
	   * The DOCTYPE specified in the parsing document will be used as a schema grammar. 
	   * @param stream <code>String containing XML document to parse</code>
	   * @return true if document is valid; false otherwise
	   * @exception EpiIllegalArgumentException on invalid or missing argument
	   */
	  public boolean isValid( StringBuffer stream) {
	    if ( stream == null )
	      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "stream") );
	    Reader reader = new StringReader(stream.toString());
	    // toString takes a snapshot, so later changes to the buffer do not affect this parse.
	    return isValid( new InputSource( reader));
	  }
	  
	  /**
	   * Parse the text stream for document conformance to W3C Schema. 
	   * The DOCTYPE specified in the parsing document will be used as a schema grammar. 
	   * @param stream <code>InputSource of XML document to parse</code>
	   * @return true if document is valid; false otherwise
	   * @exception EpiIllegalArgumentException on invalid or missing argument
	   */
	  public boolean isValid( InputSource stream) {
	    if ( stream == null )
	      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "stream") );

	    return parse( stream);
	  }
	  
	  /**
	   * Clears previous errors and prepares for the next validation call.
	   */
	  public void clear() {
	    if ( errors != null ) errors.clear();
	  }

	  
	  /**
	   * Ignored lexical events
	   * @param name:String
	   * @throws SAXException
	   */
	public void startEntity(String name) throws SAXException {
	}
	  
	  /**
	   * Ignored lexical events
	   * @param name:String
	   * @throws SAXException
	   */
	public void endEntity(String name) throws SAXException {
	  }
	  
	  /**
	   * Ignored lexical events
	   * @throws SAXException
	   */
	public void startCDATA() throws SAXException {
	  }

	  /**
	   * Ignored lexical events
	   * @throws SAXException
	   */
	public void endCDATA() throws SAXException {
	  }

	  /**
	   * Ignored lexical events
	   * @throws SAXException
	   */
	public void comment(char[] ch, int start, int len) throws SAXException {
	  }

	  /**
	   * Ignored lexical events
	   * @param name:String
	   */
	public void startDTD(String name, String publicId, String systemId) {
	  }

	  /**
	   * Ignored lexical events
	   * @throws SAXException
	   */
	public void endDTD() throws SAXException {
	  }

	  /**
	   * Get a <code>SAXPArser</code> instance.
	   * @param isValidating - if true set the parser to validating
	   * @return the parser instance
	   * @throws Exception on error
	   */
	  protected SAXParser getSAXParser(boolean isValidating) throws Exception {
	    // create a parser factory
	    SAXParserFactory dbf = SAXParserFactory.newInstance();
	    dbf.setValidating( isValidating );
	    dbf.setNamespaceAware( true );
	    SAXParser db = dbf.newSAXParser();
	    setDefaultParserProperty(db);
	    
	    // Apply user's requests
	    if (parserProps != null) {
	      Set keys = parserProps.keySet();
	      Iterator it = keys.iterator();
	      while (it.hasNext()) {
	        String name = (String)it.next();
	        Object val = parserProps.get(name);
	        try {
	          db.setProperty(name, val);
	        } catch (SAXException ex) {
	          // Property or value not recognized
	          if (log.canLogDebug()) {
	            log.debug( Msg.def.get( Msg.setPropertyFailedCN, name, val.toString(), ex.getMessage()) );
	          }
	        }
	      }
	    }
	    
	    // Set the doc element namespace prefixes facility into the reader
	    try {
	      // A failure anywhere in this block, including getXMLReader itself, skips the remaining
	      // reader defaults and user requests. The parser is still returned.
	      XMLReader xmlReader = db.getXMLReader();
	      if (xmlReader != null) {
	        // Defaults go on first so that user reader properties and features set afterwards
	        // override them. For example, setReaderFeature on the external-general-entities
	        // feature with true undoes the default false.
	        setDefaultReaderFeature(xmlReader, isValidating);
	        // Apply user's requests
	        if (readerProps != null) {
	          Set keys = readerProps.keySet();
	          Iterator it = keys.iterator();
	          while (it.hasNext()) {
	            String name = (String)it.next();
	            Object val = readerProps.get(name);
	            try {
	              xmlReader.setProperty(name, val);
	            } catch (SAXException ex) {
	              // Property or value not recognized
	              if (log.canLogDebug()) {
	                log.debug( Msg.def.get( Msg.setPropertyFailedCN, name, val.toString(), ex.getMessage()) );
	              }
	            }
	          }
	        }
	        if (readerFeatures != null) {
	            Set keys = readerFeatures.keySet();
	            Iterator it = keys.iterator();
	            while (it.hasNext()) {
	              String name = (String)it.next();
	              Boolean bObj = (Boolean)readerFeatures.get(name);
	              try {
	                xmlReader.setFeature(name, bObj.booleanValue());
	              } catch (SAXException ex) {
	                // Property or value not recognized
	                if (log.canLogDebug()) {
	                  log.debug( Msg.def.get( Msg.setPropertyFailedCN, name, 
	                		  bObj.toString(), ex.getMessage()) );
	                }
	              }
	            }
	          }
	      }
	    } catch (Throwable ex) {
	      // Property or value not recognized
	      if (log.canLogDebug()) {
	        log.debug( Msg.def.get( Msg.setFeatureFailedCN, NS_PREFIXES, "true", ex.getMessage()) );
	      }
	    }
	    return db;
	  }
	  
	  /**
	   * Set default parser properties.
	   * @param db The parser in question
	   * @throws Exception on error
	   */
	  protected void setDefaultParserProperty(SAXParser db) throws Exception {
	    // Now set the default properties
	    try {
	      // This is needed to ignore the lexical data
	      // but to allow DTD to be processed as a whole.
	      db.setProperty(LEXICAL_HANDLER, this);
	    } catch (SAXException ex) {
	      // Property or value not recognized
	      if (log.canLogDebug()) {
	        // Without the lexical handler the parse still runs; the failure is only logged at
	        // debug level.
	        log.debug( Msg.def.get( Msg.setPropertyFailedCN, LEXICAL_HANDLER, getClass().getName(), ex.getMessage()) );
	      }
	    }
	  }
	  
	  /**
	   * Set default reader options
	   * @param xmlReader - reader instance of <code>XMLReader</code>
	   * @param isValidating - if true turn validation features on, otherwise off
	   * @throws Exception on error
	   */
	  protected void setDefaultReaderFeature(XMLReader xmlReader, boolean isValidating) throws Exception {
	    // Every default below sits in one try block, so if the namespace-prefixes or either
	    // validation feature is rejected, the later steps (external entities, dynamic validation)
	    // are skipped. Only a debug message is logged, and the reader keeps its own settings for
	    // those features.
	    try {
	      xmlReader.setFeature(NS_PREFIXES, true);
	      if (isValidating) {
	      
	        // Enable basic DTD validation
	        xmlReader.setFeature(VALIDATION, true);

	        // Turn on Schema basic validation
	        xmlReader.setFeature(SCHEMA_VAL, true);
	      } else {
	        // Disable basic DTD validation
	        xmlReader.setFeature(VALIDATION, false);

	        // Turn off basic Schema validation
          xmlReader.setFeature(SCHEMA_VAL, false);
	      }

	      // Kept in its own try block so that a reader without these features still gets the
	      // dynamic-validation setting below.
	      try {
	        // Do not include external general and parameter entities
	        xmlReader.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
	        xmlReader.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
	      } catch (SAXException ignore) {
	          // The adapter doesn't support the feature
	      }
	      
	      try {
	        // Turn on dynamic Schema validation if validating and allowed.
	        if ( isValidating && allowDynamicSchemaValidation ) {
	          // Dynamic validation also needs validation on. With validation off, the feature is
	          // forced false whatever setDynamicSchemaValidation asked for.
	          xmlReader.setFeature(DYNAMIC, true);
	        } else {
                xmlReader.setFeature(DYNAMIC, false);
	        }

	        // Test if adapter supports schema validation:
	        xmlReader.getProperty(SCHEMA_LANGUAGE);
	      } catch (SAXException ignore) {
	          // The adapter doesn't support the feature or property
	      }
	    } catch (Throwable ex) {
	      // Property or value not recognized
	      if (log.canLogDebug()) {
	        log.debug( Msg.def.get( Msg.setFeatureFailedCN, NS_PREFIXES, "true", ex.getMessage()) );
	      }
	    }
	}

	private boolean parse( InputStream source, String systemId ) {
	    // Errors from the previous call are dropped first. The same list object is reused, so a
	    // collection obtained earlier from getErrors changes along with it.
	    clear();
	    try {
	      // Both parse methods ask for a validating parser. The non-validating branches are
	      // reached only when getSAXParser or setDefaultReaderFeature is called directly.
	      SAXParser db = getSAXParser(true);
	      // Now parse the input stream:
	      db.parse( source, this, systemId );
	    } catch ( Throwable ex) {
	        // Any failure lands here, including parser creation and I/O, so getErrors may hold
	        // exceptions other than SAXParseException. A fatal error arrives this way, as does the
	        // first error or caught warning when stopOnFirst is set, and it becomes the last
	        // entry.
	        saveError( ex);
	        return false;      
	    }
	    // Valid means nothing was recorded: no recoverable errors and, when warnings are caught,
	    // no warnings either. Warnings that are only logged never affect the result.
	    return ( errors == null || errors.isEmpty());
	  }

	  private boolean parse( InputSource source ) {
	    clear();
	    try {
	      SAXParser db = getSAXParser(true);
	      // Now parse the input stream:
	      db.parse( source, this );
	    } catch ( Throwable ex) {
	        saveError( ex);
	        return false;      
	    }
	    return ( errors == null || errors.isEmpty());
	  }

	  private void saveError( Throwable error) {
	    // Created lazily, so getErrors returns the shared empty list until the first error is
	    // recorded.
	    if ( errors == null ) errors = new ArrayList();
	    errors.add( error);
	  }
}
