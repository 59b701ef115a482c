/*
 * Reads a user's group memberships and the group-to-group hierarchy from an LDAP directory and
 * passes them to builder objects handed in by the base reader. The constructor takes every
 * connection, mapping and pool setting from a HashMap, fails on any missing one, then builds one
 * MapManager for search filters and one ConnectionPool. Both load methods borrow a pooled
 * connection, run subtree searches under the configured base, turn each result into a group id,
 * and close the connection in finally before rethrowing any stored failure. The getters and
 * setters expose the settings through the management interface.
 */
package mellano.epi.security.ldap;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.management.ManagementException;
import mellano.epi.security.AuthorizationException;
import mellano.epi.security.AuthorizationManager;
import mellano.epi.security.AuthorizationManagerReader;
import mellano.epi.security.BuilderGroup;
import mellano.epi.security.BuilderUser;
import mellano.epi.security.ExternalSourceDirectory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This Authorization Manager reads user and group memberships from an LDAP directory.
 * The connection settings and the rules for extracting information from the directory
 * are specified in the configuration.
 */
public class AuthorizationManagerLdap extends AuthorizationManagerReader implements AuthorizationManagerLdapMBean  
{
	/**
	 * The base class sees the same map first; initialize then reads the LDAP keys, and any absent
	 * key ends construction with ManagementException before the pool exists.
	 */
	public AuthorizationManagerLdap(HashMap initialSettings) throws ManagementException
	{
		super(initialSettings);
		initialize(initialSettings);
	}

	public String getLdapUserName()
	{
		return ldapUserName;
	}
	public String getLdapUserPassword()
	{
		return ldapUserPassword;
	}
	public String getLdapUrl()
	{
		return ldapUrl;
	}
	public String getLdapContextFactory()
	{
		return ldapContextFactory;
	}
	public String getLdapSecurityAuthentication()
	{
		return ldapSecurityAuth;
	}
	public String getLdapUserIdAttribute()
	{
		return ldapUserAttrib;
	}
	public String getLdapGroupAttribute()
	{
		return ldapGroupAttrib;
	}
	public String getLdapTrackGroupAttribute()
	{
		return ldapTrackGroup;
	}
	public String getLdapSearchBase()
	{
		return ldapSearchBase;
	}
	public int getLdapMinPool()
	{
		return ldapMinPool;
	}
	public int getLdapMaxPool()
	{
		return ldapMaxPool;
	}
	public int getLdapWaitTime()
	{
		return ldapWaitTime;
	}

	
	/**
	 * Each setter only replaces its field; mapMgr and pool were built in initialize from the
	 * constructor values and are not rebuilt, so a new value shows through the getter but does not
	 * reach connections or search filters.
	 */
	public void setLdapUserName(String userName)
	{
		ldapUserName = userName;
	}
	public void setLdapUserPassword(String userPassword)
	{
		ldapUserPassword = userPassword;
	}
	public void setLdapUrl(String url)
	{
		ldapUrl = url;
	}
	public void setLdapContextFactory(String contextFactory)
	{
		ldapContextFactory = contextFactory;
	}
	public void setLdapSecurityAuthentication(String securityAuth)
	{
		ldapSecurityAuth = securityAuth;
	}
	public void setLdapUserIdAttribute(String userAttrib)
	{
		ldapUserAttrib = userAttrib;
	}
	public void setLdapGroupAttribute(String groupAttrib)
	{
		ldapGroupAttrib = groupAttrib;
	}
	public void setLdapTrackGroupAttribute(String trackGroup)
	{
		ldapTrackGroup = trackGroup;
	}
	public void setLdapSearchBase(String searchBase)
	{
		ldapSearchBase = searchBase;
	}
	public void setLdapMinPool(int minPool)
	{
		ldapMinPool = minPool;
	}
	public void setLdapMaxPool(int maxPool)
	{
		ldapMaxPool = maxPool;
	}
	public void setLdapWaitTime(int waitTime)
	{
		ldapWaitTime = waitTime;
	}



