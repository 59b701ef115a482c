package mellano.epi.reflect;

import java.util.Collection;

/**
 * The <code>ClassFamilyIterator</code> service provides a way to obtain the
 * classes that are described as descendants of a base class. It may or may not do so
 * by using run-time Java reflection to do this. Implementations may choose
 * how to achieve this.
 */
public interface ClassFamilyIterator {

    /**
     * Returns a collection of class descriptors associated with
     * classes deriving from a given class.
     * @param baseCls The class whose derivative classes we want. Must implement
     * marker interface SupportsClassFamilyIterator.
     * @param c The collection that will be populated with associated
     * class descriptors.
     */
    public void getClassFamily(Class baseCls, Collection c);

    /**
     * Returns a collection of bytecodenames associated with classes
     * deriving from a given class.
     * @param baseCls The class whose derivative classes we want. For this
     * implementation, this class must implement marker interface
     * SupportsClassFamilyIterator.
     * @param c The collection that will be populated with associated
     * class names.
     */
    public void getClassFamilyNames(Class baseCls, Collection c);
}
