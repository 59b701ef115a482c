package com.clarify.cbo;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the CRM system configuration. Its data is the configuration tree (a .conf file,
 * read with the configuration-tree replacement) at the URL that the system property
 * clarify.sysConfigUrl names; each instance reads that tree afresh. Without the property the
 * stand-in CRM has no system configuration, so no node is found.
 */
public class SystemConfig {

    private final CNode root;

    private SystemConfig(CNode root) {
        this.root = root;
    }

    public static SystemConfig getInstance(Application app) {
        String url = System.getProperty("clarify.sysConfigUrl");
        if (url == null)
            return new SystemConfig(null);
        try {
            ConfigManager manager = ConfigManager.getIndependentInstance();
            manager.setRootXmlURI(new URL(url));
            manager.initialize();
            return new SystemConfig(manager.getRoot());
        } catch (MalformedURLException | ConfigException e) {
            throw new IllegalStateException("Cannot read the CRM system configuration " + url, e);
        }
    }

    /** The node of the system configuration at path (absolute, "/" the root), null when it has none. */
    public CNode readSysConfigNode(String path) {
        if (root == null)
            return null;
        try {
            return root.getNode(path);
        } catch (ConfigException e) {
            return null;
        }
    }
}
