/*
 * Management interface for the data manager: it reports all and managed data store names, the wait
 * timeout and transaction flags, and reads or sets the transaction log analysis type and
 * statistics level. Query configuration can be set or reset for every store at once or for one
 * named store.
 */
package mellano.epi.datamanager;

import mellano.epi.management.Configurable;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.management.StatisticsReporterMBean;

/**
 * MBean interface for DataManagerCls class.
 * 
 * 
 */
public interface DataManagerClsMBean extends Configurable, StatisticsReporterMBean
{
    String[] getAllDataStores ();
    String[] getManagedDataStores ();
    int getWaitTimeout ();
    boolean getAutoStartTransaction ();
    boolean getRollbackOnImplicitLockFailure ();
    TransactionLogAnalysisType getTransactionLogAnalysisType ();
    void setTransactionLogAnalysisType (TransactionLogAnalysisType value);
    void setStatisticsLevel (StatisticsLevel level);
    StatisticsLevel getStatisticsLevel ();
    boolean getAutoUpdateCrmTransactions ();
    boolean getThreadTransactionIsolation();

    void setQueryConfiguration(int fetchDirection, int fetchSize, int maxRows, int queryTimeout, int maxFieldSize);
    /**
     * The named-store forms take the store name first and, unlike the global forms, return a
     * boolean.
     */
    boolean setQueryConfiguration(String dataStoreName, int fetchDirection, int fetchSize, int maxRows, int queryTimeout, int maxFieldSize);
    void resetQueryConfiguration();
    boolean resetQueryConfiguration(String dataStoreName);
}
