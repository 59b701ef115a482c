/*
 * Management interface that adds nothing beyond the Configurable attributes.
 */
package mellano.epi.management;

public interface CoreInitializerServiceMBean extends  Configurable {
}
