package mellano.epi.reflect;

import java.util.Collection;

/**
 * The object cache stores objects in memory and provides various facilities
 * for accessing those objects.
 */
public interface ObjectCache
{
    /**
     * Locate an object in the cache using its primary key.
     * @param pk The primary key
     * @return The object or null
     */
    Object find( Object pk );

    /**
     * @param pk The primary key
     * @return boolean True if exist object in cache.
     */
    boolean exists( Object pk );

    /**
     * Add a to the list of PK's of objects in the cache.
     * @param pk The key
     */
    void add( Object pk );

    /**
     * Add an object to the cache under the primary key provided.
     * @param pk The key
     * @param obj The object
     */
    void set( Object pk, Object obj );

    /**
     * Remove an object from the cache.
     * @param pk The primary Key
     */
    void remove( Object pk );

    /**
     * Get the cached objects of a certain class, or its sub-classes.
     * @param cls The class object
     * @param list The Collection to be filled
     */
    void getClassObjects(Class cls, Collection list);

    /**
     * Remove all entries from the cache.
     */
    void clear();

    /**
     * Returns the number of entries in the cache.
     * @return int value of the total cached objects
     */
    int size();

    /**
     * Remove the objects that have expired from their XA lifespan.
     *
     * @return Number of remove objects during purge
     */
    int purge();

    /**
     * Remove all objects from the cache regardless of XA lifespan.
     */
    void refresh();

    /**
     * This method should be protected from multi-threaded access.
     * @return int value of the total number of removed objects from the cache
     */
    int getTotalRemovedObject();
}
