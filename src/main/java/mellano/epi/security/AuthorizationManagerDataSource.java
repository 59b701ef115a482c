/*
 * Authorization manager configuration whose group data comes from a JDBC DataSource. The
 * constructor reads the required dataSourceName setting, points the first data store's JDBC
 * connector at that name and keeps the DataSource it returns. getConnection opens connections from
 * that DataSource for the database loaders in AuthorizationManagerDbms, and createAuthManager
 * wraps this object in an ExternalSourceDirectory.
 */
package mellano.epi.security;

import mellano.epi.datamanager.DataStore;
import mellano.epi.datamanager.jdbc.JdbcConnector;
import mellano.epi.management.ManagementException;

import java.sql.Connection;
import java.util.HashMap;

import javax.sql.DataSource;

public class AuthorizationManagerDataSource extends AuthorizationManagerDbms  implements AuthorizationManagerDataSourceMBean{

    public AuthorizationManagerDataSource(HashMap initialSettings) throws ManagementException {
        super(initialSettings);
        initialize(initialSettings);
    }

   
    //AuthorizationManagerDbms specific implementation
    protected AuthorizationManager createAuthManager() throws ManagementException{
        return new ExternalSourceDirectory(this);
    }
    
    //AuthorizationManagerDbms specific implementation
    protected Connection getConnection() {
    	// A null return makes both loaders in AuthorizationManagerDbms throw their DB Connection
    	// error.
    	if (sqlDataSource == null)
		    return null;
    	try {
			return sqlDataSource.getConnection();
		} catch (Exception e) {
			// Wrapped in the unchecked AuthorizationException because the abstract getConnection
			// declares no checked exceptions.
			throw new AuthorizationException(e.toString(), e);
		}
    }


// -----------------------------------------------------------------------------
    
    //AuthorizationManagerDataSourceMBean implementation
  	public String getDataSourceName(){
		return dataSourceName;
	}

   //AuthorizationManagerDataSourceMBean implementation
  	public void setDataSourceName(String name){
		// Changes only the stored name; the DataSource fetched in initialize is not looked up
		// again.
		dataSourceName = name;
	}    
  	
   
// -----------------------------------------------------------------------------  	


	private void  initialize(HashMap initialSettings) throws ManagementException {
        dataSourceName = (String) initialSettings.get(dataSourceNameTagCN);
        if (dataSourceName == null)
            throw new ManagementException(Msg.def.get( Msg.expNullArgCN, "AuthorizationManagerDataSource.dataSourceName"));

		//get external data source from data store XML element.
        DataStore store = DataStore.getDataStores()[0];
        // Expects the first data store's connector to be a JdbcConnector; any other type makes
        // this cast throw ClassCastException.
        JdbcConnector jdbc=(JdbcConnector)store.getConnector();
		jdbc.setDataSourceName(dataSourceName);
		sqlDataSource = jdbc.getDataSource();
  	}

// -----------------------------------------------------------------------------

	
	private static final String dataSourceNameTagCN = "dataSourceName";
    private DataSource sqlDataSource;
	private String dataSourceName;
	
}