	// Begin internal
	/**
	 * This method creates an ExternalSourceDirectory backed by this reader.
	 * @see mellano.epi.security.AuthorizationManagerReader#createAuthManager()
	 */
	protected AuthorizationManager createAuthManager() throws ManagementException
	{
		return new ExternalSourceDirectory(this);
	}
	/**
	 * This method loads all of the membership references for the passed entity by obtaining those
	 * memberships through a series of queries on an ldap directory.
	 * @param assembler BuilderUser that is corresponding to the querying entity's representation 
	 * in EPI.
	 */
	protected void loadUserMemberships(BuilderUser assembler)
	{
		// A failure inside the search block is held in exceptInst instead of thrown, so the
		// connection is closed first.
		PooledConnection ctx = null;
		AuthorizationException exceptInst = null;

		// pool is set once by setPool during construction.
		if(pool == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expPoolNotSetCN));

		if(assembler == null)
			throw new EpiIllegalArgumentException(
				mellano.epi.security.Msg.def.get(mellano.epi.security.Msg.expBadParamCN, "assembler"));

		String userName = assembler.getName();
		if(userName == null)
			throw new AuthorizationException(mellano.epi.security.Msg.def.get(mellano.epi.security.Msg.expGetErrorCN, "userName"));
		try
		{
			// A failure here is thrown at once, since no connection was obtained and nothing needs
			// closing.
			ctx = pool.getConnection();
		}
		catch(Exception e)
		{
			throw new AuthorizationException(e.toString(), e);
		}
		String searchContextBase;
		
		searchContextBase = mapMgr.getSearchBase();
		
		SearchControls searchCntl = new SearchControls();
		searchCntl.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// An empty attribute list fetches no attributes: this first search only needs the matching
		// entry's name.
		searchCntl.setReturningAttributes(new String[0]); 
		String searchFilter = mapMgr.getEntitySearchFilter(userName);
		
