// Stand-in for the configuration-tree library's generator settings: a Generator node (Class, URL).
package com.mellano.config.core.deploy.data;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class GeneratorData
{
    private final CNode m_node;

    public GeneratorData(CNode generatorNode)
    {
        m_node = generatorNode;
    }

    public String getName() { return m_node.getName(); }
    /** The name of the generated document below the transporter's destination (e.g. Nodes/Application). */
    public String getURL() throws ConfigException { return m_node.getChildString("URL"); }
}
