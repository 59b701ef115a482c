// Stand-in for the configuration-tree library's validator. It walks the tree and reports: links
// (md:inherit, md:instanceof, md:customize) that lead nowhere, values that are not of their value
// type, values outside their md:enum or md:range, and md:ismandatory parameters without a value.
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.ConfigUtil;

import java.util.List;

public class Validator
{
    /** level: how many levels below node to check; 0 or less: all. */
    public FixableErrorList validate(CNode node, int level)
    {
        FixableErrorList list = new FixableErrorList();
        check(node, level <= 0 ? Integer.MAX_VALUE : level, list);
        return list;
    }

    private void check(CNode node, int levels, FixableErrorList list)
    {
        try
        {
            if (node instanceof ExpandedNode) ((ExpandedNode) node).getReflectedNode();
            if (ConfigUtil.isSimpleParameter(node))
            {
                String value = node.getString();
                CNode mandatory = node.getChildNode("md:ismandatory");
                if (value == null && mandatory != null && mandatory.getBoolean(false))
                {
                    list.add(new ValidationError(node, "a value is required"));
                }
                if (value != null)
                {
                    Object typed = node.getTypedValue();
                    CNode range = node.getChildNode("md:range");
                    if (range != null && typed instanceof Number && !inRange((Number) typed, range))
                    {
                        list.add(new ValidationError(node, "value " + value + " is outside its range"));
                    }
                    if (node.isEnum() && !enumHas(node, value))
                    {
                        list.add(new ValidationError(node, "value " + value + " is not one of its enumeration"));
                    }
                }
            }
            if (levels > 1)
            {
                List children = node.getAllChildren();
                for (Object c : children) check((CNode) c, levels - 1, list);
            }
        }
        catch (ConfigException ce)
        {
            list.add(new ValidationError(node, ce.getMessage()));
        }
    }

    private static boolean inRange(Number value, CNode range) throws ConfigException
    {
        String min = range.getChildString("min"), max = range.getChildString("max");
        try
        {
            return (min == null || value.doubleValue() >= Double.parseDouble(min))
                && (max == null || value.doubleValue() <= Double.parseDouble(max));
        }
        catch (NumberFormatException e)
        {
            throw new ConfigException("Bad range " + min + ".." + max, e);
        }
    }

    private static boolean enumHas(CNode node, String value) throws ConfigException
    {
        for (Object row : node.getChildNode("md:enum").getArrayElements("row"))
        {
            if (value.equals(((CNode) row).getChildString("val"))) return true;
        }
        return false;
    }
}
