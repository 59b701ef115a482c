package mellano.epi.reflect;

/**
 * A flag to indicate to such things as the reflection utility to generate
 * an event.
 */
public interface EventGenerator {   
}
