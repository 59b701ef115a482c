package mellano.epi.management.intermediate;

import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;

import java.util.Map;

/**
 * Container holding a list of Node children and no attributes of its own.
 */
public class NodeListType extends XmlElementCls {

	static final long serialVersionUID = -2018430109820393345L;

	//**************************************************************************
	//		
	//			Constructors
	//
	//**************************************************************************


	public NodeListType() {
		super(0, 1);
	}

	protected NodeListType(int atrsNum, int elmsNum) {
		// One element slot for the Node list, plus whatever a subclass asks for.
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

			// An empty list writes no Node entry at all.
			if (getNode().size() > 0) {
				elmMap.put("Node", new NameValuePair("Node", getNode()));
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

		if (name.equals("Node")) {
			// Each Node element is appended; a null value passes the cast and is dropped by
			// addNode, yet still reports a match. A value of another type throws
			// ClassCastException.
			addNode((Node)value);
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


	private static final TypedList emptyNodeListTypeListCN = TypedList.getEmptyTypedList(NodeListType.class);
	public static TypedList getEmptyTypedList() { return emptyNodeListTypeListCN; }


	//**************************************************************************
	//
	//		Elements
	//
	//**************************************************************************

		public static final String atch__Node__ElementType = "mellano.epi.management.intermediate.Node";

		// The list of nodes 
		private TypedList nodeList = null;
		/**
		 * Returns Node's shared empty list instead of null when nothing was added; add through
		 * addNode, not the returned collection.
		 */
		public TypedCollection getNode() {
			if (nodeList == null) {
				return mellano.epi.management.intermediate.Node.getEmptyTypedList();
			}
			return nodeList;
		}
		public void setNode(TypedCollection col) {
			// Null or empty resets to null; otherwise the existing list is cleared and refilled,
			// and col itself is never kept.
			if ((col == null) || (col.isEmpty())) {
				nodeList = null;
			} else if (col != nodeList) {
				if (nodeList == null) {
					nodeList = new TypedList(mellano.epi.management.intermediate.Node.class, col.size());
				} else {
					nodeList.clear();
				}
				nodeList.addAll(col);
			}
			modifyElements = true;
		}
		public boolean addNode(mellano.epi.management.intermediate.Node item) {
			// Null items are refused, and modifyElements is set only when the list actually
			// changed.
			if (item == null) return false;
			if (nodeList == null) {
				nodeList = new TypedList(mellano.epi.management.intermediate.Node.class, 1);
			}
			if (nodeList.add(item)) {
				modifyElements = true;
				return true;
			} else {
				return false;
			}
		}
		public boolean removeNode(mellano.epi.management.intermediate.Node item) {
			// With no list yet there is nothing to remove.
			if (nodeList == null) return false;
			if (nodeList.remove(item)) {
				modifyElements = true;
				return true;
			} else {
				return false;
			}
		}
}
