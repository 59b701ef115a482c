// Stand-in for the configuration-tree library's database transporter: writes each generated
// document as a row of a table, the form that db.XMLClobToResourceImpl reads. JdbcURL is
// db:<JDBC URL> (or the JDBC URL alone), with Username and Password; TableProperties holds the
// '&'-separated keys of the db: start's URL (table=...&name=...&val=...&datecol=...), read by
// mellano.epi.configuration.DatabaseConfigInitializer.
package com.mellano.config.core.deploy;

import com.mellano.config.core.deploy.data.TransporterData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.db.DButilFactory;
import com.mellano.config.core.model.db.XMLClobToResourceImpl;

import mellano.epi.configuration.AppConfig;
import mellano.epi.configuration.DatabaseConfigInitializer;
import mellano.epi.error.EpiIllegalArgumentException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class DatabaseTransporter extends DefaultTransporter
{
    public void transport(MutableConfigManager configManager, final TransporterData data, Map generatorProduct)
        throws ConfigException
    {
        Properties props;
        final String table = data.get("TableProperties");
        try
        {
            props = new DatabaseConfigInitializer().parseCustomDbConfigUrl(new AppConfig()
            {
                public String getCustomApmUrl() { return "db:" + table; }
            });
        }
        catch (EpiIllegalArgumentException e)
        {
            throw new ConfigException("Bad TableProperties " + table, e);
        }
        String url = data.get("JdbcURL");
        final String jdbcUrl = url != null && url.startsWith("db:") ? url.substring(3) : url;
        DButilFactory factory = new DButilFactory()
        {
            public Connection getConnection() throws ConfigException
            {
                try
                {
                    return DriverManager.getConnection(jdbcUrl, data.get("Username"), data.get("Password"));
                }
                catch (SQLException e)
                {
                    throw new ConfigException("Unable to connect to " + jdbcUrl, e);
                }
            }

            public void freeConnection(Connection conn)
            {
                try { conn.close(); } catch (Exception e) { }
            }
        };
        for (Iterator i = generatorProduct.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            new XMLClobToResourceImpl(factory, props).createResource((String) e.getKey()).saveXML((String) e.getValue());
        }
    }
}
