/*
 * Management interface for AifInitializerService, adding nothing beyond Configurable.
 */
package mellano.epi.management;

public interface AifInitializerServiceMBean
    extends Configurable {
}
