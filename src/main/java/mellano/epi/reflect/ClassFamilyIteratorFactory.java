package mellano.epi.reflect;

/**
 * This factory provides access to the class family iterator
 * service, returning the {@link ClassFamilyIterator} implementation.
 */
public class ClassFamilyIteratorFactory {
    /**
     * Created eagerly. If the properties file is missing, the constructor's exception fails
     * initialization of this factory class.
     */
    private static ClassFamilyIterator inst =
                        new ClassFamilyIteratorCls();
    
    /**
     * Returns the shared instance that will supply classes related
     * to a parent class.
     * @return the class family iterator implementation.
     */
    static public ClassFamilyIterator get() {
        return inst;
    }
}
