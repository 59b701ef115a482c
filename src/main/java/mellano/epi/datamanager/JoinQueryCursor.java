package mellano.epi.datamanager;

import mellano.epi.reflect.Persistent;

import java.util.Collection;

/**
* A management interface for the join query cursor 
*/
public interface JoinQueryCursor {

	/** 
    * Returns the number of join fetches in the query
    * @return the number of join fetches in the query.
    */
	public int length(); 

	/** 
    * Gets the specified number of Persistent or Persistent[] and adds them to <code>ret</code>.
    * @return the actual number of objects added to <code>ret</code>
    * @param n the number of objects to get (> 0).
    * @param ret the collection to add the Persistent or Persistent[] objects to.
    */
	public int next(int n,Collection ret) throws DataStoreException;

	/** 
    * Gets the next Persistent object.
    * @return the next instantiated object with join fetches as an array.
    */
	public Persistent[] next() throws DataStoreException; 
	
	/** 
    * Gets all of the remaining Persistent or Persistent[] and adds them to <code>ret</code>.
    * @return the number of objects added to <code>ret</code>
    * @param ret the collection to add the Persistent or Persistent[] objects to.
    */
	public int nextAll(Collection ret) throws DataStoreException;
	
	/** 
    * Closes the cursor. Once closed, an exception will be thrown on any active methods.
    * All resources referenced by the cursor will be freed.
    */
	public void close() throws DataStoreException;

}
