package mellano.core.mapping;

/**
 * Stand-in for the core runtime's mapping API (outside code, not served): marks the classes whose
 * static methods select the values collected into a value map.
 */
public interface ValueMapFilter {
}
