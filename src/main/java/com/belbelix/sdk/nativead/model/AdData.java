package com.belbelix.sdk.nativead.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.nativeassets.model.VastTag;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

/**
 * Pairs the core ad data with an optional VAST tag. Instances come only from AdDataBuilder, since
 * the constructor is private.
 */
public class AdData {

    public final NativeAdData.AdData coreAdData;

    /**
     * Null when the built tag had neither xml nor a model, so every reader must check for null.
     */
    public final VastTagData vastTag;

    private AdData(
            @NonNull final NativeAdData.AdData coreAdData,
            @Nullable final VastTagData vastTag) {

        this.coreAdData = coreAdData;
        this.vastTag = vastTag;
    }

    /**
     * @return the video media model
     */
    @Nullable
    public VastMediaModel getMediaModel() {
        final VastModel vastModel = getVastModel();
        // Returns null when either the tag or its parsed model is absent.
        return vastModel != null ? vastModel.mediaModel : null;
    }

    /**
     * @return the video model
     * @deprecated use getMediaModel instead
     */
    @Deprecated
    @Nullable
    public VastModel getVastModel() {
        return vastTag != null ? vastTag.vastModel : null;
    }

    /**
     * @return the builder representing this instance
     */
    public AdDataBuilder newBuilder() {
        return new AdDataBuilder(this);
    }

    public static class AdDataBuilder {

        private final NativeAdData.AdData.Builder coreBuilder;

        private VastTagData.VastTagBuilder vastTagBuilder;

        /**
         * constructor to create the builder from scratch
         */
        public AdDataBuilder() {
            coreBuilder = new NativeAdData.AdData.Builder();
            vastTagBuilder = new VastTagData.VastTagBuilder();
        }

        /**
         * constructor to create the builder from the original instance
         *
         * @param origin the original instance
         */
        public AdDataBuilder(@NonNull final AdData origin) {
            coreBuilder = origin.coreAdData.newBuilder();
            // An origin without a tag gets an empty tag builder, so updateVastTag always receives
            // a non-null builder.
            vastTagBuilder = origin.vastTag == null ? new VastTagData.VastTagBuilder() : origin.vastTag.newBuilder();
        }

        /**
         * constructor to create the builder from a core AdData instance
         *
         * @param origin the source instance
         */
        public AdDataBuilder(@NonNull final NativeAdData.AdData origin) {
            coreBuilder = origin.newBuilder();
            vastTagBuilder = new VastTagData.VastTagBuilder();
        }

        /**
         * @param setter the setter for updating the VAST tag builder
         * @return this builder
         */
        public AdDataBuilder updateVastTag(NativeAdData.Setter<VastTagData.VastTagBuilder> setter) {
            // Whatever the setter returns replaces the current builder. If it returns null,
            // build() will throw a NullPointerException.
            vastTagBuilder = setter.set(vastTagBuilder);
            return this;
        }

        /**
         * @return the instance of AdData
         */
        @NonNull
        public AdData build() {
            // build the core ad data
            final NativeAdData.AdData coreAdData = coreBuilder.build();

            // link the vast xml to the model builder
            if (coreAdData.vastTag != null) {
                // The core data's xml overrides any xml set through updateVastTag. When the core
                // has no tag, the xml already on the builder is kept.
                vastTagBuilder.setXml(coreAdData.vastTag.xml);
            }

            // This may be null when there is neither a model nor non-empty xml.
            final VastTagData vastTag = vastTagBuilder.build();

            return new AdData(coreAdData, vastTag);
        }
    }

    /**
     * a VAST tag with its xml and parsed model
     */
    public static class VastTagData implements VastTag {

        public final String xml;

        public final VastModel vastModel;

        private VastTagData(@Nullable final String xml,
                            @Nullable final VastModel vast) {

            this.xml = xml;
            this.vastModel = vast;
        }

        /**
         * @return the builder representing this instance
         */
        public VastTagBuilder newBuilder() {
            return new VastTagBuilder(this);
        }

        @Override
        @Nullable
        public String getXml() {
            return xml;
        }

        public static class VastTagBuilder {

            private String xml;

            private VastModel.Builder vastModelBuilder;

            /**
             * constructor to create the builder from scratch
             */
            public VastTagBuilder() {

            }

            /**
             * constructor to create the builder from the original instance
             *
             * @param origin the original instance
             */
            public VastTagBuilder(@NonNull final VastTagData origin) {

                this.xml = origin.xml;
                // Copies the model into a builder so that later edits never touch the origin's
                // model.
                this.vastModelBuilder = origin.vastModel == null ? null : origin.vastModel.newBuilder();
            }

            /**
             * @param xml the xml as String
             * @return this builder
             */
            public VastTagBuilder setXml(@Nullable final String xml) {
                this.xml = xml;
                return this;
            }

            /**
             * @param vast the vast instance as {@link VastModel}
             * @return this builder
             */
            public VastTagBuilder setVastModel(@Nullable final VastModel vast) {
                // Passing null clears the model, and build() then depends on the xml alone.
                this.vastModelBuilder = vast == null ? null : vast.newBuilder();
                return this;
            }

            /**
             * @param setter the setter for updating the underlying instance
             * @return this builder
             */
            public VastTagBuilder updateVastModel(@NonNull final VastModel.Setter<VastModel.Builder> setter) {
                // Creates an empty model builder on demand, so a setter always gets a non-null
                // builder.
                if (this.vastModelBuilder == null) {
                    this.vastModelBuilder = new VastModel.Builder();
                }
                this.vastModelBuilder = setter.set(this.vastModelBuilder);
                return this;
            }

            @Nullable
            public VastTagData build() {
                // Returns null only when there is no model builder and the xml is null or empty. A
                // model with empty xml still yields a tag.
                return (vastModelBuilder != null || !TextUtils.isEmpty(xml))
                        ? new VastTagData(xml, vastModelBuilder == null ? null : vastModelBuilder.build())
                        : null;
            }
        }
    }
}
