package mellano.epi.xml;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TypedList;
import mellano.epi.xml.internal.GrammarElement;
import mellano.epi.xml.internal.GrammarType;
import mellano.epi.xml.internal.OutputSource;
import mellano.epi.xml.internal.XmlLayout;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * The main class for translating an <code> XmlData </code> class into a
 * unicode string, by using an <code> XmlConfig </code> instance to control the
 * output. The class includes methods for
 * operating on classes that do and do not incorporate explicit
 * configuration. This includes the use of the <code> XmlVariant </code>
 * class that allows for limited externalized runtime control, such as
 * namespaces and comments.
 * 
 * <br>
 * The Generator has useful switches:
 * JustXmlData - for generating output without any namespace attributes or
 * comments (both inline and global).
 * JustElements - for generating output without the xml prolog. JustXmlData
 * switch is implied.
 * Both switchs are controlled via setter\getter methods.
 * 
 */
public class Generator
{
    /**
     * Empty string.
     */
    static public final String emptyStringCN = "";
    /**
     *  Formatting space char
     */
    static public final char spaceCharCN = ' ';
    /**
     * Quotes.
     */
    static public final char quotesCharCN = '"';

    
    private final XmlConfig genConfig;
   
    private boolean justElements = false;

	/**
	 * Construct
	 */
	public Generator()
	{
		// Each Generator owns its own config; all switch setters and getters go through it.
		genConfig = new XmlConfig();
	}

    /**
     * The method sets the value of the
     * <code>JustXmlData</code> property.
     * This property specifies to include or
     * not XML infomation like namespace and comments.
     * 
     * @param val - True if need to write XML data without tags like namespace and comments.
     */
    public void setJustXmlData(boolean val)
    {
    	genConfig.setJustXmlData(val);
    }

    /**
     * The method gets the value of the
     * <code>JustXmlData</code> property.
     * 
     * @return boolean
     */
    public boolean getJustXmlData()
    {
        return genConfig.getJustXmlData();
    }

    /**
     * The method sets the value of the
     * <code>EmptyStringPolicy</code> property.
     * This policy specifies whether to generate empty String
     * data as empty string or just skip the whole data item.
     * 
     * @param val - True if need to write empty string data for empty string values.
     */
    public void setEmptyStringPolicy(boolean val)
    {
    	genConfig.setEmptyStringPolicy(val);
    }
 
    /**
     * The method sets the value of the
     * <code>EmptyStringPolicy</code> property.
     *
     * @param val - True set policy for generating empty string data.
     */
    public void setEmptyStringPolicy(Boolean val)
    {
    	// The Boolean form accepts null, which is why the getter can return null as a third state.
    	genConfig.setEmptyStringPolicy(val);
    }

    /**
     * Retrieves the <code>EmptyStringPolicy</code> property.
     * 
     * @return the current value of the empty string policy
     *         Possible values are:
     *         <code>null</code>
     *         <code>true</code>
     *         <code>false</code>
     */
    public Boolean getEmptyStringPolicy()
    {
        return genConfig.getEmptyStringPolicy();
    }

    /**
     * The method sets the value of the
     * <code>JustElements</code> property.
     * This property specifies to include the <code>xml prolog</code>.
     * Note: <code>JustXmlData</code> is keep in intial value.
     * 
     * @param val - True for not using <code>xml prolog</code> in generation.
     */
    public void setJustElements(boolean val)
    {
    	genConfig.setJustElements(val);
    }

    /**
     * The method gets the value of the
     * <code>JustElements</code> property.
     * 
     * @return boolean
     */
    public boolean getJustElements()
    {
        return genConfig.getJustElements();
    }

