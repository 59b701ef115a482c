package mellano.core;

import mellano.core.config.CNodeAccessor;

/**
 * Stand-in for the core runtime's initializer: takes the accessor of the core's configuration
 * node and checks that the node is there.
 */
public final class CoreInitializer
{
    private CoreInitializer() {}

    public static synchronized void initialize(CNodeAccessor accessor)
    {
        if (accessor == null || accessor.getNode() == null)
            throw new IllegalArgumentException("no core configuration node");
    }
}
