package mellano.epi.event;

/**
 * A consumer that doesn't make transactional changes during event delivery.
 */
public interface ReadOnlyEventConsumer extends EventConsumer {
}
