/*
 * Node factory that ApmNodeConfigManager supplies to the config core, so that each wrapped element
 * becomes an ApmNodeImpl bound to the same tree context.
 */
package mellano.epi.configuration.conversion.model;

import com.mellano.config.CNode;
import com.mellano.config.core.model.TreeContext;
import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;
import com.mellano.config.core.model.jdomhelpers.NodeFactory;

class ApmNodeFactory implements NodeFactory {
    private TreeContext m_treeContext = null;

    /**
     * Constructs a new ApmNodeFactory.
     */
    public ApmNodeFactory(TreeContext treeContext) {
        m_treeContext = treeContext;
    }

    /**
     * Create a new <code>ApmNode</code> node.
     *
     * @param node IConfigJDomNode
     */
    public CNode newNode(IConfigJDomNode node) {
        // Each call wraps the element in a new ApmNodeImpl; nothing is cached.
        return new ApmNodeImpl(node, m_treeContext);
    }

}
