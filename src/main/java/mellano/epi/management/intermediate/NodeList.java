package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;

import java.util.Map;

/**
 * Adds no members of its own; the Node list and its handling come from NodeListType.
 */
public class NodeList extends NodeListType {

	static final long serialVersionUID = -3825163501497837429L;

	//**************************************************************************
	//		
	//			Constructors
	//
	//**************************************************************************


	public NodeList() {
		// Zero extra slots; NodeListType adds its one element slot for the Node list.
		super(0, 0);
	}

	protected NodeList(int atrsNum, int elmsNum) {
		super(atrsNum + 0, elmsNum + 0);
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

		// NodeListType matches no attribute names, so this returns false for every name.
		if (super.putAttribute(name, value)) return true;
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

		// Only "Node" is recognised, through NodeListType, which appends each one to its list.
		if (super.putElement(name, value)) return true;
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


	private static final TypedList emptyNodeListListCN = TypedList.getEmptyTypedList(NodeList.class);
	public static TypedList getEmptyTypedList() { return emptyNodeListListCN; }
}
