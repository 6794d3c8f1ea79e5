package util.event;

import de.greenrobot.event.EventBus;

/**
 * Base of the bus events. post() hands the event itself to every subscriber of its type.
 */
public class DefaultEvent {

    public void post() {
        EventBus.getDefault().post(this);
    }
}
