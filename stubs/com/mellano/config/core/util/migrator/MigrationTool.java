// Stand-in for the configuration-tree library's migration tool. This replacement has one file form
// (see core.model.ConfXml), so nothing is converted: it resolves every link of the tree, so that a
// link that leads nowhere shows as a ConfigException, and saves the tree in that form.
package com.mellano.config.core.util.migrator;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;

public class MigrationTool
{
    private MigrationTool()
    {
    }

    public static void execute(ConfigManager configManager) throws ConfigException
    {
        resolve(configManager.getRoot());
        configManager.save();
    }

    private static void resolve(CNode node) throws ConfigException
    {
        if (!node.isPhysical()) return;
        ((ExpandedNode) node).getReflectedNode();
        for (Object c : ((com.mellano.config.core.model.NodeImpl) node).getAllChildrenRaw()) resolve((CNode) c);
    }
}
