/*
 * A Handler that runs the Request held in each message's obj on its looper thread. It reports the
 * caller id from arg1 to an optional listener. On an IOException, RetryPolicy picks a delay and,
 * if it allows a retry, the same request is reposted with its failure count raised and no
 * completion is reported for that attempt. A ServerException is only logged.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class RequestHandler extends Handler {

    private final HttpClient httpClient;
    /**
     * Weak so the handler does not keep the context alive; once the context is cleared, messages
     * are dropped without notifying the listener.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Written by setOnCompleteListener and read in handleMessage; volatile makes a change visible
     * across threads.
     */
    private volatile OnCompleteListener listener;

    public interface OnCompleteListener {
        void onComplete(int messageWhat);
    }

    public RequestHandler(@NonNull Context context, @NonNull Looper looper, @NonNull HttpClient httpClient) {
        super(looper);
        contextRef = new WeakReference<>(context);
        this.httpClient = httpClient;
    }

    @Override
    public void handleMessage(Message msg) {
        final Context context = contextRef.get();

        if (context == null) {
            Logger.error("Failed to send network request. Context reference is cleared");
            return;
        }

        boolean skipCompletionUpdate = false;
        Request request = null;
        try {
            request = (Request) msg.obj;
            if (request != null) {
                if (request.numFailures > 0) {
                    Logger.debug(request.numFailures + " attempt to resend request");
                }
                request.execute(context, httpClient);
            }
        } catch (ServerException se) {
            Logger.error(se.getMessage());
        } catch (IOException ie) {
            Logger.error("Failed to send network request", ie);

            // The count before incrementing is used, so the first retry asks for
            // getDelayMillis(0). The request is non-null here because only execute can throw
            // IOException.
            final long millis = RetryPolicy.getDelayMillis(request.numFailures);

            Logger.debug("Next attempt will be in " + millis / 1000 + " seconds");

            if (RetryPolicy.shouldRetry(millis)) {
                request.numFailures++;
                // arg1 is copied so that the retried message reports the same id when it finally
                // completes.
                final Message resendMessage = obtainMessage(msg.arg1, request);
                sendMessageDelayed(resendMessage, millis);
                // Skips the listener for this attempt, so each request is reported once, after its
                // last attempt.
                skipCompletionUpdate = true;
            }
        } finally {
            // Read once, since the owner may clear it from another thread between check and call.
            final OnCompleteListener completeListener = listener;
            if (!skipCompletionUpdate && completeListener != null) {
                completeListener.onComplete(msg.arg1);
            }
        }
    }

    public void setOnCompleteListener(@Nullable OnCompleteListener listener) {
        this.listener = listener;
    }

    @NonNull
    public Message obtainMessage(final int messageWhat, @NonNull final Request request) {
        // Takes a pooled Message that targets this handler and fills arg1 and obj, leaving what at
        // 0; the listener receives arg1.
        final Message message = this.obtainMessage();
        message.arg1 = messageWhat;
        message.obj = request;
        return message;
    }
}
