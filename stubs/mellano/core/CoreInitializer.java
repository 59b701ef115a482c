package mellano.core;

import mellano.core.config.CNodeAccessor;

/**
 * Stand-in for the core runtime's initializer: takes the accessor of the core's configuration
 * node, checks that the node is there and keeps the accessor for the core to read from.
 */
public final class CoreInitializer
{
    private static CNodeAccessor s_accessor;

    private CoreInitializer() {}

    public static synchronized void initialize(CNodeAccessor accessor)
    {
        if (accessor == null || accessor.getNode() == null)
            throw new IllegalArgumentException("no core configuration node");
        s_accessor = accessor;
    }
}
