package com.clarify.cbo;

import com.mellano.config.CNode;

/**
 * Stand-in for the CRM system configuration. The stand-in CRM has no system configuration
 * store, so no node is found.
 */
public class SystemConfig {

    private SystemConfig() {
    }

    public static SystemConfig getInstance(Application app) {
        return new SystemConfig();
    }

    public CNode readSysConfigNode(String path) {
        return null;
    }
}
