/*
 * Fetches ads for a zone and shows them in one of four ways: as a banner inside this view, as a
 * banner that slides over the activity's content or a chosen root layout, as a separate
 * interstitial activity, or through a VAST video player. load() fetches the zone's ad entries into
 * adInfos. VAST entries go to the shared vastPlayer; every other entry has its images downloaded
 * first and is then routed by type and by its auto flag. Two pieces of state are shared across
 * calls: adInfos, which each successful fetch replaces whole, and layoutBannerAuto, the one
 * sliding banner currently on screen, whose identity the scheduled slide-out checks. A zone id
 * must be set, through the XML attribute, setZoneId or a load argument, before load or any show
 * method is called, and the show methods act only once downloads have finished.
 */
package com.lantano.adsmobusi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * <pre>
 * LantanoAd adView = new LantanoAd(activity);
 * adView.setZoneId("YOUR_ZONEID");
 * adView.setListener(listener);
 * adView.load();
 * </pre>
 */
public final class LantanoAd extends FrameLayout {

    /**
     * Black at alpha 210 of 255. It is used behind B300x250 sliding banners so that the screen
     * behind them is dimmed but still visible.
     */
    private final static int TRANSLUCENT_BACKGROUND_COLOR = Color.argb(210, 0, 0, 0);

    /**
     * Opaque light grey background shared by the in-layout native row and the native row built for
     * sliding banners.
     */
    private final static int NATIVE_BACKGROUND_COLOR = Color.argb(255, 242, 242, 242);

    /**
     * pause() removes runnableInterstitial from this handler. The sliding-banner timeout is posted
     * on a separate Handler and is not affected.
     */
    final Handler handlerInterstitial = new Handler();

    final Handler handlerBanner = new Handler();

    /**
     * Null until the first fetch returns a non-null result. Each later non-null result replaces
     * the whole array. isZoneLoaded, isZoneLoading, showVast and showInterstitial all read it.
     */
    AdInfo[] adInfos;

    /**
     * Kept from the constructor. When no root layout has been set, it is cast to Activity to find
     * the content view, so in that case it must be an Activity.
     */
    Context context;

    /**
     * Set from the XML attribute, from setZoneId or from load(String). load compares it without
     * regard to case to choose between a new fetch and a refresh.
     */
    String zoneId;

    /**
     * May be null. Every place that notifies the listener checks for null first.
     */
    LantanoAdListener listener;

    //interstitial
    Runnable runnableInterstitial;

    //video-vast inline
    LantanoVASTPlayer vastPlayer;

    //autobanner
    Runnable runnableBanner;

    //autobanner
    ViewGroup rootLayoutForAnimatedBanner;

    //autobanner
    FrameLayout layoutBannerAuto;

    //manualbaner
    private ImageView imageBanner;

    /**
     * In-layout view used when either image URL of a non-native banner contains ".gif". It stays
     * GONE otherwise.
     */
    private GifView gifView;

    /**
     * In-layout native row, arranged left to right: icon, two-line text, store button, plus an
     * optional close button that inflateManualBanner adds.
     */
    LinearLayout linearLayoutNativeBanner;

    private ImageView imageNativeBanner;

    /**
     * Recreated for each native manual banner. The reference is kept so the previous button can be
     * removed before a new one is added.
     */
    private ImageView imageNativeClose;

    private TextView textNativeBanner;

    private ImageView imageStoreNativeBanner;

    /**
     * 500 ms. The same value is added to the banner timeout, so the display time counts from the
     * end of the slide-in.
     */
    private final static int DURATION_ANIMATION_IN = 500;

    private final static int DURATION_ANIMATION_OUT = 500;