	protected void writeXml(XmlVariant obj, OutputSource stream, int tabs) throws IllegalValueException
	{
		String elemName = obj.getXmlTagName();

		// Print DOCTYPE if one has been associated with this element.
		// The DOCTYPE is not checked for validity.
		DTDDeclaration dtdDecl = obj.getDTDDeclaration();
		// Like the prolog, the DOCTYPE of a variant is dropped when JustElements is set.
		if ( dtdDecl != null && ! getJustElements() )
		{
			stream.println(dtdDecl.toXml());
		}

		// The start tag stays open so the namespace and extra attributes below land inside it;
		// endAndPrintComments closes it afterwards.
		XmlLayout.start(stream, tabs, elemName, true);

		// Print nameSpace attributes
		TypedList list = obj.getNamespaceAttributes();
		// Namespace attributes, unless JustXmlData is set, are written before the extra attributes.
		int sz = list.size();
		if ( sz > 0 && !getJustXmlData() )
		{
			for ( int i = 0 ; i < sz ; ++i )
			{
				XmlAttribute attribute = (XmlAttribute)list.get(i);
				XmlLayout.filterEncodeAndAddAttribute(stream, attribute.getName(), attribute.getValue(), null);
			}
		}

		// Print extra Attributes
		list = obj.getExtraAttributes();
		sz = list.size();
		if ( sz> 0 )
		{
			for ( int i= 0 ; i<sz ; ++i )
			{
				XmlAttribute attribute = (XmlAttribute)list.get(i);
				XmlLayout.filterEncodeAndAddAttribute(stream, attribute.getName(), attribute.getValue(), null);
			}
		}

		// Extra Elements
		list = obj.getExtraElements();
		sz = list.size();

		String baseData = obj.getBaseData();
		// An empty base string counts as no text, so an element with no nested items and "" as
		// base data is written in its short, self-closing form.
		if ( baseData != null && baseData.length()==0 )
		{
			baseData = null;
		}

		// With no nested items and no text, the element closes itself here, comments included
		// unless JustXmlData is set, and no end tag follows.
		if ( sz < 1 && baseData==null )
		{
			XmlLayout.endAndPrintComments(stream, true, tabs, elemName, getJustXmlData() ? null : obj.getXmlComment());
			return;
		}
		// need to close this tag in order to put nested elements between this open and close
		XmlLayout.endAndPrintComments(stream, false, tabs, elemName, getJustXmlData() ? null : obj.getXmlComment());

		for ( int i = 0 ; i < sz ; ++i )
		{
			Object elem = list.get(i);
			if ( elem instanceof XmlVariant )
			{
				XmlVariant variant = (XmlVariant)elem;
				// Nested variants are indented two more tabs than their parent.
				writeXml(variant, stream, tabs + 2);
			}
			else if ( elem instanceof XmlData )
			{
				XmlData xmlData = (XmlData)elem;
				// Get Grammar associated with obj
				Grammar grammar = xmlData.getGrammar();
				
				// Entries whose grammar is null, and entries that are neither XmlVariant nor
				// XmlData, produce no output.
				if (grammar != null) 
				{				
					GrammarElement item;
					item = grammar.findElementByClass(xmlData.getClass());
					// A grammar with no root gets this element's class as its root, and that root
					// stays on the shared grammar for later calls.
					if ( grammar.getRoot() == null )
					{
						grammar.setRoot(item);
					}
					item.marshal(stream, xmlData, grammar, tabs, false, genConfig);
				}
			}
		}			

		// Base text is written after any nested items, and the end tag gets no indentation so it
		// follows the text directly.
		if ( baseData!=null )
		{
			stream.print(XmlLayout.filter(baseData));
			XmlLayout.end(stream, 0, elemName, false);
		}
		else
		{
			XmlLayout.end(stream, tabs, elemName, true);
		}
	}
	
	protected void writeXml(Object obj, Grammar type, OutputSource stream) throws IllegalValueException
	{
		if ( type == null )
		{
			// JustElements drops both the prolog and the element's DTD declaration.
			if ( ! getJustElements() )
			{
				stream.print(Msg.def.get(Msg.msgXmlLineCN));
				stream.println("?>");
				if ( obj instanceof XmlElement )
				{
					XmlElement XmlEl = (XmlElement)obj;

					DTDDeclaration dtdDecl = XmlEl.getDTDDeclaration();

					if ( dtdDecl != null )
					{
						stream.println(dtdDecl.toXml());
					}
				}
			}
			// Without a grammar only an XmlVariant gets a body; other objects get at most the
			// prolog.
			if ( obj instanceof XmlVariant )
			{
				XmlVariant XmlEl = (XmlVariant)obj;
				
				writeXml(XmlEl, stream, 0);
			}
		}
		else
		{   // the grammar is where the data is for this type of operation
			
			GrammarElement elem;
			elem = type.getRoot();
			// The root is checked before anything is printed, so a missing root throws without
			// leaving a partial prolog on the stream.
			if ( type.getRoot() == null )
			{
				throw new IllegalValueException(Msg.def.get(Msg.expXmlRootCN, type.getName()));
			}			
			if ( ! getJustElements() )
			{
				stream.print(Msg.def.get(Msg.msgXmlLineCN));
				if ( type.getEncoding() != null )
				{
					stream.print(Msg.def.get(Msg.msgXmlLineEncCN)); 
					stream.print(type.getEncoding());
					stream.print(quotesCharCN);
				}
				stream.println("?>");
				if ( obj instanceof XmlElement )
				{
					XmlElement XmlEl = (XmlElement)obj;

					DTDDeclaration dtdDecl = XmlEl.getDTDDeclaration();

					if ( dtdDecl != null )
					{
						stream.println(dtdDecl.toXml());
					}
				}
			}

			// Stylesheet references come after the prolog and DTD declaration but before the root,
			// and only when neither switch is set.
			if (  type.getXslRef().size() > 0 && !getJustXmlData() && !getJustElements() )
			{
				Iterator it = type.getXslRef().iterator();
				while ( it.hasNext() )
				{
					XslRef ref = (XslRef)it.next();
					ref.write(stream);
				}
			}

			// Schema grammars marshal straight away; other grammars first get a DOCTYPE naming the
			// root tag and the grammar location.
			if ( GrammarType.SchemaCN == type.getType() )
			{
				elem.marshal(stream, obj, type, 0, true, genConfig);
			}
			else
			{
				if ( !getJustXmlData() && ! getJustElements() )
				{
					stream.print("<!DOCTYPE ");
					stream.print(type.getRoot().getTagName());
					stream.print(" SYSTEM \"");
					stream.print(type.getLocation());
					stream.println("\">");
				}
				
				elem.marshal(stream, obj, type, 0, true, genConfig);
			}
		}
	}

