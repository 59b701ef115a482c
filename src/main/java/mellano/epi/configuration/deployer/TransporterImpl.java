/*
 * Subclasses DefaultTransporter for deployment; transport only forwards its three arguments, the
 * config manager, the transporter data and the generator product map, to the inherited
 * implementation, so behaviour is unchanged.
 */
package mellano.epi.configuration.deployer;

import com.mellano.config.core.deploy.DefaultTransporter;
import com.mellano.config.core.deploy.data.TransporterData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;

import java.util.Map;

public class TransporterImpl extends DefaultTransporter
{
	
	/**
	 * @see com.mellano.config.core.deploy.DefaultTransporter#transport(MutableConfigManager, TransporterData, Map)
	 */
	public void transport( MutableConfigManager m_deployUnitConfigManager, TransporterData transporterData, Map generatorProduct ) throws ConfigException
	{
		// Any ConfigException from the parent propagates unchanged.
		super.transport(m_deployUnitConfigManager,transporterData,generatorProduct);
	}
	
}
