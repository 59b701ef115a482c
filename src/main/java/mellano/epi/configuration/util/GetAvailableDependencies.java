package mellano.epi.configuration.util;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.xpath.exitpoint.InvokeExitPoint;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class is an exit point implementation that will get the available list of dependencies.
 *
 * In this case we have to remove Dependencies that are already selected and pointing to the concerning implementation,
 * as well as the depending service itself.
 */
public class GetAvailableDependencies
        implements InvokeExitPoint
{
    private final IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());


    /**
     * Returned when no candidate is left, so the caller always gets an XPath rather than an empty
     * string. The timestamp is read once at class initialization, so every call in one JVM returns
     * the same text.
     */
    private static final String NON_EXISTENT_XPATH =

                "/XXXXXXxXXXXXXXXX" + System.currentTimeMillis() + "XXXXXXXxXXXXXXX/*";

    public GetAvailableDependencies()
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
        // Argument 0 selects the candidate implementations, and argument 1 selects the dependency
        // name properties already set. A null list, or fewer or more than two entries, fail
        // here, and the message reports two as the expected count.
        final int expectedNumArgs = 2;
        CNode contextNode = (CNode) contextObj;

            if ((args == null) || (args.size() > expectedNumArgs) || (args.size() < expectedNumArgs))
            {
                // lastIndexOf keeps the dot, so the class appears as ".GetAvailableDependencies"
                // in the message.
                Object[] msgArgs = { this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")), String.valueOf(contextNode), String.valueOf(expectedNumArgs), String.valueOf(args) };
                String msg = m_logger.format("config_XpathExitPointInvalidNumArgs", msgArgs);
                m_logger.error("config_XpathExitPointInvalidNumArgs", msgArgs);
                throw new ConfigException(msg);
            }

            StringBuffer buf = new StringBuffer();
            // Every failure in this block is logged and rethrown wrapped in a ConfigException.
            // That includes a ClassCastException from a non-String argument or a non-ExpandedNode
            // candidate.
            try
            {
                String selectFromXPath = (String) args.get(0);

                String alreadyExistingXPath = (String) args.get(1);

                Collection possibleImplementations = (Collection)contextNode.evaluateXPathExpression(selectFromXPath);
                // An empty candidate set returns the input expression unchanged, not the
                // placeholder path.
                if (possibleImplementations == null || possibleImplementations.size() == 0){
                    // no need to go on if no fit is possible
                    return selectFromXPath;
                }

                // Check for the associated depending services, if there are some associated services to process.
                String dependingServiceXPath = null;
                // The node five levels above the context is taken as the depending service. Only
                // the first result is used, and when there is none no candidate is skipped for it.
                List dependingServices = new ArrayList((Collection)contextNode.evaluateXPathExpression("../../../../.."));
                if (!dependingServices.isEmpty()){
                    dependingServiceXPath = ((ExpandedNode)dependingServices.get(0)).getPath();
                }

                Collection existingServiceNameNodes = (Collection)contextNode.evaluateXPathExpression(alreadyExistingXPath);
                if (existingServiceNameNodes == null){
                    existingServiceNameNodes = new ArrayList(0);
                }

                // The list starts with the name nodes themselves and then gains the nodes their
                // values point to, so a candidate is matched by either path.
                Collection existingImplementations = new ArrayList(existingServiceNameNodes);

                // alreadyExistingXPath points to the depending service name property... now
                // we resolve this to a "real" dependency, and remove it from the potential list.
                Iterator existingNameIterator = existingServiceNameNodes.iterator();
                ExpandedNode serviceNameNode;
                ExpandedNode existingDependentServiceNode;
                String xpathToExistingDependentService;
                while (existingNameIterator.hasNext()){
                    serviceNameNode = (ExpandedNode)existingNameIterator.next();
                    xpathToExistingDependentService = serviceNameNode.getString();
                    // Each name property holds a path resolved relative to that name node. Empty
                    // values add nothing.
                    if (!ConfigUtil.isEmptyString(xpathToExistingDependentService)){
                        try {
                            existingDependentServiceNode = (ExpandedNode)serviceNameNode.getNode(xpathToExistingDependentService);
                            if (existingDependentServiceNode != null){
                                existingImplementations.add(existingDependentServiceNode);
                            }
                        } catch (ConfigException ce){
                            // the referenced node may not exist; such references are ignored.
                        }
                    }
                }


                // Each existing entry hides at most one candidate with the same path and is then
                // removed, so duplicates are counted. Candidates /a, /b, /a with one existing /a
                // yield "/b|/a".
                Iterator possibleIterator = possibleImplementations.iterator();
                while (possibleIterator.hasNext()){
                    ExpandedNode possibleParentNode = (ExpandedNode)possibleIterator.next();
                    String possibleParentNodeXPath = possibleParentNode.getPath();
                    ExpandedNode existingChildNode = null;

                    Iterator existingIterator = existingImplementations.iterator();
                    while (existingIterator.hasNext()){
                        Object someNode = existingIterator.next();
                        if (!(someNode instanceof ExpandedNode)){
                          continue;
                        }
                        ExpandedNode childNodeToTest = (ExpandedNode)someNode;
                        String childNodeToTestXPath = childNodeToTest.getPath();
                        if (possibleParentNode.getPath().equals(childNodeToTestXPath)){
                            existingChildNode = childNodeToTest;
                            break;
                        }
                    }

                    // A candidate matched by an existing entry is consumed first. The depending
                    // service is dropped only when it was not matched.
                    if (existingChildNode == null){
                        // skip the depending service itself
                        if (dependingServiceXPath != null && dependingServiceXPath.equals(possibleParentNodeXPath)){
                            continue;
                        }

                        // Paths are joined with "|", the XPath union operator, so the result is
                        // one expression selecting all remaining candidates.
                        if (buf.length() > 0){
                            buf.append("|");
                        }
                        buf.append(possibleParentNodeXPath);
                    } else {
                        // remove the "used up" implementation...
                        existingImplementations.remove(existingChildNode);
                    }
                }

                String retval = NON_EXISTENT_XPATH;
                if (buf.length() > 0){
                    retval = buf.toString();
                }

                return retval;

            }
            catch (Throwable t)
            {
                Object[] msgArgs = { this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")), String.valueOf(contextNode), t.getMessage() };
                String msg = m_logger.format("config_XpathExitPointGeneralError", msgArgs);
                m_logger.error("config_XpathExitPointGeneralError", msgArgs);
                throw new ConfigException(msg, t);
            }
    }
}
