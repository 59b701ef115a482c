/*
 * Field holds one XML element's data: three attributes (Name, IsArray, IsLocked) and four kinds of
 * child element (Description, Comment, PropertyList and a repeatable PropertyValueList). During
 * parsing, putAttribute and putElement match the incoming name and call the matching setter, and
 * each setter raises the inherited modifyAttributes or modifyElements flag. For output,
 * updateAttributes and updateElements build name-to-NameValuePair maps from the current values,
 * leaving out values that XmlBoolean or XmlString report as null. hasData reports whether either
 * inherited map, from getElements or getAttributes, has any entry.
 */
package mellano.epi.management.intermediate;

import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;
import mellano.epi.xml.internal.datatypes.XmlBoolean;
import mellano.epi.xml.internal.datatypes.XmlString;

import java.util.Map;

public class Field extends XmlElementCls {

	static final long serialVersionUID = -961609269764347812L;

	//**************************************************************************
	//		
	//			Constructors
	//
	//**************************************************************************


	public Field() {
		// The counts 3 and 4 match the three attribute names and four element names this class
		// handles below.
		super(3, 4);
	}

	protected Field(int atrsNum, int elmsNum) {
		// Adds this class's 3 attributes and 4 elements to a subclass's own counts, so a subclass
		// declaring 1 and 2 passes 4 and 6 up.
		super(atrsNum + 3, elmsNum + 4);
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

		// Starts from the superclass map, so inherited entries are kept and this class only adds
		// its own.
		Map attList = super.updateAttributes();

		// Name is always put, even when null, unlike the two flags below.
		attList.put(NameCN, new NameValuePair(NameCN, getName()));
		// A flag is left out when XmlBoolean.isNull says so for its value; otherwise it is
		// converted by XmlBoolean.toObject before being wrapped.
		if (!XmlBoolean.isNull(getIsArray())) {
			attList.put(IsArrayCN, new NameValuePair(IsArrayCN, XmlBoolean.toObject(getIsArray())));
		}
		if (!XmlBoolean.isNull(getIsLocked())) {
			attList.put(IsLockedCN, new NameValuePair(IsLockedCN, XmlBoolean.toObject(getIsLocked())));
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

		// Matching uses equals, so it is case-sensitive; a null name or a null value throws
		// NullPointerException here or at value.toString().
		if (name.equals(NameCN)) {
			setName(value.toString());
			return true;
		}
		if (name.equals(IsArrayCN)) {
			// Attribute text is turned into a boolean by XmlBoolean.toBoolean before the setter
			// runs.
			setIsArray(XmlBoolean.toBoolean(value.toString()));
			return true;
		}
		if (name.equals(IsLockedCN)) {
			setIsLocked(XmlBoolean.toBoolean(value.toString()));
			return true;
		}

		// An unknown name stores nothing and reports false to the caller.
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

		// Description and Comment are written only when XmlString.isNull is false for them.
		if (!XmlString.isNull(getDescription())) {
			elmMap.put("Description", new NameValuePair("Description", XmlString.toObject(getDescription())));
		}
		if (!XmlString.isNull(getComment())) {
			elmMap.put("Comment", new NameValuePair("Comment", XmlString.toObject(getComment())));
		}
		if (getPropertyList() != null) {
			elmMap.put("PropertyList", new NameValuePair("PropertyList", getPropertyList()));
		}
  		// The value put here is whatever getPropertyValueList returns: the live internal list, or
  		// the shared empty list when none has been built.
  		if (getPropertyValueList() != null) {
  			elmMap.put("PropertyValueList", new NameValuePair("PropertyValueList", getPropertyValueList()));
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
		if (name.equals("PropertyList")) {
			// The cast expects the parser to hand over a PropertyListType; any other type throws
			// ClassCastException.
			setPropertyList((PropertyListType)value);
			return true;
		}
		if (name.equals("PropertyValueList")) {
			// Each PropertyValueList element is appended, not substituted, so repeated elements
			// build up in document order.
			addPropertyValueList((PropertyValueList)value);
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
		// Any exception while building either map is swallowed and reported as no data.
		try {
			return getElements().size() > 0 || getAttributes().size() > 0;
		} catch (Exception eEx) {
			return false; // Return false on exception
		}
	}


	/**
	 * A single empty typed list for Field, built once and handed out wherever an empty Field list
	 * is needed instead of null.
	 */
	private static final TypedList emptyFieldListCN = TypedList.getEmptyTypedList(Field.class);
	public static TypedList getEmptyTypedList() { return emptyFieldListCN; }


	//**************************************************************************
	//
	//		Attributes
	//
	//**************************************************************************

		// Field name
		public static final String NameCN = "Name";
		
		// Is field a single object or an array
		public static final String IsArrayCN = "IsArray";
		
		public static final String IsLockedCN = "IsLocked";
		
		
		/**
		 * Each setter stores the value and raises the inherited modifyAttributes flag.
		 */
		private String Name = null;

		public String getName() { return Name; }
		public void setName(String data)
			{Name = data; modifyAttributes = true;}

		/**
		 * Both flags start as false.
		 */
		private boolean IsArray = false;

		public boolean getIsArray() { return IsArray; }
		public void setIsArray(boolean data)
			{IsArray = data; modifyAttributes = true;}

		private boolean IsLocked = false;

		public boolean getIsLocked() { return IsLocked; }
		public void setIsLocked(boolean data)
			{IsLocked = data; modifyAttributes = true;}

	//**************************************************************************
	//
	//		Elements
	//
	//**************************************************************************

		// Field description
		private String Description = null;

		public String getDescription() { return Description; }
		public void setDescription(String data)
			{Description = data; modifyElements = true;}

		// Field comment
		private String Comment = null;

		public String getComment() { return Comment; }
		public void setComment(String data)
			{Comment = data; modifyElements = true;}

		// The list of the field's properties
		private PropertyListType PropertyList = null;

		/**
		 * Fully qualified class name of the PropertyValueList item type, held as a string
		 * constant.
		 */
		public static final String atch__PropertyValueList__ElementType = "mellano.epi.management.intermediate.PropertyValueList";

		public PropertyListType getPropertyList() { return PropertyList; }
		public void setPropertyList(PropertyListType data)
			{PropertyList = data; modifyElements = true;}

		// The list of the field's property values
		private TypedList propertyValueList = null;
		/**
		 * Never returns null: with nothing added it gives the shared empty list, and otherwise the
		 * live internal list, so changes made through it do not set modifyElements.
		 */
		public TypedCollection getPropertyValueList() {
			if (propertyValueList == null) {
				return mellano.epi.management.intermediate.PropertyValueList.getEmptyTypedList();
			}
			return propertyValueList;
		}
		/**
		 * Null or empty input resets the list to null; otherwise the items are copied into a list
		 * this object owns, reusing and clearing the current one, while passing the internal list
		 * itself skips the copy because clearing it first would empty the source. modifyElements
		 * is set in every case.
		 */
		public void setPropertyValueList(TypedCollection col) {
			if ((col == null) || (col.isEmpty())) {
				propertyValueList = null;
			} else if (col != propertyValueList) {
				if (propertyValueList == null) {
					propertyValueList = new TypedList(mellano.epi.management.intermediate.PropertyValueList.class, col.size());
				} else {
					propertyValueList.clear();
				}
				propertyValueList.addAll(col);
			}
			modifyElements = true;
		}
		/**
		 * Null items are refused with false; the list is created on first use with capacity 1, and
		 * modifyElements is set only when add reports a change.
		 */
		public boolean addPropertyValueList(mellano.epi.management.intermediate.PropertyValueList item) {
			if (item == null) return false;
			if (propertyValueList == null) {
				propertyValueList = new TypedList(mellano.epi.management.intermediate.PropertyValueList.class, 1);
			}
			if (propertyValueList.add(item)) {
				modifyElements = true;
				return true;
			} else {
				return false;
			}
		}
		/**
		 * Returns false when no list exists or the item is absent; removing the last item leaves
		 * an empty list, not null.
		 */
		public boolean removePropertyValueList(mellano.epi.management.intermediate.PropertyValueList item) {
			if (propertyValueList == null) return false;
			if (propertyValueList.remove(item)) {
				modifyElements = true;
				return true;
			} else {
				return false;
			}
		}
}
