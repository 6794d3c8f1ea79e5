package util.event;

/**
 * An event with no data; the screens that subscribe to it close on it.
 */
public class SimpleEvent extends DefaultEvent {
}
