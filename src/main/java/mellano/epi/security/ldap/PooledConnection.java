package mellano.epi.security.ldap;

import mellano.epi.resourcepool.PooledResource;
import mellano.epi.resourcepool.ResourcePool;

import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

/**
    Controls poolability of LDAP connections.
**/
class PooledConnection extends InitialLdapContext implements PooledResource {
    private ResourcePool m_pool;

    /**
        Creates pooled connection instance.
        @param  connProp connection properties.
        @param  connPool associated connection pool instance.
    **/
    public PooledConnection(Properties connProp, ResourcePool connPool) throws NamingException {
        // connPool is not stored here. The pool is attached only through setPool, and until then
        // close() does nothing.
        super(connProp, null);
    }

    /**
        Returns this instance back to pool.
    **/
    public void close() {
        ResourcePool pool = getPool();

        // With no pool attached, close() neither releases nor closes the underlying context.
        if (pool != null) {
            // The release happens while holding this connection's own lock.
            synchronized (this) {
                pool.release(this);
            }
        }
    }

    /**
        Associates a pool with this instance.
    **/
    public void setPool(ResourcePool pool) {
        m_pool = pool;
    }

    /**
        Gets controlling pool instance..
    **/
    public ResourcePool getPool() {
        return m_pool;
    }
}
