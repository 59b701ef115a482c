// Stand-in for the configuration-tree library's generator: turns a tree into its runtime form, one
// .conf document with every md:include segment put in place. The generator's URL names that
// document below the transporter's destination (the converter's deployer gives Nodes/Application:
// Nodes/Application.conf); without a URL it takes the root file's name.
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
        String name = generatorData.getURL() == null ? "" : generatorData.getURL().trim();
        String location = configManager.getRootXmlLocation();
        if (name.length() == 0)
        {
            name = location == null ? "runtime.conf" : location.substring(location.replace('\\', '/').lastIndexOf('/') + 1);
        }
        else if (!name.endsWith(".conf"))
        {
            name += ".conf";
        }
        Map<String, String> product = new HashMap<String, String>();
        product.put(name, TreeContext.toRuntimeXml(root));
        return product;
    }
}
