/*
 * Keeps one list of actions per subscriber and calls, synchronously and in subscription order,
 * every subscriber whose list holds the published action.
 */
package com.belbelix.sdk.vast;

import android.content.Context;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers each published event, on the publisher's thread, to the subscribers of its action.
 */
public class EventManager {

    private static final EventManager instance = new EventManager();

    private final Map<EventSubscriber, List<String>> subscribers = new LinkedHashMap<>();

    public static EventManager getInstance() {
        return instance;
    }

    public void publish(Context context, String action, Bundle data) {
        for (Map.Entry<EventSubscriber, List<String>> entry : subscribers.entrySet()) {
            if (entry.getValue().contains(action)) {
                // Each matching subscriber gets the same context and Bundle.
                entry.getKey().onReceive(context, action, data);
            }
        }
    }

    public void subscribe(EventSubscriber subscriber, List<String> actions) {
        // Subscribing again replaces the subscriber's actions but keeps its original place in the
        // order.
        subscribers.put(subscriber, actions);
    }

    public void unsubscribe(EventSubscriber subscriber) {
        subscribers.remove(subscriber);
    }
}
