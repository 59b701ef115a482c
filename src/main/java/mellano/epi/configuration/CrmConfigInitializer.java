/*
 * Supplies configuration nodes from the CRM system configuration. readConfiguration only stores
 * the context XPath in a CrmCNodeAccessor. Each later getNode call creates a CRM Application,
 * reads the node through its SystemConfig and releases the Application. ConfigUtility loads this
 * class by name only after it finds the CRM Application class.
 */
package mellano.epi.configuration;

import mellano.core.config.CNodeAccessor;
import mellano.epi.configuration.util.CNodeUtility;
import mellano.epi.error.EpiIllegalStateException;

import com.mellano.config.CNode;
import com.clarify.cbo.Application;
import com.clarify.cbo.SystemConfig;

public class CrmConfigInitializer
implements ConfigInitializer
{
   	public CNodeAccessor readConfiguration(AppConfig appConfig ) throws Exception
	{
  		return new CrmCNodeAccessor( appConfig.getApmContextNodeXpath() );
	}

	static class CrmCNodeAccessor implements CNodeAccessor
	{
		final private String m_NodePath;
		CrmCNodeAccessor(String nodePath)
		{
			m_NodePath = nodePath;
		}
		public CNode getNode()
		{
			Application clfyApp = null;
			try 
			{
				clfyApp = new Application();	
		        SystemConfig clfyConfig = SystemConfig.getInstance(clfyApp);
				// A null path reads the root node "/" instead.
				CNode retval = (m_NodePath == null ) 
								? clfyConfig.readSysConfigNode("/") 
								: clfyConfig.readSysConfigNode(m_NodePath);
				// When the node is missing, the root is read again only so the message can show
				// its absolute path; if the root is also null, "/" is reported.
				if(retval == null)
				{
					// report the effective root path along with the missing node
					String rootXpath = "/";
					CNode effectiveRootNode = 
							clfyConfig.readSysConfigNode(rootXpath);
					if(effectiveRootNode != null)
						rootXpath = CNodeUtility.getAbsolutePath(effectiveRootNode);
					throw new EpiIllegalStateException( Msg.def.get( 
									Msg.expCannotFindApmConfigNodeCN, 
									m_NodePath, rootXpath) );
				}
				return retval;
			}
			finally 
			{
				// Runs on return and on every exception, so each getNode releases the Application
				// it created; clfyApp is still null only if its constructor threw.
				if(clfyApp != null) 
					clfyApp.release();
			}
		} // getNode()

	}
}
