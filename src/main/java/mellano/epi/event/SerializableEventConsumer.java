package mellano.epi.event;

import java.io.Serializable;

/**
 * Marker interface for event consumers that can be persistent (serializable).
 */
public interface SerializableEventConsumer extends EventConsumer, Serializable {
}
