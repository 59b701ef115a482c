// Stand-in for the configuration-tree library's manager of changeable trees (its nodes are
// MutableNodeImpl); subclasses keep their shared instances in instancesMap.
package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;
import com.mellano.config.core.model.jdomhelpers.NodeFactory;

import java.util.HashMap;
import java.util.Map;

public class MutableConfigManager extends ConfigManager
{
    protected static Map instancesMap = new HashMap();

    protected MutableConfigManager()
    {
    }

    public static MutableConfigManager getIndependentInstance(CNode root)
    {
        MutableConfigManager mgr = new MutableConfigManager();
        mgr.setRoot(root);
        return mgr;
    }

    public NodeFactory getFactory(final TreeContext treeContext)
    {
        return new NodeFactory()
        {
            public CNode newNode(IConfigJDomNode node)
            {
                return new MutableNodeImpl(node, treeContext);
            }
        };
    }

    /** Reads the tree; the flag is kept for the callers' form (the tree is always read whole). */
    public void initialize(boolean lazy) throws ConfigException
    {
        initialize();
    }
}