	protected void generate(XmlData obj, OutputSource stream) throws IllegalValueException
	{
		// Variants carry their own layout, so no grammar is looked up for them.
		if ( obj != null && obj instanceof XmlVariant )
		{
			XmlVariant variant = (XmlVariant)obj;
			writeXml(variant, stream, 0);
		}
		else
			if ( obj != null )
		{
			//  get Grammar associated with obj
			Grammar grammar = obj.getGrammar();
			
			// The root is chosen from the object's class only when absent, so the first class
			// generated fixes it for every later call using this grammar.
			if ( grammar != null && grammar.getRoot() == null )
			{
				grammar.setRoot(grammar.findElementByClass(obj.getClass()));
			}
			writeXml(obj, grammar, stream);
		}
		// A trailing newline is written even when obj is null.
		XmlLayout.newLine(stream);

	}

	protected void generate(Object obj, Grammar type, OutputSource stream) throws IllegalValueException
	{
		if ( obj != null )
		{			
			if ( type.getRoot() == null )
			{
				// Same lazy root choice as for XmlData: an existing root is kept even if obj is of
				// another class.
				type.setRoot(type.findElementByClass(obj.getClass()));
			}
			writeXml(obj, type, stream);
		}
		XmlLayout.newLine(stream);
	}

	public void generate(XmlData obj, PrintStream stream) throws IllegalValueException
	{
		// Check arguments
		if ( stream == null )
		    throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "stream"));
		if ( obj == null )
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "obj"));
		// Arguments are checked before wrapping, with a null stream reported ahead of a null obj.
		generate(obj, new OutputSource(stream));
	}

 	/**
	 * Converts an object to the XML text representation.
	 * <code> XmlData</code> is written through its own Grammar,
	 * any other object is written with a <code> DatXmlWriter </code>.
	 */
	public void generate(Object obj, PrintStream stream) throws IllegalValueException, EpiIllegalArgumentException
	{
		// Check arguments
		if ( stream == null )
		    throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "stream"));
		if ( obj == null )
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "obj"));

		if ( obj instanceof  XmlData )
		{
			 generate((XmlData)obj, stream);
		}
		else
		{
			// DatXmlWriter gets no genConfig, so JustXmlData, JustElements and the empty string
			// policy do not apply to this path.
			DatXmlWriter xmlOut = new DatXmlWriter(stream);
			xmlOut.write(obj);
			xmlOut.end();
		}
	}

 	/**
	 * Converts an object to the XML text representation
	 * based on the supplied Grammar specifying the DTD or schema
	 * definition (both class and grammars must match).
	 */
	public void generate(Object obj, Grammar type, PrintStream stream) throws IllegalValueException
	{
		// Check arguments
		if ( stream == null )
		    throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "stream"));
		if ( obj == null )
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "obj"));
		if ( type == null )
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "type"));
		generate(obj, type, new OutputSource(stream));
	}

 	/**
	 * Converts <code> XmlData</code> to the XML text representation.
	 */

	public void generate(XmlData obj, PrintWriter stream)  throws IllegalValueException, EpiIllegalArgumentException
	{
		// Check arguments
		if ( stream == null )
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "stream"));
		if ( obj == null )
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "obj"));

		generate(obj, new OutputSource(stream));
	}

 	/**
	 * Converts an object to the XML text representation.
	 * <code> XmlData</code> is written through its own Grammar,
	 * any other object is written with a <code> DatXmlWriter </code>.
	 */

	public void generate(Object obj, PrintWriter stream)  throws IllegalValueException, EpiIllegalArgumentException
	{
		// Check arguments
		if ( stream == null )
		    throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "stream"));
		if ( obj == null )
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "obj"));

		if ( obj instanceof  XmlData )
		{
			generate((XmlData)obj, stream);
		}
		else
		{
			DatXmlWriter xmlOut = new DatXmlWriter(stream);
			xmlOut.write(obj);
			xmlOut.end();
		}
	}

 	/**
	 * Converts an object to the XML text representation
	 * based on the supplied Grammar specifying the DTD or schema
	 * definition (both class and grammars must match).
	 */
	public void generate(Object obj, Grammar type, PrintWriter stream) throws IllegalValueException
	{
		// Check arguments
		if ( stream == null )
		    throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "stream"));
		if ( obj == null )
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "obj"));
		if ( type == null )
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "type"));
		generate(obj, type, new OutputSource(stream));
	}
}
