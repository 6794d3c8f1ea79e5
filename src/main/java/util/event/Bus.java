package util.event;

import de.greenrobot.event.EventBus;

/**
 * Subscribes objects to the app-wide event bus. A subscriber's public onEvent(T) methods get
 * events of type T on the posting thread, its onEventMainThread(T) methods on the main thread.
 */
public class Bus {

    public static void subscribe(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unsubscribe(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }
}
