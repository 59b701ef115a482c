// Stand-in for the configuration-tree library's generator: turns a tree into its runtime form, one
// .conf document with every md:include segment put in place, keyed by the root file's name.
package com.mellano.config.core.deploy;

import com.mellano.config.CNode;
import com.mellano.config.core.deploy.data.GeneratorData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.TreeContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultGenerator
{
    public Map generateRuntimeFormat(GeneratorData generatorData, MutableConfigManager configManager) throws ConfigException
    {
        CNode root = configManager.getRoot();
        String part = generatorData.getURL();
        if (part != null && part.trim().length() > 0 && root.getNode(part) == null)
        {
            throw new ConfigException("Generator " + generatorData.getName() + ": no node " + part);
        }
        String location = configManager.getRootXmlLocation();
        String name = location == null ? "runtime.conf" : location.substring(location.replace('\\', '/').lastIndexOf('/') + 1);
        Map<String, String> product = new HashMap<String, String>();
        product.put(name, TreeContext.toRuntimeXml(root));
        return product;
    }
}
