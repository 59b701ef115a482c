package com.mellano.aif;

import mellano.core.config.CNodeAccessor;

/**
 * Stand-in for the event-publishing library's initializer: takes the accessor of its
 * configuration node and checks that the node is there.
 */
public final class AifInitializer
{
    private AifInitializer() {}

    public static synchronized void initialize(CNodeAccessor accessor)
    {
        if (accessor == null || accessor.getNode() == null)
            throw new IllegalArgumentException("no AIF configuration node");
    }
}
