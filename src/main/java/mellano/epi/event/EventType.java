/*
 * Maps a registered event type back to the event class it describes.
 */
package mellano.epi.event;

public interface EventType {
    Class getEventClass();
}
