package mellano.epi.reflect;

/**
 * An interface which allows an EPI to indicate it supports running a query and
 * iterating over EPI's that are either of the queried EPI Class, or any of its
 * subclasses, with the run() method.
 */
public interface SupportsClassFamilyIterator
{
}
