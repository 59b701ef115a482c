package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.internal.XmlElementCls;

import java.util.Map;

/**
 * Refers to a node by name only: one attribute and no child elements.
 */
public class NodeRef extends XmlElementCls {

	static final long serialVersionUID = 7914248980857410473L;

	//**************************************************************************
	//		
	//			Constructors
	//
	//**************************************************************************


	public NodeRef() {
		super(1, 0);
	}

	protected NodeRef(int atrsNum, int elmsNum) {
		// Subclass counts are added on top of the single NodeName slot.
		super(atrsNum + 1, elmsNum + 0);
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

		// NodeName is written even when null.
		attList.put(NodeNameCN, new NameValuePair(NodeNameCN, getNodeName()));

		return attList;
	}

	/**
	 * Dynamic assignment of attributes, mostly used in the parsing 
	 * @param name:- attribute name
	 * @param value:- new value of the attribute
	 * @return true - if the match was found, false otherwise
	 */
	public boolean putAttribute(String name, Object value) throws IllegalValueException {

		// A null value throws NullPointerException from toString(); other names return false.
		if (name.equals(NodeNameCN)) {
			setNodeName(value.toString());
			return true;
		}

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

		return elmMap;
	}

	/**
	 * Dynamic assignment of elements, mostly used in the parsing 
	 * @param name: - element name
	 * @param value: - new value of the element
	 * @return true - if the match was found, false otherwise
	 */
	public boolean putElement(String name, Object value) throws IllegalValueException {

		// No elements are accepted, so every name is unmatched.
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


	/**
	 * One shared empty list per class, handed out instead of null.
	 */
	private static final TypedList emptyNodeRefListCN = TypedList.getEmptyTypedList(NodeRef.class);
	public static TypedList getEmptyTypedList() { return emptyNodeRefListCN; }


	//**************************************************************************
	//
	//		Attributes
	//
	//**************************************************************************

		// Name of the referenced node
		public static final String NodeNameCN = "NodeName";
		
	
		private String NodeName = null;

		public String getNodeName() { return NodeName; }
		public void setNodeName(String data)
			{NodeName = data; modifyAttributes = true;}
}
