/*
 * Empty standard MBean interface: CountingSchedulable exposes no JMX attributes.
 */
package mellano.epi.management;

public interface CountingSchedulableMBean {
}
