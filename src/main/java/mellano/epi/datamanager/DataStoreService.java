/*
 * Management service for one data store, which must already exist and have a connector. The
 * constructor takes the store name from the service name, builds a DataStoreConfig from the same
 * settings, hands it to the connector when the connector accepts one, and then applies the
 * managed-store flag and query configuration to the store. For a managed store it may also switch
 * on class-level Transaction locking and install a sort manager, depending on what the connector
 * reports. The query getters and setters afterwards work on the store's live QueryConfiguration,
 * not on the parsed config.
 */
package mellano.epi.datamanager;

import mellano.epi.management.ConfigurableCls;
import mellano.epi.management.ManagementException;

import java.util.HashMap;

/**
 * This Class represents a Mbean for the DataStore Service.
 * Each DataStoreService represents one of the many DataStores.
 * (Each DataMap will be associated with a DataStore.
 * A message bus connection, such as NomadicStore, could
 * also be represented by a DataStore and a DataStoreService.)
 * <br>
 * Each DataMap is associated with a DataStore.
 * The DataStore determines how a DataMap is connected (i.e. - the Connection Manager),
 * and makes compromises between the capabilities of some data keepers
 * (such as a buffer is more limited than a data stores)
 * and of the object (such as if the DataMap allows cascaded deletes).
 *
 */

public class DataStoreService extends ConfigurableCls
    implements DataStoreServiceMBean
{
    private DataStore store = null;
    /**
     * Parsed settings, read by the string getters; query values come from the store instead.
     */
    private DataStoreConfig m_Config;
    
    /**
     * Constructor.
     */
    public DataStoreService (HashMap initialSettings)
        throws ManagementException
    {
        super(initialSettings);
        
        String name = getName();
        try
        {
            // Takes the text between the first '[' and the first ']'; for example,
            // DataStore[Orders] gives '[' at 9 and ']' at 16, so substring(10, 16) yields Orders.
            // A missing ']' or a null name throws, which is reported as an invalid service name.
            name = name.substring(name.indexOf('[')+1, name.indexOf(']'));
        }
        catch (Exception e)
        {
            String msg = Msg.def.get(Msg.expInvSvcNameCN, getName());
            throw new ManagementException(msg, e);
        }
        store = DataStore.find(name);
        if ( store == null )
        {
            String msg = Msg.def.get(Msg.expNotExistCN, "DataStore", name);
            throw new ManagementException(msg);
        }
        // Checked before the config is built so a store without a connector fails with its own
        // message.
        Connector connector = store.connector;
        if (connector == null)
        {
            String msg = Msg.def.get(Msg.expNoConnStoreCN, name);
            throw new ManagementException(msg);
        }
        
        m_Config = new DataStoreConfig(initialSettings);
        // The connector gets the config before the managed flag and query settings are applied to
        // the store.
        if (connector instanceof DataStoreConfigReceiver)
        {
            DataStoreConfigReceiver receiver = (DataStoreConfigReceiver)connector;
            receiver.setDataStoreConfig(name, m_Config);
        }
        
        store.setManagedStore( m_Config.isManagedStore() );
        // The managed flag is set on the store first, and this check then reads the store's field.
        if (store.isManagedStore)
        {
            boolean lockObjsOnWrite = connector.lockObjsOnWrite();
            if ( lockObjsOnWrite )
            {
                // These are class-level Transaction settings, so they reach beyond this store;
                // this constructor only ever turns them on, never off.
                Transaction.setLockObjectsOnWrite(true);
                // Container locking is considered only when the connector also locks objects on
                // write.
                if ( connector.lockObjContainers() )
                {
                    Transaction.setLockObjContainers(true);
                }
            }

            if ( connector.sortObjsOnWrite() )
            {
                TransactionSortManagerFactory.set(TransactionSortManagerCls.getInstance());
            }
        }
        
        // Passes the parsed query configuration, which is null when none was given in the
        // settings.
        store.setQueryConfiguration(m_Config.getQueryConfiguration());
    }

    public int getFetchDirection()
    {
        // Each query getter returns -1 when the store holds no query configuration.
        QueryConfiguration qc = store.getQueryConfiguration();
        if (qc != null)
            return qc.getFetchDirection ();
        else
            return -1;
    }

    public int getFetchSize()
    {
        QueryConfiguration qc = store.getQueryConfiguration();
        if (qc != null)
            return qc.getFetchSize ();
        else
            return -1;
    }

    public int getMaxRows()
    {
        QueryConfiguration qc = store.getQueryConfiguration();
        if (qc != null)
            return qc.getMaxRows ();
        else
            return -1;
    }

    public int getQueryTimeout()
    {
        QueryConfiguration qc = store.getQueryConfiguration();
        if (qc != null)
            return qc.getQueryTimeout ();
        else
            return -1;
    }

    public int getMaxFieldSize()
    {
        QueryConfiguration qc = store.getQueryConfiguration();
        if (qc != null)
            return qc.getMaxFieldSize ();
        else
            return -1;
    }

    public void setFetchDirection(int value)
    {
        // Each query setter first creates and attaches an empty QueryConfiguration if the store
        // has none, then changes only its own field, leaving the rest as a new QueryConfiguration
        // holds them.
        QueryConfiguration qc = store.getQueryConfiguration();
        if (qc == null)
        {
            qc = new QueryConfiguration();
            store.setQueryConfiguration(qc);
        }
        qc.setFetchDirection(value);
    }

    public void setFetchSize(int value)
    {
        QueryConfiguration qc = store.getQueryConfiguration();
        if (qc == null)
        {
            qc = new QueryConfiguration();
            store.setQueryConfiguration(qc);
        }
        qc.setFetchSize(value);
    }

    public void setMaxRows(int value)
    {
        QueryConfiguration qc = store.getQueryConfiguration();
        if (qc == null)
        {
            qc = new QueryConfiguration();
            store.setQueryConfiguration(qc);
        }
        qc.setMaxRows(value);
    }

    public void setQueryTimeout(int value)
    {
        QueryConfiguration qc = store.getQueryConfiguration();
        if (qc == null)
        {
            qc = new QueryConfiguration();
            store.setQueryConfiguration(qc);
        }
        qc.setQueryTimeout(value);
    }

    public void setMaxFieldSize(int value)
    {
        QueryConfiguration qc = store.getQueryConfiguration();
        if (qc == null)
        {
            qc = new QueryConfiguration();
            store.setQueryConfiguration(qc);
        }
        qc.setMaxFieldSize(value);
    }

    public String getIsManagedStore()
    {
        return String.valueOf(m_Config.isManagedStore());
    }

    public String getConnector()
    {
        return store.connector.toString();
    }

    public String[] getDataMaps()
    {
        // A store with no maps gives an empty array rather than null.
        if ( store._maps == null )
        {
            return new String[0];
        }
        else
        {
            String[] info = new String[store._maps.length];
            for ( int i = 0 ; i < store._maps.length ; i++ )
            {
                info[i] = store._maps[i].toString();
            }
            return info;
        }
    }
    
    public String getDataSourceName()
    {
        return m_Config.getDataSourceName();
    }

    public String getApplyOrdered()
    {
        // String.valueOf on the Boolean gives "null" when applyOrdered was not set.
        return String.valueOf(m_Config.getApplyOrdered());
    }
}
