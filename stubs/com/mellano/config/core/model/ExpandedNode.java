// Stand-in for the configuration-tree library's expanded node: a node seen with what it inherits
// (md:inherit, md:instanceof, md:customize, array templates and the parent's super node).
package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.List;

public interface ExpandedNode extends CNode
{
    /** This node first, then the node it reflects, then that node's super node, and so on. */
    List getReflectedNode() throws ConfigException;
    /** The last node of getReflectedNode(): where the reflected content starts. */
    CNode getPrimeNode() throws ConfigException;
    String getInheritedNodePath() throws ConfigException;
    String getInstantiatedNodePath() throws ConfigException;
    boolean canResetValue() throws ConfigException;
    List getDependentNodes() throws ConfigException;
}
