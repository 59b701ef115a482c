package mellano.epi.reflect;

/**
 * Common abstraction to create an Object 
 * of the specified class.
 */
public interface InstanceFactory extends mellano.core.mapping.InstanceFactory
{
}
