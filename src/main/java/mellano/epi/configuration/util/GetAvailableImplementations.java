/*
 * Computes which candidate implementation nodes are still free for an XPath exit-point call, and
 * returns their paths joined by "|" as one XPath union. invoke evaluates the candidate expression,
 * the already-used expression and an optional excluded-ancestor expression against the context
 * node. It expands the excluded nodes into a set of paths along their first-reflected-node chains.
 * It then pairs each candidate with the first remaining existing node that hasCommonAncestor
 * accepts, and removes that node so it offsets only one candidate. When no candidate is left free,
 * a path made to match no node is returned instead of an empty string.
 */
package mellano.epi.configuration.util;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.xpath.exitpoint.InvokeExitPoint;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GetAvailableImplementations
        implements InvokeExitPoint
{
    private final IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());


    /**
     * Built once from the class-load time, so it is a valid path that is unlikely to name a real
     * node; returning it gives the caller an XPath that selects nothing.
     */
    private static final String NON_EXISTENT_XPATH =

                "/XXXXXXxXXXXXXXXX" + System.currentTimeMillis() + "XXXXXXXxXXXXXXX/*";

    public GetAvailableImplementations()
    {
    }

    /**
     * Evaluate this invocation.
     * @param contextObj - The context node to use for evaluation.
     * @param args - The function arguments.
     * @return - The result of this evaluation.
     * @exception ConfigException when it fails to evaluate this invocation.
     */
    public Object invoke(Object contextObj, List args) throws
            ConfigException
    {
        // Two or three arguments are accepted, since the third one is optional; the error message
        // still reports three as the expected count.
        final int expectedNumArgs = 3;
        CNode contextNode = (CNode) contextObj;

            if ((args == null) || (args.size() > expectedNumArgs) || (args.size() < 2))
            {
                Object[] msgArgs = { this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")), String.valueOf(contextNode), String.valueOf(expectedNumArgs), String.valueOf(args) };
                String msg = m_logger.format("config_XpathExitPointInvalidNumArgs", msgArgs);
                m_logger.error("config_XpathExitPointInvalidNumArgs", msgArgs);
                throw new ConfigException(msg);
            }

            // Collects the free candidate paths, with a "|" written only between entries.
            StringBuffer buf = new StringBuffer();
            try
            {
                String selectFromXPath = (String) args.get(0);
                String alreadyExistingXPath = (String) args.get(1);

                String excludingCommonAncestorsXpath = null;

                if (args.size() > 2){
                    excludingCommonAncestorsXpath = (String) args.get(2);
                }

                Collection possibleImplementations = (Collection)contextNode.evaluateXPathExpression(selectFromXPath);
                // With no candidates, the first argument is handed back unchanged, and it selects
                // the same empty set when it is evaluated again.
                if (possibleImplementations == null || possibleImplementations.size() == 0){
                    // no need to go on if no fit is possible
                    return selectFromXPath;
                }

                Collection existingImplementations = (Collection)contextNode.evaluateXPathExpression(alreadyExistingXPath);
                if (existingImplementations == null){
                    existingImplementations = new ArrayList(0);
                }
                // Copied so that the removals below work on a private list and leave the
                // collection returned by the evaluation untouched.
                existingImplementations = new ArrayList(existingImplementations);

                // Without a third argument, or when it evaluates to null, the exclusion set stays
                // empty and no ancestor is skipped.
                Collection excludingCommonAncestors = Collections.EMPTY_LIST;
                if (excludingCommonAncestorsXpath != null){
                    excludingCommonAncestors = (Collection)contextNode.evaluateXPathExpression(excludingCommonAncestorsXpath);
                    if (excludingCommonAncestors == null){
                        excludingCommonAncestors = Collections.EMPTY_LIST;
                    }
                }

                Set excludingCommonAncestorsSet = new HashSet(excludingCommonAncestors.size());
                Iterator excludingIterator = excludingCommonAncestors.iterator();
                while (excludingIterator.hasNext()){
                    ExpandedNode excludedAncestor = (ExpandedNode)excludingIterator.next();
                    // Both the excluded node's path and every path along its chain of first
                    // reflected nodes are stored, until getFirstReflectedNode returns null.
                    excludingCommonAncestorsSet.add(excludedAncestor.getPath());

                    // also exclude every node reflected by the excluded ancestor
                    ExpandedNode reflectedNode = (ExpandedNode)CNodeUtility.getFirstReflectedNode(excludedAncestor);
                    while (reflectedNode != null){
                        excludingCommonAncestorsSet.add(reflectedNode.getPath());

                        reflectedNode = (ExpandedNode)CNodeUtility.getFirstReflectedNode(reflectedNode);
                    }

                }

                Iterator possibleIterator = possibleImplementations.iterator();
                while (possibleIterator.hasNext()){
                    ExpandedNode possibleParentNode = (ExpandedNode)possibleIterator.next();
                    String possibleParentNodeXPath = possibleParentNode.getPath();
                    ExpandedNode existingChildNode = null;

                    // Entries that are not ExpandedNode are skipped, and the first match wins.
                    // Example: candidates A and B both share a lineage with the single existing
                    // node E; A consumes E and is left out, so only B's path is returned.
                    Iterator existingIterator = existingImplementations.iterator();
                    while (existingIterator.hasNext()){
                        Object someNode = existingIterator.next();
                        if (!(someNode instanceof ExpandedNode)){
                          continue;
                        }
                        ExpandedNode childNodeToTest = (ExpandedNode)someNode;
                        if (hasCommonAncestor(possibleParentNode, childNodeToTest, excludingCommonAncestorsSet)){
                            existingChildNode = childNodeToTest;
                            break;
                        }
                    }

                    if (existingChildNode == null){
                        if (buf.length() > 0){
                            buf.append("|");
                        }
                        buf.append(possibleParentNodeXPath);
                    } else {
                        // remove the "used up" implementation...
                        existingImplementations.remove(existingChildNode);
                    }
                }

                // An empty buffer means every candidate was matched or there were none to keep, so
                // the no-match path is returned.
                String retval = NON_EXISTENT_XPATH;
                if (buf.length() > 0){
                    retval = buf.toString();
                }

                return retval;

            }
            catch (Throwable t)
            {
                // Any failure is logged and rethrown as a ConfigException with the cause attached,
                // including a bad cast of an argument or result, or a ConfigException raised by
                // hasCommonAncestor.
                Object[] msgArgs = { this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")), String.valueOf(contextNode), t.getMessage() };
                String msg = m_logger.format("config_XpathExitPointGeneralError", msgArgs);
                m_logger.error("config_XpathExitPointGeneralError", msgArgs);
                throw new ConfigException(msg, t);
            }
    }

    /**
     * Walks the first-reflected-node chains of both nodes in step. A level matches when the two
     * paths are equal, or when n1's path equals n2's first reflected node; otherwise both move one
     * step and the walk repeats, ending false once either chain runs out. Example: n1 reflects P,
     * and n2 reflects Q, which reflects P. At the first level there is no match, so the walk moves
     * to (P, Q); Q's first reflected node is P, so the result is true.
     */
    private static boolean hasCommonAncestor(ExpandedNode n1, ExpandedNode n2, Set excludingCommonAncestorsSet) throws ConfigException {
        if (n1 == null || n2 == null){
            return false;
        }

        String n1path = n1.getPath();
        String n2path = n2.getPath();

        // Only the n1 side is checked against the set, and the check is repeated at every level of
        // the walk.
        if (excludingCommonAncestorsSet.contains(n1path)) // n1 is an excluded ancestor
        {
            return false;
        }

        if (n1path.equals(n2path)){
            return true;
        }

        // n1 may be the node directly reflected by n2
        if (CNodeUtility.getFirstReflectedNode(n2) != null && n1path.equals(CNodeUtility.getFirstReflectedNode(n2).getPath()))
        {
            return true;
        }

        ExpandedNode s1 = (ExpandedNode)CNodeUtility.getFirstReflectedNode(n1);
        ExpandedNode s2 = (ExpandedNode)CNodeUtility.getFirstReflectedNode(n2);

        return hasCommonAncestor(s1, s2, excludingCommonAncestorsSet);
    }
}
