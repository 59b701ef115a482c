package mellano.epi.management.intermediate;

import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;
import mellano.epi.xml.IllegalValueException;

public class DomainListType
   extends mellano.epi.xml.internal.XmlElementCls {

   static final long serialVersionUID = 7705144950962811082L;
   public DomainListType() {
      super(0,1);
   }

   protected DomainListType(int atrsNum, int elmsNum) {
      // This class contributes one element (Domain) and no attributes, so a subclass passing (0,2)
      // reaches the base as (0,3).
      super( atrsNum + 0, elmsNum + 1 );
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
	 * This class has no attributes
	 */
	public boolean putAttribute(final String name, final Object value) throws IllegalValueException {
		// Does not delegate to the base class, so every attribute name is rejected.
		return false;
	}

	/**
	 * Get a list of the elements for the current class and its base classes
	 * if the update flag is set for this class
	 * @return a list of all the elements of this obect and of its base classes
	 */
	protected java.util.Map updateElements() throws IllegalValueException {
		final java.util.Map elmMap = super.updateElements();
		// An unset or empty list writes no Domain element.
		if (this.getDomain().size() > 0)
			elmMap.put( "Domain",
			            new mellano.epi.xml.NameValuePair( "Domain", this.getDomain() ) );
		return elmMap;
	}

	/**
	 * Assign the argument(s) to its appropriate element in this class or in its base classes
	 */
	public boolean putElement(final String name, final Object value) throws IllegalValueException {
		if (name.equals("Domain")) {
			// Each call appends, so repeated Domain elements accumulate. A value that is not a
			// Domain throws ClassCastException; a null one is dropped by addDomain yet still
			// reported as handled.
			this.addDomain( (mellano.epi.management.intermediate.Domain) value );
			return true;
		}
		return false;
	}

	/**
	 * @return true if one of its attributes or elements is set
	 */
	public boolean hasData() {
		try {
			if ( getElements().size() > 0 ||
			     getAttributes().size() > 0 ) return true;
		} catch (Exception e) {}
		return false;
	}

	private static final TypedList emptyDomainListTypeListCN = TypedList.getEmptyTypedList(DomainListType.class);
	public static TypedList getEmptyTypedList() {
		return emptyDomainListTypeListCN;
	}

	public static final String
	    atch__Domain__ElementType = "mellano.epi.management.intermediate.Domain";

   private TypedList Domain = null;
   /** return a a collection with zero or more elements of type
     * mellano.epi.management.intermediate.Domain
     */
   public TypedCollection getDomain() {
      // An unset list returns the shared empty list, never null.
      if (Domain == null)
          return mellano.epi.management.intermediate.Domain.getEmptyTypedList();
      return Domain;
   }

   public void setDomain( final TypedCollection _col) {
      // Null or empty resets the field to null; otherwise the existing list is cleared and
      // refilled with the items of _col. The element flag is set in both cases.
      if (_col == null || _col.isEmpty())
          Domain = null;
      else if (_col != Domain) {
          if (Domain == null)
              Domain = new TypedList(Domain.class, _col.size());
          else Domain.clear();
          Domain.addAll(_col);
      }
      modifyElements = true;
   }

   public boolean addDomain( final Domain _item) {
      // Null items are refused without setting the flag; the list is created on the first accepted
      // add.
      if (_item == null) return false;
      if (Domain == null)
          Domain = new TypedList(Domain.class,1);
      if (Domain.add(_item)) {
          modifyElements = true;
          return true;
      }
      return false;
   }

   public boolean removeDomain( final Domain _item) {
      if (Domain == null) return false;
      // A list emptied by removals stays non-null, and updateElements still skips it by size.
      if (Domain.remove(_item)) {
          modifyElements = true;
          return true;
      }
      return false;
   }
}
