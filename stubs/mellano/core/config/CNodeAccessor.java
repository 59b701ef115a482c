package mellano.core.config;

import com.mellano.config.CNode;

/**
 * Stand-in for the core runtime's configuration accessor: hands out the configuration
 * node a component reads its settings from (FileCNodeAccessor re-reads it when its files change).
 */
public interface CNodeAccessor
{
    public CNode getNode();
}
