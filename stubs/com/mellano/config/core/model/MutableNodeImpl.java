// Stand-in for the configuration-tree library's changeable node (the changes are in NodeImpl).
package com.mellano.config.core.model;

import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;

public class MutableNodeImpl extends NodeImpl implements MutableNode
{
    public MutableNodeImpl(IConfigJDomNode element, TreeContext treeContext)
    {
        super(element, treeContext);
    }
}
