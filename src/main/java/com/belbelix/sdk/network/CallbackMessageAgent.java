/*
 * Wraps a RequestHandler so callers can post requests to it as messages, clear its queue, and shut
 * it down.
 */
package com.belbelix.sdk.network;

import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

public class CallbackMessageAgent {

    private final RequestHandler requestHandler;

    public CallbackMessageAgent(@NonNull final RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    public void sendMessage(final int messageId, @NonNull final Request request) {
        // The message id goes into arg1, and RequestHandler reports that id back to its listener
        // once the request finishes.
        requestHandler.sendMessage(requestHandler.obtainMessage(messageId, request));
    }

    public void removeMessages() {
        // A null token removes every pending callback and message, including delayed retries.
        requestHandler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        // The listener is cleared before the looper quits, so later completions are not reported.
        requestHandler.setOnCompleteListener(null);
        final Looper requestHandlerLooper = requestHandler.getLooper();
        if (requestHandlerLooper != null) {
            requestHandlerLooper.quit();
        }
    }
}
