package mellano.epi.reflect;

/**
 * Used to select singleton attributes for collecting values into a value map.
 */
public interface ValueMapFilter extends mellano.core.mapping.ValueMapFilter
{
}
