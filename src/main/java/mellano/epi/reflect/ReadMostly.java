package mellano.epi.reflect;

/**
 * Marker for classes whose objects are mostly read.
 */
public interface ReadMostly
{
}
