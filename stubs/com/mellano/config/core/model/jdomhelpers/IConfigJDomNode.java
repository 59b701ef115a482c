// Stand-in for the configuration-tree library's JDOM node handle: what a NodeFactory gets to build
// one node (its element, or none while the node is only reflected from a super node).
package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.CNode;

import org.jdom.Element;

public interface IConfigJDomNode
{
    Element getElement();
    String getNodeName();
    CNode getParentNode();
    /** The node this one reflects while it has no element of its own, else null. */
    CNode getReflectedNode();
}
