package com.mellano.aif;

import mellano.core.config.CNodeAccessor;

/**
 * Stand-in for the event-publishing library's initializer: takes the accessor of its
 * configuration node, checks that the node is there and keeps the accessor for the library.
 */
public final class AifInitializer
{
    private static CNodeAccessor s_accessor;

    private AifInitializer() {}

    public static synchronized void initialize(CNodeAccessor accessor)
    {
        if (accessor == null || accessor.getNode() == null)
            throw new IllegalArgumentException("no AIF configuration node");
        s_accessor = accessor;
    }
}
