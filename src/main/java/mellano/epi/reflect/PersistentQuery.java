package mellano.epi.reflect;

import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.Side;

import java.io.Serializable;

/**
 * A Persistent Business Object that can be identified by primary key,
 * invalidated and loaded from a DataMap.
 */

public interface	PersistentQuery
	extends				Persistent
{
	/**
	 * Shared empty array for "no attributes", so there is no need to allocate a new one. Interface
	 * fields are implicitly public static final.
	 */
	static final Attribute[] ZERO_ATRS =
		new	Attribute[ 0 ];

	/**
	 * Return the PrimaryKey attribute
	 */
	public Attribute getPrimaryKeyAttribute();

	/**
	 * Set the primary key for this object.
	 */
	public boolean setPrimaryKey( Serializable primaryKey_ );

	/**
	 * Invalidate the object.
	 */
	public void invalidate( boolean sessionScope_ );

	/**
	 * Same as invalidate but with a refresh time passed in.
	 */
	public void invalidate( boolean sessionScope_, long refreshTm_ );

	/**
	 * Load the Persistent from the datamap by ID.
	 */
	public Attribute[] load( DataMap dm, Object matchedAtr, Attribute[] atrs, Side side_, boolean refresh_ )
		throws DataMapException;

	/**
	 * Load the Persistent from the datamap by other constraints.
	 */
	public Attribute[] load( DataMap dm, Object[] matchedAtrs, Attribute[] atrs, Side side_, boolean refresh_ )
		throws DataMapException;


    public Object getConstraints_();
}
