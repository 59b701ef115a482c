package mellano.epi.reflect;

/**
 * Objects of this class do not carry an overhead for transactions
 */
public interface OptimizedMemory extends  NonTransactional
{
}
