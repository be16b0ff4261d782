package com.belbelix.sdk.vast;

import android.content.Context;
import android.os.Bundle;

/**
 * Receives the events published to the actions it subscribed to in EventManager.
 */
public interface EventSubscriber {

    /**
     * Called on the publisher's thread with data exactly as published, which may be null.
     */
    void onReceive(Context context, String action, Bundle data);
}
