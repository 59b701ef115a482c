package mellano.epi.reflect;

import mellano.epi.datamanager.ConstraintType;
import mellano.epi.datamanager.DataMap;

/**
 * An interface for a Persistent Business Object, with a method to remove
 * the entity when it is no longer needed.
 */

public interface Persistent extends BusinessObject, AttributeStatus {

	/**
	 * Mark this object for deletion from existence.
	 */
	public void remove();

	/**
	 * Return all the attributes of the object.
	 */
	public Attribute[] getDeterminedAttributes();

	/**
	 * Return true if the object can be fetched so the given attributes become
	 * loaded.
	 */
	public boolean canLoad(Attribute[] atrs);

	/**
	 * Add a cardinality Constraint to the default DataMap
	 */
	public void addCardinalityConstraint(ConstraintType op, String mc, Object val);

	/**
	 * Add a cardinality Constraint to the specified DataMap
	 */
	public void addCardinalityConstraint(ConstraintType op, String mc, DataMap dm, Object val);

	/**
	 * Same as above, with a first value plus an array of further values.
	 */
	public void addCardinalityConstraint(ConstraintType  op, String mc, DataMap dm, Object val0, Object[] vals);

	/**
	 * Getter for internal class sort ID, used for transaction ordering
	 */
	public int getClassSortIdForXA();

        /**
         * The last-modifier id is read and written as a String. This interface sets no format for
         * it.
         */
        public String getLastModifierId_();

	public void setLastModifierId_( String s_ );
}
