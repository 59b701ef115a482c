// Stand-in (configuration-tree library): the plain IConfigJDomNode the tree builds its nodes from.
package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.CNode;

import org.jdom.Element;

public class JDomNode implements IConfigJDomNode
{
    private final Element m_element;
    private final String m_name;
    private final CNode m_parent;
    private final CNode m_reflected;

    public JDomNode(Element element, String name, CNode parent, CNode reflected)
    {
        m_element = element;
        m_name = name;
        m_parent = parent;
        m_reflected = reflected;
    }

    public Element getElement() { return m_element; }
    public String getNodeName() { return m_name; }
    public CNode getParentNode() { return m_parent; }
    public CNode getReflectedNode() { return m_reflected; }
}