    /**
     * Used when the view is created in code. No attributes are passed, so the zone id must come
     * from setZoneId or from a load argument.
     */
    public LantanoAd(final Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Used when the view is inflated from XML. init reads the zone_id attribute from attrs.
     */
    public LantanoAd(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Same as the XML constructor, with an explicit default style.
     */
    public LantanoAd(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Shared by all three constructors. The manifest checks throw LantanoAdException during
     * construction, so a misconfigured app fails as soon as the view is built rather than at its
     * first load.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // The layout editor preview runs in edit mode. The permission and activity checks are
        // skipped there, so the preview does not throw.
        if (!isInEditMode()) {
            checkPermissions();
            checkIsActivityDeclared();
        }
        ak.a(context);
        layoutBannerAuto = null;
        // attrs is null for the code constructor. A blank or whitespace-only attribute is ignored
        // and leaves zoneId null.
        if (attrs != null) {
            String zoneId = attrs.getAttributeValue("http://lantano.com/schema", "zone_id");
            if (isZoneIdOK(zoneId)) {
                this.zoneId = zoneId;
            }
        }
        createLayout();
        // Completion and dismissal of the video both reach the listener as
        // onAdInterstitialDismissed. A player error becomes VIDEO_ERROR, and its reason string is
        // dropped.
        vastPlayer = new LantanoVASTPlayer(context, new LantanoVASTPlayerListener() {
            @Override
            public void onVASTPlayerCompletion() {
                if (listener != null) {
                    listener.onAdInterstitialDismissed();
                }
            }

            @Override
            public void onVASTPlayerDismissed() {
                if (listener != null) {
                    listener.onAdInterstitialDismissed();
                }
            }

            @Override
            public void onVASTPlayerError(String reason) {
                if (listener != null) {
                    listener.onAdError(LantanoAdError.VIDEO_ERROR);
                }
            }
        });
    }

    /**
     * INTERNET is checked before ACCESS_NETWORK_STATE, so the exception message names the first
     * missing permission. checkCallingOrSelfPermission also covers the app's own process.
     */
    private void checkPermissions() {
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new LantanoAdException("Missing <uses-permission android:name=\"android.permission.INTERNET\" /> entry in the AndroidManifest.xml file");
        }
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new LantanoAdException("Missing <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" /> entry in the AndroidManifest.xml file");
        }
    }

    /**
     * Resolves an explicit intent for each of the two ad activities. An empty result list is
     * treated as a missing manifest entry and throws, with LantanoAdActivity checked first.
     */
    private void checkIsActivityDeclared() {
        Intent intent = new Intent(context, LantanoAdActivity.class);
        PackageManager packageManager = context.getPackageManager();
        List resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos.size() <= 0) {
            throw new LantanoAdException("Missing LantanoAdActivity declaration in the AndroidManifest.xml file");
        }
        intent = new Intent(context, LantanoVASTActivity.class);
        packageManager = context.getPackageManager();
        resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos.size() <= 0) {
            throw new LantanoAdException("Missing LantanoVASTActivity declaration in the AndroidManifest.xml file");
        }
    }

    private boolean isZoneIdOK(String zoneId) {
        // null, "" and "   " are rejected. " abc " passes, and callers store it untrimmed.
        return (zoneId != null && !TextUtils.isEmpty(zoneId.trim()));
    }

    public String getZoneID() {
        return zoneId;
    }

    /**
     * Walks adInfos in order. Image-based types count as loaded as soon as one of their two image
     * arrays is non-empty. The first VAST entry reached ends the walk with its own answer.
     * Example: [BANNER with no images, VAST with a link] returns true at the VAST entry, while
     * [VAST with an empty link, BANNER with images] returns false before the banner is checked.
     * Other types are skipped.
     */
    public boolean isZoneLoaded() {
        if (adInfos != null) {
            for (AdInfo adInfo : adInfos) {
                if (adInfo.getTypeAdvert() == LantanoAdType.BANNER || adInfo.getTypeAdvert() == LantanoAdType.INTERSTITIAL || adInfo.getTypeAdvert() == LantanoAdType.VIDEO) {
                    if (adInfo.getImgPortrait().length != 0 || adInfo.getImgLandscape().length != 0) {
                        return true;
                    }
                } else if (adInfo.getTypeAdvert() == LantanoAdType.VAST) {
                    return !TextUtils.isEmpty(adInfo.getLinkUrl());
                }
            }
        }
        return false;
    }

    /**
     * Mirrors isZoneLoaded. An image-based entry with both arrays empty counts as still
     * downloading, and the first VAST entry decides through an empty link. Example: [BANNER with a
     * portrait image, INTERSTITIAL with no images] returns true at the second entry. Null adInfos
     * returns false.
     */
    public boolean isZoneLoading() {
        if (adInfos != null) {
            for (AdInfo adInfo : adInfos) {
                if (adInfo.getTypeAdvert() == LantanoAdType.BANNER || adInfo.getTypeAdvert() == LantanoAdType.INTERSTITIAL || adInfo.getTypeAdvert() == LantanoAdType.VIDEO) {
                    if (adInfo.getImgPortrait().length == 0 && adInfo.getImgLandscape().length == 0) {
                        LantanoAdLog.d("LantanoAds is already fetching ads");
                        return true;
                    }
                } else if (adInfo.getTypeAdvert() == LantanoAdType.VAST) {
                    LantanoAdLog.d("LantanoAds is already fetching ads");
                    return TextUtils.isEmpty(adInfo.getLinkUrl());
                }
            }
        }
        return false;
    }

    public void setListener(LantanoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the stored zoneId, so it throws when no id has been set yet.
     */
    public void load() {
        load(zoneId);
    }

    /**
     * There are two paths. If the same zone, ignoring case, already has data, each entry's type is
     * re-fetched through refreshAutoAd, which is one fetch per entry, and only if nothing is still
     * downloading. Otherwise the new id is stored and a single fetch starts. Example: after
     * loading "Z1", load("z1") takes the refresh path and load("Z2") fetches anew.
     */
    public void load(String zoneId) {
        // A null context or a blank id throws before any state changes.
        if (context == null || !isZoneIdOK(zoneId)) {
            throw new LantanoAdException("zoneId can't be either null or empty");
        }
        if (this.zoneId != null && this.zoneId.equalsIgnoreCase(zoneId) && this.adInfos != null) {
            if (!isZoneLoading()) {
                for (AdInfo adInfo : adInfos) {
                    refreshAutoAd(adInfo.getTypeAdvert());
                }
            }
        } else {
            this.zoneId = zoneId;
            new FetchAdsTask(context, zoneId, new AsyncTaskObject<AdInfo[]>() {
                @Override
                public void callback(AdInfo[] result) {
                    // A null result leaves the previous adInfos and any banner on screen
                    // untouched, and no error is reported to the listener.
                    if (result != null) {
                        adInfos = result;
                        for (AdInfo adInfo : adInfos) {
                            // VAST entries are handed to the player. Every other entry goes
                            // through an image download and is then shown or held according to its
                            // type and auto flag.
                            if (adInfo.getTypeAdvert() == LantanoAdType.VAST) {
                                vastPlayer.setVASTInfo(adInfo, true);
                            } else {
                                loadImagesTask(adInfo);
                            }
                        }
                    }
                }
            }).execute();
        }
    }

    /**
     * Sets the listener before starting the fetch, so events from this load reach it.
     */
    public void load(LantanoAdListener listener) {
        setListener(listener);
        load(zoneId);
    }

    /**
     * Sets the listener first, then loads the given zone exactly as load(String) does.
     */
    public void load(String zoneId, LantanoAdListener listener) {
        setListener(listener);
        load(zoneId);
    }

    /**
     * Removes pending runnables from both handlers. The slide-out already scheduled by
     * animateBannerLayoutIn runs on its own Handler and still fires.
     */
    public void pause() {
        handlerInterstitial.removeCallbacks(runnableInterstitial);
        handlerBanner.removeCallbacks(runnableBanner);
    }

    /**
     * With no data yet, this falls back to a full load and throws if no zone is set. Otherwise it
     * re-fetches only banners whose auto flag is off, which are the in-layout banners, with one
     * fetch per such entry. Sliding banners and interstitials are not refreshed here.
     */
    public void refresh() {
        if (adInfos == null) {
            LantanoAdLog.d("There is nothing to refresh. You must call load() method first");
            load();
        } else if (!isZoneLoading()) {
            for (AdInfo adInfo : adInfos) {
                if (adInfo.getTypeAdvert() == LantanoAdType.BANNER && adInfo.getAuto() == Constants.AutoStates.AUTO_OFF) {
                    refreshAutoAd(adInfo.getTypeAdvert());
                }
            }
        }
    }

    public void resume() {
        // With data present, the id compares equal in load, so this takes the refresh path rather
        // than a fresh fetch.
        load(zoneId);
    }

    /**
     * Validates the id but keeps adInfos. A later load() passes this same value, sees equal ids
     * and takes the refresh path if data exists, and those refresh fetches use the new id.
     */
    public void setZoneId(String zoneId) {
        if (!isZoneIdOK(zoneId)) {
            throw new LantanoAdException("zoneId can't be either null or empty");
        }
        this.zoneId = zoneId;
    }

    /**
     * Plays the player once for every VAST entry found. When data is missing or still downloading,
     * it only logs and does not notify the listener.
     */
    public void showVast() {
        if (context == null || !isZoneIdOK(zoneId)) {
            throw new LantanoAdException("zoneId can't be either null or empty");
        }
        if (!isZoneLoading() && adInfos != null) {
            for (AdInfo adInfo : adInfos) {
                if (adInfo.getTypeAdvert() == LantanoAdType.VAST) {
                    vastPlayer.play();
                }
            }
        } else {
            LantanoAdLog.d("Did you call load() method? "
                    + "Maybe there was an error loading ads, or they are not loaded yet");
        }
    }

    /**
     * Unlike showInterstitial(AdInfo), this ignores the auto flag and starts one activity for
     * every INTERSTITIAL or VIDEO entry.
     */
    public void showInterstitial() {
        if (context == null || !isZoneIdOK(zoneId)) {
            throw new LantanoAdException("zoneId can't be either null or empty");
        }
        if (!isZoneLoading() && adInfos != null) {
            for (AdInfo adInfo : adInfos) {
                if (adInfo.getTypeAdvert() == LantanoAdType.INTERSTITIAL || adInfo.getTypeAdvert() == LantanoAdType.VIDEO) {
                    launchInterstitialActivity(adInfo);
                }
            }
        } else {
            LantanoAdLog.d("Did you call load() method? "
                    + "Maybe there was an error loading ads, or they are not loaded yet");
        }
    }

//    --------------------FRAMELAYOUT-----------------//

    /**
     * Sets the layout the animated banner is added to.
     *
     * @param view root layout, must be a ViewGroup
     */
    public void setRootLayoutForAnimatedBanner(View view) {
        // Throws ClassCastException if the view is not a ViewGroup.
        setRootLayoutForAnimatedBanner((ViewGroup) view);
    }

    /**
     * Sets the layout the animated banner is added to.
     *
     * @param viewGroup root layout
     */
    public void setRootLayoutForAnimatedBanner(ViewGroup viewGroup) {
        // Passing null restores the fallback to the activity's content view. Adding and removing a
        // banner each look up the root again at that moment.
        rootLayoutForAnimatedBanner = viewGroup;
    }

    /**
     * AUTO_ON slides a banner over the screen. Any other value fills the in-layout views.
     */
    final void showBanner(AdInfo adInfo) {
        if (adInfo.getAuto() == Constants.AutoStates.AUTO_ON) {
            showAnimatedBanner(adInfo);
        } else {
            showManualBanner(adInfo);
        }
    }

    /**
     * Only AUTO_ON entries open right after their download. Others wait for an explicit
     * showInterstitial().
     */
    final void showInterstitial(AdInfo adInfo) {
        if (adInfo.getAuto() == Constants.AutoStates.AUTO_ON) {
            launchInterstitialActivity(adInfo);
        }
    }

    /**
     * Opens the link with ACTION_VIEW. Any exception, for example from a null link or from no app
     * handling the URI, is swallowed and nothing happens.
     */
    final void showClick(Context mContext, AdInfo adInfo) {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getLinkUrl())));
        } catch (Exception e) {
        }
    }

    //  ---------------------- FETCHING AUTOBANNER ADS ------------------------- //

    final void refreshAutoAd(final LantanoAdType type) {
        // Replaces adInfos with the whole new result, but only entries of the requested type are
        // passed on to the player or to image download.
        new FetchAdsTask(context, zoneId, new AsyncTaskObject<AdInfo[]>() {
            @Override
            public void callback(AdInfo[] result) {
                if (result != null) {
                    adInfos = result;
                    for (AdInfo adInfo : adInfos) {
                        if (adInfo.getTypeAdvert() == type) {
                            if (type == LantanoAdType.VAST) {
                                vastPlayer.setVASTInfo(adInfo, true);
                            } else {
                                refreshImagesTask(adInfo);
                            }
                        }
                    }
                }
            }
        }).execute();
    }

    /**
     * Downloads the entry's images, then routes it the same way loadImagesTask does: banners to
     * showBanner, and interstitials and videos to showInterstitial(AdInfo), which requires
     * AUTO_ON.
     */
    final void refreshImagesTask(AdInfo adInfo) {
        new DownloadImagesTask(new AsyncTaskObject<AdInfo>() {
            @Override
            public void callback(AdInfo result) {
                if (result.getTypeAdvert() == LantanoAdType.BANNER) {
                    showBanner(result);
                } else if (result.getTypeAdvert() == LantanoAdType.INTERSTITIAL || result.getTypeAdvert() == LantanoAdType.VIDEO) {
                    showInterstitial(result);
                }
            }
        }).execute(adInfo);
    }

    /**
     * The path used after a first fetch. Once the download finishes, the entry is shown according
     * to its type. Types other than BANNER, INTERSTITIAL or VIDEO are not shown.
     */
    final void loadImagesTask(AdInfo adInfo) {
        new DownloadImagesTask(new AsyncTaskObject<AdInfo>() {
            @Override
            public void callback(AdInfo result) {
                if (result.getTypeAdvert() == LantanoAdType.BANNER) {
                    showBanner(result);
                } else if (result.getTypeAdvert() == LantanoAdType.INTERSTITIAL || result.getTypeAdvert() == LantanoAdType.VIDEO) {
                    showInterstitial(result);
                }
            }
        }).execute(adInfo);
    }

    /**
     * Posting runs the removal as a later message instead of inside onAnimationEnd. omitListeners
     * suppresses onAdBannerDismissed, and every caller shown here passes false.
     */
    final void removeAnimatedBannerLayout(final AdInfo adInfo, final boolean omitListeners) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ViewGroup viewGroup;

                if (rootLayoutForAnimatedBanner != null) {
                    viewGroup = rootLayoutForAnimatedBanner;
                } else {
                    // Without a root layout, context must be an Activity here, or the cast throws.
                    viewGroup = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
                }

                if (viewGroup != null && layoutBannerAuto != null) {
                    viewGroup.removeView(layoutBannerAuto);
                }
                // Cleared even when no view was found. The timeout in animateBannerLayoutIn then
                // no longer matches, and the next showAnimatedBanner starts fresh.
                layoutBannerAuto = null;
                if (!omitListeners && listener != null) {
                    listener.onAdBannerDismissed();
                }
            }
        });
    }

    /**
     * Built once at construction. The views are given height 0, so they take no space until
     * inflateManualBanner sets real layout params. They all share adOnClickListener, which reads
     * the link from each view's tag.
     */
    private void createLayout() {
        imageBanner = new ImageView(context);
        imageBanner.setBackgroundColor(Color.TRANSPARENT);
        imageBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        imageBanner.setOnClickListener(adOnClickListener);
        // Only imageBanner is centred horizontally. gifView and the native row get their gravity
        // later from inflateManualBanner's params.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        addView(imageBanner, lp);

        //manualbaner
        gifView = new GifView(context);
        gifView.setBackgroundColor(Color.TRANSPARENT);
        gifView.setScaleType(ImageView.ScaleType.FIT_XY);
        gifView.setOnClickListener(adOnClickListener);
        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
        addView(gifView, lp);

        //manualbaner
        createNativeLayout();
    }

    /**
     * Builds the native row: an icon, a text view with weight 1 that takes the remaining width,
     * and the store icon on the right. The close button is added per ad in inflateManualBanner.
     */
    private void createNativeLayout() {
        //manualbaner
        linearLayoutNativeBanner = new LinearLayout(context);
        linearLayoutNativeBanner.setBackgroundColor(NATIVE_BACKGROUND_COLOR);
        linearLayoutNativeBanner.setOnClickListener(adOnClickListener);
        linearLayoutNativeBanner.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
        addView(linearLayoutNativeBanner, lp);

        //manualbaner
        imageNativeBanner = new ImageView(context);
        imageNativeBanner.setBackgroundColor(Color.TRANSPARENT);
        imageNativeBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        imageNativeBanner.setOnClickListener(adOnClickListener);
        imageNativeBanner.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A raw pixel value that is not converted from dp, so it looks smaller on denser screens.
        final int margin = 10;
        lpl.leftMargin = margin;
        lpl.topMargin = margin;
        lpl.rightMargin = margin;
        lpl.bottomMargin = margin;
        linearLayoutNativeBanner.addView(imageNativeBanner, lpl);

        //manualbaner
        textNativeBanner = new TextView(context);
        textNativeBanner.setOnClickListener(adOnClickListener);
        // Two lines hold the title and the description, which are joined with a newline when the
        // ad is applied.
        textNativeBanner.setMaxLines(2);
        textNativeBanner.setGravity(Gravity.CENTER_VERTICAL);
        textNativeBanner.setTextColor(Color.BLACK);
        lpl = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
        lpl.leftMargin = margin;
        lpl.topMargin = margin;
        lpl.rightMargin = margin;
        lpl.bottomMargin = margin;
        linearLayoutNativeBanner.addView(textNativeBanner, lpl);

        //manualbaner
        imageStoreNativeBanner = new ImageView(context);
        imageStoreNativeBanner.setBackgroundColor(Color.TRANSPARENT);
        imageStoreNativeBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        imageStoreNativeBanner.setOnClickListener(adOnClickListener);
        imageStoreNativeBanner.setAdjustViewBounds(true);
        lpl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        lpl.rightMargin = margin;
        linearLayoutNativeBanner.addView(imageStoreNativeBanner, lpl);

        // The store icon is fixed, so it is set once here and not per ad.
        imageStoreNativeBanner.setImageDrawable(Icon.STORE_BUTTON.getDrawable(context));
    }

    /**
     * Builds a new wrapper each time a sliding banner is shown. It returns null when the image
     * does not decode, and the caller then shows nothing. The native format builds its own copy of
     * the in-layout row; other formats choose between a GIF view and a bitmap view.
     */
    private FrameLayout createAnimatedBannerLayout(final AdInfo adInfo, byte[] arrayImage) {
        FrameLayout layout = new FrameLayout(context);
        // Only B300x250 gets the dimmed backdrop. Strip banners stay transparent around the image.
        if (adInfo.getBannerSize() == Constants.BannerSize.B300x250) {
            layout.setBackgroundColor(TRANSLUCENT_BACKGROUND_COLOR);
        } else {
            layout.setBackgroundColor(Color.TRANSPARENT);
        }

        if (adInfo.getBannerSize() == Constants.BannerSize.NATIVE) {
            LinearLayout nativeLayout = new LinearLayout(context);
            nativeLayout.setBackgroundColor(NATIVE_BACKGROUND_COLOR);
            nativeLayout.setOnClickListener(adOnClickListener);
            nativeLayout.setOrientation(LinearLayout.HORIZONTAL);

            ImageView nativeImage = new ImageView(context);
            nativeImage.setBackgroundColor(Color.TRANSPARENT);
            nativeImage.setScaleType(ImageView.ScaleType.FIT_XY);
            nativeImage.setOnClickListener(adOnClickListener);
            nativeImage.setAdjustViewBounds(true);
            LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            final int margin = 10;
            lpl.leftMargin = margin;
            lpl.topMargin = margin;
            lpl.rightMargin = margin;
            lpl.bottomMargin = margin;
            nativeLayout.addView(nativeImage, lpl);

            TextView nativeText = new TextView(context);
            nativeText.setOnClickListener(adOnClickListener);
            nativeText.setMaxLines(2);
            nativeText.setGravity(Gravity.CENTER_VERTICAL);
            nativeText.setTextColor(Color.BLACK);
            lpl = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
            lpl.leftMargin = margin;
            lpl.topMargin = margin;
            lpl.rightMargin = margin;
            lpl.bottomMargin = margin;
            nativeLayout.addView(nativeText, lpl);

            ImageView nativeStore = new ImageView(context);
            nativeStore.setBackgroundColor(Color.TRANSPARENT);
            nativeStore.setScaleType(ImageView.ScaleType.FIT_XY);
            nativeStore.setOnClickListener(adOnClickListener);
            nativeStore.setAdjustViewBounds(true);
            lpl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            lpl.rightMargin = margin;
            nativeLayout.addView(nativeStore, lpl);
            nativeStore.setImageDrawable(Icon.STORE_BUTTON.getDrawable(context));

            // Converts 35 dp to pixels and uses it as both the width and height of the close
            // button.
            int ownWidth = DisplayUtils.dpToPx(context, 35);
            ImageView nativeClose = new ImageView(context);
            nativeClose.setBackgroundColor(Color.TRANSPARENT);
            nativeClose.setImageDrawable(Icon.CLOSE_BUTTON.getDrawable(context));
            nativeClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling the button first keeps a second tap from starting another
                    // slide-out.
                    view.setEnabled(false);
                    animateBannerLayoutOut(adInfo.getPosition(), adInfo, false);
                }
            });
            // A value of 0 hides the close button and any other value shows it. A position of 0
            // inserts it first, on the left; any other position appends it last.
            if (adInfo.getBannerCloseVisibility() == 0) {
                nativeClose.setVisibility(View.GONE);
            } else {
                LinearLayout.LayoutParams lpClose = new LinearLayout.LayoutParams(ownWidth, ownWidth);
                if (adInfo.getBannerClosePosition() == 0) {
                    nativeLayout.addView(nativeClose, 0, lpClose);
                } else {
                    nativeLayout.addView(nativeClose, lpClose);
                }
            }
            layout.addView(nativeLayout);

            // An icon that doesn't decode leaves no banner to show.
            Bitmap mIcon = BitmapFactory.decodeByteArray(arrayImage, 0, arrayImage.length);
            if (mIcon == null) {
                return null;
            }
            nativeImage.setImageDrawable(new BitmapDrawable(context.getResources(), mIcon));
            nativeImage.setTag(adInfo.getLinkUrl());
            nativeText.setText(adInfo.getTitle() + "\n" + adInfo.getDescription());
            nativeText.setTag(adInfo.getLinkUrl());
            nativeStore.setTag(adInfo.getLinkUrl());

            // The width always matches the parent. The height is capped at 70 dp for native, as
            // worked in calculateBannerHeight.
            int calculateWidthViewBanner = calculateBannerWidth();
            int calculateHeightViewBanner = calculateBannerHeight(adInfo, mIcon.getWidth(), mIcon.getHeight());
            nativeLayout.setLayoutParams(new FrameLayout.LayoutParams(calculateWidthViewBanner, calculateHeightViewBanner));
            nativeLayout.setTag(adInfo.getLinkUrl());
            nativeLayout.setVisibility(View.VISIBLE);
        } else {
            // Either URL containing ".gif", ignoring case, selects the GIF path. Example: portrait
            // "a.png" with landscape "b.GIF" sends the chosen bytes to a GifView even in portrait.
            if (!adInfo.getImgUrlPortrait().toLowerCase().contains(".gif") && !adInfo.getImgUrlLandscape().toLowerCase().contains(".gif")) {
                ImageView bannerImage = new ImageView(context);
                bannerImage.setBackgroundColor(Color.TRANSPARENT);
                bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
                bannerImage.setOnClickListener(adOnClickListener);
                try {
                    // If decoding fails, the bitmap is null. The getWidth call below then throws,
                    // and the catch returns null.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(arrayImage, 0, arrayImage.length);
                    bannerImage.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                    int calculateWidthViewBanner = calculateBannerWidth();
                    int calculateHeightViewBanner = calculateBannerHeight(adInfo, bitmap.getWidth(), bitmap.getHeight());
                    FrameLayout.LayoutParams lpbanner = new FrameLayout.LayoutParams(calculateWidthViewBanner, calculateHeightViewBanner);
                    lpbanner.gravity = Gravity.CENTER;
                    bannerImage.setTag(adInfo.getLinkUrl());
                    bannerImage.setAdjustViewBounds(true);
                    layout.addView(bannerImage, lpbanner);
                } catch (Exception ignored) {
                    // A decoding failure leaves no banner to show.
                    return null;
                }
            } else {
                GifView bannerGif = new GifView(context);
                bannerGif.setBackgroundColor(Color.TRANSPARENT);
                bannerGif.setScaleType(ImageView.ScaleType.FIT_XY);
                bannerGif.setOnClickListener(adOnClickListener);
                try {
                    // An exception from setSource or from sizing reaches the catch, which drops
                    // the banner.
                    bannerGif.setSource(arrayImage);
                    int calculateWidthViewBanner = calculateBannerWidth();
                    int calculateHeightViewBanner = calculateBannerHeight(adInfo, bannerGif.getGifWidth(), bannerGif.getGifHeight());
                    FrameLayout.LayoutParams lpbanner = new FrameLayout.LayoutParams(calculateWidthViewBanner, calculateHeightViewBanner);
                    lpbanner.gravity = Gravity.CENTER;
                    bannerGif.setTag(adInfo.getLinkUrl());
                    bannerGif.setAdjustViewBounds(true);
                    bannerGif.start();
                    layout.addView(bannerGif, lpbanner);
                } catch (Exception ignored) {
                    return null;
                }
            }

            // Unlike the native close, this one needs a visibility of exactly 1 and only appears
            // on B300x250.
            if (adInfo.getBannerSize() == Constants.BannerSize.B300x250 && adInfo.getBannerCloseVisibility() == 1) {
                int ownWidth = DisplayUtils.dpToPx(context, 35);
                int closeMargin = DisplayUtils.dpToPx(context, 2);
                ImageView bannerClose = new ImageView(context);
                bannerClose.setBackgroundColor(Color.TRANSPARENT);
                bannerClose.setImageDrawable(Icon.CLOSE_BUTTON.getDrawable(context));
                bannerClose.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setEnabled(false);
                        animateBannerLayoutOut(adInfo.getPosition(), adInfo, false);
                    }
                });
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                // The close button is placed through leftMargin alone. Example: on a
                // 1080-pixel-wide screen, if dpToPx gives 105 for 35 dp and 6 for 2 dp, the
                // right-edge position is 1080 - 105 - 6 = 969.
                FrameLayout.LayoutParams lpClose = new FrameLayout.LayoutParams(ownWidth, ownWidth);
                // close position 0 is the left edge, otherwise the right edge of the screen
                lpClose.leftMargin = adInfo.getBannerClosePosition() == 0 ? closeMargin : displayMetrics.widthPixels - ownWidth - closeMargin;
                lpClose.topMargin = closeMargin;
                lpClose.rightMargin = closeMargin;
                lpClose.bottomMargin = closeMargin;
                layout.addView(bannerClose, lpClose);
            }
        }
        return layout;
    }

    /**
     * The steps run in order: pick the bytes, detach any previous banner from its real parent
     * without animation or a dismissed event, build the new layout, attach it, slide it in, send
     * the impression pixel, then notify the listener. If the build fails, the previous banner is
     * already gone and layoutBannerAuto stays null.
     */
    final void showAnimatedBanner(final AdInfo adInfo) {
        byte[] arrayImage = getArrayImage(adInfo);
        // A banner still on screen is replaced, not left behind.
        if (layoutBannerAuto != null && layoutBannerAuto.getParent() != null) {
            ((ViewGroup) layoutBannerAuto.getParent()).removeView(layoutBannerAuto);
        }
        layoutBannerAuto = createAnimatedBannerLayout(adInfo, arrayImage);
        if (layoutBannerAuto == null) {
            return;
        }

        // Full width with wrapped height. TOP sets top gravity, and every other position falls to
        // the bottom.
        FrameLayout.LayoutParams lpbanner = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        if (adInfo.getPosition() == Constants.BannerAutoPosition.TOP) {
            lpbanner.gravity = Gravity.TOP;
        } else {
            lpbanner.gravity = Gravity.BOTTOM;
        }
        ViewGroup viewGroup;

        if (rootLayoutForAnimatedBanner != null) {
            viewGroup = rootLayoutForAnimatedBanner;
        } else {
            // The content view of the activity's window is used, which again requires context to
            // be an Activity.
            viewGroup = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        }

        viewGroup.addView(layoutBannerAuto, lpbanner);
        animateBannerLayoutIn(adInfo);
        // The impression pixel is requested only after the banner is attached, once per display.
        new PixelTracker(adInfo.getPixelUrl()).execute();
        LantanoAdLog.d("Banner has been displayed");
        if (listener != null) {
            listener.onAdBannerShowed();
        }
    }

    /**
     * Example: in portrait with an empty portrait array and a 10 KB landscape array, the landscape
     * bytes are returned. When both arrays are empty, an empty array is returned and decoding then
     * fails.
     */
    private byte[] getArrayImage(AdInfo adInfo) {
        // An ad with an image for one orientation only shows it in both, as the ad screen does.
        return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ?
                (adInfo.getImgPortrait().length > 0 ? adInfo.getImgPortrait() : adInfo.getImgLandscape()) :
                (adInfo.getImgLandscape().length > 0 ? adInfo.getImgLandscape() : adInfo.getImgPortrait());
    }

    private int calculateBannerWidth() {
        // The width always stretches to the container. Only the height is computed.
        return LayoutParams.MATCH_PARENT;
    }

    /**
     * B300x250 ignores the image size and uses two thirds of the height on a landscape screen and
     * one third on a portrait one. Example: portrait 1080x1920 gives 640. Other formats scale the
     * image to the screen width and cap the result.
     */
    private int calculateBannerHeight(AdInfo adInfo, int intrinsicWidth, int intrinsicHeight) {

        // find screen width and height
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int height;
        if (adInfo.getBannerSize() == Constants.BannerSize.B300x250) {
            if (screenWidth > screenHeight) {
                height = (screenHeight * 2) / 3;
            } else {
                height = screenHeight / 3;
            }
        } else {
            // maxHeight matters only for native, which is capped at 70 dp. Other formats are
            // capped at their own image height read as dp.
            float maxHeight = 0;
            Resources resources = getResources();
            float heightPx;
            if (adInfo.getBannerSize() == Constants.BannerSize.NATIVE) {
                maxHeight = 70;
                heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeight, resources.getDisplayMetrics());
            } else {
                heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intrinsicHeight, resources.getDisplayMetrics());
            }

            // Example: a 320x50 image on a screen 1080 pixels wide at density 3 gives 1080*50/320
            // = 168, capped at 50 dp = 150. A native 100x100 icon gives 1080, capped at 70 dp =
            // 210. Integer division truncates.
            height = (screenWidth * intrinsicHeight) / intrinsicWidth;
            if (height > heightPx) {
                height = (int) heightPx;
            }
        }
        return height;
    }

    /**
     * Starts the banner fully off its own edge, one full height below for BOTTOM and above
     * otherwise, and slides it to rest. It then schedules the slide-out. Example: a timeout of 10
     * s fires after 500 + 10000 = 10500 ms.
     */
    private void animateBannerLayoutIn(final AdInfo adInfo) {
        final Constants.BannerAutoPosition position = adInfo.getPosition();
        Animation slide;
        if (position == Constants.BannerAutoPosition.BOTTOM) {
            slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF
                    , 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        } else {
            slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF
                    , 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }
        slide.setDuration(DURATION_ANIMATION_IN);
        layoutBannerAuto.startAnimation(slide);
        // The banner is captured now so that the delayed check can tell whether it is still the
        // one on screen.
        final FrameLayout banner = layoutBannerAuto;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A banner that has since replaced this one keeps its own timeout.
                if (layoutBannerAuto == banner) {
                    animateBannerLayoutOut(position, adInfo, false);
                }
            }
        }, DURATION_ANIMATION_IN + adInfo.getTimeout() * 1000);
    }

    /**
     * Does nothing when no banner is shown. The slide runs opposite to the slide-in for the same
     * position, and the view is removed only after the animation ends.
     */
    final void animateBannerLayoutOut(Constants.BannerAutoPosition position, final AdInfo adInfo, final boolean omitListeners) {
        if (layoutBannerAuto != null) {
            Animation slide;
            if (position == Constants.BannerAutoPosition.BOTTOM) {
                slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF
                        , 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
            } else {
                slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF
                        , 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
            }
            slide.setDuration(DURATION_ANIMATION_OUT);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    removeAnimatedBannerLayout(adInfo, omitListeners);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            // Both the close buttons and the timeout can call this, but a disabled close button
            // and the identity check in the timeout limit repeats.
            layoutBannerAuto.startAnimation(slide);
        }
    }

    /**
     * All three manual views are hidden first so that only the one matching this ad's format
     * becomes visible.
     *
     * @return false when the image doesn't decode, and nothing is visible
     */
    private boolean inflateManualBanner(AdInfo adInfo, byte[] arrayImage) {
        // All three views are hidden before the format check, so a failed decode leaves none of
        // them visible.
        gifView.setVisibility(View.GONE);
        imageBanner.setVisibility(View.GONE);
        linearLayoutNativeBanner.setVisibility(View.GONE);

        if (adInfo.getBannerSize() == Constants.BannerSize.NATIVE) {
            // decodeByteArray returns null on bad data, and this method then returns false before
            // changing the native row.
            Bitmap mIcon = BitmapFactory.decodeByteArray(arrayImage, 0, arrayImage.length);
            if (mIcon == null) {
                return false;
            }
            imageNativeBanner.setImageDrawable(new BitmapDrawable(context.getResources(), mIcon));
            imageNativeBanner.setTag(adInfo.getLinkUrl());

            textNativeBanner.setText(adInfo.getTitle() + "\n" + adInfo.getDescription());
            textNativeBanner.setTag(adInfo.getLinkUrl());
            imageStoreNativeBanner.setTag(adInfo.getLinkUrl());

            // Removing the previous button before adding a new one keeps at most one close button
            // in the row across repeated shows.
            if (imageNativeClose != null) {
                linearLayoutNativeBanner.removeView(imageNativeClose);
            }

            // Shown only when visibility is exactly 1. Tapping it just hides the row: the view is
            // not removed and no listener event fires.
            if (adInfo.getBannerCloseVisibility() == 1) {
                int ownWidth = DisplayUtils.dpToPx(context, 35);
                imageNativeClose = new ImageView(context);
                imageNativeClose.setBackgroundColor(Color.TRANSPARENT);
                imageNativeClose.setImageDrawable(Icon.CLOSE_BUTTON.getDrawable(context));
                imageNativeClose.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        linearLayoutNativeBanner.setVisibility(View.GONE);
                    }
                });
                LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(ownWidth, ownWidth);
                if (adInfo.getBannerClosePosition() == 0) {
                    linearLayoutNativeBanner.addView(imageNativeClose, 0, lpl);
                } else {
                    linearLayoutNativeBanner.addView(imageNativeClose, lpl);
                }
            }

            int calculateWidthViewBanner = calculateBannerWidth();
            int calculateHeightViewBanner = calculateBannerHeight(adInfo, mIcon.getWidth(), mIcon.getHeight());
            FrameLayout.LayoutParams lpbanner = new FrameLayout.LayoutParams(calculateWidthViewBanner, calculateHeightViewBanner);
            linearLayoutNativeBanner.setLayoutParams(lpbanner);
            linearLayoutNativeBanner.setTag(adInfo.getLinkUrl());
            linearLayoutNativeBanner.setVisibility(View.VISIBLE);
        } else {
            // The inverse of the GIF test in createAnimatedBannerLayout, so the same URL rule
            // picks the view here.
            if (adInfo.getImgUrlPortrait().toLowerCase().contains(".gif") || adInfo.getImgUrlLandscape().toLowerCase().contains(".gif")) {
                try {
                    // An exception from setSource or from sizing leaves gifView GONE and returns
                    // false.
                    gifView.setSource(arrayImage);
                    int calculateWidthViewBanner = calculateBannerWidth();

                    int calculateHeightViewBanner = calculateBannerHeight(adInfo, gifView.getGifWidth(), gifView.getGifHeight());
                    FrameLayout.LayoutParams lpbanner = new FrameLayout.LayoutParams(calculateWidthViewBanner, calculateHeightViewBanner);
                    lpbanner.gravity = Gravity.CENTER;
                    gifView.setVisibility(VISIBLE);
                    gifView.setLayoutParams(lpbanner);
                    gifView.setAdjustViewBounds(true);
                    gifView.setTag(adInfo.getLinkUrl());
                    gifView.start();
                } catch (Exception ignored) {
                    return false;
                }
            } else {
                try {
                    // A null bitmap makes getWidth throw, which the catch turns into false with
                    // imageBanner still GONE.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(arrayImage, 0, arrayImage.length);
                    imageBanner.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));

                    int calculateWidthViewBanner = calculateBannerWidth();
                    int calculateHeightViewBanner = calculateBannerHeight(adInfo, bitmap.getWidth(), bitmap.getHeight());
                    FrameLayout.LayoutParams lpbanner = new FrameLayout.LayoutParams(calculateWidthViewBanner, calculateHeightViewBanner);
                    lpbanner.gravity = Gravity.CENTER;
                    imageBanner.setVisibility(VISIBLE);
                    imageBanner.setLayoutParams(lpbanner);
                    imageBanner.setAdjustViewBounds(true);
                    imageBanner.setTag(adInfo.getLinkUrl());
                } catch (Exception ignored) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The impression pixel and onAdBannerShowed happen only after a successful inflate. A failed
     * inflate is silent.
     */
    final void showManualBanner(AdInfo adInfo) {
        if (!inflateManualBanner(adInfo, getArrayImage(adInfo))) {
            return;
        }
        new PixelTracker(adInfo.getPixelUrl()).execute();
        LantanoAdLog.d("Banner has been displayed");
        if (listener != null) {
            listener.onAdBannerShowed();
        }
    }

    //listener
    private final OnClickListener adOnClickListener = new OnClickListener() {
        // Field initializers run before any constructor body, so this listener already exists when
        // init calls createLayout, even though it is declared further down.
        @Override
        public void onClick(final View view) {
            // Only views tagged with a non-empty link report a click. Banner taps also arrive as
            // onAdInterstitialClicked, and the link is not opened here.
            if (listener != null && view.getTag() != null) {
                String link = (String) view.getTag();
                if (TextUtils.isEmpty(link)) {
                    return;
                }
                listener.onAdInterstitialClicked(link);
            }
        }
    };

    //  ---------------- FETCHING AUTOINTERSTITIAL ADS ----------------------- //

    /**
     * Starts the interstitial activity for the given ad from a background thread.
     */
    final void launchInterstitialActivity(final AdInfo adInfo) {
        // Runs the launch on a new thread. The AdInfo travels in the "adInfo" extra, so it must be
        // a type that Intent.putExtra accepts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, LantanoAdActivity.class);
                intent.putExtra("adInfo", adInfo);
                // NEW_TASK lets startActivity succeed when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }).start();
    }
}
