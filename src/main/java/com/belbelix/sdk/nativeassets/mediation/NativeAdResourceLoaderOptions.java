package com.belbelix.sdk.nativeassets.mediation;

import android.support.annotation.Keep;

/**
 * Defines which resources a native ad loader is allowed to preload.
 */
@Keep
public class NativeAdResourceLoaderOptions {

    /**
     * short-hand for default options - everything enabled.
     */
    public static final NativeAdResourceLoaderOptions DEFAULT =
            new NativeAdResourceLoaderOptions(true, true, true);


    /**
     * If true loader is allowed to preload icon resources.
     */
    public final boolean prefetchIcon;

    /**
     * If true loader is allowed to preload image resources.
     */
    public final boolean prefetchImage;

    /**
     * If true loader is allowed to preload AdChoice resources.
     */
    public final boolean prefetchAdChoiceIcon;


    /**
     * Initializes an instance of {@link NativeAdResourceLoaderOptions}.
     *
     * @param allowIconPrefetch     If true loader is allowed to preload icon resources
     * @param allowImagePrefetch    If true loader is allowed to preload image resources
     * @param allowAdChoicePrefetch If true loader is allowed to preload AdChoice resources
     */
    public NativeAdResourceLoaderOptions(final boolean allowIconPrefetch,
                                         final boolean allowImagePrefetch,
                                         final boolean allowAdChoicePrefetch) {
        // Fields are final, so an instance such as DEFAULT can be shared and used as a map key
        // without its hash changing.
        this.prefetchIcon = allowIconPrefetch;
        this.prefetchImage = allowImagePrefetch;
        this.prefetchAdChoiceIcon = allowAdChoicePrefetch;
    }

    @Override
    public int hashCode() {
        // Each flag contributes 0 or 1 in base 31; all three true gives 1*961 + 1*31 + 1 = 993,
        // matching equals field for field.
        int result = (prefetchIcon ? 1 : 0);
        result = 31 * result + (prefetchImage ? 1 : 0);
        result = 31 * result + (prefetchAdChoiceIcon ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Comparing exact classes rather than using instanceof keeps equals symmetric if a
        // subclass ever adds fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final NativeAdResourceLoaderOptions that = (NativeAdResourceLoaderOptions) o;

        return (prefetchIcon == that.prefetchIcon &&
                prefetchImage == that.prefetchImage &&
                prefetchAdChoiceIcon == that.prefetchAdChoiceIcon);
    }
}
