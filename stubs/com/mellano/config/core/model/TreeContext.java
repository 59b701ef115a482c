// Stand-in for the configuration-tree library's tree context: what the nodes of one tree share (the
// manager, the node factory, the element-to-node map, the include segments and a change counter).
package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.model.jdomhelpers.JDomNode;
import com.mellano.config.core.model.jdomhelpers.NodeFactory;

import org.jdom.Element;

import java.util.IdentityHashMap;
import java.util.Map;

public class TreeContext
{
    private final ConfigManager m_manager;
    private NodeFactory m_factory;
    private final Map<Element, NodeImpl> m_nodes = new IdentityHashMap<Element, NodeImpl>();
    /** segment element (one with md:include) -> the resource its content is kept in */
    final Map<Element, XMLToResource> m_segments = new IdentityHashMap<Element, XMLToResource>();
    int m_changes;
    /** location -> the text of that file as read or last written; m_reading while a tree is read */
    final Map<String, String> m_written = new java.util.HashMap<String, String>();
    boolean m_reading;

    public TreeContext(ConfigManager manager)
    {
        m_manager = manager;
    }

    /** Reads the tree of a resource into this context and gives its root node. */
    public static CNode readRoot(TreeContext ctx, XMLToResource resource, java.util.Set<XMLToResource> included)
        throws com.mellano.config.core.exception.ConfigException
    {
        return ctx.nodeFor(ConfXml.read(resource, ctx, included), null);
    }

    /** Writes the tree under root (and its segments) to resource. */
    public static void write(TreeContext ctx, CNode root, XMLToResource resource)
        throws com.mellano.config.core.exception.ConfigException
    {
        ConfXml.write(((NodeImpl) root).m_element, resource, ctx, resource != ctx.getConfigManager().getXmlToResource());
    }

    /** The tree under root as one .conf document, md:include segments put in place. */
    public static String toRuntimeXml(CNode root)
    {
        Element copy = (Element) ((NodeImpl) root).m_element.getDocument().getRootElement().clone();
        copy.addNamespaceDeclaration(ConfXml.MD);
        for (java.util.Iterator i = copy.getDescendants(new org.jdom.filter.ElementFilter("include", ConfXml.MD)); i.hasNext();)
        {
            i.next();
            i.remove();
        }
        return new org.jdom.output.XMLOutputter(org.jdom.output.Format.getPrettyFormat()).outputString(new org.jdom.Document(copy));
    }

    public void setFactory(NodeFactory factory)
    {
        m_factory = factory;
    }

    public ConfigManager getConfigManager()
    {
        return m_manager;
    }

    /** The whole tree is read at once, so it is always resolved. */
    public boolean isFullyResolved()
    {
        return true;
    }

    void changed()
    {
        m_changes++;
    }

    NodeImpl nodeFor(Element el, NodeImpl parent)
    {
        NodeImpl n = m_nodes.get(el);
        if (n == null)
        {
            n = (NodeImpl) m_factory.newNode(new JDomNode(el, ConfXml.nodeName(el), parent, null));
        }
        return n;
    }

    NodeImpl virtualNode(NodeImpl parent, NodeImpl reflected)
    {
        return (NodeImpl) m_factory.newNode(new JDomNode(null, reflected.getName(), parent, reflected));
    }

    void register(Element el, NodeImpl node)
    {
        m_nodes.put(el, node);
    }

}
