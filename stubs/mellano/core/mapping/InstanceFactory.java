package mellano.core.mapping;

/**
 * Stand-in for the core runtime's mapping API (outside code, not served): creates the objects a
 * mapping writes to.
 */
public interface InstanceFactory {

    Object create(Class cls);
}
