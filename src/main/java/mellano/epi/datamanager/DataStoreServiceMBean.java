/*
 * Management interface for one data store service: it reports the store's managed flag, connector,
 * maps, data source and apply-ordered setting as text, and reads or changes the store's query
 * settings one field at a time.
 */
package mellano.epi.datamanager;

import mellano.epi.management.Configurable;

public interface DataStoreServiceMBean
    extends Configurable
{
    String getIsManagedStore ();
    String getConnector ();
    String[] getDataMaps ();
    String getDataSourceName();
    String getApplyOrdered ();
    int getQueryTimeout();
    int getMaxRows();
    int getFetchSize();
    int getFetchDirection();
    int getMaxFieldSize();
    void setFetchDirection(int fetchDirection);
    void setFetchSize(int fetchSize);
    void setMaxRows(int maxRows);
    void setQueryTimeout(int queryTimeout);
    void setMaxFieldSize(int maxFieldSize);
}
