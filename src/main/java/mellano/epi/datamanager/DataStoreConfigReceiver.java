/*
 * Lets a connector receive each store's parsed configuration by store name.
 */
package mellano.epi.datamanager;

public interface DataStoreConfigReceiver
{
    void setDataStoreConfig(String dataStoreName, DataStoreConfig config);
}
