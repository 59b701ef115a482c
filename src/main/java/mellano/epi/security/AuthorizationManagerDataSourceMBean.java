/*
 * Management interface exposing the data source name of the DataSource-backed authorization
 * manager.
 */
package mellano.epi.security;

import mellano.epi.management.Configurable;

public interface AuthorizationManagerDataSourceMBean extends Configurable {
   String getDataSourceName();
 
   void setDataSourceName(String name);
   
}
