// Stand-in for the configuration-tree library's static helpers: kinds of nodes, relative paths,
// value types of classes, file copy.
package com.mellano.config.core.util;

import com.mellano.config.CNode;
import com.mellano.config.NodeReference;
import com.mellano.config.core.exception.ConfigException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ConfigUtil
{
    private ConfigUtil()
    {
    }

    public static boolean isEmptyString(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isMetadata(CNode node)
    {
        return node != null && node.isMetadata();
    }

    /** A node with a value type that is neither an array template nor a group. */
    public static boolean isSimpleParameter(CNode node)
    {
        try
        {
            return node != null && !node.isMetadata() && !NodeReference.isIt(node) && node.getValueType() != 0
                && !node.isArrayTemplate() && !node.isGroup();
        }
        catch (ConfigException ce)
        {
            return false;
        }
    }

    /** An array template or one of its rows. */
    public static boolean isArrayParameter(CNode node)
    {
        try
        {
            return node != null && !node.isMetadata() && (node.isArrayTemplate() || node.isArrayElement());
        }
        catch (ConfigException ce)
        {
            return false;
        }
    }

    public static boolean isGroupParameter(CNode node)
    {
        try
        {
            return node != null && !node.isMetadata() && node.isGroup() && !node.isArrayTemplate();
        }
        catch (ConfigException ce)
        {
            return false;
        }
    }

    /** Simple, array and group parameters, and references. */
    public static boolean isParameter(CNode node)
    {
        return isSimpleParameter(node) || isArrayParameter(node) || isGroupParameter(node) || NodeReference.isIt(node);
    }

    /** The path that leads from the node at fromPath to the node at toPath, e.g. "../../Types/X". */
    public static String absoluteToRelativeConfig(String fromPath, String toPath)
    {
        String[] from = fromPath.split("/");
        String[] to = toPath.split("/");
        int common = 0;
        while (common < from.length && common < to.length && from[common].equals(to[common])) common++;
        StringBuilder sb = new StringBuilder();
        for (int i = common; i < from.length; i++) sb.append(sb.length() == 0 ? "" : "/").append("..");
        for (int i = common; i < to.length; i++) sb.append(sb.length() == 0 ? "" : "/").append(to[i]);
        return sb.length() == 0 ? "." : sb.toString();
    }

    /** The value type of a class: 1 boolean, 2 int, 3 double, 4 String, 5 char, 6 Date, 8 byte,
     *  10 float, 11 long, 12 short; any other class 4 (kept as its string form). */
    public static int convertTypeClassToInt(Class cls)
    {
        if (cls == Boolean.class || cls == boolean.class) return 1;
        if (cls == Integer.class || cls == int.class) return 2;
        if (cls == Double.class || cls == double.class) return 3;
        if (cls == Character.class || cls == char.class) return 5;
        if (java.util.Date.class.isAssignableFrom(cls)) return 6;
        if (cls == Byte.class || cls == byte.class) return 8;
        if (cls == Float.class || cls == float.class) return 10;
        if (cls == Long.class || cls == long.class) return 11;
        if (cls == Short.class || cls == short.class) return 12;
        return 4;
    }

    public static void copyFile(File source, File target) throws ConfigException
    {
        try
        {
            if (target.getAbsoluteFile().getParentFile() != null) target.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new ConfigException("Unable to copy " + source + " to " + target + ": " + e.getMessage(), e);
        }
    }
}
