// Stand-in for the configuration-tree library's source of database connections (the caller
// implements it, e.g. from a JNDI DataSource).
package com.mellano.config.core.model.db;

import com.mellano.config.core.exception.ConfigException;

import java.sql.Connection;

public interface DButilFactory
{
    Connection getConnection() throws ConfigException;
    void freeConnection(Connection conn);
}
