/*
 * Loads classes by name with Class.forName, which uses this class's own loader and initializes the
 * class; initialize does nothing, so no call order is needed.
 */
package mellano.epi.management.scheduler.simpl;

import mellano.epi.management.scheduler.spi.ClassLoadHelper;

public class SimpleClassLoadHelper implements ClassLoadHelper {

    
    public SimpleClassLoadHelper() {
    }

    public void initialize() {
    }

    public Class loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}
