/*
 * Declares the management view of the LDAP authorization reader, extending Configurable with a
 * getter and setter pair for each connection, attribute mapping, search base and pool setting.
 * AuthorizationManagerLdap implements every pair by reading or writing its own field directly, so
 * a setter changes only the stored value.
 */
package mellano.epi.security.ldap;

import mellano.epi.management.Configurable;

public interface AuthorizationManagerLdapMBean extends Configurable 
{
	String getLdapUserName();
	String getLdapUserPassword();
	String getLdapUrl();
	String getLdapContextFactory();
	String getLdapSecurityAuthentication();
	String getLdapUserIdAttribute();
	String getLdapGroupAttribute();
	String getLdapTrackGroupAttribute();
	String getLdapSearchBase();
	int getLdapMinPool();
	int getLdapMaxPool();	
	int getLdapWaitTime();
	void setLdapUserName(String userName);
	void setLdapUserPassword(String userPassword);
	void setLdapUrl(String url);
	void setLdapContextFactory(String contextFactory);
	void setLdapSecurityAuthentication(String securityAuth);
	void setLdapUserIdAttribute(String userAttrib);
	void setLdapGroupAttribute(String groupAttrib);
	void setLdapTrackGroupAttribute(String trackGroup);
	void setLdapSearchBase(String searchBase);
	void setLdapMinPool(int minPool);
	void setLdapMaxPool(int maxPool);
	void setLdapWaitTime(int waitTime);
}
