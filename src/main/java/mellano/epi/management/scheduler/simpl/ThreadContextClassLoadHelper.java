/*
 * Loads classes by name through the context class loader of whichever thread calls loadClass,
 * without initializing them; initialize does nothing.
 */
package mellano.epi.management.scheduler.simpl;

import mellano.epi.management.scheduler.spi.ClassLoadHelper;

public class ThreadContextClassLoadHelper implements ClassLoadHelper {

    
    public ThreadContextClassLoadHelper() {
    }

    public void initialize() {
    }

    public Class loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
    }
}
