/*
 * Loads classes by name through the context class loader that was current on the thread that
 * called initialize, so later loads use that loader whichever thread calls them.
 */
package mellano.epi.management.scheduler.simpl;

import mellano.epi.management.scheduler.spi.ClassLoadHelper;

public class InitThreadContextClassLoadHelper implements ClassLoadHelper {

    private ClassLoader initClassLoader;
    
    public InitThreadContextClassLoadHelper() {
    }

    public void initialize() {
        initClassLoader = Thread.currentThread().getContextClassLoader();
    }

    public Class loadClass(String name) throws ClassNotFoundException {
        // Until initialize runs, the loader is null, and Class.forName then uses the bootstrap
        // loader; classes are not initialized on load.
        return Class.forName(name, false, initClassLoader);
    }
}
