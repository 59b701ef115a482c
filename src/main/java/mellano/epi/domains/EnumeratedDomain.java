package mellano.epi.domains;

import java.util.Iterator;

/**  Interface implemented by all EPI Domain classes
 *   which can enumerate their possible values.
 */
public interface EnumeratedDomain extends Domain {

    /** get the whole possible set of values. */
    Iterator iterator();
}
