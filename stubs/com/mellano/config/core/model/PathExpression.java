// Stand-in (configuration-tree library): the small path language of node paths and md: expressions.
// Paths: /a/b (from the root), a/b[2], .., ., *, $node/.., a/text() (the node a); functions: exit-point('class', args...) (calls that
// InvokeExitPoint), if(c,a,b), name(p), concat(...), string(x); comparison: =; unions: p|q. A path gives a List of nodes.
package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.xpath.exitpoint.InvokeExitPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Evaluates one path or md: expression against a context node by recursive descent over a single
 * cursor, m_pos, which is never reset, so a second evaluate() on the same instance starts at the
 * end and throws. evaluate runs comparison, which reads primaries, merges node lists joined by |
 * without duplicates and handles one trailing =. primary reads a quoted string, a number as
 * Double, a function call whose arguments are themselves comparisons, or a path. A path is walked
 * one step at a time by step and apply: each step maps the current node list to a new
 * de-duplicated list, and [n] picks the n-th (1-based) match under each node. asString, asBoolean
 * and equal convert between String, Double, Boolean and node lists, and a list compares equal if
 * any of its nodes' strings matches.
 */
final class PathExpression
{
    private final String m_expr;
    private final NodeImpl m_context;
    private int m_pos;

    PathExpression(String expr, NodeImpl context)
    {
        m_expr = expr.trim();
        m_context = context;
    }

    Object evaluate() throws ConfigException
    {
        Object v = comparison();
        skip();
        if (m_pos < m_expr.length()) throw error();
        return v;
    }

    private ConfigException error()
    {
        return new ConfigException("Cannot evaluate '" + m_expr + "' at " + m_pos + " (node " + m_context.getPath() + ")");
    }

    private void skip()
    {
        while (m_pos < m_expr.length() && Character.isWhitespace(m_expr.charAt(m_pos))) m_pos++;
    }

