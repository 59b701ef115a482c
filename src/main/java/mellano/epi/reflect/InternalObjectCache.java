package mellano.epi.reflect;

/**
 * Contains all methods in ObjectCache plus methods used 
 * for internal use by data managers and object factories
 */
public interface InternalObjectCache extends ObjectCache
{

  /**
   * Find an Object with the specified HK used for query time queries. 
   * @param helper hk or helper to get the object
   * @return object found or null
   */
	Object findForQuery( Object helper );

  /**
   * Find an Object with the specified HK. Uncommited XA objects may also be populated.
   * @param helper Primary Key or helper object
   * @return object found or null
   */
  Object findForXA( Object helper );

  /**
   * Add a new Object.
   * @param object to be added
   * @param tnx XATransaction, which can be null
   * @return true if the object has not been previously added, false otherwise
   */
  boolean addNew(Object object, Transactional tnx);
}
