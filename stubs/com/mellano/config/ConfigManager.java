// Stand-in for the configuration-tree library's manager: holds one tree read from a .conf file (see
// core.model.ConfXml for the file form) with its md:include segments, saves it back, and keeps the
// security context that encrypts and decrypts password values.
package com.mellano.config;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.TreeContext;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;
import com.mellano.config.core.model.jdomhelpers.NodeFactory;
import com.mellano.config.core.util.security.SecurityContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConfigManager
{
    private static ConfigManager s_instance;

    private XMLToResource m_resource;
    private CNode m_root;
    private TreeContext m_treeContext;
    private SecurityContext m_securityContext;
    private Set<XMLToResource> m_included = new LinkedHashSet<XMLToResource>();

    protected ConfigManager()
    {
    }

    public static synchronized ConfigManager getInstance()
    {
        if (s_instance == null) s_instance = new ConfigManager();
        return s_instance;
    }

    public static ConfigManager getIndependentInstance()
    {
        return new ConfigManager();
    }

    /** A new manager; a given root makes it share that node's tree. */
    public static ConfigManager getIndependentInstance(CNode root)
    {
        ConfigManager mgr = new ConfigManager();
        mgr.setRoot(root);
        return mgr;
    }

    protected void setRoot(CNode root)
    {
        m_root = root;
        if (root != null)
        {
            m_treeContext = ((NodeImpl) root).getTreeContext();
            m_resource = root.getConfigManager().getXmlToResource();
        }
    }

    /** Subclasses name their shared instances by context; each manager holds its own tree, so the
     *  stand-in keeps nothing for it. */
    protected void setContext(String context)
    {
    }

    /** The factory that makes this manager's nodes. */
    public NodeFactory getFactory(final TreeContext treeContext)
    {
        return new NodeFactory()
        {
            public CNode newNode(IConfigJDomNode node)
            {
                return new NodeImpl(node, treeContext);
            }
        };
    }

    public void setRootXmlURI(URL url)
    {
        m_resource = new XMLFileToResourceImpl(url);
    }

    public void initialize(XMLToResource resource) throws ConfigException
    {
        m_resource = resource;
        initialize();
    }

    /** Reads the tree from the resource given by setRootXmlURI or initialize(XMLToResource). */
    public void initialize() throws ConfigException
    {
        if (m_resource == null)
        {
            throw new ConfigException("No root XML location is set for this ConfigManager");
        }
        TreeContext ctx = new TreeContext(this);
        ctx.setFactory(getFactory(ctx));
        Set<XMLToResource> included = new LinkedHashSet<XMLToResource>();
        m_root = TreeContext.readRoot(ctx, m_resource, included);
        m_treeContext = ctx;
        m_included = included;
    }

    public void reloadTree() throws ConfigException
    {
        initialize();
    }

    public CNode getRoot()
    {
        return m_root;
    }

    public XMLToResource getXmlToResource()
    {
        return m_resource;
    }

    public String getRootXmlLocation()
    {
        return m_resource == null ? null : m_resource.getXMLLocation();
    }

    public Set<XMLToResource> getIncludedResources() throws ConfigException
    {
        return m_included;
    }

    /** Saves the tree and its segments to where they were read from. */
    public void save() throws ConfigException
    {
        saveAs(null);
    }

    /** Saves the tree to the given file (null: where it was read from). */
    public void saveAs(String fileName) throws ConfigException
    {
        if (m_root == null) throw new ConfigException("Nothing to save: the ConfigManager is not initialized");
        XMLToResource target = m_resource;
        if (fileName != null)
        {
            try
            {
                target = new XMLFileToResourceImpl(new File(fileName).toURI().toURL());
            }
            catch (MalformedURLException e)
            {
                throw new ConfigException(fileName, e);
            }
        }
        TreeContext.write(m_treeContext, m_root, target);
    }

    public SecurityContext getSecurityContext()
    {
        return m_securityContext;
    }

    public void setSecurityContext(SecurityContext context)
    {
        m_securityContext = context;
    }

    public String encrypt(String value) throws ConfigException
    {
        if (m_securityContext == null) throw new ConfigException("No security context to encrypt with");
        return m_securityContext.encrypt(value);
    }

    public String decrypt(String value) throws ConfigException
    {
        if (m_securityContext == null) throw new ConfigException("No security context to decrypt with");
        return m_securityContext.decrypt(value);
    }
}
