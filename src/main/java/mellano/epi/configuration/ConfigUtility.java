package mellano.epi.configuration;

import mellano.core.config.CNodeAccessor;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.management.ManagementException;
import mellano.epi.util.ClassUtil;
import mellano.epi.util.ResourceCloseUtil;

import com.mellano.config.CNode;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class ConfigUtility
{
	private ConfigUtility() {}
	/**
	 * Any failure to load the CRM application class counts as "no CRM" and yields null, so the
	 * resolver list is built without it.
	 */
	private static AppConfigUrlResolver makeCrmResolver() throws ManagementException
	{
		try
		{
			ClassUtil.safeForName("com.clarify.cbo.Application");
		}
		catch(Exception e)		
		{
			// oh well
			return null;
		}
		// if we got this far, then CRM is avail, return the resolver
		return new CrmAppConfigUrlResolver();
	}

	/**
	 * Returns the first resolver that matches the given URL. The candidates are tried
	 * in this order:
	 * 
	 * <ul>
	 * <li> <code>ClasspathAppConfigUrlResolver</code> - handles resources in the local class path</li>
	 * <li> <code>CrmAppConfigUrlResolver</code> - only if the application is running with CRM</li>
	 * <li> <code>DbAppConfigUrlResolver</code> - handles db: URLs</li>
	 * <li> <code>FileAppConfigUrlResolver</code> - handles absolute or working-dir relative file names</li>
	 * <li> <code>StandardAppConfigUrlResolver</code> - applications without CRM</li>
	 * </ul>
	 *
	 * <p> Returns null if no match could be found.</p>
	 *
	 * @param apmXmlUrl can be a JNDI name, a working dir relative file name or classpath res name, or even
	 * an absolute file name.
	 *
	 */
	public static AppConfigUrlResolver findMatchingResolver(String apmXmlUrl) throws ManagementException
	{
		if(apmXmlUrl == null) 
			throw new EpiIllegalArgumentException(Msg.def.get( Msg.expFilenameNullCN ));

		// Order decides the outcome: the first resolver whose matches() is true wins. The
		// classpath is tried before CRM, db: and file names, and the standard resolver comes last.
		List urlResolvers = new ArrayList ();
		urlResolvers.add( new ClasspathAppConfigUrlResolver());
		AppConfigUrlResolver crmResolver = makeCrmResolver();
		if(crmResolver != null)
			urlResolvers.add( crmResolver );
		urlResolvers.add( new DbAppConfigUrlResolver());
		urlResolvers.add( new FileAppConfigUrlResolver());
		urlResolvers.add( new StandardAppConfigUrlResolver());
		AppConfigUrlResolver matchingResolver = null;
		int num = urlResolvers.size();
		for(int i =0; i < num; i++)
		{
			AppConfigUrlResolver resolver = (AppConfigUrlResolver) urlResolvers.get(i);
			if( resolver.matches(apmXmlUrl) ) 
			{
				matchingResolver = resolver;
				break;
			}
		}
		return matchingResolver;
	} 
		

	public static CNode getCrmApmRootNode() throws Exception
   	{
   		CNode retval = null; // return null if not found
		AppConfig appConfig = new AppConfig();
		appConfig.setApmContextNodeXpath(Msg.def.get( Msg.infCrmApmRootNodeXpathCN ));
   		CNodeAccessor accessor = getCrmApmContextNode(appConfig);
   		if(accessor != null) {
   			retval = accessor.getNode();
   		}
   		return retval;
   }

	/** @return CNodeAccessor for CRM-based initialization. If CRM is not found, returns null. */
	public static CNodeAccessor getCrmApmContextNode(AppConfig appConfig) throws Exception
	{
   		// Returns null when the CRM application class cannot be loaded; callers must handle a null
   		// accessor.
   		try
   		{
   			//check whether Clarify is present in the classloader
			ClassUtil.safeForName("com.clarify.cbo.Application");
   		}
   		catch(Exception e)	
   		{
   			// oh well, just no CRM to be found then
   			return null;
   		}
   		// if we got this far, CRM is present, so go for it!
   		ConfigInitializer initializer = null;
   		try
   		{
	   		// Loaded by name, so this class has no compile-time reference to CrmConfigInitializer,
	   		// which imports the CRM classes. Any load or instantiation failure is wrapped as a
	   		// ManagementException.
	   		Class resolverCls = Class.forName("mellano.epi.configuration.CrmConfigInitializer");
	   		initializer = (ConfigInitializer) resolverCls.newInstance();
   		}
	   	catch( Exception e )
	   	{
	   		String msg = Msg.def.get( Msg.expCannotUseCrmResolverCN );
	   		throw new ManagementException( msg, e );
	   	}
	   	return initializer.readConfiguration( appConfig );
		
	} // getCrmApmContextNode()
	
	/**
	 * Returns null when the mapping resource is not found, and throws when it is found but has no
	 * entry for key. The entry is a MessageFormat pattern: "/a/{0}" with args {"x"} gives "/a/x".
	 */
	public static String getCustomContextXpath(String key, Object [] args) 
		throws ManagementException
	{
		String ascPath = null;
		// name of the file that provides the mapping info
		String resource = "mellano/epi/configuration/processor/appserverName2AscPath.properties";
		ClassLoader ldr = ConfigUtility.class.getClassLoader();
		InputStream mappingPropsStream = ldr.getResourceAsStream(resource);
		if(mappingPropsStream != null)
		{
			Properties mappingProps = new Properties();
			try {
				mappingProps.load(mappingPropsStream);
			}
			catch(Exception e) 
			{
				String m = Msg.def.get(Msg.expAscMappingFileFailedToLoadCN, resource);
				throw new  ManagementException(m, e);
			}
			ResourceCloseUtil.closeInputStream(mappingPropsStream);
			
			String unformattedAscPath = (String) mappingProps.get(key);
			if(unformattedAscPath == null) {
				String m = Msg.def.get(Msg.expAscMappingFileLacksKeyCN, resource, key);
				throw new ManagementException(m);
			}
			// Quotes and braces in the properties value follow MessageFormat rules, so a literal
			// '{' must be quoted there.
			ascPath = MessageFormat.format(unformattedAscPath, args);
		} 
		return ascPath;
	}			
} // class ConfigUtility
