package mellano.epi.reflect;

import java.util.List;

/**
 * This interface describes objects that may be maintained either as persistent or
 * transient. If an object is transient, then it will not be added to the cache
 * or have an augmented object saved to the database. It is the responsibility of
 * the implementer to make the appropriate CacheUtility static calls to
 * add and remove it from the cache.
 */
public  interface CanBeTransient extends Persistent, PotentiallyPreservable  {

    /**
     * Whether this object is currently registered as transient.
     * @return <code>true</code> if this object is currently registered as
     * transient.
     */
    public boolean isTransient();

    /**
     * Makes this object transient (<code>true</code>) or
     * persistent (<code>false</code>).
     * @param isTransient Set the object to transient (<code>true</code>) or
     * <code>false</code> otherwise.
     */
    public void makeTransient(boolean isTransient);

    /**
     * Deletes the corresponding <code>AugmentedClass</code>, if one exists,
     * and removes it from the cache. Also calls
     * {@link mellano.epi.reflect.PotentiallyPreservable#prune() prune} on wrapped
     * object (if any).  If client invokes object unprune directly and catches
     * any exception from it he/she is responsible for object prune again. Note
     * that prune is never intended to be called directly, but rather through
     * <code>preserve</code>.
     * @see mellano.epi.reflect.PotentiallyPreservable#prune()
     * @return instance that can be used to restore its state
     * (most of time it will be a map passed to
     * {@link mellano.epi.reflect.AugClsIface#prune(java.util.Map) }
     * call obtaining augmented class of object being preserved) if any
     * additional prune context needs to be stored or <code>null</code>
     * otherwise. Object returned should have prune context own class
     * signature retrieved by call to {@link #getClassSig() getClassSig} 
     * method defined in {@link Persistent} interface.
     * @exception Exception problems while attempting to delete augmented object
     * or prune of wrapped.
     */
    @Override
    public List prune() throws java.lang.Exception;

    /**
     * Adds this object and its corresponding augmented class to the cache.
     */
    public void addToCache();

}
