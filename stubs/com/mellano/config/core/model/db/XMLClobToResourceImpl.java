// Stand-in for the configuration-tree library's database resource: .conf files kept as rows of a
// table. Properties: tbl_name (table), name_col (file name), clob_col (the XML), date_col (when the
// row was written), root (name of the root file, default root.conf). The newest row of a name is
// its content; saving adds a row. md:include names are rows of the same table.
package com.mellano.config.core.model.db;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ConfigResourceNotFoundException;
import com.mellano.config.core.model.XMLToResource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

public class XMLClobToResourceImpl implements XMLToResource
{
    private final DButilFactory m_factory;
    private final Properties m_props;
    private final String m_name;

    public XMLClobToResourceImpl(DButilFactory factory, Properties props)
    {
        this(factory, props, props.getProperty("root", "root.conf"));
    }

    private XMLClobToResourceImpl(DButilFactory factory, Properties props, String name)
    {
        m_factory = factory;
        m_props = props;
        m_name = name;
    }

    private String prop(String key) throws ConfigException
    {
        String v = m_props.getProperty(key);
        if (v == null || v.trim().length() == 0) throw new ConfigException("Missing database property " + key);
        return v.trim();
    }

    private Object query(String what) throws ConfigException
    {
        Connection conn = m_factory.getConnection();
        try
        {
            String sql = "SELECT " + what + " FROM " + prop("tbl_name") + " WHERE " + prop("name_col") + " = ? ORDER BY "
                + prop("date_col") + " DESC";
            try (PreparedStatement st = conn.prepareStatement(sql))
            {
                st.setString(1, m_name);
                try (ResultSet rs = st.executeQuery())
                {
                    return rs.next() ? rs.getObject(1) : null;
                }
            }
        }
        catch (SQLException e)
        {
            throw new ConfigException("Unable to read " + m_name + ": " + e.getMessage(), e);
        }
        finally
        {
            m_factory.freeConnection(conn);
        }
    }

    public InputStream getXMLInputStream() throws ConfigException
    {
        Object xml = query(prop("clob_col"));
        try
        {
            if (xml instanceof java.sql.Clob) xml = ((java.sql.Clob) xml).getSubString(1, (int) ((java.sql.Clob) xml).length());
            if (xml == null) throw new ConfigResourceNotFoundException("No row named " + m_name + " in " + prop("tbl_name"));
            return new ByteArrayInputStream(String.valueOf(xml).getBytes("UTF-8"));
        }
        catch (SQLException | UnsupportedEncodingException e)
        {
            throw new ConfigException("Unable to read " + m_name + ": " + e.getMessage(), e);
        }
    }

    public XMLToResource createResource(String relativePath) throws ConfigException
    {
        return new XMLClobToResourceImpl(m_factory, m_props, relativePath);
    }

    public void saveXML(String xml) throws ConfigException
    {
        Connection conn = m_factory.getConnection();
        String sql = "INSERT INTO " + prop("tbl_name") + " (" + prop("name_col") + ", " + prop("clob_col") + ", "
            + prop("date_col") + ") VALUES (?, ?, ?)";
        try (PreparedStatement st = conn.prepareStatement(sql))
        {
            st.setString(1, m_name);
            st.setString(2, xml);
            st.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            st.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new ConfigException("Unable to save " + m_name + ": " + e.getMessage(), e);
        }
        finally
        {
            m_factory.freeConnection(conn);
        }
    }

    public String getXMLLocation() { return m_name; }
    public boolean canSaveURL() { return true; }

    public long lastModifiedDate() throws ConfigException
    {
        Object date = query(m_props.getProperty("date_col"));
        return date instanceof java.util.Date ? ((java.util.Date) date).getTime() : 0L;
    }
}
