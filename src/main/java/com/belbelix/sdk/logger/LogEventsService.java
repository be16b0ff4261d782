/*
 * Buffers log events in a queue and ships them in batches from a scheduled executor. Adding an
 * event stores it and, when no delayed send is pending, schedules one send run after the
 * configured interval. That run drains full batches through the sender. The builder can be seeded
 * from an existing service, so the queue contents, executor and pending future carry over when
 * settings change.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belbelix.sdk.network.http.HttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class LogEventsService {

    private final long sendIntervalMillis;
    @NonNull
    private final LogEventQueue queue;
    @NonNull
    private final LogEventsSender sender;
    @NonNull
    private final ScheduledExecutorService executorService;
    private ScheduledFuture scheduledFuture;

    LogEventsService(@NonNull LogEventsSender sender,
                     @NonNull LogEventQueue queue,
                     @NonNull ScheduledExecutorService executorService,
                     ScheduledFuture scheduledFuture,
                     long sendIntervalMillis) {
        this.queue = queue;
        this.sender = sender;
        this.executorService = executorService;
        this.scheduledFuture = scheduledFuture;
        this.sendIntervalMillis = sendIntervalMillis;
    }

    synchronized void scheduleEvent(@NonNull LogEvent event) {
        // The offer result is not checked, so an event that a full queue refuses is not kept.
        queue.addEvent(event);
        // Reschedules unless a send is still within its delay. A send whose delay has passed may
        // already have drained its batches before this event came, so it gets a follow-up run.
        if (scheduledFuture == null || scheduledFuture.isDone()
                || scheduledFuture.getDelay(TimeUnit.MILLISECONDS) <= 0) {
            // With a 5000 ms interval, an event at t=0 schedules a run for t=5000, and events at
            // t=1000 or t=4000 join that run instead of scheduling another.
            scheduledFuture = executorService.schedule(
                    new LogSendRunnable(), sendIntervalMillis, TimeUnit.MILLISECONDS);
        }
    }

    Builder newBuilder() {
        return new Builder(this);
    }

    static class Builder {

        private Integer sendBatchSize;
        private Long sendIntervalMillis;
        private String endpoint;
        private LogEventQueue.Builder logEventQueueBuilder;
        private ScheduledExecutorService executor;
        private ScheduledFuture scheduledFuture;

        Builder() {

        }

        Builder(LogEventsService origin) {
            // Carries the old queue's events and batch size over, so the queue builder can keep or
            // move the pending events.
            this.logEventQueueBuilder = origin.queue.newBuilder();
            this.executor = origin.executorService;
            this.scheduledFuture = origin.scheduledFuture;
        }

        Builder setEndpoint(@NonNull String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        Builder setSendBatchSize(@NonNull Integer sendBatchSize) {
            this.sendBatchSize = sendBatchSize;
            return this;
        }

        Builder setSendIntervalMillis(@NonNull Long sendIntervalMillis) {
            this.sendIntervalMillis = sendIntervalMillis;
            return this;
        }

        LogEventsService build() {

            if (TextUtils.isEmpty(endpoint) || sendBatchSize == null || sendIntervalMillis == null) {
                throw new IllegalArgumentException("endpoint, batchSize and sendInterval should be set!");
            }

            final LogEventsSender sender = new LogEventsSender(new HttpClient(), endpoint);

            // Queue capacity comes from the queue builder's multiplier, which defaults to ten
            // times the batch size.
            logEventQueueBuilder = logEventQueueBuilder == null ? new LogEventQueue.Builder() : logEventQueueBuilder;
            logEventQueueBuilder.setSendBatchSize(sendBatchSize);

            // A new single-thread executor is created only when none was passed over, so a rebuilt
            // service keeps using the original thread.
            executor = executor == null ? Executors.newSingleThreadScheduledExecutor() : executor;

            return new LogEventsService(sender, logEventQueueBuilder.build(), executor, scheduledFuture, sendIntervalMillis);
        }
    }

    class LogSendRunnable implements Runnable {

        @Override
        public void run() {
            // Always sends at least once, then repeats while a full batch remains. With batch size
            // 10 and 25 pending, it sends 10, then 10, and leaves 5 for a later run.
            do {
                sender.send(queue.getEventsToSend());
            } while (queue.hasBatchEvents());
        }
    }
}
