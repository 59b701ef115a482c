// Stand-in for the configuration-tree library's node references: a node with an md:reference child
// refers to another node (its value is that node's path).
package com.mellano.config;

import com.mellano.config.core.exception.ConfigException;

public class NodeReference
{
    private NodeReference()
    {
    }

    public static boolean isIt(CNode node)
    {
        try
        {
            return node != null && !node.isMetadata() && node.getChildNode("md:reference") != null;
        }
        catch (ConfigException ce)
        {
            return false;
        }
    }
}
