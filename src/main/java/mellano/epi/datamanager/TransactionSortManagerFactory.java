/*
 * Holds the process-wide TransactionSortManager. It starts as a no-op that leaves update lists
 * unsorted and returns constraints unchanged, and it keeps that behaviour until set installs
 * another manager.
 */
package mellano.epi.datamanager;

import java.util.Collection;
import java.util.List;

public final class TransactionSortManagerFactory
{
    private static TransactionSortManager mng = new NoopTransactionSortManager();
    private TransactionSortManagerFactory()
    {
    }
    public static TransactionSortManager get()
    {
        return mng;
    }
    public static synchronized void set(TransactionSortManager manager)
    {
        // Setting the manager that is already installed changes nothing.
        if ( manager != mng)
        {
            mng = manager;
        }
    }

    private static class NoopTransactionSortManager implements TransactionSortManager{
        public void sortForUpdate(List origList){
        }
        public Collection sortCardinalityConstraints(Collection cardCons){
            return cardCons;
        }
    }
}
