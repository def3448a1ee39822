/*
 * Stand-in for the event bus bundled in the RongCloud IM SDK (io.rong.eventbus.EventBus), which no
 * registry here serves. RequestAction posts LogoutEvent on it after a code 401 answer. It is a bus of
 * its own, separate from greenrobot's default bus that the screens register on, and hands the
 * events on to a greenrobot EventBus built for it. Nothing subscribes to it, so the
 * no-subscriber log line and event are turned off.
 */
package io.rong.eventbus;

public class EventBus {

    private static EventBus defaultInstance;

    private final org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.builder()
            .logNoSubscriberMessages(false)
            .sendNoSubscriberEvent(false)
            .build();

    public static synchronized EventBus getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new EventBus();
        }
        return defaultInstance;
    }

    public void post(Object event) {
        bus.post(event);
    }
}