		try
		{
			NamingEnumeration answer = ctx.search(searchContextBase, searchFilter, searchCntl);
			String dn = null;
			// Only the first match is used; with no match dn stays null, nothing is assembled and
			// the method returns without an error.
			if(answer.hasMore())
			{
				SearchResult sr = (SearchResult) answer.next();
				// A JNDI search result name is relative to the search base, so the base is
				// appended below to form the full name, e.g. uid=jdoe,ou=people with base
				// dc=ex,dc=com gives uid=jdoe,ou=people,dc=ex,dc=com.
				dn = sr.getName();
		    }
			if(dn != null)
			{
		    	// The second search reuses the same controls but now returns the group id
		    	// attributes, and each entry it finds is treated as a group of this user.
		    	String[] returnAttrs = mapMgr.getGroupIdAttrs();
			    searchCntl.setReturningAttributes(returnAttrs);
		    	StringBuffer filterBuf = new StringBuffer(dn);
	    		filterBuf.append(COMMA);
	    		filterBuf.append(searchContextBase);
	    		searchFilter = mapMgr.getStaticMemberSearchFilter(filterBuf.toString());
	    		answer = ctx.search(searchContextBase, searchFilter, searchCntl);
	    		while(answer.hasMore())
	    		{
	    			SearchResult sr = (SearchResult) answer.next();
	    			Attributes attrs = sr.getAttributes();
	    			
	    			// A result lacking the first id attribute stops the load with an exception
	    			// naming the entry.
	    			String attrValue = getEntityId(attrs,returnAttrs);
		    	    if(attrValue == null)
			    		throw new AuthorizationException(Msg.def.get(Msg.expBadLdapGroupIdCN, sr.getName()));
	    			// A false return ends the load; ids assembled before it stay in the assembler.
	    			if(!assembler.assemble(attrValue))
	    				throw new AuthorizationException(
	    						mellano.epi.security.Msg.def.get(mellano.epi.security.Msg.expUserAssembleCN, attrValue, userName));
	    		}
	    	}
		}
		catch(Exception e)
		{
			// An AuthorizationException raised above passes through unchanged; any other failure,
			// such as a NamingException, is wrapped with the user's name.
			if(e instanceof AuthorizationException)
				exceptInst = (AuthorizationException)e;
			else
				exceptInst = new AuthorizationException(Msg.def.get(Msg.expFailedToLoadUserMembershipsCN, assembler.getName()), e);
		}
		finally
		{
			try
			{
				// Runs on success and on failure, so the borrowed connection is always closed
				// before the method exits.
				ctx.close();
			}
			catch(Exception e)
			{
				// If an earlier failure exists it becomes the cause and the close error is added
				// to the message text; otherwise the close error itself is the cause.
				if(exceptInst != null)
					exceptInst = new AuthorizationException(Msg.def.get(Msg.expCloseLdapCN) + " " + e.toString(), exceptInst);
				else
					exceptInst = new AuthorizationException(Msg.def.get(Msg.expCloseLdapCN), e);
			}
		}
		// Thrown only after finally, so a stored failure never skips the close.
		if(exceptInst != null)
			throw exceptInst;
	}
	/**
	 * This method loads all groups and their group-to-group memberships
	 * through a series of queries on an ldap directory.
	 * @param thisBuilder BuilderGroup that receives the groups and their memberships.
	 */
	protected void loadGroupToGroupMemberships(BuilderGroup thisBuilder)
	{
		PooledConnection ctx = null;
		// Maps each group id to its name relative to the search base; a repeated id keeps the last
		// name seen.
		HashMap groupData = new HashMap();
		AuthorizationException exceptInst = null;

		if(pool == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expPoolNotSetCN));
		if(thisBuilder == null)
			throw new EpiIllegalArgumentException(mellano.epi.security.Msg.def.get(
				mellano.epi.security.Msg.expBadParamCN, "thisBuilder"));
		try
		{
			ctx = pool.getConnection();
		}
		catch(Exception e)
		{
			throw new AuthorizationException(e.toString(), e);
		}
		String searchContextBase;
		
		searchContextBase = mapMgr.getSearchBase();
		
		String[] returnAttrs = mapMgr.getGroupIdAttrs();
		SearchControls searchCntl = new SearchControls();
		searchCntl.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchCntl.setReturningAttributes(returnAttrs); 
		try
		{
			// First pass: every entry matched by the all-group filter is registered with a null
			// parent before any membership is added.
			NamingEnumeration answer = ctx.search(searchContextBase, mapMgr.getAllGroupSearchFilter(), searchCntl);
			while(answer.hasMore())
			{
				SearchResult sr = (SearchResult) answer.next();
				String dn = sr.getName();
				Attributes attrs = sr.getAttributes();
				
				String attrValue = getEntityId(attrs, returnAttrs);
			    if(attrValue == null)
					throw new AuthorizationException(Msg.def.get(Msg.expBadLdapGroupIdCN, dn));
				groupData.put(attrValue, dn);
				// A null parent registers the group on its own; the message shows it as the text
				// null.
				if(!thisBuilder.assemble(attrValue, null))
					throw new AuthorizationException(
						mellano.epi.security.Msg.def.get(mellano.epi.security.Msg.expGroupAssembleCN, attrValue, "null"));
			}
			// Second pass: for each group, entries found by a filter built from its full name are
			// assembled as members of that group. HashMap iteration has no fixed order, but all
			// groups already exist from the first pass.
			Iterator loop = groupData.entrySet().iterator();
			while(loop.hasNext())
			{
				Map.Entry groupSet = (Map.Entry) loop.next();
				String groupId = (String) groupSet.getKey();
				String groupDn = (String) groupSet.getValue();
				StringBuffer filterBuf = new StringBuffer(groupDn);
				filterBuf.append(COMMA);
				filterBuf.append(searchContextBase);
				String searchFilter = mapMgr.getStaticMemberSearchFilter(filterBuf.toString());
				// searchCntl still returns the group id attributes, so each member is read with
				// getEntityId like a group.
				answer = ctx.search(searchContextBase, searchFilter, searchCntl);
				while(answer.hasMore())
				{
					SearchResult sr = (SearchResult) answer.next();
					Attributes attrs = sr.getAttributes();
					String attrValue = getEntityId(attrs, returnAttrs);
					if(attrValue == null)
						throw new AuthorizationException(Msg.def.get(Msg.expBadLdapGroupIdCN, sr.getName()));
					if(!thisBuilder.assemble(attrValue, groupId))
						throw new AuthorizationException(
							mellano.epi.security.Msg.def.get(mellano.epi.security.Msg.expGroupAssembleCN, attrValue, groupId));
				}
			}
		}
		catch(Exception e)
		{
			// Same handling as in loadUserMemberships, but the wrapped message carries no name.
			if(e instanceof AuthorizationException)
				exceptInst = (AuthorizationException)e;
			else
				exceptInst = new AuthorizationException(Msg.def.get(Msg.expFailedToLoadGroupMembershipsCN), e);
		}
		finally
		{
			try
			{
				ctx.close();
			}
			catch(Exception e)
			{
				if(exceptInst != null)
					exceptInst = new AuthorizationException(Msg.def.get(Msg.expCloseLdapCN) + " " + e.toString(), exceptInst);
				else
					exceptInst = new AuthorizationException(Msg.def.get(Msg.expCloseLdapCN), e);
			}
		}
		if(exceptInst != null)
			throw exceptInst;
	}
	private void initialize(HashMap initialSettings) throws ManagementException
	{
		// Each String setting must be present as a String; another type fails the cast with
		// ClassCastException rather than ManagementException.
		ldapSecurityAuth = (String) initialSettings.get(ldapSecurityAuthTagCN);
		if(ldapSecurityAuth == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapSecurityAuth"));
		ldapContextFactory = (String) initialSettings.get(ldapContextFactoryTagCN);
		if(ldapContextFactory == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapContextFactory"));
        ldapUserName = (String) initialSettings.get(ldapUserNameTagCN);
		if(ldapUserName == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapUserName"));
		ldapUserPassword = (String) initialSettings.get(ldapUserPasswordTagCN);
		if(ldapUserPassword == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapUserPassword"));
		ldapUrl = (String) initialSettings.get(ldapUrlTagCN);
		if(ldapUrl == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapUrl"));
		ldapUserAttrib = (String) initialSettings.get(ldapUserAttribTagCN);
		if(ldapUserAttrib == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapUserAttrib"));
		ldapGroupAttrib = (String) initialSettings.get(ldapGroupAttribTagCN);
		if(ldapGroupAttrib == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapGroupAttrib"));
		ldapTrackGroup = (String) initialSettings.get(ldapTrackGroupTagCN);
		if(ldapTrackGroup == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapTrackGroup"));
		ldapSearchBase = (String) initialSettings.get(ldapSearchBaseTagCN);
		if(ldapSearchBase == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapSearchBase"));
		// Pool settings must be Integer objects; a numeric text such as "5" fails the cast.
		Integer tempInt = (Integer) initialSettings.get(ldapMinPoolTagCN);
		if(tempInt == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapMinPool"));
		ldapMinPool = tempInt.intValue();
		tempInt = (Integer) initialSettings.get(ldapMaxPoolTagCN);
		if(tempInt == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapMaxPool"));
		ldapMaxPool = tempInt.intValue();
		tempInt = (Integer) initialSettings.get(ldapWaitTimeTagCN);
		if(tempInt == null)
			throw new ManagementException(Msg.def.get(Msg.expNullArgCN, "AuthorizationManagerLdap.ldapWaitTime"));
		ldapWaitTime = tempInt.intValue();
		// One user mapping and one group mapping are built from the configured attributes, and the
		// MapManager supplies every search base and filter used by the load methods.
		MapUser u[] = {new MapUser(ldapUserAttrib)};
		MapGroup g[] = {new MapGroup(ldapGroupAttrib, ldapTrackGroup)};
		mapMgr = new MapManager(u, g, ldapSearchBase);
		// Called last because it reads the connection fields assigned above.
		setPool();
	}
	private void setPool()
	{
		// Prevents a second pool from replacing the first.
		if(pool != null)
			throw new AuthorizationException(Msg.def.get(Msg.expDupPoolInitCN));

		// Standard JNDI environment keys; ConnectionPool keeps these Properties and passes them to
		// each new PooledConnection it creates.
		Properties p = new Properties();
		p.put(Context.SECURITY_AUTHENTICATION, ldapSecurityAuth);
		p.put(Context.SECURITY_PRINCIPAL, ldapUserName);
		p.put(Context.SECURITY_CREDENTIALS, ldapUserPassword);
		p.put(Context.PROVIDER_URL, ldapUrl);
		p.put(Context.INITIAL_CONTEXT_FACTORY, ldapContextFactory);
		p.put(Context.SECURITY_AUTHENTICATION, ldapSecurityAuth);
		p.put(Context.SECURITY_AUTHENTICATION, ldapSecurityAuth);
		// Minimum size, maximum size and wait time come straight from the settings map.
		pool = new ConnectionPool(p, ldapMinPool, ldapMaxPool, ldapWaitTime); 
	}
	
	// Returns the value of the first requested attribute, or null if it is absent.
	private String getEntityId(Attributes attrs, String[] attrNames)
						throws NamingException
	{
		if(attrs == null)
			return null;
		
		// Only attrNames[0] is looked up, so an empty array throws ArrayIndexOutOfBoundsException;
		// Attribute.get() returns the first value of a multi-valued attribute.
		Attribute thisAttr = attrs.get(attrNames[0]);
		if(thisAttr != null)
		{
			Object attrObj = thisAttr.get();
			if(attrObj == null)
				return null;
			else
			{
				return attrObj.toString();
			}
		}
	    return null;
	}

	/**
	 * Joins a result's relative name to the search base to form its full name.
	 */
	private final static String COMMA = ",";
	/**
	 * Keys expected in the initialSettings map; each one is required by initialize.
	 */
	private final static String ldapSecurityAuthTagCN = "ldapSecurityAuth";
	private final static String ldapContextFactoryTagCN	= "ldapContextFactory";
	private final static String ldapUserNameTagCN = "ldapUserName";
	private final static String ldapUserPasswordTagCN = "ldapUserPassword";
	private final static String ldapUrlTagCN = "ldapUrl";
	private final static String ldapUserAttribTagCN ="ldapUserAttrib";
	private final static String ldapGroupAttribTagCN = "ldapGroupAttrib";
	private final static String ldapTrackGroupTagCN = "ldapTrackGroup";
	private final static String ldapSearchBaseTagCN = "ldapSearchBase";
	private final static String ldapMinPoolTagCN = "ldapMinPool";
	private final static String ldapMaxPoolTagCN = "ldapMaxPool";
	private final static String ldapWaitTimeTagCN = "ldapWaitTime";
	/**
	 * Created once by setPool and shared by both load methods.
	 */
	private ConnectionPool pool;
	private String ldapSecurityAuth;
	private String ldapContextFactory;
	private String ldapUserName;
	private String ldapUserPassword;
	private String ldapUrl;
	private String ldapUserAttrib;
	private String ldapGroupAttrib;
    private String ldapTrackGroup;
    private String ldapSearchBase;
    private int ldapMinPool;
    private int ldapMaxPool; 
    private int ldapWaitTime;
    /**
     * Built once in initialize; supplies the search base, filters and group id attribute names.
     */
    private MapManager mapMgr;
}
