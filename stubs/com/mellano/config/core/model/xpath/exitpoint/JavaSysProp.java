// Stand-in for the configuration-tree library's exit point that gives a Java system property
// (first argument: the property name; second, optional: the value when it is not set).
package com.mellano.config.core.model.xpath.exitpoint;

import com.mellano.config.core.exception.ConfigException;

import java.util.List;

public class JavaSysProp implements InvokeExitPoint
{
    public Object invoke(Object contextNode, List args) throws ConfigException
    {
        if (args == null || args.isEmpty())
        {
            throw new ConfigException(getClass().getName() + " needs the name of a system property");
        }
        return System.getProperty((String) args.get(0), args.size() > 1 ? (String) args.get(1) : null);
    }
}
