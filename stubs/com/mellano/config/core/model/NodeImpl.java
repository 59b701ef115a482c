// Stand-in for the configuration-tree library's node implementation. A node stands for one XML
// element of a .conf file (see ConfXml), or, while it has none, for a node it reflects from its super
// node. Its children are its own elements merged with the children of its super node; its value is
// its own text, else the value of md:expression, else the super node's value.
package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.ResetHandler;

import org.jdom.Element;
import org.jdom.Text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeImpl implements ExpandedNode
{
    static final String INHERIT = "md:inherit";
    static final String INSTANCE_OF = "md:instanceof";
    static final String CUSTOMIZE = "md:customize";
    static final String INCLUDE = "md:include";
    static final String EXPRESSION = "md:expression";

    protected final TreeContext m_treeContext;
    Element m_element;
    final NodeImpl m_parent;
    String m_name;
    final NodeImpl m_reflected;
    private final Map<NodeImpl, NodeImpl> m_virtualChildren = new IdentityHashMap<NodeImpl, NodeImpl>();
    private List<NodeImpl> m_children;
    private int m_childrenAt = -1;
    private static final ThreadLocal<Set<NodeImpl>> s_resolving = new ThreadLocal<Set<NodeImpl>>();

    public NodeImpl(IConfigJDomNode node, TreeContext treeContext)
    {
        m_treeContext = treeContext;
        m_element = node.getElement();
        m_parent = (NodeImpl) node.getParentNode();
        m_name = node.getNodeName();
        m_reflected = (NodeImpl) node.getReflectedNode();
        if (m_element != null)
        {
            treeContext.register(m_element, this);
        }
    }

    public TreeContext getTreeContext() { return m_treeContext; }
    public ConfigManager getConfigManager() { return m_treeContext.getConfigManager(); }
    public String getName() { return m_name; }
    public CNode getParent() { return m_parent; }
    public boolean isPhysical() { return m_element != null; }
    public boolean isMetadata() { return m_name.startsWith("md:"); }

    public CNode getRoot()
    {
        NodeImpl n = this;
        while (n.m_parent != null) n = n.m_parent;
        return n;
    }

    /** "/" for the root; absolute paths start below it, e.g. /APM/ApmProject. */
    public String getPath()
    {
        if (m_parent == null) return "/";
        String parentPath = m_parent.getPath();
        return (parentPath.equals("/") ? "" : parentPath) + "/" + m_name;
    }

    /** The path with the file the tree was read from in front of it. */
    public String getAbsolutePath()
    {
        return getConfigManager().getRootXmlLocation() + "#" + getPath();
    }

    /** The path with a [n] index on every step that shares its name with a sibling. */
    public String getUniquePath() throws ConfigException
    {
        if (m_parent == null) return "";
        int index = 0, count = 0;
        for (NodeImpl c : m_parent.rawChildren())
        {
            if (c.m_name.equals(m_name)) { count++; if (c == this) index = count; }
        }
        return m_parent.getUniquePath() + "/" + m_name + (count > 1 ? "[" + index + "]" : "");
    }

    public String getID()
    {
        return m_element == null ? null : m_element.getAttributeValue("ID");
    }

    public String toString()
    {
        return getPath();
    }

    // ---- inheritance ----

    /** The node this one reflects: its md link, its array template, or its parent's super child. */
    NodeImpl superNode() throws ConfigException
    {
        Set<NodeImpl> busy = s_resolving.get();
        if (busy == null) { busy = new HashSet<NodeImpl>(); s_resolving.set(busy); }
        if (!busy.add(this)) return null; // an inheritance loop
        try
        {
            if (m_element != null)
            {
                for (String link : new String[] {INHERIT, INSTANCE_OF, CUSTOMIZE})
                {
                    Element md = ConfXml.child(m_element, link);
                    if (md != null && !ConfigUtil.isEmptyString(md.getTextTrim()))
                    {
                        return (NodeImpl) resolve(md.getTextTrim());
                    }
                }
                if ("item".equals(m_element.getAttributeValue(ConfXml.ARRAY)) && m_parent != null)
                {
                    return (NodeImpl) m_parent.getArrayTemplate(m_name);
                }
            }
            if (m_reflected != null) return m_reflected;
            NodeImpl parentSuper = m_parent == null ? null : m_parent.superNode();
            if (parentSuper != null && !isLink(m_name))
            {
                for (NodeImpl c : parentSuper.rawChildren())
                {
                    if (c.m_name.equals(m_name) && !c.isItem()) return c;
                }
            }
            return null;
        }
        finally
        {
            busy.remove(this);
        }
    }

    /** The metadata that are not reflected: the links to super nodes and md:include. */
    private static boolean isLink(String name)
    {
        return name.equals(INHERIT) || name.equals(INSTANCE_OF) || name.equals(CUSTOMIZE) || name.equals(INCLUDE);
    }

    private CNode resolve(String path) throws ConfigException
    {
        CNode n = getNode(path);
        if (n == null) n = m_parent == null ? null : m_parent.getNode(path);
        if (n == null)
        {
            throw new ConfigException("Super node not found: " + path + " (from " + getPath() + ")");
        }
        return n;
    }

    public List getReflectedNode() throws ConfigException
    {
        List<NodeImpl> list = new ArrayList<NodeImpl>();
        for (NodeImpl n = this; n != null && !list.contains(n); n = n.superNode())
        {
            list.add(n);
        }
        return list;
    }

    public CNode getPrimeNode() throws ConfigException
    {
        List l = getReflectedNode();
        return (CNode) l.get(l.size() - 1);
    }

    public String getInheritedNodePath() throws ConfigException { return ownMd(INHERIT); }
    public String getInstantiatedNodePath() throws ConfigException { return ownMd(INSTANCE_OF); }

    private String ownMd(String name)
    {
        Element md = m_element == null ? null : ConfXml.child(m_element, name);
        return md == null ? null : md.getTextTrim();
    }

    public boolean canResetValue() throws ConfigException
    {
        return ownText() != null && superNode() != null;
    }

    /** The nodes (with elements) of this tree that reflect this node, directly or through others. */
    public List getDependentNodes() throws ConfigException
    {
        List<CNode> found = new ArrayList<CNode>();
        collectDependents((NodeImpl) getRoot(), found, new HashSet<NodeImpl>());
        return found;
    }

    private void collectDependents(NodeImpl n, List<CNode> found, Set<NodeImpl> seen) throws ConfigException
    {
        if (!n.isPhysical() || !seen.add(n)) return;
        if (n != this && n.getReflectedNode().contains(this)) found.add(n);
        for (NodeImpl c : n.rawChildren()) collectDependents(c, found, seen);
    }

    // ---- children ----

    boolean isItem()
    {
        if (m_element != null) return "item".equals(m_element.getAttributeValue(ConfXml.ARRAY));
        return m_reflected != null && m_reflected.isItem();
    }

    /** Own elements merged with the super node's children, in the super node's order. */
    List<NodeImpl> rawChildren() throws ConfigException
    {
        if (m_children != null && m_childrenAt == m_treeContext.m_changes) return m_children;
        List<NodeImpl> own = new ArrayList<NodeImpl>();
        if (m_element != null)
        {
            for (Object o : m_element.getChildren()) own.add(m_treeContext.nodeFor((Element) o, this));
        }
        List<NodeImpl> result = new ArrayList<NodeImpl>();
        NodeImpl sup = superNode();
        if (sup != null)
        {
            for (NodeImpl sc : sup.rawChildren())
            {
                if (isLink(sc.m_name))
                {
                    continue;
                }
                // an inherited row stays in place unless an own row customizes it
                NodeImpl mine = null;
                for (NodeImpl c : own)
                {
                    if (c.m_name.equals(sc.m_name) && !result.contains(c)
                        && (sc.isItem() ? c.isItem() && c.customizedRow() == sc : !c.isItem())) { mine = c; break; }
                }
                result.add(mine != null ? mine : virtualChild(sc));
            }
        }
        for (NodeImpl c : own) if (!result.contains(c)) result.add(c);
        for (Iterator<NodeImpl> i = result.iterator(); i.hasNext();)
        {
            NodeImpl c = i.next();
            if (c.m_element != null && c.m_element.getAttribute(ConfXml.REMOVED) != null) i.remove();
        }
        m_children = result;
        m_childrenAt = m_treeContext.m_changes;
        return result;
    }

    /** The inherited row an own row customizes (its md:customize link), or null. */
    private NodeImpl customizedRow() throws ConfigException
    {
        String link = ownMd(CUSTOMIZE);
        return ConfigUtil.isEmptyString(link) ? null : (NodeImpl) resolve(link);
    }

    /** The path from this node to the given one, e.g. ../../../Services/X/connections[2]. */
    private String pathTo(NodeImpl target) throws ConfigException
    {
        String targetPath = target.getUniquePath();
        String up = "..";
        for (NodeImpl a = m_parent; a.m_parent != null; a = a.m_parent, up += "/..")
        {
            if (targetPath.startsWith(a.getUniquePath() + "/")) return up + targetPath.substring(a.getUniquePath().length());
        }
        return up + targetPath;
    }

    private NodeImpl virtualChild(NodeImpl reflected)
    {
        NodeImpl v = m_virtualChildren.get(reflected);
        if (v == null)
        {
            v = m_treeContext.virtualNode(this, reflected);
            m_virtualChildren.put(reflected, v);
        }
        return v;
    }

    /** Every child, metadata included. */
    public List getAllChildrenRaw() throws ConfigException
    {
        return new ArrayList<NodeImpl>(rawChildren());
    }

    /** Every child but metadata, array rows included. */
    public List getAllChildren() throws ConfigException
    {
        List<CNode> l = new ArrayList<CNode>();
        for (NodeImpl c : rawChildren()) if (!c.isMetadata()) l.add(c);
        return l;
    }

    /** The children without metadata and without array rows (those come from getArrayElements). */
    public List getChildren() throws ConfigException
    {
        List<CNode> l = new ArrayList<CNode>();
        for (NodeImpl c : rawChildren()) if (!c.isMetadata() && !c.isItem()) l.add(c);
        return l;
    }

    public List getChildren(String name) throws ConfigException
    {
        List<CNode> l = new ArrayList<CNode>();
        for (NodeImpl c : rawChildren()) if (c.m_name.equals(name)) l.add(c);
        return l;
    }

    public CNode getChildNode(String name) throws ConfigException
    {
        for (NodeImpl c : rawChildren()) if (c.m_name.equals(name)) return c;
        return null;
    }

    public CNode getChildNodeRawNoFilter(String name) throws ConfigException
    {
        return getChildNode(name);
    }

    public String getChildString(String name) throws ConfigException
    {
        CNode c = getChildNode(name);
        return c == null ? null : c.getString();
    }

    public CNode getArrayTemplate(String name) throws ConfigException
    {
        for (NodeImpl c : rawChildren()) if (c.m_name.equals(name) && c.isArrayTemplate()) return c;
        return null;
    }

    public List getArrayElements(String name) throws ConfigException
    {
        List<CNode> l = new ArrayList<CNode>();
        for (NodeImpl c : rawChildren()) if (c.m_name.equals(name) && c.isItem()) l.add(c);
        return l;
    }

    // ---- paths and expressions ----

    public CNode getNode(String xpath) throws ConfigException
    {
        if (xpath == null || xpath.trim().length() == 0) return this;
        Object o = new PathExpression(xpath, this).evaluate();
        if (o instanceof Collection)
        {
            Iterator i = ((Collection) o).iterator();
            return i.hasNext() ? (CNode) i.next() : null;
        }
        throw new ConfigException("Not a node path: " + xpath);
    }

    /** A node path gives a List of nodes; exit-point(...), if(...), name(...) and comparisons give their value. */
    public Object evaluateXPathExpression(String expr) throws ConfigException
    {
        return new PathExpression(expr, this).evaluate();
    }

    // ---- values ----

    private String ownText()
    {
        if (m_element == null) return null;
        StringBuilder sb = new StringBuilder();
        for (Object o : m_element.getContent()) if (o instanceof Text) sb.append(((Text) o).getText());
        String s = sb.toString();
        return s.trim().length() == 0 ? null : s.trim();
    }

    public String getString() throws ConfigException
    {
        String s = ownText();
        if (s != null) return s;
        CNode expression = getChildNode(EXPRESSION);
        if (expression != null && expression.getString() != null)
        {
            return PathExpression.asString(evaluateXPathExpression(expression.getString()));
        }
        NodeImpl sup = superNode();
        return sup == null ? null : sup.getString();
    }

    public int getInt() throws ConfigException
    {
        String s = getString();
        try { return Integer.parseInt(s); }
        catch (NumberFormatException e) { throw new ConfigException("Not an int: " + getPath() + "=" + s, e); }
    }

    public long getLong() throws ConfigException
    {
        String s = getString();
        try { return Long.parseLong(s); }
        catch (NumberFormatException e) { throw new ConfigException("Not a long: " + getPath() + "=" + s, e); }
    }

    public boolean getBoolean() throws ConfigException
    {
        String s = getString();
        if (s == null) throw new ConfigException("No value: " + getPath());
        return Boolean.valueOf(s).booleanValue();
    }

    public boolean getBoolean(boolean defaultValue)
    {
        try
        {
            String s = getString();
            return s == null ? defaultValue : Boolean.valueOf(s).booleanValue();
        }
        catch (ConfigException ce)
        {
            return defaultValue;
        }
    }

    /** The value in the class of the value type; 0 (no type) and an absent value give null. */
    public Object getTypedValue() throws ConfigException
    {
        String s = getString();
        int type = getValueType();
        if (s == null) return null;
        try
        {
            switch (type)
            {
                case 1: return Boolean.valueOf(s);
                case 2: return Integer.valueOf(s);
                case 3: return Double.valueOf(s);
                case 5: return s.length() > 0 ? Character.valueOf(s.charAt(0)) : s;
                case 6: return new java.util.Date(Long.parseLong(s));
                case 8: return Byte.valueOf(s);
                case 10: return Float.valueOf(s);
                case 11: return Long.valueOf(s);
                case 12: return Short.valueOf(s);
                default: return s;
            }
        }
        catch (NumberFormatException e)
        {
            throw new ConfigException("Value " + s + " of " + getPath() + " is not of type " + type, e);
        }
    }

    public int getValueType() throws ConfigException
    {
        if (m_element != null && m_element.getAttribute(ConfXml.TYPE) != null)
        {
            return Integer.parseInt(m_element.getAttributeValue(ConfXml.TYPE));
        }
        NodeImpl sup = superNode();
        return sup == null ? 0 : sup.getValueType();
    }

    public String getComment() throws ConfigException { return getChildString("md:comment"); }
    public String getDescription() throws ConfigException { return getChildString("md:description"); }
    public String getDisplay() throws ConfigException { return getChildString("md:display"); }

    private String flag(String attribute) throws ConfigException
    {
        if (m_element != null && m_element.getAttribute(attribute) != null) return m_element.getAttributeValue(attribute);
        NodeImpl sup = superNode();
        return sup == null ? null : sup.flag(attribute);
    }

    public boolean isArrayElement() throws ConfigException { return isItem(); }
    public boolean isArrayTemplate() throws ConfigException { return !isItem() && "template".equals(flag(ConfXml.ARRAY)); }
    public boolean isGroup()
    {
        try
        {
            return "true".equals(flag(ConfXml.GROUP));
        }
        catch (ConfigException ce)
        {
            return false;
        }
    }
    public boolean isEnum() throws ConfigException { return getChildNode("md:enum") != null; }
    public boolean isClosestInheritanceType() throws ConfigException { return "true".equals(flag(ConfXml.CLOSEST)); }

    public boolean isHidden() throws ConfigException
    {
        CNode h = getChildNode("md:ishidden");
        return h != null && h.getBoolean(false);
    }

    // ---- changes ----

    /** Gives a reflected node an element of its own (and its parents too). */
    void materialize() throws ConfigException
    {
        if (m_element != null) return;
        if (m_parent == null) throw new ConfigException("No element for root " + m_name);
        m_parent.materialize();
        Element el = ConfXml.newElement(m_name);
        if (m_reflected != null && m_reflected.isItem())
        {
            // the row keeps the cells it does not change from the inherited row it customizes
            el.setAttribute(ConfXml.ARRAY, "item");
            el.addContent(ConfXml.newElement(CUSTOMIZE).setText(pathTo(m_reflected)));
        }
        m_element = el;
        m_parent.m_element.addContent(m_element);
        m_treeContext.register(m_element, this);
        m_treeContext.changed();
    }

    public boolean setValue(String value) throws ConfigException
    {
        materialize();
        for (Iterator i = m_element.getContent().iterator(); i.hasNext();)
        {
            if (i.next() instanceof Text) i.remove();
        }
        if (value != null) m_element.addContent(0, new Text(value));
        m_treeContext.changed();
        return true;
    }

    public boolean setValue(int value) throws ConfigException { return setValue(String.valueOf(value)); }
    public boolean setValue(boolean value) throws ConfigException { return setValue(String.valueOf(value)); }

    public void setTypedValue(Object value) throws ConfigException
    {
        if (value instanceof java.util.Date) value = Long.valueOf(((java.util.Date) value).getTime());
        setValue(value == null ? null : String.valueOf(value));
    }

    private void setFlag(String attribute, String value) throws ConfigException
    {
        materialize();
        m_element.setAttribute(attribute, value);
        m_treeContext.changed();
    }

    public void setType(int valueType) throws ConfigException { setFlag(ConfXml.TYPE, String.valueOf(valueType)); }
    public void setIsGroup(boolean value) throws ConfigException { setFlag(ConfXml.GROUP, String.valueOf(value)); }
    public void setAsArray() throws ConfigException { setFlag(ConfXml.ARRAY, "template"); }
    public void setClosestInheritanceType(boolean value) throws ConfigException { setFlag(ConfXml.CLOSEST, String.valueOf(value)); }

    private void setMd(String name, String value) throws ConfigException
    {
        CNode md = null;
        for (NodeImpl c : rawChildren()) if (c.m_name.equals(name) && c.isPhysical()) md = c;
        if (md == null) md = createChildNode(name);
        md.setValue(value);
    }

    public void setComment(String value) throws ConfigException { setMd("md:comment", value); }
    public void setHidden(boolean value) throws ConfigException { setMd("md:ishidden", String.valueOf(value)); }
    public void setMandatory(boolean value) throws ConfigException { setMd("md:ismandatory", String.valueOf(value)); }
    public void setReadOnly(boolean value) throws ConfigException { setFlag(ConfXml.READONLY, String.valueOf(value)); }
    public boolean isReadonly() throws ConfigException { return "true".equals(flag(ConfXml.READONLY)); }
    public boolean isReference() throws ConfigException { return com.mellano.config.NodeReference.isIt(this); }

    /** md:range holds min, max and step; the validator checks values against it. */
    public void setRange(String min, String max, String step) throws ConfigException
    {
        setMd("md:range", null);
        CNode range = getChildNode("md:range");
        ((NodeImpl) range).setChildValue("min", min);
        ((NodeImpl) range).setChildValue("max", max);
        ((NodeImpl) range).setChildValue("step", step);
    }

    public void setChildValue(String childName, String value) throws ConfigException
    {
        CNode child = getChildNode(childName);
        if (child == null) child = createChildNode(childName);
        child.setValue(value);
    }
    public void setDescription(String value) throws ConfigException { setMd("md:description", value); }
    public void setDisplay(String value) throws ConfigException { setMd("md:display", value); }
    public void setInheritFrom(String relativeXpath) throws ConfigException { setMd(INHERIT, relativeXpath); }
    public void setInstanceOf(String relativeXpath) throws ConfigException { setMd(INSTANCE_OF, relativeXpath); }

    /** The node's children are kept in their own file, named relative to this tree's file. */
    public void setNodeAsSegment(String filePath) throws ConfigException
    {
        setMd(INCLUDE, filePath);
        XMLToResource base = getConfigManager().getXmlToResource();
        if (base != null)
        {
            XMLToResource segment = base.createResource(filePath);
            m_treeContext.m_segments.put(m_element, segment);
            getConfigManager().getIncludedResources().add(segment);
        }
    }

    public boolean isInherited() throws ConfigException
    {
        return superNode() != null;
    }

    public CNode createChildNode(String name) throws ConfigException
    {
        materialize();
        Element el = ConfXml.newElement(name);
        m_element.addContent(el);
        m_treeContext.changed();
        return m_treeContext.nodeFor(el, this);
    }

    /** Adds a row to the array; with no template yet, the new node becomes the template. */
    public CNode addArrayItem(String arrayName) throws ConfigException
    {
        boolean hasTemplate = getArrayTemplate(arrayName) != null;
        NodeImpl n = (NodeImpl) createChildNode(arrayName);
        n.m_element.setAttribute(ConfXml.ARRAY, hasTemplate ? "item" : "template");
        m_treeContext.changed();
        return n;
    }

    /** Removes this node's element; a node that others reflect, or that has no element, stays. */
    public boolean remove() throws ConfigException
    {
        if (m_element == null || !getDependentNodes().isEmpty()) return false;
        return forceRemove();
    }

    /** An inherited row (or an own row customizing one) is kept with removed="true", so that it hides that row. */
    public boolean forceRemove() throws ConfigException
    {
        if (isItem() && (m_element == null ? m_reflected != null : customizedRow() != null))
        {
            setFlag(ConfXml.REMOVED, "true");
            return true;
        }
        if (m_element == null || m_element.getParentElement() == null) return false;
        m_element.detach();
        m_treeContext.m_segments.remove(m_element);
        m_element = null;
        m_treeContext.changed();
        return true;
    }

    /** Renames this node's element (a node with no element of its own gets one first). */
    public boolean rename(String newName) throws ConfigException
    {
        if (m_parent == null) return false;
        materialize();
        ConfXml.rename(m_element, newName);
        m_name = newName;
        m_treeContext.changed();
        return true;
    }

    /** Drops this node's own value and own children, so that it shows what it reflects again. */
    public void reset() throws ConfigException
    {
        if (m_element == null) return;
        resetInheritedValue();
        for (Object o : new ArrayList(m_element.getChildren()))
        {
            String n = ConfXml.nodeName((Element) o);
            if (!n.equals(INHERIT) && !n.equals(INSTANCE_OF) && !n.equals(CUSTOMIZE)) ((Element) o).detach();
        }
        m_treeContext.changed();
    }

    public void resetInheritedValue() throws ConfigException
    {
        if (m_element == null) return;
        for (Iterator i = m_element.getContent().iterator(); i.hasNext();)
        {
            if (i.next() instanceof Text) i.remove();
        }
        m_treeContext.changed();
    }

    public ResetHandler getResetHandler() throws ConfigException
    {
        return new ResetHandler(this);
    }

    // ---- enumerations: md:enum is an array of rows with val and desc ----

    /** Adds a row {value, desc}; a value the enumeration already holds is not added again. */
    public void addEnumValue(String value, String desc) throws ConfigException
    {
        for (Object o : getEnum()) if (value != null && value.equals(((String[]) o)[0])) return;
        NodeImpl e = (NodeImpl) getChildNode("md:enum");
        if (e == null || !e.isPhysical() && !e.isInherited())
        {
            e = (NodeImpl) createChildNode("md:enum");
        }
        if (e.getArrayTemplate("row") == null)
        {
            CNode t = e.addArrayItem("row");
            t.createChildNode("val").setType(4);
            t.createChildNode("desc").setType(4);
        }
        CNode row = e.addArrayItem("row");
        row.getChildNode("val").setValue(value);
        row.getChildNode("desc").setValue(desc);
    }

    public void removeEnumValue(String value) throws ConfigException
    {
        CNode e = getChildNode("md:enum");
        if (e == null) return;
        for (Object o : e.getArrayElements("row"))
        {
            CNode row = (CNode) o;
            if (value != null && value.equals(row.getChildString("val"))) row.forceRemove();
        }
    }

    /** The pairs {value, description} of md:enum. */
    public List getEnum() throws ConfigException
    {
        List<String[]> l = new ArrayList<String[]>();
        CNode e = getChildNode("md:enum");
        if (e != null)
        {
            for (Object o : e.getArrayElements("row"))
            {
                CNode row = (CNode) o;
                l.add(new String[] {row.getChildString("val"), row.getChildString("desc")});
            }
        }
        return l;
    }

    public String getEnumDescByValue(String value) throws ConfigException
    {
        for (Object o : getEnum())
        {
            String[] pair = (String[]) o;
            if (pair[0] != null && pair[0].equals(value)) return pair[1];
        }
        return null;
    }
}
