package mellano.epi.domains;

import java.util.Iterator;

/**  Interface implemented by all EPI Domain classes
 *   which can determine a set of allowed values
 *   for an object to be tested.
 */
public interface DynamicDomain extends EnumeratedDomain {
    /** a version of iterator that takes
     *   a context parameter to reflect
     *   context sensitiveness
     */
    Iterator iterator(Object context);
}
