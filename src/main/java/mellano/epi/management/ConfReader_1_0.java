package mellano.epi.management;

import mellano.epi.configuration.AppConfig;
import mellano.epi.configuration.processor.StringMatcher;
import mellano.epi.configuration.processor.StringMatcherFactory;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.management.load.Balanceable;
import mellano.epi.management.services.XmlHelper;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 1. The following elements are mandatory:
 *    - application:
 *      - attributes:
 *         - name
 *         - appserver
 *    - service:
 *      - attributes:
 *           - name
 *
 * 2. to stop service with a particular name use
 * <service name="***" enabled="false"/>
 */
public class ConfReader_1_0
    extends DefaultHandler
    implements ConfReader
{
	/**
	 * Logger used for the class
	 */
	private static final Log log =
		LogManagerFactory.get().find(ConfReader_1_0.class);

	/** Tokens for element type */
	private static final int ElementType_Root = 1, 
			ElementType_App = 2, 
			ElementType_Dependency = 3,
			ElementType_Description = 4, 
			ElementType_AddedField = 5,
			ElementType_Service = 6, 
			ElementType_Value = 7,
			ElementType_Group = 8,
			ElementType_Node = 9,
			ElementType_NodeConf = 10,
			ElementType_NodeNames = 11,
			ElementType_Host = 12;

	/** Current application */
	private GJApp currentApp;
	private GJApp theApp = null;

	/** Current field reference */
	private GJFld currFld;

	/** Current service reference */
	private GJSrvc currentSrvc;

	/** Current node conf reference */
	private GJNodeConf currNodeConf;

	/** Current captured characters */
	private StringBuffer buffer = new StringBuffer();

	private Stack stack = new Stack();

	/* Flag that indicates if current service is enabled */
	private boolean isServiceEnabled = true;

	/* (non-Javadoc)
	 * @see mellano.epi.management.ConfReader#initializeEnvironment()
	 */
	public void initializeEnvironment() throws ManagementException
	{
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length)
	    throws SAXException
	{
		// SAX may split one element's text over several calls, so chunks are appended rather than
		// replacing the buffer.
		for (int ndx = start; ndx < start + length; ndx++)
		{
			buffer.append(ch[ndx]);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String nameSpaceURI, String localName, String qname)
	    throws SAXException
	{
		try
		{
			// Pop before peeking so the top of the stack is the parent of the closing element.
			// handleDesElement needs that parent to decide where a description belongs. Closing
			// the outermost element leaves the stack empty and passes null, which getElemType maps
			// to Root.
			stack.pop();
			if (stack.empty() == false)
				handleTextData(localName, buffer.toString(), (String) stack
				    .peek());
			else
				handleTextData(localName, buffer.toString(), null);
		}
		catch (Exception e)
		{
			throw new SAXException(e);
		}
	}

	/* (non-Javadoc)
	 * @see mellano.epi.management.ConfReader#loadAppConfiguration(java.lang.String)
	 */
	public void loadAppConfiguration(String fileUrlString)
	    throws ManagementException
	{
		if (fileUrlString == null)
		{
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expFilenameNullCN));
		}
		InputStream myStream = null;
		try
		{
			// A plain URL is tried first. Any failure, such as a "classpath:" prefix that is not a
			// known protocol, only leaves the stream null for the class-loader lookup below.
			URL fileUrl = new URL(fileUrlString);
			myStream = fileUrl.openStream();
		}
		catch (Exception e)
		{
			// don't worry, nothing too bad happened
		}

		final String classpathToken = "classpath:";
		// Everything up to and including the token is dropped wherever it occurs. Example:
		// "classpath:/conf/app.xml" becomes "/conf/app.xml".
		int classpathTokenBegin = fileUrlString.indexOf(classpathToken);
		if (classpathTokenBegin >= 0)
		{
			int nextTokenBegin = classpathTokenBegin + classpathToken.length();
			fileUrlString = fileUrlString.substring(nextTokenBegin);
		}

		String newFileUrlString = null;
		// Class-loader resource names carry no leading slash, so "/conf/app.xml" is looked up as
		// "conf/app.xml".
		if (fileUrlString.startsWith("/"))
		{
			newFileUrlString = fileUrlString.substring(1);
		}
		else
		{
			newFileUrlString = fileUrlString;
		}

		if (myStream == null)
		{
			ClassLoader cl = this.getClass().getClassLoader();
			myStream = cl.getResourceAsStream(newFileUrlString);
		}

		InputSource sourceFile = null;
		if (myStream != null)
		{
			sourceFile = new InputSource(myStream);
		}
		else
		{
			// Neither the URL nor the class path produced a stream, so the string is handed to the
			// parser as a system id.
			sourceFile = new InputSource(fileUrlString);
		}
		parseXml(sourceFile, fileUrlString);
	}

	/* (non-Javadoc)
	 * @see mellano.epi.management.ConfReader#setNode(java.lang.String)
	 */
	public void setNode(final String nodeName) throws ManagementException
	{
		// no-op
	}
	
	public void setAppServerName (final String name)
	{
		
	}
	
	public void setDeploymentName (final String name)
	{
		
	}
	
	public String getConfigDeploymentName ()
	{
		// This reader keeps no deployment, app server or node name. All three getters return the
		// same message text, and the setters ignore their argument.
		return Msg.def.get (Msg.unknownCN);
	}
	
	public String getConfigAppServerName ()
	{
		return Msg.def.get (Msg.unknownCN);
	}
	
	public String getConfigNodeName ()
	{
		return Msg.def.get (Msg.unknownCN);
	}
	
	public void setApmConfig (AppConfig apmConfig)
	{		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURI, String localName,
	    String qName, Attributes atts) throws SAXException
	{
		try
		{
			// Text is collected per element. Clearing here means the buffer at an end tag holds
			// only what followed the last start tag, which for leaf elements such as value or
			// description is their whole text.
			buffer.delete(0, buffer.length());
			handleElement(localName, atts);
			stack.push(localName);
		}
		catch (Exception e)
		{
			throw new SAXException(e);
		}
	}

	/* (non-Javadoc)
	 * @see mellano.epi.management.ConfReader#getAllServiceSettings(java.lang.String, java.lang.String)
	 */
	public ArrayList getAllServiceSettings(final String fileName, 
		final String nodeName) throws ManagementException
	{
		// The file is read only while no application has been captured. Once theApp is set, later
		// calls reuse it whatever fileName is passed. A file without an application yields null
		// and is parsed again on each call.
		if (theApp == null)
		{
			loadAppConfiguration(fileName);
		}
		if (theApp != null)
		{
			return theApp.getAllServiceSettings(nodeName);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see mellano.epi.management.ConfReader#getAppDescription()
	 */
	public String getAppDescription() throws ManagementException
	{
		// These getters need a previous load through loadAppConfiguration or
		// getAllServiceSettings; before that they throw.
		if (theApp == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNoAppLoadedCN));
		}
		return theApp.getDescription();
	}

	/* (non-Javadoc)
	 * @see mellano.epi.management.ConfReader#getConfNodeName(java.lang.String)
	 */
	public String getConfNodeName (String nodeName)
	{
		String name = GJNode.GENERIC;

		if (theApp != null)
		{
			if (theApp.getNodeByName (nodeName) != null)
			{
				name = nodeName;
			}
			// Nodes are scanned in declaration order, and the first whose matcher accepts the name
			// replaces the result of the exact lookup. With no match and no exact node the answer
			// stays GENERIC, as it does when nothing was loaded.
			Iterator nodeIter = theApp.getAllNodes ().iterator ();
			while (nodeIter.hasNext ())
			{
				GJNode node = (GJNode) nodeIter.next ();
				if (node.matchesNodeName (nodeName))
				{
					name = node.getName ();
					break;
				}
			}
		}		
		return (name);
	}
	
	/* (non-Javadoc)
	 * @see mellano.epi.management.ConfReader#getAppGroupPort()
	 */
	public int getAppGroupPort() throws ManagementException
	{
		if (theApp == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNoAppLoadedCN));
		}
		return theApp.getGroupPort();
	}

	/* (non-Javadoc)
	 * @see mellano.epi.management.ConfReader#getMulticastHost()
	 */
	public String getMulticastHost() throws ManagementException
	{
		if (theApp == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNoAppLoadedCN));
		}
		return theApp.getMulticastHost();
	}

	/* (non-Javadoc)
	 * @see mellano.epi.management.ConfReader#getAppName()
	 */
	public String getAppName() throws ManagementException
	{
		if (theApp == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNoAppLoadedCN));
		}
		return theApp.getName();
	}

	/**
	 * Parses a source
	 * @param sourceFile
	 * @param fileUrlString
	 * @throws ManagementException
	 */
	private void parseXml(InputSource sourceFile,
	    final String fileUrlString) throws ManagementException
	{
		parse(sourceFile, fileUrlString);
	}

	/**
	 * Parses a source
	 * @param sourceFile
	 * @param fileUrlString
	 * @throws ManagementException
	 */
	private void parse(InputSource sourceFile, final String fileUrlString)
	    throws ManagementException
	{
		try
		{
			SAXParserFactory dbf = SAXParserFactory.newInstance();
			dbf.setValidating(false);
			// Namespace awareness is on because every handler goes by localName, which a parser
			// that is not namespace aware may leave empty.
			dbf.setNamespaceAware(true);
			// External entities are not resolved, so a document type declaration cannot pull in
			// other files or URLs during the parse.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SAXParser db = dbf.newSAXParser();

			db.parse(sourceFile, this);
		}
		catch (Exception e)
		{
			// Any failure, including handler exceptions wrapped in SAXException, becomes a
			// ManagementException naming the file.
			throw new ManagementException(Msg.def.get(Msg.expParseErrCN, fileUrlString, e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Handles the text value of an XML element
	 * @param nodeName
	 * @param text
	 * @param prtTag
	 * @throws ManagementException
	 */
	private void handleTextData(String nodeName, String text, String prtTag)
	    throws ManagementException
	{
		int elemType = getElemType(nodeName);
		switch (elemType)
		{
			case ElementType_Value:
			{
				if (isServiceEnabled)
				{
					handleValElement(text);
				}
			}
			break;
			case ElementType_Dependency:
			{
				/* do nothing */
			}
			break;
			case ElementType_Description:
			{
				handleDesElement(text, prtTag);
			}
			break;
			case ElementType_AddedField:
			{
				if (isServiceEnabled)
				{
					endField();
				}
			}
			break;
			case ElementType_Service:
			{
				// Resetting the flag here lets the next service, and anything outside a service,
				// be handled again after a disabled one.
				currentSrvc = null;
				isServiceEnabled = true;
			}
			break;
			case ElementType_NodeConf:
			{
				currNodeConf = null;
			}
			break;
			case ElementType_App:
			{
				endApp();
			}
			break;
			case ElementType_Root:
			{
				endApp();
			}
			break;
			case ElementType_Group:
			{
				handleGroupElement(text);
			}
			break;
			case ElementType_Host:
			{
				handleHostElement(text);
			}
			break;			
			default:
			{
				// do nothing
			}
			break;
		}
	}

	/**
	 * Handles an XML element open tag data
	 * @param nodeName
	 * @param atts
	 * @throws ManagementException
	 */
	private void handleElement(String nodeName, Attributes atts)
	    throws ManagementException
	{
		int elemType = getElemType(nodeName);
		switch (elemType)
		{
			case ElementType_Root:
			{
				handleRootElem(nodeName, atts);
			}
			break;
			case ElementType_App:
			{
				handleAppElement(nodeName, atts);
			}
			break;
			case ElementType_Value:
			{

			}
			break;
			case ElementType_Description:
			{

			}
			break;
			case ElementType_Dependency:
			{
				if (isServiceEnabled)
				{
					handleDepElement(atts);
				}
			}
			break;
			case ElementType_AddedField:
			{
				if (isServiceEnabled)
				{
					handleFldElement(atts);
				}
			}
			break;
			case ElementType_Service:
			{
				handleSvcElement(atts);
			}
			break;
			case ElementType_NodeConf:
			{
				if (isServiceEnabled)
				{
					handleNodeConf(atts);
				}
			}
			break;
			case ElementType_Node:
			{
				handleNodeElement(atts);
			}
			default:
			{
				// do nothing
			}
			break;
		}
	}

	/**
	 * Handles the groupPort XML element
	 * @param text
	 */
	private void handleGroupElement(String text)
	{
		if (currentApp == null)
		{
			return;
		}
		// The text is not trimmed, so whitespace around the number makes Integer.valueOf throw and
		// the parse fails.
		currentApp.addGroupPort(Integer.valueOf(text).intValue());
	}

	/**
	 * Handles the multicastHost XML element
	 * @param text
	 */
	private void handleHostElement(String text)
	{
		if (currentApp == null)
		{
			return;
		}
		currentApp.addMulticastHost(text.trim ());
	}

	/**
	 * handles a 'value' element
	 * @param text
	 */
	private void handleValElement(String text)
	{
		if (currentApp == null)
		{
			return;
		}
		currFld.addValue(text);
	}

	/**
	 * handles the 'node' element
	 * @param atts
	 * @throws ManagementException
	 */
	private void handleNodeElement(Attributes atts) throws ManagementException
	{
		if (currentApp == null)
		{
			return;
		}

		String nodeName = getAttributeValue(atts, "name");
		String id = getAttributeValue(atts, "id");
		String exclude = getAttributeValue(atts, "exclude");
		String incRegexp = getAttributeValue(atts, "include-regexp");
		String excRegexp = getAttributeValue(atts, "exclude-regexp");
		
		if (exclude != null)
		{
			// Only GENERIC, in any case, is accepted; it is stored upper-cased.
			exclude = exclude.toUpperCase();
			if (exclude.compareToIgnoreCase(GJNode.GENERIC) != 0)
			{
				throw new ManagementException (Msg.def.get(Msg.expNodeExcludeCN,
					nodeName, GJNode.GENERIC));
			}
		}
		
		// Node names are stored upper-cased, and getNodeByName upper-cases its argument, so name
		// lookups ignore case.
		currentApp.addNode(new GJNode(nodeName.toUpperCase(), id, exclude,
			incRegexp, excRegexp));
	}
	
	/**
	 * handles a 'service' element
	 * @param atts
	 * @throws ManagementException
	 */
	private void handleSvcElement(Attributes atts) throws ManagementException
	{
		if (currentApp == null)
		{
			return;
		}

		String svcName = getAttributeValue(atts, "name");
		if (svcName == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expSvcRegAttrCN,
				"name"));
		}

		String svcEnabledStr = getAttributeValue(atts, "enabled");
		Boolean isSvcEnabled = Boolean.valueOf(svcEnabledStr == null
		    ? "true" : svcEnabledStr);
		// The flag stays as set until this service's end tag, so dependencies, fields, values and
		// node confs inside a disabled service are skipped.
		isServiceEnabled = isSvcEnabled.booleanValue();

		// A disabled service is not added, and currentSrvc is left null.
		if (isServiceEnabled == false)
		{
			return;
		}

		String svcClass = getAttributeValue(atts, "class");

		// A service without a class gets only its name: no domain, verbose, defaults or default
		// description.
		if (svcClass == null)
		{
			currentSrvc = new GJSrvc(svcName);
		}
		else
		{
			String svcDomName = getAttributeValue(atts, "domainName");
			if (svcDomName == null)
			{
				svcDomName = "EPI";
			}
			// A Registry domain, in any case, marks the application. getServiceSettingsForNode
			// checks that mark before it reads the group port and multicast host from Registry
			// node confs.
			if (svcDomName.compareToIgnoreCase("Registry") == 0)
			{
				currentApp.setRegistryExists(true);
			}

			String svcVerbose = getAttributeValue(atts, "verbose");
			if (svcVerbose == null)
			{
				svcVerbose = "false";
			}

			currentSrvc = new GJSrvc(svcName, svcClass, svcDomName, svcVerbose);

			String svcType = getServiceType(svcClass);

			// Defaults by service kind: auto-start "true"; Schedulable also gets delay "0", period
			// "30000" and iterations "0". An absent or empty attribute takes the default.
			// Configurable gets none of these fields.
			if (svcType.compareTo("Serviceable") == 0
			    || svcType.compareTo("Schedulable") == 0)
			{
				addFieldFromAtr(atts, "auto-start", "boolean", false, "true");
				if (svcType.compareTo("Schedulable") == 0)
				{
					addFieldFromAtr(atts, "delay", "long", false, "0");
					addFieldFromAtr(atts, "period", "long", false,
					    "30000");
					addFieldFromAtr(atts, "iterations", "long", false,
					    "0");
				}
			}
			else if (svcType.compareTo ("Balanceable") == 0)
			{
				addFieldFromAtr(atts, "auto-start", "boolean", false, "true");
			}

			// A description element read later replaces this default.
			String desc = currentSrvc.getDescription();
			if (desc == null)
			{
				currentSrvc.addField("description",	Msg.def.get (Msg.noneSuppliedCN));
			}
		}

		currentApp.addService(currentSrvc);
	}

	private String getServiceType (final String svcClass)
		throws ManagementException
	{
		try
		{
			Class cls = Class.forName (svcClass, false, this.getClass().getClassLoader());
			String retval = null;
			// The checks run in this order, so a class implementing several of these interfaces is
			// classed by the first match. A class implementing none is rejected. forName with
			// false loads the class without running its static initialization.
			if (Schedulable.class.isAssignableFrom(cls))
			{
				retval = "Schedulable";
			}
			else if (Balanceable.class.isAssignableFrom(cls))
			{
				retval = "Balanceable";
			}
			else if (Serviceable.class.isAssignableFrom(cls))
			{
				retval = "Serviceable";
			}
			else if (Configurable.class.isAssignableFrom(cls))
			{
				retval = "Configurable";
			}
			else
			{
				throw new ManagementException (Msg.def.get (Msg.expInvalidSvcClassCN, svcClass));
			}
			
			return retval;
		}
		catch (ClassNotFoundException e)
		{
			throw new ManagementException (Msg.def.get(Msg.expMgmtSvcNotFoundCN, svcClass), e);
		}
	}
	/**
	 * handles a 'node-conf' element
	 * @param atts
	 * @throws ManagementException
	 */
	private void handleNodeConf(Attributes atts) throws ManagementException
	{
		if (currentApp == null)
		{
			return;
		}

		String ref = getAttributeValue(atts, "ref");
		if (ref == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNcRegAttrCN,
				"ref"));
		}
		
		// The ref must be the id of a node element that appears earlier in the file, since the
		// lookup happens while parsing.
		if (currentApp.getNodeById(ref) == null)
		{
			throw new ManagementException (Msg.def.get(Msg.expNodeInvCN,
				currentSrvc.getName(), ref));
		}

		String ncClass = getAttributeValue(atts, "class");
		if (ncClass == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNcRegAttrCN,
				"class"));
		}

		String ncDomName = getAttributeValue(atts, "domainName");
		if (ncDomName == null)
		{
			ncDomName = "EPI";
		}
		if (ncDomName.compareToIgnoreCase("Registry") == 0)
		{
			currentApp.setRegistryExists(true);
		}

		String ncVerbose = getAttributeValue(atts, "verbose");
		if (ncVerbose == null)
		{
			ncVerbose = "false";
		}

		currNodeConf = new GJNodeConf(ref, ncClass, ncDomName, ncVerbose);

		String ncType = getServiceType(ncClass);
		if (ncType.compareTo("Serviceable") == 0
		    || ncType.compareTo("Schedulable") == 0)
		{
			addFieldFromAtr(atts, "auto-start", "boolean", false, "true");
			if (ncType.compareTo("Schedulable") == 0)
			{
				addFieldFromAtr(atts, "delay", "long", false, "0");
				addFieldFromAtr(atts, "period", "long", false, "30000");
				addFieldFromAtr(atts, "iterations", "long", false, "0");
			}
		}
		else if (ncType.compareTo ("Balanceable") == 0)
		{
			addFieldFromAtr(atts, "auto-start", "boolean", false, "true");
		}
		
		// currNodeConf stays set until the node-conf end tag, so addFieldFromAtr and endField
		// route fields to it instead of to the service.
		currentSrvc.addNodeConf(currNodeConf);
	}

	/**
	 * adds a field built from the specified attribute of an element
	 * @param atts
	 * @param atrName
	 * @param atrType
	 * @param isArray
	 * @param atrDefault
	 */
	private void addFieldFromAtr(Attributes atts, String atrName,
	    String atrType, boolean isArray, String atrDefault)
	{
		if (currentApp == null)
		{
			return;
		}
		String fldValue = getAttributeValue(atts, atrName);

		if (fldValue == null || fldValue.equals(""))
		{
			fldValue = atrDefault;
		}

		GJFld tmpFld = new GJFld(atrName, atrType, isArray);
		tmpFld.addValue(fldValue);

		// At service start currNodeConf is null, so these fields go to the service; inside a
		// node-conf they go to the node conf.
		if (currNodeConf == null)
		{
			currentSrvc.addField(tmpFld);
		}
		else
		{
			currNodeConf.addField(tmpFld);
		}
	}

	/**
	 * handles the end of the field definition
	 */
	private void endField()
	{
		if (currentApp == null)
		{
			return;
		}
		// The field is converted to its value at the moment it is added, so every value element
		// must come before the closing additional-field tag.
		if (currNodeConf != null)
		{
			currNodeConf.addField(currFld);
		}
		else
		{
			if (currentSrvc != null)
			{
				currentSrvc.addField(currFld);
			}
		}
		currFld = null;
	}

	/**
	 * handles a 'additional-field' XML element
	 * @param atts
	 * @throws ManagementException
	 */
	private void handleFldElement(Attributes atts) throws ManagementException
	{
		String fldName = getAttributeValue(atts, "name");
		if (fldName == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expAdfReqAttrCN, "name"));
		}

		String fldType = getAttributeValue(atts, "type");
		if (fldType == null)
		{
			fldType = "String";
		}

		String fldIsArrayStr = getAttributeValue(atts, "isArray");
		if (fldIsArrayStr == null)
		{
			fldIsArrayStr = "false";
		}

		currFld = new GJFld(fldName, fldType, Boolean.valueOf(fldIsArrayStr)
		    .booleanValue());
	}

	/**
	 * handles a description XML element
	 * @param text
	 * @param prtTag
	 * @throws ManagementException
	 */
	private void handleDesElement(String text, String prtTag)
	    throws ManagementException
	{
		if (currentApp == null)
		{
			return;
		}
		int parentElemType = getElemType(prtTag);

		String fieldValue = text;
		// An empty description element arrives as an empty string and is stored as such.
		if (text == null)
		{
			fieldValue = Msg.def.get (Msg.noneSuppliedCN);
		}

		// A description whose parent is application, root or any unlisted element sets the
		// application description.
		switch (parentElemType)
		{
			case ElementType_App: 
			case ElementType_Root:
			{
				currentApp.addDescription(fieldValue);
			}
			break;
			case ElementType_Service:
			{
				if (isServiceEnabled)
				{
					if (currentSrvc == null)
					{
						throw new ManagementException(Msg.def.get(Msg.expNullSrvCN));
					}
	
					currentSrvc.addField("description", fieldValue);
				}
			}
			break;
			case ElementType_NodeConf:
			{
				if (isServiceEnabled)
				{
					if (currNodeConf == null)
					{
						throw new ManagementException (Msg.def.get(Msg.expNullSrvCN));
					}
	
					currNodeConf.addField("description", fieldValue);
				}
			}
			break;
			default:
			{
				// do nothing
			}
			break;
		}
	}

	/**
	 * handles a dependency XML element
	 * @param atts
	 * @throws ManagementException
	 */
	private void handleDepElement(Attributes atts) throws ManagementException
	{
		if (currentApp == null)
		{
			return;
		}
		if (currentSrvc == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNullSrvCN));
		}

		String isRemote = getAttributeValue(atts, "isRemote");
		if (isRemote != null)
		{
			// Only dependencies with isRemote "true", in any case, are recorded; others are
			// ignored.
			if (isRemote.toUpperCase().compareTo("TRUE") == 0)
			{
				String dep = getAttributeValue(atts, "service");
				currentSrvc.addDependency(dep);
			}
		}
	}

	/**
	 * handles the end of an application
	 */
	private void endApp()
	{
		if (currentApp == null)
		{
			return;
		}
		String desc = currentApp.getDescription();
		if (desc == null)
		{
			currentApp.addDescription(Msg.def.get (Msg.noneSuppliedCN));
		}
		// The first application to close becomes theApp, and later ones never replace it.
		if (theApp == null)
		{
			theApp = currentApp;
		}
	}

	/**
	 * sets the current application name
	 * @param name
	 * @throws ManagementException
	 */
	private void setAppName(String name, String appName)
	    throws ManagementException
	{
		if (appName == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNoAppNameCN,
				name));
		}

		// Only the first application is ever created. After that, currentApp keeps pointing at it,
		// so the services and nodes of any later application or root element are added to that
		// first application.
		if (theApp == null)
		{
			currentApp = new GJApp(appName);
		}
	}

	/**
	 * handles the opening of an XML application element
	 * @param name
	 * @param atts
	 * @throws ManagementException
	 */
	private void handleAppElement(String name, Attributes atts)
	    throws ManagementException
	{
		String appServer = getAttributeValue(atts, "appserver");
		if (appServer == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNoAppServerAttrCN));
		}
		
		// The appserver class is built through a public constructor taking a Map and is given an
		// empty immutable map. Any failure in loading, construction or registration ends the
		// parse.
		Map settings = Collections.EMPTY_MAP;
		try
		{
			Class appServerClass = Class.forName (appServer);
			Constructor constructor = appServerClass.getConstructor (new Class[] {Map.class});
			Object appServerObj = constructor.newInstance (new Object [] {settings});
			if (appServerObj instanceof Registerable) 
				((Registerable)appServerObj).register();
		}
		catch (Exception e)
		{
			throw new ManagementException(e.getMessage(), e);
		}
		setAppName(name, getAttributeValue(atts, "name"));
	}

	/**
	 * handles the opening of the root epi-mgmt element
	 * @param name
	 * @param atts
	 * @throws ManagementException
	 */
	private void handleRootElem(String name, Attributes atts)
	    throws ManagementException
	{
		String appName = getAttributeValue(atts, "name");

		String appServer = getAttributeValue(atts, "appserver");
		if (appServer == null)
		{
			throw new ManagementException(Msg.def.get(Msg.expNoAppServerAttrCN));
		}

		Map settings = Collections.EMPTY_MAP;
		try
		{
			Class appServerClass = Class.forName (appServer);
			Constructor constructor = appServerClass.getConstructor (new Class[] {Map.class});
			Object appServerObj = constructor.newInstance (new Object [] {settings});
			if (appServerObj instanceof Registerable) 
				((Registerable)appServerObj).register();
		}
		catch (Exception e)
		{
			throw new ManagementException(e.getMessage(), e);
		}
		
		// The root element may omit name, leaving the application to be created by a nested
		// application element.
		if (appName != null)
		{
			setAppName(name, appName);
		}
	}

	/**
	 * gets the value an attribute
	 * @param atts
	 * @param tag
	 * @return
	 */
	private String getAttributeValue(Attributes atts, String tag)
	{
		String rtn = null;
		int ndx = 0;
		// The first attribute whose local name matches wins; an absent attribute gives null.
		for (; ndx < atts.getLength() && rtn == null; ndx++)
		{
			String atr = atts.getLocalName(ndx);
			if (atr.equals(tag))
			{
				rtn = atts.getValue(ndx);
			}
		}
		return rtn;
	}

	/**
	 * maps a string to XML element type
	 * @param tag_name
	 * @return
	 */
	private int getElemType(String tag_name)
	{
		// A null tag is the parent of the outermost element. Every tag not listed below also maps
		// to Root, so an unlisted element is opened through handleRootElem, must carry appserver,
		// and its end tag runs endApp.
		if (tag_name == null)
		{
			return ElementType_Root;
		}
		if (tag_name.compareTo("epi-mgmt") == 0)
		{
			return ElementType_Root;
		}
		if (tag_name.compareTo("application") == 0)
		{
			return ElementType_App;
		}
		if (tag_name.compareTo("dependency") == 0)
		{
			return ElementType_Dependency;
		}
		if (tag_name.compareTo("description") == 0)
		{
			return ElementType_Description;
		}
		if (tag_name.compareTo("additional-field") == 0)
		{
			return ElementType_AddedField;
		}
		if (tag_name.compareTo("service") == 0)
		{
			return ElementType_Service;
		}
		if (tag_name.compareTo("value") == 0)
		{
			return ElementType_Value;
		}
		if (tag_name.compareTo("groupPort") == 0)
		{
			return ElementType_Group;
		}
		if (tag_name.compareTo("node") == 0)
		{
			return ElementType_Node;
		}
		if (tag_name.compareTo("node-conf") == 0)
		{
			return ElementType_NodeConf;
		}
		if (tag_name.compareTo("named-nodes") == 0)
		{
			return ElementType_NodeNames;
		}
		if (tag_name.compareTo("multicastHost") == 0)
		{
			return ElementType_Host;
		}

		return ElementType_Root;
	}

	/**
	 * application object
	 */
	private static class GJApp
	{
		/** default multicast host */
		private static final String DEFAULT_MULTICAST_HOST =
			"234.123.234.1";
		
		/** the app name */
		private String appName;

		/** the app description */
		private String description;

		/** the group port */
		private int groupPort = -1;

		/** the multicast host */
		private String multicastHost = DEFAULT_MULTICAST_HOST;

		/** the service map */
		private HashMap srvcMap = new HashMap();

		/** list of services */
		private ArrayList srvcNameList = new ArrayList();

		/** map of nodes */
		private HashMap nodeMap = new HashMap();
		
		/** map of nodes */
		private HashMap nodeNameMap = new HashMap();

		/** registry indicator */
		private boolean registryExists = false;
		
		/** a list of all the nodes */
		private List allNodes = new ArrayList();

		/**
		 * constructor 
		 * @param appName
		 */
		public GJApp(String appName)
		{
			this.appName = appName;
			// The application starts with the default description, which a description element
			// replaces.
			description = Msg.def.get (Msg.noneSuppliedCN);
		}

		/**
		 * adds a description to the application
		 * @param description
		 */
		public void addDescription(String description)
		{
			this.description = description;
		}

		/**
		 * adds a service to this application
		 * @param currentSrvc
		 */
		public void addService(GJSrvc currentSrvc)
		{
			// SvcNameKey does not override equals or hashCode, so srvcMap finds a service only
			// through this same key instance. Two services with one name are both kept, in
			// declaration order.
			SvcNameKey svcNameKey = new SvcNameKey(currentSrvc.getName());
			srvcNameList.add(svcNameKey);
			srvcMap.put(svcNameKey, currentSrvc);
		}

		/**
		 * adds a node
		 * @param node
		 */
		public void addNode(GJNode node)
		{
			// A later node with the same id or name replaces the earlier one in the lookup maps,
			// while allNodes keeps both.
			nodeMap.put(node.getId(), node);
			nodeNameMap.put (node.getName(), node);
			allNodes.add (node);
		}
		
		/**
		 * gets the list of all nodes
		 * @return
		 */
		public List getAllNodes ()
		{
			return allNodes;
		}
		
		/**
		 * gets a node by id
		 * @param id
		 * @return
		 */
		public GJNode getNodeById(String id)
		{
			GJNode node = (GJNode) nodeMap.get(id);
			if (node == null)
			{
				return null;
			}
			return node;
		}

		/**
		 * gets a node by name
		 * @param name
		 * @return
		 */
		public GJNode getNodeByName(String name)
		{
			GJNode node = (GJNode) nodeNameMap.get (name.toUpperCase ());
			if (node == null)
			{
				return null;
			}
			return node;
		}
		
		/**
		 * gets the application name
		 * @return
		 */
		public String getName()
		{
			return appName;
		}

		/**
		 * gets the application description
		 * @return
		 */
		public String getDescription()
		{
			return description;
		}

		/**
		 * gets the specified service
		 * @param svcNameKey
		 * @return
		 */
		public GJSrvc getService(SvcNameKey svcNameKey)
		{
			GJSrvc service = (GJSrvc) srvcMap.get(svcNameKey);
			if (service == null)
			{
				return null;
			}
			return service;
		}

		/**
		 * gets the service settings
		 * @param svcNameKey
		 * @param nodeName
		 * @return
		 * @throws ManagementException
		 */
		public HashMap getServiceSettingsForNode(SvcNameKey svcNameKey,
		    String nodeName) throws ManagementException
		{
			HashMap retVal = null;
			GJSrvc service = (GJSrvc) srvcMap.get(svcNameKey);
			if (service == null)
			{
				return null;
			}

			GJNode node = getNodeByName (nodeName);
					
			ArrayList nodeConfs = (ArrayList) service.getNodeConfigs();
			// Node confs are tried in declaration order, and the first one that applies to
			// nodeName wins.
			for (Iterator iterator = nodeConfs.iterator(); iterator.hasNext();)
			{
				GJNodeConf nodeConf = (GJNodeConf) iterator.next();
				HashMap nodeSettings = nodeConf.getInitialSettings();
				String confNodeName = (String) nodeSettings.get("ref");

				GJNode confNode = getNodeById (confNodeName);
				assert confNode != null: "no such node as '" + confNodeName + "'";
				String domName = (String) nodeSettings.get("domainName");
				// Every Registry node conf visited before a match, for whichever node, overwrites
				// the application's group port and multicast host. groupPort must be stored as an
				// Integer: a missing one throws, and any other type fails the cast.
				if ((registryExists && domName != null)
				    && (domName.compareTo("Registry") == 0))
				{
					try
					{
						Integer groupPortInt = (Integer) nodeSettings.get("groupPort");
						if (groupPortInt == null)
						{
							throw new ManagementException(Msg.def.get (Msg.expNullArgCN,
								"Registry.groupPort"));
						}
						int tmpGroupPort = groupPortInt.intValue ();
						addGroupPort(tmpGroupPort);
					} catch (NumberFormatException nfe) {}
					
					String hostName = (String) nodeSettings.get ("multicastHost");
					if (hostName != null)
					{
						hostName = hostName.trim ();
						if (hostName.length () > 0)
						{
							addMulticastHost (hostName);	
						}
					}
				}
				
				/* if the node name matches */
				if (confNode.matchesNodeName (nodeName))
				{
					/* check if the node is not GENERIC and does not want to exclude it */
					if (confNode.isGenericNode () == false || 
						(node == null || node.isExcludingGeneric () == false))
					{
						// A matching GENERIC conf is skipped only for a declared node that
						// excludes GENERIC. For an undeclared name, node is null and GENERIC confs
						// always apply.
						retVal = nodeSettings;
						break;					
					}
				}				
			}

			int nodeConfsSize = nodeConfs.size();
			// A service without node confs applies to every node with its own settings. A service
			// whose confs all miss returns null and is left out for this node.
			if (nodeConfsSize == 0)
			{
				retVal = service.getInitialSettings();
			}
			
			if (nodeConfsSize > 0 && retVal != null)
			{
				// Service-level fields are merged into the node conf's own map. A key present in
				// both takes the service's value, and the node conf keeps the merged entries
				// afterwards.
				retVal.putAll(service.getInitialSettings());
			}
			
			return retVal;
		}

		/**
		 * gets the settings for all the service related to a node
		 * @param nodeName
		 * @return
		 * @throws ManagementException
		 */
		public ArrayList getAllServiceSettings(String nodeName)
		    throws ManagementException
		{
			ArrayList srvcSettings = new ArrayList();
			
			/* create a list of all dependencies */
			ArrayList remoteDepList = new ArrayList();
			// The first pass gathers every remote dependency name across all services. The second
			// pass can then flag each service that another one depends on with hasRemoteDeps.
			for (int i = 0; i < srvcNameList.size(); i++)
			{
				SvcNameKey svcNameKey = (SvcNameKey) srvcNameList.get(i);
				ArrayList tempList = (ArrayList)getService(svcNameKey).getDependencies();
				if (!tempList.isEmpty())
					remoteDepList.addAll(tempList);
			}
			
			for (int i = 0; i < srvcNameList.size(); i++)
			{
				SvcNameKey svcNameKey = (SvcNameKey) srvcNameList.get(i);
				HashMap settings = getServiceSettingsForNode(svcNameKey,
				    nodeName);
				if (settings != null)
				{
					/* Add the service dependencies to the settings */
					ArrayList depList = (ArrayList)getService(svcNameKey).getDependencies();
					if (!depList.isEmpty())
					{
						// The map here is the service's or node conf's own map, so these keys stay
						// in it for later calls.
						settings.put("remoteDeps", depList);			
					}
					
					if (remoteDepList.contains(svcNameKey.getServiceName()))
					{
						settings.put("hasRemoteDeps", Boolean.TRUE);				
					}
					srvcSettings.add(settings);
				}
			}
			return srvcSettings;
		}

		/**
		 * adds the group port of this application
		 * @param groupPort
		 */
		public void addGroupPort(int groupPort)
		{
			this.groupPort = groupPort;
		}

		/**
		 * add the multicast host of this application
		 * @param host
		 */
		public void addMulticastHost(String host)
		{
			this.multicastHost = host;
		}
		
		/**
		 * gets the group port of this application
		 * @return
		 */
		public int getGroupPort()
		{
			// Stays -1 unless a groupPort element or a Registry node conf set it.
			return this.groupPort;
		}

		/**
		 * gets the multicast host of this application
		 * @return
		 */
		public String getMulticastHost()
		{
			return this.multicastHost;
		}
		
		/**
		 * set the registry exists key
		 * @param registryExists
		 */
		public void setRegistryExists(boolean registryExists)
		{
			this.registryExists = registryExists;
		}
	}

	/**
	 * field definition object 
	 */
	private static class GJFld
	{
		/** field name */
		private String fldName;

		/** field array type */
		private boolean fldIsArray;

		/** list of field types */
		private ArrayList fldTypes = new ArrayList();

		/** list of field values */
		private ArrayList fldValues = new ArrayList();

		/**
		 * constructor 
		 * @param fldName
		 * @param fldType
		 * @param fldIsArrayStr
		 */
		public GJFld(String fldName, String fldType, boolean fldIsArrayStr)
		{
			this.fldName = fldName;
			processType(fldType);
			fldIsArray = fldIsArrayStr;
		}

		/**
		 * processes the type associated with this field
		 * @param fldType
		 */
		private void processType(String fldType)
		{
			// A comma-separated type list makes a composite field. "String, BigInteger" gives the
			// types String and BigInteger, and each value is split into that many parts.
			StringTokenizer st = new StringTokenizer(fldType, ",");
			while (st.hasMoreTokens())
			{
				fldTypes.add(st.nextToken().trim());
			}
		}

		/**
		 * gets the name of this field
		 * @return
		 */
		public String getName()
		{
			return fldName;
		}

		/**
		 * addes a value to the list of values 
		 * @param fldValue
		 */
		public void addValue(String fldValue)
		{
			fldValues.add(fldValue);
		}

		/**
		 * gets the value(s) associated with this field
		 * @return
		 */
		public Object getValue()
		{
			Object valueObject = null;
			int length = fldValues.size();
			if (length > 0)
			{
				Object[] valuesArray = new Object[length];

				// A non-array field uses only its first value; the rest are kept but never
				// converted.
				if (fldIsArray == false && length > 1)
					length = 1;

				for (int i = 0; i < length; i++)
				{
					/*
					 * each value may be composed of multiple elements 
					 * e.g. value="hello there,50" for type="String, BigInteger"
					 * each of the elements will be read into the tmpRowObjects array
					 */
					int complexSize = fldTypes.size();
					Serializable[] tmpRowObjects = new Serializable[complexSize];

					String fldValueStr = (String) fldValues.get(i);

					ArrayList tmpSingleValues = processValue(fldValueStr);

					// Parts beyond the number of types are ignored, and missing parts were padded
					// with null by processValue.
					for (int j = 0; j < complexSize; j++)
					{
						String singletype = (String) fldTypes.get(j);
						String singleValue = (String)tmpSingleValues.get (j);
												
						if (singleValue != null)
						{
							singleValue = singleValue.trim ();							
						}
						tmpRowObjects[j] = XmlHelper.getSingleObjectValue(
						    singletype, singleValue);
					}

					// A single type yields the converted object itself; several types yield one
					// SerializableComplexObj per value.
					if (complexSize > 1)
					{
						valuesArray[i] = new SerializableComplexObj(
						    tmpRowObjects);
					}
					else
					{
						valuesArray[i] = tmpRowObjects[0];
					}
				}

				if (fldIsArray)
					valueObject = valuesArray;
				else
					valueObject = valuesArray[0];
			}
			return valueObject;
		}
			
		/**
		 * returns a value with escaped values un-escaped
		 */
		private String fixEscapedValue (String val)
		{
			if (val != null)
			{
				int bsc;
				bsc = 0;
				while ((bsc = val.indexOf("\\", bsc)) >= 0)
				{
					// Only a backslash before a comma or another backslash is removed; other
					// backslashes are kept. "a\,b" becomes "a,b", and two backslashes become one.
					if (bsc + 1 < val.length() &&
						(val.charAt (bsc+1) == ',' ||
						val.charAt (bsc+1) == '\\'))
					{
						val = val.substring(0, bsc) + val.substring (bsc+1);
					}
					bsc++;
				}
			}
			
			return val;
		}
		
		/**
		 * process a value of a field
		 * @param fldValueStr
		 * @return
		 */
		private ArrayList processValue(String fldValueStr)
		{
			ArrayList retVal = new ArrayList();

			if (fldValueStr == null)
			{
				/* there's only a single null value -- which is invalid */
				retVal.add(null);
			}
			else
			{
				StringBuffer sbValue = new StringBuffer(fldValueStr);
				int tokenStart = 0;
				int bufLen = sbValue.length();
				char peekc;				
				for (int i = 0; i < bufLen; i++)
				{
					peekc = sbValue.charAt(i);
					switch (peekc)
					{
						case ('\\') :
						{
							// A backslash makes the next character literal, so an escaped comma
							// does not end a part.
							i++;						
						}
						break;							
						case (',') :
						{
							String token = null;
							// An empty part between two commas becomes null, not an empty string.
							// "a,,b" gives "a", null, "b", and a trailing comma adds a final null.
							if ((i - tokenStart)
							    > 0)
							{
								token = sbValue.substring(tokenStart, i);
							}
							retVal.add(fixEscapedValue (token));
							tokenStart = i + 1;
						}
						break;
					}
				}
				String token = null;
				if (tokenStart < bufLen)
				{
					token = sbValue.substring(tokenStart);
				}				
				retVal.add(fixEscapedValue (token));
				// Fewer parts than types is logged as a warning and padded with null, so every
				// type index has an entry.
				if (retVal.size() < fldTypes.size())
				{
					if (log.canLogWarning()) {
						log.warning (Msg.def.get(Msg.errFieldValueMismatchCN, fldName, fldTypes.toString()));
					}
					int moreVals = fldTypes.size() - retVal.size();
					for (int i = 0; i < moreVals; i++)
					{
						retVal.add(null);
					}
				}
			}
			return retVal;
		}
	}

	/**
	 * service object
	 */
	private static class GJSrvc
	{
		/** list of dependencies */
		private ArrayList depList = new ArrayList();
		
		/** node confs that belong to this service */ 
		private ArrayList nodeConfList = new ArrayList();
		
		/** service configuration fields */
		private HashMap configFields = new HashMap();

		/**
		 * constructor 
		 * @param svcName
		 * @param svcClass
		 * @param svcDomName
		 * @param svcVerbose
		 */
		public GJSrvc(String svcName, String svcClass, String svcDomName,
		    String svcVerbose)
		{
			addField("name", svcName);
			addField("class", svcClass);
			addField("domainName", svcDomName);
			addField("verbose", svcVerbose);

			// This second verbose entry replaces the raw string with the value converted as a
			// boolean field.
			GJFld verboseFld = new GJFld("verbose", "boolean", false);
			verboseFld.addValue(svcVerbose);
			addField(verboseFld);
		}

		/**
		 * constructor 
		 * @param svcName
		 */
		public GJSrvc(String svcName)
		{
			addField("name", svcName);
		}

		/**
		 * gets the service name
		 * @return
		 */
		public String getName()
		{
			// The name lives in the field map, so an additional field named "name" replaces it.
			return (String) configFields.get("name");
		}

		/**
		 * gets the service domain name
		 * @return
		 */
		public String getDomName()
		{
			return (String) configFields.get("domainName");
		}

		/**
		 * gets the service description
		 * @return
		 */
		public String getDescription()
		{
			return (String) configFields.get("description");
		}

		/**
		 * gets the service initial settings
		 * @return
		 */
		public HashMap getInitialSettings()
		{
			// The live field map is returned, so changes by callers change the service.
			return configFields;
		}

		/**
		 * get all dependencies for this service
		 * @return
		 */
		public Collection getDependencies()
		{
			return depList;
		}

		/**
		 * adds s dependency for this service
		 * @param dependency
		 */
		public void addDependency(String dependency)
		{
			depList.add(dependency);
		}

		/**
		 * adds a node conf to the list of all node confs that belong to
		 * this service
		 * @param conf
		 */
		public void addNodeConf(GJNodeConf conf)
		{
			nodeConfList.add(conf);
		}

		/**
		 * gets the node confs related to this service 
		 * @return
		 */
		public Collection getNodeConfigs()
		{
			return nodeConfList;
		}

		/**
		 * adds a field (parameter) to the service, via name and value
		 * @param fieldName
		 * @param fieldValue
		 */
		public void addField(String fieldName, Object fieldValue)
		{
			configFields.put(fieldName, fieldValue);
		}

		/**
		 * adds a field (parameter) to the service, via a GJFld
		 * @param field
		 */
		public void addField(GJFld field)
		{
			addField(field.getName(), field.getValue());
		}
	}

	/**
	 * node object
	 */
	private static class GJNode
	{
		/** name of the generic node */
		private static final String GENERIC = "GENERIC";

		/** the name of the node */
		private String m_Name;
		
		/** the id of node */
		private String m_Id;
		
		/** if set, this node excludes the GENERIC node's settings */ 
		private String m_Exclude;
		
		/** node name with matcher */
		private StringMatcher m_IncludeMatcher;

		/** node name with exclude matcher */
		private StringMatcher m_ExcludeMatcher;
		
		/**
		 * constructor 
		 * @param nodeName
		 * @param nodeId
		 * @param nodeExclude - GENERIC to exclude the GENERIC node, or null
		 * @param incRegexpStr - optional include regexp
		 * @param excRegexpStr - optional exclude regexp
		 * @throws ManagementException
		 */
		public GJNode (String nodeName, String nodeId, String nodeExclude, String incRegexpStr, String excRegexpStr)
			throws ManagementException
		{			
			String currentReStr = null;
			
			StringMatcherFactory smFactory = StringMatcherFactory.getFactory();
			
			/* is this an include all? */
			if (nodeName.equalsIgnoreCase ("Generic") && incRegexpStr == null)
			{
				// A node named Generic, in any case, with no include pattern matches every name.
				m_IncludeMatcher = smFactory.getMatcherForEverything();				
			}
			
			/* no include regexp: match the node name literally */
			if (incRegexpStr == null && m_IncludeMatcher == null)
			{
				try
				{
					// Without an include pattern the node name itself is matched literally.
					m_IncludeMatcher = smFactory.getMatcherForLiteral(nodeName);				
				}
				catch (Exception e)
				{
					String msg = Msg.def.get(Msg.expBadRegexpCN, nodeName, nodeName);
					throw new ManagementException (msg, e);
				}	
			}
			
			if (excRegexpStr == null)
			{
				// Without an exclude pattern nothing is excluded.
				m_ExcludeMatcher = smFactory.getMatcherForNothing();				
			}
			
			m_Name = nodeName;
			m_Id = nodeId;
			m_Exclude = nodeExclude;
			try
			{
				if (m_IncludeMatcher == null) 
				{
					// currentReStr records which pattern is being compiled, so the error names the
					// one that failed.
					currentReStr = incRegexpStr;
					m_IncludeMatcher = smFactory.getMatcherForPattern(incRegexpStr);
				}	
				
				if (m_ExcludeMatcher == null)
				{
					currentReStr = excRegexpStr;
					m_ExcludeMatcher = smFactory.getMatcherForPattern(excRegexpStr);
				}	
			}	
			catch (Exception e)
			{
				String msg = Msg.def.get(Msg.expBadRegexpCN, nodeName, currentReStr);
				throw new ManagementException (msg, e);
			}		
		}
		
		/**
		 * gets the name of thie node
		 * @return
		 */
		public String getName ()
		{
			return m_Name;
		}
		
		/**
		 * gets the id of this node
		 * @return
		 */
		public String getId ()
		{
			return m_Id;
		}
		
		/**
		 * indicates if this is the generic node
		 * @return
		 */
		public boolean isGenericNode ()
		{
			return m_Name.equalsIgnoreCase (GENERIC);
		}
		
		/**
		 * indicates if this node excludes the GENERIC node
		 * @return
		 */
		public boolean isExcludingGeneric ()
		{
			return m_Exclude != null;
		}

		public boolean equals (Object obj)
		{
			boolean rc = false;
			if (obj instanceof GJNode)
			{
				GJNode tmp = (GJNode)obj;
				String getIdStr = getId ();
				String tmpIdStr = tmp.getId ();
				String getNameStr = getName ();
				String tmpNameStr = tmp.getName ();
				rc = ((getNameStr == null && tmpNameStr == null) ||
				    (getNameStr != null && getNameStr.equals (tmpNameStr)))
				    && ((getIdStr == null && tmpIdStr == null) || (getIdStr != null && getIdStr.equals (tmpIdStr)));
			}
			return rc;
		}
		
		public int hashCode ()
		{
			// Hashing by name alone stays consistent with equals, which requires both equal names
			// and equal ids.
			return m_Name.hashCode ();
		}
		
		/**
		 * checks if the otherName matches this node
		 * @param otherName
		 * @return
		 */
		public boolean matchesNodeName (String otherName)
		{
			// A name matches when the include matcher accepts it and the exclude matcher does not.
			boolean retval = m_IncludeMatcher.matches(otherName);
			if (retval)
			{
				retval = !m_ExcludeMatcher.matches(otherName);
			}
			return retval;
		}
	}
	
	/**
	 * node conf object
	 */
	private static class GJNodeConf
	{
		/** node configuration fields */
		private HashMap configFields = new HashMap();

		/**
		 * constructor 
		 * @param ncRef
		 * @param ncClass
		 * @param ncDomName
		 * @param ncVerbose
		 */
		public GJNodeConf(String ncRef, String ncClass, String ncDomName,
		    String ncVerbose)
		{
			addField("ref", ncRef);
			addField("class", ncClass);
			addField("domainName", ncDomName);
			addField("verbose", ncVerbose);

			GJFld verboseFld = new GJFld("verbose", "boolean", false);
			verboseFld.addValue(ncVerbose);
			addField(verboseFld);
		}

		/**
		 * gets the initial settings
		 * @return
		 */
		public HashMap getInitialSettings()
		{
			return configFields;
		}
	
		/**
		 * adds a field (parameter) to the node conf, via name and value
		 * @param fieldName
		 * @param fieldValue
		 */
		public void addField(String fieldName, Object fieldValue)
		{
			configFields.put(fieldName, fieldValue);
		}

		/**
		 * adds a field (parameter) to the node conf, via a GJFld
		 * @param field
		 */
		public void addField(GJFld field)
		{
			addField(field.getName(), field.getValue());
		}
	
	}
	
	/**
	 * service name key class
	 */
	private static class SvcNameKey implements Comparable
	{
		/** static integer for this context */
		private static int counter = 0;
		
		/** name of service */
		private String serviceName;
		
		/** key used to compare */
		private int key = counter++; 

		/**
		 * constructor 
		 * @param serviceName
		 */
		public SvcNameKey (String serviceName)
		{
			this.serviceName = serviceName;
		}
		
		/**
		 * gets the name of the service
		 * @return
		 */
		public String getServiceName ()
		{
			return serviceName;
		}
		
		/* 
		 * (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(Object o)
		{			
			// Keys are ordered by service name, then by creation order for equal names. The
			// counter is static, so creation order holds across all readers.
			SvcNameKey compareObj =	(SvcNameKey)o;
			
			if (compareObj.serviceName.compareTo (serviceName) == 0)
			{
				if (key < compareObj.key)
					return -1;
				if (key > compareObj.key)
					return 1;
				return 0;	
			}
			
			return serviceName.compareTo(compareObj.serviceName);
		}
	}
}