    private static boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == ':' || c == '.';
    }

    private Object comparison() throws ConfigException
    {
        Object a = primary();
        skip();
        while (a instanceof List && m_expr.startsWith("|", m_pos))
        {
            m_pos++;
            Object b = primary();
            if (!(b instanceof List)) throw error();
            for (Object n : (List) b) if (!((List) a).contains(n)) ((List) a).add(n);
            skip();
        }
        if (m_expr.startsWith("=", m_pos)) { m_pos += 1; return Boolean.valueOf(equal(a, primary())); }
        return a;
    }

    private Object primary() throws ConfigException
    {
        skip();
        if (m_pos >= m_expr.length()) throw error();
        char c = m_expr.charAt(m_pos);
        if (c == '\'' || c == '"')
        {
            int end = m_expr.indexOf(c, m_pos + 1);
            if (end < 0) throw error();
            String literal = m_expr.substring(m_pos + 1, end);
            m_pos = end + 1;
            return literal;
        }
        if (Character.isDigit(c) || c == '-')
        {
            int start = m_pos++;
            while (m_pos < m_expr.length() && (Character.isDigit(m_expr.charAt(m_pos)) || m_expr.charAt(m_pos) == '.')) m_pos++;
            return Double.valueOf(m_expr.substring(start, m_pos));
        }
        int end = m_pos;
        while (end < m_expr.length() && isNameChar(m_expr.charAt(end))) end++;
        int paren = end;
        while (paren < m_expr.length() && Character.isWhitespace(m_expr.charAt(paren))) paren++;
        if (end > m_pos && paren < m_expr.length() && m_expr.charAt(paren) == '(')
        {
            String function = m_expr.substring(m_pos, end);
            m_pos = paren + 1;
            List<Object> args = new ArrayList<Object>();
            skip();
            if (m_expr.startsWith(")", m_pos)) m_pos++;
            else
            {
                while (true)
                {
                    args.add(comparison());
                    skip();
                    if (m_pos >= m_expr.length()) throw error();
                    char d = m_expr.charAt(m_pos++);
                    if (d == ')') break;
                    if (d != ',') throw error();
                }
            }
            return call(function, args);
        }
        return path();
    }

    private List<CNode> path() throws ConfigException
    {
        List<CNode> current = new ArrayList<CNode>();
        if (m_expr.charAt(m_pos) == '$')
        {
            int start = ++m_pos;
            while (m_pos < m_expr.length() && isNameChar(m_expr.charAt(m_pos))) m_pos++;
            String var = m_expr.substring(start, m_pos);
            if (!"node".equals(var)) throw new ConfigException("Unknown variable $" + var + " in " + m_expr);
            current.add(m_context);
        }
        else if (m_expr.charAt(m_pos) == '/')
        {
            m_pos++;
            current.add(m_context.getRoot());
            if (m_pos >= m_expr.length() || !isNameChar(m_expr.charAt(m_pos)) && m_expr.charAt(m_pos) != '*') return current;
            current = apply(current, step());
        }
        else
        {
            current.add(m_context);
            current = apply(current, step());
        }
        while (m_pos < m_expr.length() && m_expr.charAt(m_pos) == '/')
        {
            m_pos++;
            current = apply(current, step());
        }
        return current;
    }

    private String step() throws ConfigException
    {
        int start = m_pos;
        if (m_pos < m_expr.length() && m_expr.charAt(m_pos) == '*') m_pos++;
        else while (m_pos < m_expr.length() && isNameChar(m_expr.charAt(m_pos))) m_pos++;
        if (m_pos < m_expr.length() && m_expr.charAt(m_pos) == '[')
        {
            m_pos = m_expr.indexOf(']', m_pos) + 1;
            if (m_pos == 0) throw error();
        }
        if (start == m_pos) throw error();
        String step = m_expr.substring(start, m_pos);
        if ((step.equals("text") || step.equals("node")) && m_expr.startsWith("()", m_pos))
        {
            m_pos += 2;
            return ".";
        }
        return step;
    }

    private static List<CNode> apply(List<CNode> nodes, String step) throws ConfigException
    {
        List<CNode> result = new ArrayList<CNode>();
        int index = 0;
        int bracket = step.indexOf('[');
        if (bracket > 0)
        {
            index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1).trim());
            step = step.substring(0, bracket);
        }
        for (CNode n : nodes)
        {
            List found;
            if (step.equals("..")) found = n.getParent() == null ? Collections.EMPTY_LIST : Collections.singletonList(n.getParent());
            else if (step.equals(".")) found = Collections.singletonList(n);
            else if (step.equals("*")) found = n.getChildren();
            else found = n.getChildren(step);
            if (index > 0) found = found.size() >= index ? Collections.singletonList(found.get(index - 1)) : Collections.EMPTY_LIST;
            for (Object o : found) if (!result.contains(o)) result.add((CNode) o);
        }
        return result;
    }

    private Object call(String function, List<Object> args) throws ConfigException
    {
        if (function.equals("exit-point"))
        {
            if (args.isEmpty()) throw error();
            String className = asString(args.get(0));
            List<String> rest = new ArrayList<String>();
            for (Object a : args.subList(1, args.size())) rest.add(asString(a));
            try
            {
                InvokeExitPoint exitPoint = (InvokeExitPoint) Class.forName(className).getDeclaredConstructor().newInstance();
                return exitPoint.invoke(m_context, rest);
            }
            catch (ReflectiveOperationException e)
            {
                throw new ConfigException("Unable to load exit point " + className, e);
            }
        }
        if (function.equals("if")) return asBoolean(args.get(0)) ? args.get(1) : args.get(2);
        if (function.equals("name"))
        {
            List l = args.isEmpty() ? Collections.singletonList(m_context) : (List) args.get(0);
            return l.isEmpty() ? "" : ((CNode) l.get(0)).getName();
        }
        if (function.equals("string")) return asString(args.get(0));
        if (function.equals("concat"))
        {
            StringBuilder sb = new StringBuilder();
            for (Object a : args) sb.append(asString(a));
            return sb.toString();
        }
        throw new ConfigException("Unknown function " + function + " in " + m_expr);
    }

    static String asString(Object v) throws ConfigException
    {
        if (v instanceof List)
        {
            List l = (List) v;
            if (l.isEmpty()) return "";
            if (!(l.get(0) instanceof CNode)) return String.valueOf(l.get(0));
            String s = ((CNode) l.get(0)).getString();
            return s == null ? "" : s;
        }
        if (v instanceof Double && ((Double) v).doubleValue() == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v == null ? null : String.valueOf(v);
    }

    private static boolean asBoolean(Object v) throws ConfigException
    {
        if (v instanceof Boolean) return ((Boolean) v).booleanValue();
        if (v instanceof List) return !((List) v).isEmpty();
        if (v instanceof Double) return ((Double) v).doubleValue() != 0;
        return v != null && asString(v).length() > 0;
    }

    private static boolean equal(Object a, Object b) throws ConfigException
    {
        if (b instanceof List) { Object t = a; a = b; b = t; }
        if (a instanceof List)
        {
            for (Object n : (List) a)
            {
                if (equal(asString(Collections.singletonList(n)), b)) return true;
            }
            return false;
        }
        if (a instanceof Double || b instanceof Double)
        {
            try { return Double.parseDouble(asString(a)) == Double.parseDouble(asString(b)); }
            catch (NumberFormatException e) { return false; }
        }
        return String.valueOf(asString(a)).equals(asString(b));
    }
}
