/*
 * Turns log calls at or above the channel's level into log events and hands them to a batching
 * service for upload. Each event gets the level name and message, then optional injected metadata,
 * extra strings and throwable details before it is queued. The builder creates the service or,
 * when given an existing channel, rebuilds it so its queue and executor carry over.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class ServerLoggingChannel extends LoggingChannel {

    @Nullable
    private final MetaInjector metaInjector;
    @NonNull
    private final LogEventsService logEventsService;

    ServerLoggingChannel(@NonNull Level level,
                         @Nullable MetaInjector metaInjector,
                         @NonNull LogEventsService logEventsService) {

        super(level);
        this.metaInjector = metaInjector;
        this.logEventsService = logEventsService;
    }

    /**
     * Central method that checks the correct log level gets logged
     *
     * @param level   one of {@code Level}
     * @param message the bulk of the message to be logged
     * @param t       the throwable to be logged
     * @param extra   Any more meta data to be appended
     */
    void log(@NonNull Level level, @NonNull String message, Throwable t, @Nullable String... extra) {
        // Unlike the device channel, no logcat check applies here. With level WARN, INFO calls are
        // dropped while WARN and ERROR calls go through.
        if (level.ordinal() >= logLevel.ordinal()) {
            final LogEvent logEvent = new LogEvent(level.toString(), message);
            if (metaInjector != null) {
                metaInjector.injectMeta(logEvent);
            }
            logEvent.addExtraMeta(extra);
            logEvent.addThrowableMeta(t);
            logEventsService.scheduleEvent(logEvent);
        }
    }

    Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private Level level;
        private String endpoint;
        private Integer sendBatchSize;
        private Long sendIntervalMillis;
        private MetaInjector metaInjector;
        private LogEventsService.Builder logEventsServiceBuilder;

        public Builder() {

        }

        public Builder(ServerLoggingChannel origin) {
            // Only the service builder and metadata injector are copied; level, endpoint, batch
            // size and interval must be set again before build.
            this.logEventsServiceBuilder = origin.logEventsService.newBuilder();
            this.metaInjector = origin.metaInjector;
        }

        Builder setMetaInjector(@Nullable MetaInjector metaInjector) {
            this.metaInjector = metaInjector;
            return this;
        }

        Builder setLevel(@Nullable Level level) {
            this.level = level;
            return this;
        }

        Builder setSendBatchSize(@NonNull Integer sendBatchSize) {
            this.sendBatchSize = sendBatchSize;
            return this;
        }

        Builder setEndpoint(@NonNull String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        Builder setSendIntervalMillis(@NonNull Long sendIntervalMillis) {
            this.sendIntervalMillis = sendIntervalMillis;
            return this;
        }

        public ServerLoggingChannel build() {

            // A missing level makes build return null rather than throw, so callers must check the
            // result.
            if (level == null) {
                return null;
            }

            if (logEventsServiceBuilder == null) {
                logEventsServiceBuilder = new LogEventsService.Builder();
            }

            // A null endpoint, batch size or interval makes the service builder throw
            // IllegalArgumentException.
            return new ServerLoggingChannel(level,
                    metaInjector,
                    logEventsServiceBuilder.
                            setSendBatchSize(sendBatchSize).
                            setEndpoint(endpoint).
                            setSendIntervalMillis(sendIntervalMillis).
                            build());
        }
    }
}
