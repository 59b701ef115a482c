package mellano.epi.management.intermediate;

import mellano.epi.util.TypedList;
import mellano.epi.xml.IllegalValueException;

public class Domain
   extends mellano.epi.xml.internal.XmlElementCls {

   static final long serialVersionUID = 8387161190796964518L;
   public Domain() {
      super(1,2);
   }

   protected Domain(int atrsNum, int elmsNum) {
      // This class contributes one attribute (Name) and two elements (Owner, Password), so a
      // subclass passing (1,0) reaches the base as (2,2).
      super( atrsNum + 1, elmsNum + 2 );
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
		final java.util.Map attList = super.updateAttributes();
		// Name is always written, even when null, unlike the elements below.
		attList.put(NameCN, new mellano.epi.xml.NameValuePair(NameCN, this.getName()));
		return attList;
	}

	/**
	 * Assign the attribute pair name and value to the object in this class or in its base classes
	 */
	public boolean putAttribute(final String name, final Object value) throws IllegalValueException {
	   // Does not fall back to the base class; unknown names return false.
	   if (name.equals(NameCN)) {
	      // A null value throws NullPointerException here.
	      this.setName(value.toString());
	      return true;
	   }
		return false;
	}

	/**
	 * Get a list of the elements for the current class and its base classes
	 * if the update flag is set for this class
	 * @return a list of all the elements of this obect and of its base classes
	 */
	protected java.util.Map updateElements() throws IllegalValueException {
		final java.util.Map elmMap = super.updateElements();
		// Owner and Password are written only when XmlString.isNull reports them set.
		if (!mellano.epi.xml.internal.datatypes.XmlString.isNull(this.getOwner()))
			elmMap.put( "Owner",
			            new mellano.epi.xml.NameValuePair( "Owner", mellano.epi.xml.internal.datatypes.XmlString.toObject(this.getOwner()) ) );
		if (!mellano.epi.xml.internal.datatypes.XmlString.isNull(this.getPassword()))
			elmMap.put( "Password",
			            new mellano.epi.xml.NameValuePair( "Password", mellano.epi.xml.internal.datatypes.XmlString.toObject(this.getPassword()) ) );
		return elmMap;
	}

	/**
	 * Assign the argument(s) to its appropriate element in this class or in its base classes
	 */
	public boolean putElement(final String name, final Object value) throws IllegalValueException {
		if (name.equals("Owner")) {
			// Any value is accepted through its toString and converted by XmlString; a null value
			// throws.
			this.setOwner(mellano.epi.xml.internal.datatypes.XmlString.toString(value.toString()));
			return true;
		}
		if (name.equals("Password")) {
			this.setPassword(mellano.epi.xml.internal.datatypes.XmlString.toString(value.toString()));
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

	private static final TypedList emptyDomainListCN = TypedList.getEmptyTypedList(Domain.class);
	public static TypedList getEmptyTypedList() {
		return emptyDomainListCN;
	}

	public static final String NameCN = "Name";

   private String Name = null;
	public String getName() {
	   return Name;
	}
	public void setName(final String _data) {
	   Name = _data;
	   // Name is an attribute, so it flags attributes; the Owner and Password setters flag
	   // elements instead.
	   modifyAttributes = true;
	}


   private String Owner = null;
	public String getOwner() {
	   return Owner;
	}
	public void setOwner(final String _data) {
	   Owner = _data;
	   modifyElements = true;
	}


   private String Password = null;
	public String getPassword() {
	   return Password;
	}
	public void setPassword(final String _data) {
	   Password = _data;
	   modifyElements = true;
	}
}
