// Stand-in for the configuration-tree library's reset handler: takes a node back to what it
// reflects, here and in every node that reflects it.
package com.mellano.config.core.util;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;

import java.util.List;

public class ResetHandler
{
    private final NodeImpl m_node;

    public ResetHandler(NodeImpl node)
    {
        m_node = node;
    }

    public void resetAll() throws ConfigException
    {
        List dependents = m_node.getDependentNodes();
        m_node.reset();
        for (Object o : dependents)
        {
            ((NodeImpl) o).reset();
        }
    }
}
