// Stand-in for the configuration-tree library's node factory (a ConfigManager hands one to its tree).
package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.CNode;

public interface NodeFactory
{
    CNode newNode(IConfigJDomNode node);
}
