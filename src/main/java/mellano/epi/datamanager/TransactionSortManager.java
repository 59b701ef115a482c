/*
 * Ordering service for transactions: sortForUpdate returns nothing and works on the given list,
 * while sortCardinalityConstraints returns its result.
 */
package mellano.epi.datamanager;

import java.util.Collection;
import java.util.List;

/***
 *  This transaction service for sorting.
 *
 */

public interface TransactionSortManager
{
    void sortForUpdate(List objects);
    Collection sortCardinalityConstraints(Collection objects);
}
