package mellano.epi.reflect;

/**
 * This interface defines that the load methods of this EPI class will load the
 * EPIs using a cache.<br>
 * If a cache is already read from the functional object descriptor,
 * nothing will happen, the loading will continue to use the cache read from the
 * descriptor.<br>
 * If the class is already loading though a cache, loading EPIs of a class that
 * implements this interface, by not specifying interface
 * 'UsesTransaction', and not by giving 'DONT_CACHE' to the load method, 
 * will cause exception to be thrown.
 */
public interface UsesCacheDefaultCache
{
}
