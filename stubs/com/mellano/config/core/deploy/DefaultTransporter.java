// Stand-in for the configuration-tree library's transporter: writes each generated document as a
// file into the directory of the DestinationURL (a file: URL).
package com.mellano.config.core.deploy;

import com.mellano.config.core.deploy.data.TransporterData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.XMLFileToResourceImpl;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class DefaultTransporter
{
    public void transport(MutableConfigManager configManager, TransporterData transporterData, Map generatorProduct)
        throws ConfigException
    {
        String destination = transporterData.get("DestinationURL");
        if (destination == null) throw new ConfigException("Transporter " + transporterData.getName() + " has no DestinationURL");
        try
        {
            URL dir = new URL(destination.endsWith("/") ? destination : destination + "/");
            for (Iterator i = generatorProduct.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry e = (Map.Entry) i.next();
                new XMLFileToResourceImpl(new URL(dir, (String) e.getKey())).saveXML((String) e.getValue());
            }
        }
        catch (java.net.MalformedURLException e)
        {
            throw new ConfigException("Bad DestinationURL " + destination, e);
        }
    }
}
