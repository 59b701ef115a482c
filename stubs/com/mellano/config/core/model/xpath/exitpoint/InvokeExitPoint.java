// Stand-in for the configuration-tree library's exit point: a class named in
// exit-point('class', args...) of an expression; the tree calls invoke with the context node.
package com.mellano.config.core.model.xpath.exitpoint;

import com.mellano.config.core.exception.ConfigException;

import java.util.List;

public interface InvokeExitPoint
{
    Object invoke(Object contextNode, List args) throws ConfigException;
}
