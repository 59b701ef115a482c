package mellano.epi.datamanager;

/**
 * This interface needs to be implemented when using mid-tier object filters that reference
 * values in persistent objects that are not loaded into the object
 *
 */

public interface DynamicFilter
{
    /**
     * This function is called for every object that will be filtered before the filter is
     * applied on that object.
     * @param persObj An object that needs to have the filter applied to
     * @param filtObj A single filter object that will be applied against the object
     */
    void apply(Object persObj, Object filtObj);
}
