/*
 * Empty standard MBean interface: TestBalanceable exposes no JMX attributes.
 */
package mellano.epi.management;

public interface TestBalanceableMBean {
}
