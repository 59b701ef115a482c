package mellano.epi.reflect;

/**
 * Indicates this class instances can be used as business objects.
 *
 */
public interface AbstractBusinessObject
{}
