package mellano.epi.reflect;

/**
 * Frees memory held for reuse by the reflection layer; CacheUtilityManager calls
 * purge on each of its scheduled runs, before it purges the object caches.
 * <p/>
 * This build keeps no such memory outside the object caches, so purge has
 * nothing to release.
 */
public class OptimizedMemoryHelper
{
  public static void purge()
  {
  }

  private OptimizedMemoryHelper() {}
}
