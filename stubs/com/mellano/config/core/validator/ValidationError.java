// Stand-in for the configuration-tree library's validation error: a message about one node.
package com.mellano.config.core.validator;

import com.mellano.config.CNode;

public class ValidationError
{
    private final CNode m_node;
    private final String m_message;

    public ValidationError(CNode node, String message)
    {
        m_node = node;
        m_message = message;
    }

    public String toString()
    {
        return m_node.getPath() + ": " + m_message;
    }
}
