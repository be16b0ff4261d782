package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds pending events for batched upload. The queue is bounded by capacity, so events offered
 * when it is full are dropped.
 */
class LogEventQueue {

    @NonNull
    final BlockingQueue<LogEvent> pendingEvents;
    private final int sendBatchSize;

    LogEventQueue(@NonNull BlockingQueue<LogEvent> pendingEvents, int sendBatchSize) {
        this.pendingEvents = pendingEvents;
        this.sendBatchSize = sendBatchSize;
    }

    /**
     * Gets the List of at most sendBatchSize logEvents to be sent to the server
     *
     * @return {@code List<LogEvent>}
     */
    @NonNull
    synchronized List<LogEvent> getEventsToSend() {
        // Removes at most sendBatchSize events. An empty queue gives an empty list, never null.
        final List<LogEvent> polledEvents = new LinkedList<>();
        pendingEvents.drainTo(polledEvents, sendBatchSize);
        return polledEvents;
    }

    /**
     * Adds an event to the queue
     *
     * @param logEvent instance of LogEvent
     * @return Whether event was added successfully or not
     */
    synchronized boolean addEvent(@NonNull LogEvent logEvent) {
        // offer does not block and returns false when the queue is at capacity.
        return pendingEvents.offer(logEvent);
    }

    /**
     * Checks whether the current size of {@code LogEvents} in the BlockingQueue is at least
     * the sendBatchSize value set during queue creation
     *
     * @return boolean whether the current size reaches sendBatchSize or not.
     */
    boolean hasBatchEvents() {
        // The caller uses this to decide whether another full batch is waiting and should be sent
        // right away.
        return pendingEvents.size() >= sendBatchSize;
    }

    Builder newBuilder() {
        return new Builder(this);
    }

    static class Builder {

        private static final int DEFAULT_CAPACITY_MULTIPLIER = 10;

        private Integer capacityMultiplier;
        private BlockingQueue<LogEvent> logEvents;
        private Integer newSendBatchSize;
        private int currentSendBatchSize;

        Builder() {

        }

        /**
         * Carries over the existing queue and batch size so rebuilding can keep the events already
         * pending.
         */
        Builder(LogEventQueue origin) {
            this.currentSendBatchSize = origin.sendBatchSize;
            this.logEvents = origin.pendingEvents;
        }

        Builder setSendBatchSize(Integer sendBatchSize) {
            this.newSendBatchSize = sendBatchSize;
            return this;
        }

        Builder setCapacityMultiplier(Integer capacityMultiplier) {
            this.capacityMultiplier = capacityMultiplier;
            return this;
        }

        LogEventQueue build() {

            if (newSendBatchSize == null) {
                throw new IllegalArgumentException("batchSize should be set!");
            }

            if (capacityMultiplier == null) {
                capacityMultiplier = DEFAULT_CAPACITY_MULTIPLIER;
            }

            // Capacity is batch size times the multiplier. For example, batch 20 with the default
            // 10 gives 200 slots.
            final int newQueueSize = newSendBatchSize * capacityMultiplier;
            return new LogEventQueue(getQueue(newQueueSize, newSendBatchSize), newSendBatchSize);
        }

        @NonNull
        private BlockingQueue<LogEvent> getQueue(int newQueueSize, int newSendBatchSize) {
            BlockingQueue<LogEvent> queue;
            // Starts with a fresh queue when no origin exists. If the batch size changed, pending
            // events are moved into a new queue sized for it, and any beyond its capacity stay
            // behind and are lost. The same queue is reused otherwise, so its old capacity
            // remains.
            if (logEvents == null) {
                queue = new LinkedBlockingQueue<>(newQueueSize);
            } else if (currentSendBatchSize != newSendBatchSize) {
                queue = new LinkedBlockingQueue<>(newQueueSize);
                logEvents.drainTo(queue, newQueueSize);
            } else {
                queue = logEvents;
            }
            return queue;
        }
    }
}
