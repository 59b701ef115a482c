package mellano.epi.configuration;

import mellano.core.config.CNodeAccessor;
import mellano.epi.configuration.util.MiscUtility;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.ResourceUtil;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.db.DButilFactory;
import com.mellano.config.core.model.db.XMLClobToResourceImpl;

import java.sql.Connection;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class DatabaseConfigInitializer
   	implements ConfigInitializer
{
	/**
	 * Group 1 is everything after "db:" and one optional '/'. DbAppConfigUrlResolver uses the same
	 * pattern, so both accept exactly the same URLs.
	 */
	protected final static Pattern s_urlPattern = Pattern.compile("^db:/?(.+)$");

	/* sample db: URL shown in error messages */
	private static final String sampleCustomDbConfigUrlCN = "db:/dataSource=OracleDS&amp;table=asc_config&amp;name=my_name_col&amp;val=my_value_col&amp;datecol=my_config_date_col";

	/* mandatory properties in the db: URL for asc: */
	protected static final String dataSourceNameKeyCN = "dataSource";
			
	public CNodeAccessor readConfiguration(AppConfig appConfig)
   		throws Exception
  	{
  		Properties props = null;
  		DButilFactory factory = null;
  		try 
  		{
  			// A bad entry or a blank dataSource ends up in the catch below and is rethrown with
  			// the whole URL and the sample URL.
  			props = parseCustomDbConfigUrl(appConfig);
  			factory = createDButilFactory(props);
  		}
  		catch(EpiIllegalArgumentException e) {
				String msg = Msg.def.get( Msg.expUnableToParseCustomDbConfigUrlCN, appConfig.getCustomApmUrl(), appConfig.getCustomApmUrl(), 
									sampleCustomDbConfigUrlCN );
				throw new EpiIllegalArgumentException( msg, e );
		}
  		
  		// The props passed on carry translated keys (tbl_name, clob_col, name_col, date_col) plus
  		// any untranslated keys.
  		XMLToResource xmlToResource = new  XMLClobToResourceImpl(factory, props);
  		ConfigManager mgr = MiscUtility.createNewAscConfigManagerForApm(ConfigManagerType.immutableCN);
  		mgr.initialize(xmlToResource);
		CNode node = mgr.getRoot();
		String contextNodeXpath = appConfig.getApmContextNodeXpath();
		// Without a context path, the whole tree root is returned.
		if(contextNodeXpath != null) {
			node = node.getNode( contextNodeXpath );
		}
		return MiscUtility.createAccessorForNode(node);
  	} // readConfiguration()

	/** create a dbutil factory out of the configured properties
	 */
	public DButilFactory createDButilFactory(Properties props) throws EpiIllegalArgumentException
	{
		String dataSourceName = props.getProperty(dataSourceNameKeyCN);
		// A whitespace-only name is rejected the same as a missing one.
		if((dataSourceName == null) || (dataSourceName.trim().length() == 0) ) 
		{
			String msg = Msg.def.get( Msg.expCannotFindDataSourceNameEntryCN, 
							dataSourceNameKeyCN, sampleCustomDbConfigUrlCN );
			throw new EpiIllegalArgumentException(msg);
		}
		DButilFactory factory = new MyDbUtilFactory( dataSourceName );
		return factory;
	}

	/** Parses the db: URL of the given configuration into connection properties.
	 * <br>
	 * The URL holds '&amp;'-separated key=value entries, such as: 
	 * <ul> 
	 * <li> dataSource -- JNDI name of a DataSource
	 * <li> table      -- table holding the configuration rows
	 * <li> name       -- column which contains names
	 * <li> val        -- column which contains values
	 * <li> datecol    -- column which contains dates
	 * </ul>
	 *
	 * @throws EpiIllegalArgumentException If the URL is not a db: URL or an
	 * entry has no key; <code>message</code>
	 * should contain specifics of what was wrong. 
	 * 
	 * @return The mapping of bits and pieces pointed to by the URL string as a 
	 * Properties object. NEVER RETURNS NULL.
	 */
	public Properties parseCustomDbConfigUrl(AppConfig appConfig) 
		throws EpiIllegalArgumentException
	{
		String urlString = appConfig.getCustomApmUrl();
		Matcher m = s_urlPattern.matcher(urlString);
		if(! m.matches() ) 
		{
			String msg = Msg.def.get( Msg.expIllegalUrlForResolverCN, urlString );
			throw new EpiIllegalArgumentException(msg);
		}
		Properties dbConProp = new Properties();
		String customDbConfigUrl = m.group(1);
		// "db:/dataSource=DS&table=t" gives the entries "dataSource=DS" and "table=t", stored as
		// dataSource=DS and tbl_name=t. Trailing empty entries are dropped by split, so "a=b&" is
		// accepted; "a=b&&c=d" has an empty middle entry and is rejected.
		String [] entries = customDbConfigUrl.split("&");
		for(int i =0; i < entries.length; i++)
		{
			int equalsIndex = entries[i].indexOf("=");
			// Rejects an entry with no '=' or with an empty key ("=x"). An empty value ("k=") is
			// kept as "". Only the first '=' splits, so "a=b=c" gives a -> "b=c". A repeated key
			// keeps its last value.
			if (equalsIndex <= 0) 
			{
				String msg = Msg.def.get( Msg.expUnableToParseCustomDbConfigUrlCN, urlString, 
								entries[i], sampleCustomDbConfigUrlCN );
				throw new EpiIllegalArgumentException( msg );
			}
			String key = entries[i].substring(0,equalsIndex);
			String val = entries[i].substring(equalsIndex+1);
			dbConProp.setProperty( translateUrlKeyToPropertyKey(key), val );
		}
		return dbConProp;
	}

	/** 
	 * translate from URL entry keys to the property keys used by the CLOB resource;
	 * unknown keys are passed through unchanged.
	 */
	protected String translateUrlKeyToPropertyKey(String urlKey)
	{
		// Unknown keys, dataSource included, pass through unchanged; createDButilFactory relies on
		// that.
		String propertyKey = urlKey;
		if("table".equals(urlKey)) 
			propertyKey = "tbl_name";
		else if("val".equals(urlKey)) 
			propertyKey = "clob_col";
		else if("name".equals(urlKey)) 
			propertyKey = "name_col";
		else if("datecol".equals(urlKey)) 
			propertyKey = "date_col";
		return propertyKey;
	}

	/** Simple factory that gets its connections from a DataSource looked up by JNDI name.
	*/
	protected static class MyDbUtilFactory implements com.mellano.config.core.model.db.DButilFactory
	{
		/**
		 * Builds a new InitialContext on every getConnection and keeps it in m_initialContext
		 * until freeConnection closes it.
		 */
		final String m_dataSourceName;
		InitialContext m_initialContext;

		MyDbUtilFactory( String dsName )
		{
			m_dataSourceName = dsName;
		}

		public Connection getConnection() throws ConfigException
		{
		    DataSource ds = null;
			m_initialContext = null;
			try 
			{
				m_initialContext = new InitialContext();
				ds = (DataSource)m_initialContext.lookup(m_dataSourceName);
				return ds.getConnection();
			} catch( Throwable ne )
			{
				ResourceUtil.close( m_initialContext );
				throw new ConfigException( "Failed to look up datasource JNDI name: " 
									+ m_dataSourceName, ne );
			}
		} // getConnection
		public void freeConnection(Connection conn)
		{
			// Errors while closing, including a null conn, are swallowed so the context below
			// still gets closed.
			try 
			{
				if(! conn.isClosed())
					conn.close();
			} catch (Throwable t) 
			{
			}
			ResourceUtil.close(m_initialContext);
		}
		public long generateKey() throws ConfigException
		{
			// Keys are the wall-clock time in milliseconds.
			return System.currentTimeMillis();
		}
	} // class MyDbUtilFactory
} // class DatabaseConfigInitializer
