package mellano.epi.reflect;

/**
 * Objects of this class can be cached per-session instead of globally.
 */
public interface PerSessionCaching
{
}
