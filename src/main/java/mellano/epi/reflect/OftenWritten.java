package mellano.epi.reflect;

/**
 * Marker for classes whose objects are often written.
 */
public interface OftenWritten
{
}
