package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;
import mellano.epi.xml.IllegalValueException;

/**
 * Adds no attributes or elements of its own; all content comes from DomainListType.
 */
public class DomainList
   extends mellano.epi.management.intermediate.DomainListType {

   static final long serialVersionUID = -8283643532009703835L;
   public DomainList() {
      super(0,0);
   }

   protected DomainList(int atrsNum, int elmsNum) {
      // Adds zero to the counts a subclass passes, so a subclass's (1,1) reaches DomainListType
      // unchanged and the base class as (1,2).
      super( atrsNum + 0, elmsNum + 0 );
   }

	public mellano.epi.xml.Grammar getGrammar() throws IllegalValueException {
	   return mellano.epi.management.intermediate.EpiApplication_1_0Grammar.create();
	}

	/**
	 * Get the Map of attributes for the current class and its base classes
	 * if the update flag is set for this class
	 * @return a Map of all the attributes of this obect and of its base classes
	 */
	protected java.util.Map updateAttributes() throws IllegalValueException {
		return super.updateAttributes();
	}

	/**
	 * Assign the attribute pair name and value to the object in this class or in its base classes
	 */
	public boolean putAttribute(final String name, final Object value) throws IllegalValueException {
		// Returns false when no base class accepts the name.
		if (super.putAttribute(name, value)) return true;
		return false;
	}

	/**
	 * Get a list of the elements for the current class and its base classes
	 * if the update flag is set for this class
	 * @return a list of all the elements of this obect and of its base classes
	 */
	protected java.util.Map updateElements() throws IllegalValueException {
		return super.updateElements();
	}

	/**
	 * Assign the argument(s) to its appropriate element in this class or in its base classes
	 */
	public boolean putElement(final String name, final Object value) throws IllegalValueException {
		if (super.putElement(name, value)) return true;
		return false;
	}

	/**
	 * @return true if one of its attributes or elements is set
	 */
	public boolean hasData() {
		try {
			// Any exception while reading either map counts as no data.
			if ( getElements().size() > 0 ||
			     getAttributes().size() > 0 ) return true;
		} catch (Exception e) {}
		return false;
	}

	/**
	 * This static hides the base class's one, giving an empty list typed to DomainList.
	 */
	private static final TypedList emptyDomainListListCN = TypedList.getEmptyTypedList(DomainList.class);
	public static TypedList getEmptyTypedList() {
		return emptyDomainListListCN;
	}
}
