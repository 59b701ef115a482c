// Stand-in for the configuration-tree library's transporter settings: a Transporter node
// (Class, DestinationURL, and for the database transporter JdbcURL, Username, Password, TableProperties).
package com.mellano.config.core.deploy.data;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class TransporterData
{
    private final CNode m_node;

    public TransporterData(CNode transporterNode)
    {
        m_node = transporterNode;
    }

    public String getName() { return m_node.getName(); }
    public String get(String parameter) throws ConfigException { return m_node.getChildString(parameter); }
}
