// Stand-in for the configuration-tree library's database transporter: writes each generated
// document as a row of a table (JdbcURL, Username, Password; TableProperties gives tbl_name,
// name_col, clob_col and date_col as key=value pairs separated by ';'), the form that
// db.XMLClobToResourceImpl reads.
package com.mellano.config.core.deploy;

import com.mellano.config.core.deploy.data.TransporterData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.db.DButilFactory;
import com.mellano.config.core.model.db.XMLClobToResourceImpl;

import java.io.StringReader;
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
        Properties props = new Properties();
        String table = data.get("TableProperties");
        try
        {
            props.load(new StringReader(table == null ? "" : table.replace(';', '\n')));
        }
        catch (java.io.IOException e)
        {
            throw new ConfigException("Bad TableProperties " + table, e);
        }
        DButilFactory factory = new DButilFactory()
        {
            public Connection getConnection() throws ConfigException
            {
                try
                {
                    return DriverManager.getConnection(data.get("JdbcURL"), data.get("Username"), data.get("Password"));
                }
                catch (SQLException e)
                {
                    throw new ConfigException("Unable to connect to " + data.get("JdbcURL"), e);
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
