// Stand-in for the configuration-tree library's log manager; its loggers write through
// java.util.logging, a message being its key followed by its arguments.
package com.mellano.config.core.util.logging;

import java.util.logging.Logger;

public class ConfigLogManager
{
    private static final ConfigLogManager s_instance = new ConfigLogManager();

    public static ConfigLogManager getInstance()
    {
        return s_instance;
    }

    public IConfigLogger getLogger(final String name)
    {
        return new IConfigLogger()
        {
            public void error(String key, Object[] args)
            {
                Logger.getLogger(name).severe(format(key, args));
            }

            public String format(String key, Object[] args)
            {
                StringBuilder sb = new StringBuilder(key);
                if (args != null) for (Object a : args) sb.append(": ").append(a);
                return sb.toString();
            }

            public String format(String key, String arg)
            {
                return format(key, new Object[] {arg});
            }

            public String format(String key, String arg1, String arg2, String arg3)
            {
                return format(key, new Object[] {arg1, arg2, arg3});
            }
        };
    }
}
