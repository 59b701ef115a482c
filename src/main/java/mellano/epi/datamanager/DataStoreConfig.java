/*
 * Parses one data store's service settings map into typed values: managed flag, data source name,
 * SQL value converter, batching mode and size, pretty-SQL and apply-ordered flags, connection
 * monitor name and an optional query configuration. All parsing happens once in the constructor,
 * which casts each setting to its expected type, so a wrongly typed value fails there. The rest of
 * the class only reads the results. DataStoreService builds one per store from its own settings.
 */
package mellano.epi.datamanager;

import mellano.epi.datamanager.jdbc.OracleSqlValueConverter;
import mellano.epi.datamanager.jdbc.SqlBatchMode;
import mellano.epi.datamanager.jdbc.SqlValueConverter;
import mellano.epi.management.ComplexObj;
import mellano.epi.management.ManagementRuntimeException;

import java.util.Map;

public class DataStoreConfig
{
    private boolean m_IsManagedStore = false;
    private String m_DataSourceName;
    /**
     * Kept unless a non-empty sqlConverterClass setting names another converter.
     */
    private SqlValueConverter m_SqlValueConverter = new OracleSqlValueConverter();
    private int m_SqlBatchSize = 48000;
    private boolean m_PrettySql = false;
    /**
     * A Boolean rather than a boolean, so it stays null when applyOrdered is absent and
     * getApplyOrdered returns null.
     */
    private Boolean m_ApplyOrdered;
    private String m_ConnectionMonitor;
    /**
     * Stays null unless the QueryConfiguration setting is a ComplexObj; any other kind of value is
     * ignored.
     */
    private QueryConfiguration qc = null;
    private SqlBatchMode m_sqlBatchMode = SqlBatchMode.jdbcBatchingCN;
    
    public static final String m_batchingModeKeyCN = "batchingMode";
    
    public static final String m_batchSqlKeyCN = "batchSql";
    
    public static final String m_queryConfigKeyCN = "QueryConfiguration";
    
    @SuppressWarnings("rawtypes")
    public DataStoreConfig(Map serviceSettings)
    {
        // getBool casts to Boolean, so these flags must be Boolean objects; a String such as
        // "true" fails the cast.
        m_IsManagedStore = getBool(serviceSettings, "isManagedStore", m_IsManagedStore);
        m_DataSourceName = (String) serviceSettings.get("dataSourceName");
        
        String sqlConverterClassName = (String) serviceSettings.get("sqlConverterClass");
        // An empty class name is treated like an absent one and keeps the default converter.
        if (sqlConverterClassName != null && sqlConverterClassName.length() > 0)
        {
            try 
            {
                ClassLoader ldr = getClass().getClassLoader();
                // The class is loaded without initializing it, then instantiated through its
                // no-argument constructor. Any failure, including a class that is not a
                // SqlValueConverter and so fails the cast, is wrapped in a
                // ManagementRuntimeException naming the class.
                Class cvtClass = Class.forName(sqlConverterClassName, false, ldr);
                m_SqlValueConverter = (SqlValueConverter)cvtClass.newInstance();
            }
            catch (Throwable t)
            {
                String msg = Msg.def.get(Msg.expObjectCreateFailedCN, sqlConverterClassName);
                throw new ManagementRuntimeException(msg, t);
            }
        }
        
        String batchingModeStr = (String                    ) serviceSettings.get("batchingMode");
        // An explicit batchingMode wins; the older batchSql flag is consulted only when it is
        // absent.
        if (batchingModeStr != null)
            m_sqlBatchMode = SqlBatchMode.valueOf(batchingModeStr);
        else
        {
            // For example, batchSql=true gives sqlBatchingCN, while false or absent gives
            // jdbcBatchingCN.
            boolean deprecatedBatchSql = getBool(serviceSettings, "batchSql", false);
            m_sqlBatchMode = deprecatedBatchSql
                                ? SqlBatchMode.sqlBatchingCN
                                : SqlBatchMode.jdbcBatchingCN;
        }
        
        // Must be an Integer; when absent the size stays 48000.
        Integer sqlBatchSize = (Integer             ) serviceSettings.get("sqlBatchSize");
        if (sqlBatchSize != null) m_SqlBatchSize = sqlBatchSize.intValue();
        
        m_PrettySql = getBool(serviceSettings, "prettySql", m_PrettySql);
        
        m_ApplyOrdered = (Boolean) serviceSettings.get("applyOrdered");
        if (m_ApplyOrdered != null && m_ApplyOrdered && m_sqlBatchMode != SqlBatchMode.noneCN)
        {
            // this combination is accepted without further action
        }
        
        m_ConnectionMonitor = (String) serviceSettings.get("connectionMonitor");
        
        Object attrObj = serviceSettings.get(m_queryConfigKeyCN);
        if (attrObj instanceof ComplexObj)
        {
            // The array must hold exactly five Integers, in the order fetch direction, fetch size,
            // max rows, query timeout, max field size; null or any other length throws.
            Object[] raw = ((ComplexObj)attrObj).getObjAr();
            if (raw == null || raw.length != 5)
                throw new ManagementRuntimeException(Msg.def.get(Msg.expDataStoreInvalidArgCN, m_queryConfigKeyCN));
            
            qc = new QueryConfiguration();
            qc.setFetchDirection  ((Integer)raw[0]);
            qc.setFetchSize       ((Integer)raw[1]);
            qc.setMaxRows         ((Integer)raw[2]);
            qc.setQueryTimeout    ((Integer)raw[3]);
            qc.setMaxFieldSize    ((Integer)raw[4]);
        }
        
    }
    
    public QueryConfiguration getQueryConfiguration()
    {
        return qc;
    }
    
    private boolean getBool(Map serviceSettings, String key, boolean defaultVal)
    {
        // A missing key returns the caller's default, so each flag keeps its field initializer
        // when unset.
        Boolean mapVal = (Boolean) serviceSettings.get(key);
        if (mapVal == null)
            return defaultVal;
        else
            return mapVal.booleanValue();
    }

    public boolean isManagedStore()
    {
        return m_IsManagedStore;
    }

    public String getDataSourceName()
    {
        return m_DataSourceName;
    }

    public SqlValueConverter getSqlValueConverter()
    {
        return m_SqlValueConverter;
    }

    public SqlBatchMode getSqlBatchMode()
    {
        return m_sqlBatchMode;
    }

    public boolean getBatchSql()
    {
        // True only for sqlBatchingCN, so it reflects the old batchSql flag as well as a
        // batchingMode of that name.
        return m_sqlBatchMode == SqlBatchMode.sqlBatchingCN;
    }
    
    public int getSqlBatchSize()
    {
        return m_SqlBatchSize;
    }

    public boolean getPrettySql()
    {
        return m_PrettySql;
    }

    public Boolean getApplyOrdered()
    {
        return m_ApplyOrdered;
    }

    public String getConnectionMonitor()
    {
        return m_ConnectionMonitor;
    }
}
