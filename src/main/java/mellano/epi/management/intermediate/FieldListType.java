package mellano.epi.management.intermediate;

import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;

import java.util.Map;

/**
 * Container holding a list of Field children and no attributes of its own.
 */
public class FieldListType extends XmlElementCls {

	static final long serialVersionUID = -1513561348375487985L;

	//**************************************************************************
	//		
	//			Constructors
	//
	//**************************************************************************


	public FieldListType() {
		super(0, 1);
	}

	protected FieldListType(int atrsNum, int elmsNum) {
		// One element slot for the Field list, plus whatever a subclass asks for.
		super(atrsNum + 0, elmsNum + 1);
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

		Map attList = super.updateAttributes();

		return attList;
	}

	/**
	 * Dynamic assignment of attributes, mostly used in the parsing 
	 * @param name:- attribute name
	 * @param value:- new value of the attribute
	 * @return true - if the match was found, false otherwise
	 */
	public boolean putAttribute(String name, Object value) throws IllegalValueException {

		// This type declares no attributes, so every name is unmatched.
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

			// An empty list writes no Field entry at all.
			if (getField().size() > 0) {
				elmMap.put("Field", new NameValuePair("Field", getField()));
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

		if (name.equals("Field")) {
			// Each Field element is appended; a null value passes the cast and is dropped by
			// addField, yet still reports a match. A value of another type throws
			// ClassCastException.
			addField((Field)value);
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
			// Exceptions while building the maps count as no data.
			return getElements().size() > 0 || getAttributes().size() > 0;
		} catch (Exception eEx) {
			return false; // Return false on exception
		}
	}


	private static final TypedList emptyFieldListTypeListCN = TypedList.getEmptyTypedList(FieldListType.class);
	public static TypedList getEmptyTypedList() { return emptyFieldListTypeListCN; }


	//**************************************************************************
	//
	//		Elements
	//
	//**************************************************************************

		public static final String atch__Field__ElementType = "mellano.epi.management.intermediate.Field";

		// The list of fields 
		private TypedList fieldList = null;
		/**
		 * Returns Field's shared empty list instead of null when nothing was added; add through
		 * addField, not the returned collection.
		 */
		public TypedCollection getField() {
			if (fieldList == null) {
				return mellano.epi.management.intermediate.Field.getEmptyTypedList();
			}
			return fieldList;
		}
		public void setField(TypedCollection col) {
			// Null or empty resets to null; otherwise the existing list is cleared and refilled,
			// and col itself is never kept.
			if ((col == null) || (col.isEmpty())) {
				fieldList = null;
			} else if (col != fieldList) {
				if (fieldList == null) {
					fieldList = new TypedList(mellano.epi.management.intermediate.Field.class, col.size());
				} else {
					fieldList.clear();
				}
				fieldList.addAll(col);
			}
			modifyElements = true;
		}
		public boolean addField(mellano.epi.management.intermediate.Field item) {
			// Null items are refused, and modifyElements is set only when the list actually
			// changed.
			if (item == null) return false;
			if (fieldList == null) {
				fieldList = new TypedList(mellano.epi.management.intermediate.Field.class, 1);
			}
			if (fieldList.add(item)) {
				modifyElements = true;
				return true;
			} else {
				return false;
			}
		}
		public boolean removeField(mellano.epi.management.intermediate.Field item) {
			// With no list yet there is nothing to remove.
			if (fieldList == null) return false;
			if (fieldList.remove(item)) {
				modifyElements = true;
				return true;
			} else {
				return false;
			}
		}
}
