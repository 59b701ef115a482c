// Stand-in for the configuration-tree library's logger: messages by key with arguments.
package com.mellano.config.core.util.logging;

public interface IConfigLogger
{
    void error(String key, Object[] args);
    String format(String key, Object[] args);
    String format(String key, String arg);
    String format(String key, String arg1, String arg2, String arg3);
}
