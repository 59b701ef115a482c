/*
 * Node holds one XML element's data: four attributes (Name, IncludeRegExp, ExcludeRegExp,
 * IsGeneric) and two text elements (Description, Comment). During parsing, putAttribute and
 * putElement match the incoming name and call the matching setter, and each setter raises the
 * inherited modifyAttributes or modifyElements flag. updateAttributes and updateElements go the
 * other way, building name-to-NameValuePair maps from the current values and leaving out those
 * that XmlString or XmlBoolean report as null. hasData asks the inherited getElements and
 * getAttributes whether either map has an entry.
 */
package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;
import mellano.epi.xml.internal.datatypes.XmlBoolean;
import mellano.epi.xml.internal.datatypes.XmlString;

import java.util.Map;

public class Node extends XmlElementCls {

	static final long serialVersionUID = 5095877277471808527L;

	//**************************************************************************
	//		
	//			Constructors
	//
	//**************************************************************************


	public Node() {
		// The counts 4 and 2 match the four attribute names and two element names handled below.
		super(4, 2);
	}

	protected Node(int atrsNum, int elmsNum) {
		// Adds this class's 4 attributes and 2 elements to a subclass's counts, so a subclass
		// declaring 1 and 1 passes 5 and 3 up.
		super(atrsNum + 4, elmsNum + 2);
	}

	public Grammar getGrammar() throws IllegalValueException {
		return EpiApplication_1_0Grammar.create();
	}

	//**************************************************************************
	//		
	//				Attributes
	//
	//**************************************************************************

	/**
	 * The map for all available attributes
	 */
	protected Map updateAttributes() throws IllegalValueException {

		// Starts from the superclass map, so inherited entries are kept.
		Map attList = super.updateAttributes();

		// Name is always put, even when null.
		attList.put(NameCN, new NameValuePair(NameCN, getName()));
		if (!XmlString.isNull(getIncludeRegExp())) {
			// The regular expressions are put as the raw strings, with no XmlString.toObject
			// conversion, unlike the text elements.
			attList.put(IncludeRegExpCN, new NameValuePair(IncludeRegExpCN, getIncludeRegExp()));
		}
		if (!XmlString.isNull(getExcludeRegExp())) {
			attList.put(ExcludeRegExpCN, new NameValuePair(ExcludeRegExpCN, getExcludeRegExp()));
		}
		if (!XmlBoolean.isNull(getIsGeneric())) {
			// IsGeneric is left out when XmlBoolean.isNull says so for its value.
			attList.put(IsGenericCN, new NameValuePair(IsGenericCN, XmlBoolean.toObject(getIsGeneric())));
		}

		return attList;
	}

	/**
	 * Dynamic assignment of attributes, mostly used in the parsing 
	 * @param name:- attribute name
	 * @param value:- new value of the attribute
	 * @return true - if the match was found, false otherwise
	 */
	public boolean putAttribute(String name, Object value) throws IllegalValueException {

		// Matching uses equals and is case-sensitive; a null name or a null value throws
		// NullPointerException.
		if (name.equals(NameCN)) {
			setName(value.toString());
			return true;
		}
		if (name.equals(IncludeRegExpCN)) {
			// The expression text is stored as given; nothing here compiles or checks it.
			setIncludeRegExp(value.toString());
			return true;
		}
		if (name.equals(ExcludeRegExpCN)) {
			setExcludeRegExp(value.toString());
			return true;
		}
		if (name.equals(IsGenericCN)) {
			// Attribute text is turned into a boolean by XmlBoolean.toBoolean.
			setIsGeneric(XmlBoolean.toBoolean(value.toString()));
			return true;
		}

		// An unknown name stores nothing and reports false.
		return false;
	}

	//**************************************************************************
	//		
	//				Elements
	//
	//**************************************************************************

	/**
	 * The map for all available elements
	 */
	protected Map updateElements() throws IllegalValueException {

		Map elmMap = super.updateElements();

		// Each text element is written only when XmlString.isNull is false for it.
		if (!XmlString.isNull(getDescription())) {
			elmMap.put("Description", new NameValuePair("Description", XmlString.toObject(getDescription())));
		}
		if (!XmlString.isNull(getComment())) {
			elmMap.put("Comment", new NameValuePair("Comment", XmlString.toObject(getComment())));
		}

		return elmMap;
	}

	/**
	 * Dynamic assignment of elements, mostly used in the parsing 
	 * @param name: - element name
	 * @param value: - new value of the element
	 * @return true - if the match was found, false otherwise
	 */
	public boolean putElement(String name, Object value) throws IllegalValueException {

		if (name.equals("Description")) {
			// Element text passes through XmlString.toString before it is stored.
			setDescription(XmlString.toString(value.toString()));
			return true;
		}
		if (name.equals("Comment")) {
			setComment(XmlString.toString(value.toString()));
			return true;
		}

		return false;
	}

	//**************************************************************************
	//		
	//				Other Methods
	//
	//**************************************************************************

	public boolean hasData()
	{
		try {
			// Any exception while building either map is swallowed and reported as no data.
			return getElements().size() > 0 || getAttributes().size() > 0;
		} catch (Exception eEx) {
			return false; // Return false on exception
		}
	}


	/**
	 * A single empty typed list for Node, built once and handed out wherever an empty Node list is
	 * needed.
	 */
	private static final TypedList emptyNodeListCN = TypedList.getEmptyTypedList(Node.class);
	public static TypedList getEmptyTypedList() { return emptyNodeListCN; }


	//**************************************************************************
	//
	//		Attributes
	//
	//**************************************************************************

		// The name of the node
		public static final String NameCN = "Name";
		
		// The regExp for nodes to be included
		public static final String IncludeRegExpCN = "IncludeRegExp";
		
		// The regExp for nodes to be excluded
		public static final String ExcludeRegExpCN = "ExcludeRegExp";
		
		public static final String IsGenericCN = "IsGeneric";
		
		
		/**
		 * Each setter stores the value and raises the inherited modifyAttributes flag.
		 */
		private String Name = null;

		public String getName() { return Name; }
		public void setName(String data)
			{Name = data; modifyAttributes = true;}

		private String IncludeRegExp = null;

		public String getIncludeRegExp() { return IncludeRegExp; }
		public void setIncludeRegExp(String data)
			{IncludeRegExp = data; modifyAttributes = true;}

		private String ExcludeRegExp = null;

		public String getExcludeRegExp() { return ExcludeRegExp; }
		public void setExcludeRegExp(String data)
			{ExcludeRegExp = data; modifyAttributes = true;}

		/**
		 * IsGeneric starts as false.
		 */
		private boolean IsGeneric = false;

		public boolean getIsGeneric() { return IsGeneric; }
		public void setIsGeneric(boolean data)
			{IsGeneric = data; modifyAttributes = true;}

	//**************************************************************************
	//
	//		Elements
	//
	//**************************************************************************

		// Node description
		private String Description = null;

		/**
		 * These setters raise modifyElements rather than modifyAttributes.
		 */
		public String getDescription() { return Description; }
		public void setDescription(String data)
			{Description = data; modifyElements = true;}

		// Node comment
		private String Comment = null;

		public String getComment() { return Comment; }
		public void setComment(String data)
			{Comment = data; modifyElements = true;}
}
