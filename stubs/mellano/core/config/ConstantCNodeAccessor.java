package mellano.core.config;

import com.mellano.config.CNode;

/**
 * Stand-in for the core runtime's fixed configuration accessor: always hands out the node
 * it was built with.
 */
public class ConstantCNodeAccessor implements CNodeAccessor
{
    private final CNode m_node;

    public ConstantCNodeAccessor(CNode node)
    {
        m_node = node;
    }

    public CNode getNode()
    {
        return m_node;
    }
}
