/*
 * Empty marker interface that declares no methods.
 */
package mellano.epi.configuration.conversion.model;

public interface Encrypted {
}
