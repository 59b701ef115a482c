package mellano.epi.lock.util;

/**
 * An object whose held resources are released by calling refresh.
 */
public interface ResourceObject {
    
    /**
     * release and remove the object
     */
    void refresh();
}
