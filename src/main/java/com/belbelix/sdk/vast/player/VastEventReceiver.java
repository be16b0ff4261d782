/*
 * Carries VAST player events through EventManager. The static send methods publish a bundle that
 * holds an event-type string under one action, and a single subscribed instance turns each bundle
 * it receives back into a Callback call. Only one instance exists at a time, so a subscribe while
 * one is registered is ignored and the first callback stays until unsubscribe.
 */
package com.belbelix.sdk.vast.player;

import android.content.Context;
import android.os.Bundle;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.vast.EventManager;
import com.belbelix.sdk.vast.EventSubscriber;

import java.util.Collections;

public class VastEventReceiver implements EventSubscriber {
    private static VastEventReceiver instance;
    private final Callback callback;

    VastEventReceiver(Callback callback) {
        this.callback = callback;
    }

    private static void publishEvent(Context context, String eventType) {
        Bundle data = new Bundle();
        data.putString("com.belbelix.sdk.vast.player.extra.EVENT_TYPE", eventType);

        // The action string must equal the one subscribe listens on, and each type string must
        // match a case in onReceive.
        EventManager.getInstance().publish(
                context,
                "com.belbelix.sdk.vast.player.action.VAST_EVENTS",
                data);
    }

    public static void sendClicked(Context context) {
        publishEvent(context, "clicked");
    }

    public static void sendClosed(Context context) {
        publishEvent(context, "closed");
    }

    public static void sendCompleted(Context context) {
        publishEvent(context, "completed");
    }

    public static void sendError(Context context) {
        publishEvent(context, "error");
    }

    public static void sendStarted(Context context) {
        publishEvent(context, "started");
    }

    public static void subscribe(Callback callback) {
        if (instance == null) {
            instance = new VastEventReceiver(callback);
            EventManager.getInstance().subscribe(
                    instance,
                    Collections.singletonList("com.belbelix.sdk.vast.player.action.VAST_EVENTS"));
        }
    }

    public static void unsubscribe() {
        if (instance != null) {
            EventManager.getInstance().unsubscribe(instance);
            // Clearing the field lets the next subscribe register a fresh receiver with a new
            // callback.
            instance = null;
        }
    }

    @Override
    public void onReceive(Context context,
                          String action,
                          Bundle data) {

        // A message with no action or no bundle is logged and dropped, and no callback fires.
        if (action == null || data == null) {
            Logger.debug("NativeVastEventReceiver received empty message");
            return;
        }

        String eventType = data.getString("com.belbelix.sdk.vast.player.extra.EVENT_TYPE");
        if (eventType == null) {
            Logger.debug("NativeVastEventReceiver received empty event type");
            return;
        }

        // Each known type calls exactly one Callback method, and an unknown type is only logged.
        // For example, a bundle holding "closed" calls callback.closed().
        switch (eventType) {
            case "clicked":
                callback.clicked();
                break;
            case "completed":
                callback.completed();
                break;
            case "started":
                callback.started();
                break;
            case "closed":
                callback.closed();
                break;
            case "error":
                callback.error();
                break;
            default:
                Logger.error("Unknown event [" + eventType + "]");
        }
    }

    public interface Callback {
        void clicked();

        void completed();

        void started();

        void closed();

        void error();
    }
}
