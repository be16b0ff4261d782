/*
 * Keeps one shared manager that loads interstitial, banner and rewarded ads from whichever ad SDKs
 * are on the classpath, and reports their events either to Java listeners or, when isUnityApp is
 * set, to named Unity objects. init stores the context, restores cached settings from
 * SharedPreferences and starts an asynchronous settings fetch; setAppSettings or
 * onFailedToGetAppSettings then sets initialized, which the delayed load loops poll for before
 * they request anything. Outside CG, the interstitial path loads fallback networks, waits until
 * they answer, sends a bid request listing the filled ones, and loads the ADX interstitial when
 * parseInterstitialResponse is called. Users drawn into CG, a choice made once at random and then
 * stored, get only the AdMob CG units. Load state is kept in flags, many of them static, that SDK
 * callbacks set and the show and availability methods read.
 */
package outbid.com.outbidsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import outbid.com.outbidsdk.DataObjects.AdErrorCodes;
import outbid.com.outbidsdk.DataObjects.AdNetwork;
import outbid.com.outbidsdk.DataObjects.AppSetttings;
import outbid.com.outbidsdk.DataObjects.BidData;
import outbid.com.outbidsdk.DataObjects.DFPParams;
import outbid.com.outbidsdk.DataObjects.FallBackNetworks;
import outbid.com.outbidsdk.DataObjects.KeyValue;
import outbid.com.outbidsdk.DataObjects.OutbidBannerPosition;
import outbid.com.outbidsdk.DataObjects.OutbidBannerSizes;
import outbid.com.outbidsdk.Networking.HttpClient;
import outbid.com.outbidsdk.interfaces.AdsRequestor;
import outbid.com.outbidsdk.interfaces.OBBannerListener;
import outbid.com.outbidsdk.interfaces.OBInterstitialAdListener;
import outbid.com.outbidsdk.interfaces.OBRewardedListener;

public class OutbidManager implements AdsRequestor {
    /**
     * Gates logDebug output; warnings and errors are logged through Log regardless of this flag.
     */
    private static boolean debugEnabled = false;
    /**
     * Set on the first loadInterstitial call and never cleared in this class, so the delayed
     * polling chain is started at most once through that entry point.
     */
    private static boolean interstitialRequested = false;
    /**
     * Same one-shot guard for cacheRewardedVideo; showRewardedVideo also refuses to show anything
     * while it is false.
     */
    private static boolean rewardedRequested = false;
    /**
     * Becomes true when cached settings are loaded in init, or when setAppSettings or
     * onFailedToGetAppSettings runs; the polling loaders, isInterstitialAvailable,
     * showInterstitial, showBanner and showRewardedVideo all wait on or check it.
     */
    private static boolean initialized = false;
    /**
     * When true, every notify method sends a UnitySendMessage to the object names held by
     * OutbidUnityBridge and skips the Java listener entirely.
     */
    public static boolean isUnityApp = false;
    /**
     * Percentage used by checkIfInCG when the settings carry a CG size of 0, and by
     * loadSettingsFromPrefs when no "CGSize" key was stored; with 10, draws 0 to 9 out of 0 to 99
     * put the user in CG.
     */
    private static int defaultCGSize = 10;
    /**
     * Set by hideBanner and cleared by showBanner; the repeating hide task stops as soon as it
     * reads false.
     */
    private static boolean bannerHidden = false;
    /**
     * True only after the ADX banner's onAdLoaded; showAdxBanner reuses the existing view while
     * this holds and no reload is due.
     */
    private static boolean adxBannerLoaded = false;
    private static boolean bannerReady = false;
    private static boolean adColonyIntLoaded = false;
    private static boolean admobIntLoaded = false;
    /**
     * True only while the bid-driven ADX interstitial holds a fill; isInterstitialAvailable counts
     * it alongside the fallback networks.
     */
    private static boolean adxInterstitialLoaded;
    private static boolean adxW2Loaded;
    /**
     * Shared by the fallback and the CG AdMob banner paths, since both write into the same
     * admobBanner field.
     */
    private static boolean admobBannerLoaded = false;
    private static boolean admobRewardedLoaded;
    /**
     * Shared by both rewarded networks so the app receives one loaded event per cycle; see the
     * note above loadAdmobRewarded.
     */
    private static boolean rewardedLoadedNotified = false;
    private static boolean facebookIntLoaded = false;
    /**
     * Stands for AdColony in allNetworksLoaded; it is cleared on no fill as well as on close, so
     * an unfilled AdColony request keeps that check false until the waitForNetworks poll limit.
     */
    private static boolean adColonyLoaded;
    /**
     * Value sent as the bid targeting whenever no bid, or no bid value, has been received.
     */
    private static String defaultBid = "25";
    /**
     * Wall-clock millis of the last ADX or CG banner load; 0 means none yet, which makes
     * isBannerReloadDue return false.
     */
    private static long lastBannerLoadTime;
    /**
     * Chosen once in init from isLargeScreen; selects the tablet rather than the phone portrait
     * unit for both ADX interstitial loaders.
     */
    private static boolean isTablet;
    /**
     * With 50 retries spaced by initRetryDelay of 1000 ms, retryInitialize waits roughly 50
     * seconds for connectivity before giving up.
     */
    private static int maxInitRetries = 50;
    private static int initRetryCount = 0;
    private static long initRetryDelay = 1000;
    /**
     * Bounds the initialized polling in scheduleInterstitialLoad and scheduleRewardedLoad: 50
     * polls of retryDelay, about 50 seconds.
     */
    private static int maxLoadRetries = 50;
    private static int interstitialRetryCount = 0;
    private static long retryDelay = 1000;
    private static int rewardedRetryCount = 0;
    /**
     * Wait before retrying after an ADX network error, 30 seconds; the no-fill wait below is 45
     * seconds. Each reason has its own counter capped at 10 in scheduleInterstitialRetry.
     */
    private static long noNetworkRetryDelay = 30 * 1000;
    /**
     * Poll counter for waitForNetworks, reset to 0 before each wait; after 10 polls of 1500 ms,
     * about 15 seconds, the bid request goes out anyway.
     */
    private static int networkRetryCount;
    private static long noFillRetryDelay = 45 * 1000;
    private static int noNetworkRetryCount = 0;
    private static int noFillRetryCount = 0;
    /**
     * These names are the keys stored in availableSdks, the values compared against fallback and
     * preferred-rewarded settings, and the entries joined into the "net" bid parameter.
     */
    public static final String FACEBOOK_NAME = "facebook";
    public static final String ADX_NAME = "ADX";
    public static final String ADX_W2_NAME = "adxNF";
    public static final String ADMOB_NAME = "admob";
    public static final String ADMOB_REWARDED_NAME = "admob_rew";
    public static final String ADCOLONY_NAME = "adColony";
    public static final String ADCOLONY_REWARDED_NAME = "adColony_rew";
    public static final String TAG = "outbid";
    public static final String SDK_VERSION = "1.4E";
    /**
     * Selector values for getFallbackNetwork; any other string makes it return null.
     */
    public static final String AD_TYPE_BNR = "bnr";
    public static final String AD_TYPE_INT = "int";
    public static final String DEFUALT_AD_NETWORK_NAME = "admob";

    /**
     * Created eagerly when the class loads; getInstance always returns this object, and because
     * most state is static, any other instance would share it.
     */
    private static OutbidManager instance = new OutbidManager();
    /**
     * Replaced through setInterstitialBidData; when null, or when its bid value is null, ADX
     * interstitial requests carry defaultBid.
     */
    private static BidData interstitialBid;
    private static BidData bannerBid;
    /**
     * Replaced through setInterstitialFB and setBannerFB; a null interstitial fallback makes
     * getFallbackNetwork answer ADMOB_NAME, while a null banner fallback makes it answer null.
     */
    private static FallBackNetworks interstitialFallback;
    private static FallBackNetworks bannerFallback;
    /**
     * Null until settings are loaded from prefs, fetched or defaulted; most load methods
     * dereference it without a check, so they must only run after initialized is true.
     */
    private static AppSetttings appSettings;
    private InterstitialAd admobInterstitial;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    private AdView facebookBanner;
    private OBInterstitialAdListener interstitialListener;
    private PublisherInterstitialAd adxInterstitial;
    private PublisherInterstitialAd adxW2Interstitial;
    private OBBannerListener bannerListener;
    /**
     * Stored by init and used by every later load; showInterstitial and the AdColony configure
     * calls cast it to Activity.
     */
    private Context context;
    private RewardedVideoAd admobRewardedAd;
    /**
     * Set when the ADX W2 interstitial has answered, with or without a fill, so allNetworksLoaded
     * can stop waiting for it.
     */
    private boolean adxW2IntReady = false;
    boolean adColonyRewardedReady = false;
    boolean adColonyRewardedFailed = false;
    AdColonyInterstitial adColonyInterstitial;
    AdColonyInterstitial adColonyRewarded;
    com.google.android.gms.ads.AdView admobBanner;
    PublisherAdView adxBanner;
    /**
     * As with the W2 flag, true on either load or failure, and cleared on close so the next wait
     * cycle waits for a fresh answer.
     */
    private boolean admobIntReady = false;
    boolean admobRewardedFailed = false;
    private boolean facebookIntReady = false;
    OBRewardedListener rewardedListener;
    /**
     * Set by checkIfInCG; keeps its initial false if neither init nor setAppSettings reached that
     * check.
     */
    private boolean inCG;
    /**
     * Filled by detectAvailableSdks in init; later checks use it to skip networks whose SDK
     * classes are absent.
     */
    private ArrayList<String> availableSdks;
    /**
     * Built when settings arrive (outside CG) and resent with banner bid requests after AdMob
     * banner closes and Facebook banner loads.
     */
    private ArrayList<String> bannerNetworks;

    PublisherAdRequest.Builder adxBannerRequestBuilder;
    AdRequest.Builder admobBannerRequestBuilder;

    public static OutbidManager getInstance(){
        return instance;
    }

    public static void setInterstitialBidData(BidData bidData) {
        interstitialBid = bidData;
    }

    /**
     * Starts the interstitial cycle only once; ads are reloaded after each close by the listeners,
     * so repeated calls are not needed.
     */
    public void loadInterstitial(){
        if(!interstitialRequested) {
            interstitialRequested = true;
            scheduleInterstitialLoad();
        }else{
            Log.i(TAG,"load interstitial already called - you only have to call this once");
        }
    }

    /**
     * The Handler binds to the calling thread's looper, so this must be called from a thread that
     * has one. Each tick either starts the ad requests or, while settings are missing, reschedules
     * itself, up to maxLoadRetries ticks of retryDelay.
     */
    private void scheduleInterstitialLoad() {
        final Handler handler = new Handler();
        logDebug( "loadInterstitial called");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interstitialRetryCount < maxLoadRetries) {
                    if (initialized) {
                        logDebug( "Service is init requesting interstitial");
                        // Resetting the counter after success gives later calls, such as the ones
                        // from scheduleInterstitialRetry, the full retry budget again.
                        requestAds();
                        interstitialRetryCount = 0;
                    } else {
                        logDebug("Service not init yes retry : " + interstitialRetryCount);
                        interstitialRetryCount++;
                        scheduleInterstitialLoad();
                    }
                } else {
                    Log.w(TAG, "outbid init Max retry reached! aborting...");
                }
            }
        }, retryDelay);
    }

    /**
     * Thin step between the initialized poll and loadInterstitialAds, using the context stored by
     * init.
     */
    private void requestAds() {
        logDebug( "requesting ads...");
        loadInterstitialAds(context);
    }

    /**
     * Synchronized so concurrent calls cannot both pass the initialized check. Cached settings,
     * when present, make the service usable at once; a fresh fetch is still started afterwards so
     * newer settings can replace them.
     */
    public synchronized void init(final Context context, final String devId, final String appId) {
        if (!initialized) {
            Log.i(TAG, "init outbid service version: " + SDK_VERSION + " appId: " + appId);
            // The literal "0" for either id is treated as unset and stops initialization without
            // storing the context.
            if (devId.equals("0") || appId.equals("0")) {
                Log.e(TAG, "please set dev id and appId");
            } else {
                this.context = context;
                final SharedPreferences prefs = this.context.getSharedPreferences("outbid_prefs", Context.MODE_PRIVATE);
                // "app_settings_written" is only set by saveSettingsToPrefs, so this branch runs
                // after one earlier successful fetch on this device.
                if (prefs.getBoolean("app_settings_written", false)) {
                    loadSettingsFromPrefs(prefs);
                    initialized = true;
                    logDebug( "init - calling checkIfInCG...");
                    // CG is decided here for cached runs because setAppSettings draws it only when
                    // no settings were written yet.
                    checkIfInCG(context);
                }
                this.availableSdks = new ArrayList<>();
                // Must run before any load method, since they all consult availableSdks.
                detectAvailableSdks();

                // Without the Google ads classes nothing is fetched, so initialized can only have
                // been set by the cached branch above.
                if (this.availableSdks.contains(ADMOB_NAME)) {
                    isTablet = isLargeScreen(context);
                    if (isNetworkAvailable(this.context)) {
                        fetchAppSettings(devId, appId);
                    } else {
                        // Offline start: retryInitialize polls connectivity instead of fetching
                        // immediately.
                        retryInitialize(this.context, devId, appId);
                    }
                } else {
                    Log.e(TAG, "Outbid service cant work without play services ads - aborting");
                }
            }
        } else {
            logDebug( "Oubid service already init");
        }
    }

    /**
     * Each tick checks connectivity and fetches once it is available; initRetryCount only grows
     * while offline, so 50 offline ticks of initRetryDelay end the attempt with a warning.
     */
    private void retryInitialize(final Context context, final String devId, final String appId) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (initRetryCount < maxInitRetries) {
                    if (isNetworkAvailable(context)) {
                        fetchAppSettings(devId, appId);
                    } else {
                        initRetryCount++;
                        retryInitialize(context, devId, appId);
                    }
                } else {
                    Log.w(TAG, "outbid init Max retry reached! aborting...");
                }
                networkRetryCount++;
            }
        }, initRetryDelay);
    }

    /**
     * Asynchronous; this object is passed as the AdsRequestor, whose overrides here
     * (setAppSettings, onFailedToGetAppSettings and the bid callbacks) take the outcome.
     */
    private void fetchAppSettings(String devId, String appId) {
        ArrayList<KeyValue> keyValues = new ArrayList<>();
        keyValues.add(new KeyValue("appId", appId));
        HttpClient.getAppSettings("https://m.adbroker.example/rest/api/cached/getApp", this, keyValues, 1);
    }

    /**
     * Outside CG the fallback networks load first and the ADX request follows only after the bid
     * round trip; in CG only the AdMob CG unit is requested.
     */
    private void loadInterstitialAds(Context context) {
        if (!inCG) {
            logDebug("requesting interstitial NO CG");
            loadAdmobInterstitial(context);
            loadAdxW2Interstitial(context);
            // Facebook and AdColony need both their SDK classes and a configured unit; AdMob and
            // ADX W2 loaders check their own unit strings instead.
            if (availableSdks.contains(FACEBOOK_NAME) && appSettings.isFacebookInterstitialExist()) {
                loadFacebookInterstitial();
            }
            if (availableSdks.contains(ADCOLONY_NAME) && appSettings.isAdColonyIntAdUnitExist()) {
                loadAdColonyInterstitial();
            }
            // Resetting the counter gives this wait the full 10 polls even if an earlier wait was
            // cut short.
            networkRetryCount = 0;
            waitForNetworks();
        } else {
            logDebug("requesting interstitial CG");
            loadAdmobCGInterstitial(context);
        }
    }

    /**
     * Facebook is listed only when its SDK is present; admob is always appended, so the list is
     * never empty.
     */
    private ArrayList<String> buildBannerNetworkList() {
        ArrayList<String> list = new ArrayList<>();
        if(availableSdks.contains(FACEBOOK_NAME)){
            list.add(FACEBOOK_NAME);
        }
        list.add(ADMOB_NAME);
        return list;
    }

    /**
     * Polls every 1500 ms. Example: if AdMob and W2 answer within 3 seconds, the second poll sees
     * allNetworksLoaded and sends the bid; if AdColony never answers, the eleventh poll, after
     * about 16.5 seconds, sends it with whatever has filled.
     */
    private void waitForNetworks() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // networkRetryCount grows after the branch runs, so polls with counts 0 to 9 can
                // still wait and the one with count 10 sends the bid.
                if (networkRetryCount < 10) {
                    if (allNetworksLoaded()) {
                        logDebug("networks repsponded: is adxW2 - " + adxW2Loaded + " is admob: " + admobIntLoaded + " is facebook loaded- " + facebookIntLoaded + " is adcolony loaded: " + adColonyIntLoaded);
                        requestBidData(DFPParams.AD_TYPE_INTERSTITIAL, getLoadedNetworks());
                    } else {
                        waitForNetworks();
                    }
                } else {
                    logDebug("time out reached for networks reply networks repsponded: is adxW2 - " + adxW2Loaded + " is admob: " + admobIntLoaded + " is facebook loaded- " + facebookIntLoaded + " is adcolony loaded: " + adColonyIntLoaded);
                    requestBidData(DFPParams.AD_TYPE_INTERSTITIAL, getLoadedNetworks());
                }
                networkRetryCount++;
            }
        }, 1500);
    }

    /**
     * Means every configured network has answered, not that all filled: the admob, W2 and Facebook
     * flags turn true on failure too. Facebook and AdColony are only waited for when their SDKs
     * are present.
     */
    private boolean allNetworksLoaded() {
        boolean result = true;
        List<Boolean> statuses = new ArrayList<>();
        statuses.add(admobIntReady);
        statuses.add(adxW2IntReady);
        if (availableSdks.contains(FACEBOOK_NAME))
            statuses.add(facebookIntReady);
        if (availableSdks.contains(ADCOLONY_NAME))
            statuses.add(adColonyLoaded);
        for (Boolean status : statuses) {
            if (!status) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Only networks that actually hold a fill are reported, in the order admob, facebook,
     * adColony; an empty list becomes an empty "net" value in requestBidData.
     */
    private ArrayList<String> getLoadedNetworks() {
        ArrayList<String> result = new ArrayList<>();
        if(admobIntLoaded){
            result.add(ADMOB_NAME);
        }
        if(facebookIntLoaded){
            result.add(FACEBOOK_NAME);
        }
        if(adColonyIntLoaded){
            result.add(ADCOLONY_NAME);
        }
        return result;
    }

    /**
     * The draw is stored under "is_cg", so a user stays in or out of CG for every later session on
     * this device.
     */
    private void checkIfInCG(Context context) {
        logDebug( "checkIfInCG...");
        SharedPreferences preferences = context.getSharedPreferences("outbid_prefs", Context.MODE_PRIVATE);
        if (preferences.contains("is_cg")) {
            inCG = preferences.getBoolean("is_cg", false);
            logDebug("is cg is: " + inCG);
        } else {
            Random random = new Random();
            int randNum = random.nextInt(100);
            logDebug( "CG size is: " + appSettings.getCGSize());
            // A CG size of 0 from settings is replaced by defaultCGSize, and that replacement is
            // written back into appSettings.
            if (appSettings.getCGSize() == 0) {
                appSettings.setCGSize(defaultCGSize);
            }
            // Example with size 10: nextInt(100) returning 7 puts the user in CG, 42 does not; so
            // about 10 in 100 users land in CG.
            if (randNum < appSettings.getCGSize()) {
                inCG = true;
                preferences.edit().putBoolean("is_cg", true).apply();
            } else {
                inCG = false;
                preferences.edit().putBoolean("is_cg", false).apply();
            }
            logDebug( "is CG : " + inCG);
        }
    }


    /**
     * Loads the bid-driven interstitial on the portrait unit for the device class. A null or empty
     * unit skips the request, leaving a fresh ad object with no listener and adxInterstitialLoaded
     * unchanged.
     */
    private void loadAdxInterstitial(final Context context, final boolean useDefaultBid) {
        adxInterstitial = new PublisherInterstitialAd(context);
        boolean requested = true;
        if (isTablet) {
            if (appSettings.getDfp_tab_por() != null && !appSettings.getDfp_tab_por().isEmpty()) {
                adxInterstitial.setAdUnitId(appSettings.getDfp_tab_por());
            } else {
                requested = false;
            }
        } else {
            if (appSettings.getDfp_phone_por() != null && !appSettings.getDfp_phone_por().isEmpty()) {
                adxInterstitial.setAdUnitId(appSettings.getDfp_phone_por());
            } else {
                requested = false;
            }
        }
        if (requested) {
            String trackingCode = defaultBid;
            // A true useDefaultBid, a missing bid or a missing bid value all fall back to defaultBid.
            if (useDefaultBid || interstitialBid == null || interstitialBid.getBid_value() == null) {
                trackingCode = OutbidManager.defaultBid;
            } else {
                trackingCode = interstitialBid.getBid_value();
            }
            // The same tracking code goes in both the bid and tracking keys, and the CG key is
            // always the no-CG value because this path only runs outside CG.
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                    .addCustomTargeting(DFPParams.DFP_BID_KEY, trackingCode)
                    .addCustomTargeting(DFPParams.DFP_AD_SOURCE_KEY, DFPParams.ADX_SOURCE)
                    .addCustomTargeting(DFPParams.DFP_ADMOB_BID_TRACKING_CODE, trackingCode)
                    .addCustomTargeting(DFPParams.DFP_CG_KEY, DFPParams.DFP_CG_VALUE_NOCG)
                    .build();
            adxInterstitial.loadAd(adRequest);

            adxInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    logDebug( "onAdClosed adxInterstitial");
                    notifyInterstitialClosed();
                    reloadInterstitials();
                    adxInterstitialLoaded = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    logDebug( "DFP ad failed to load error code: " + errorCode);
                    adxInterstitialLoaded = false ;
                    if (isInterstitialAvailable()) {
                        notifyInterstitialLoaded();
                    } else {
                        // Network and no-fill errors are reported and retried with their own
                        // delays; invalid-request and internal errors are reported with no retry,
                        // and any other code is neither reported nor retried.
                        if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                            notifyInterstitialFailed(AdErrorCodes.ERROR_CODE_NO_NETWORK);
                            logDebug( "Retrying interstitial load (no network)");
                            scheduleInterstitialRetry(noNetworkRetryDelay, AdErrorCodes.ERROR_CODE_NO_NETWORK);
                        } else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                            notifyInterstitialFailed(AdErrorCodes.ERROR_CODE_NO_FILL);
                            logDebug( "Retrying interstitial load (no fill)");
                            scheduleInterstitialRetry(noFillRetryDelay, AdErrorCodes.ERROR_CODE_NO_FILL);
                        } else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST || errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                            notifyInterstitialFailed(AdErrorCodes.ERROR_CODE_INTERNAL_ERROR);
                        }
                    }

                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    logDebug( "onAdLeftApplication adxInterstitial");
                    notifyInterstitialClicked();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    notifyInterstitialOpened();
                    logDebug( "onAdOpened adxInterstitial");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    logDebug( "onAdLoaded adxInterstitial");
                    adxInterstitialLoaded = true;
                    noNetworkRetryCount = 0;
                    noFillRetryCount = 0;
                    notifyInterstitialLoaded();
                }
            });
        }
    }

    /**
     * Counts are kept per reason and capped at 10; codes other than no network and no fill are
     * ignored. Example: a network error waits 30 seconds, then scheduleInterstitialLoad waits
     * retryDelay more and requests all interstitials again. Runs on the main looper, so callers
     * may be on any thread.
     */
    private void scheduleInterstitialRetry(final long timeout, final int failureReason) {
        final Context context = this.context;
        logDebug("retryInterstitialLoad in " + timeout + " millis after error: " + AdErrorCodes.getErrorDesc(failureReason));
        // The context is only set by init, so a null here means init never got past its id checks.
        if (context != null) {
            if (failureReason == AdErrorCodes.ERROR_CODE_NO_NETWORK) {
                if (noNetworkRetryCount < 10) {
                    noNetworkRetryCount++;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logDebug("retry interstitital load num " + noNetworkRetryCount + " after no network failure");
                            scheduleInterstitialLoad();
                        }
                    }, timeout);
                } else {
                    Log.e(TAG, "Reached max interstitial network error retry - aborting");
                }

            } else if (failureReason == AdErrorCodes.ERROR_CODE_NO_FILL) {
                if (noFillRetryCount < 10) {
                    noFillRetryCount++;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logDebug("retry interstitital load num " + noFillRetryCount + " after no fill failure");
                            scheduleInterstitialLoad();
                        }
                    }, timeout);
                } else {
                    Log.e(TAG, "Reached max interstitial no fill error retry - aborting");
                }
            }
        }

    }

    /**
     * For interstitials, a missing fallback object means admob, but an object whose current
     * network is null yields null; for banners a missing object yields null too, which
     * loadBannerFallback turns into a no-fill report.
     */
    private String getFallbackNetwork(String adType) {
        String fb = null;
        if (adType.equals(AD_TYPE_INT)) {
            if (interstitialFallback != null) {
                if (interstitialFallback.getCurrentNetwork() != null) {
                    fb = interstitialFallback.getCurrentNetwork();
                }
            } else {
                fb = ADMOB_NAME;
            }

        } else if (adType.equals(AD_TYPE_BNR)) {
            if (bannerFallback != null) {
                if (bannerFallback.getCurrentNetwork() != null) {
                    fb = bannerFallback.getCurrentNetwork();
                }
            } else {
                Log.d(TAG, "bannerFB is null!");
            }
        } else {
            logDebug( "getBackNetwork wrong adType passed!");
        }
        return fb;
    }

    /**
     * Each AdNetwork lists class names, and a network is added when its checkIfClassesExistInApp
     * reports true. adColony and adColony_rew share one class list, so both are present or
     * neither; only some of these names are used by the loaders in this class.
     */
    private void detectAvailableSdks() {
        List<AdNetwork> networks = new ArrayList<>();
        AdNetwork admob = new AdNetwork(ADMOB_NAME);
        admob.getSdkClasses().add("com.google.android.gms.ads.doubleclick.PublisherInterstitialAd");
        admob.getSdkClasses().add("com.google.android.gms.ads.doubleclick.PublisherAdRequest");
        admob.getSdkClasses().add("com.google.android.gms.ads.doubleclick.PublisherAdView");
        admob.getSdkClasses().add("com.google.android.gms.ads.AdListener");
        admob.getSdkClasses().add("com.google.android.gms.ads.AdRequest");
        admob.getSdkClasses().add("com.google.android.gms.ads.AdSize");
        networks.add(admob);
        AdNetwork admobRewarded = new AdNetwork(ADMOB_REWARDED_NAME);
        admobRewarded.getSdkClasses().add("com.google.android.gms.ads.reward.RewardedVideoAd");
        networks.add(admobRewarded);
        AdNetwork chartBoost = new AdNetwork("chartboost");
        chartBoost.getSdkClasses().add("com.chartboost.sdk.CBImpressionActivity");
        chartBoost.getSdkClasses().add("com.chartboost.sdk.Chartboost");
        networks.add(chartBoost);
        AdNetwork adColony = new AdNetwork(ADCOLONY_NAME);
        adColony.getSdkClasses().add("com.adcolony.sdk.AdColonyInterstitialActivity");
        adColony.getSdkClasses().add("com.adcolony.sdk.AdColonyAdViewActivity");
        networks.add(adColony);
        AdNetwork adColonyRewarded = new AdNetwork(ADCOLONY_REWARDED_NAME);
        adColonyRewarded.getSdkClasses().add("com.adcolony.sdk.AdColonyInterstitialActivity");
        adColonyRewarded.getSdkClasses().add("com.adcolony.sdk.AdColonyAdViewActivity");
        networks.add(adColonyRewarded);
        AdNetwork vungle = new AdNetwork("vungle");
        vungle.getSdkClasses().add("com.vungle.publisher.VideoFullScreenAdActivity");
        vungle.getSdkClasses().add("com.vungle.publisher.MraidFullScreenAdActivity");
        networks.add(vungle);
        AdNetwork appLovin = new AdNetwork("applovin");
        appLovin.getSdkClasses().add("com.applovin.adview.AppLovinInterstitialActivity");
        appLovin.getSdkClasses().add("com.applovin.adview.AppLovinConfirmationActivity");
        networks.add(appLovin);
        AdNetwork heyZap = new AdNetwork("heyzap");
        heyZap.getSdkClasses().add("com.heyzap.sdk.ads.HeyzapIncentivizedActivity");
        heyZap.getSdkClasses().add("com.heyzap.sdk.ads.HeyzapInterstitialActivity");
        heyZap.getSdkClasses().add("com.heyzap.sdk.ads.MediationTestActivity");
        heyZap.getSdkClasses().add("com.fyber.ads.ofw.OfferWallUnityActivity");
        networks.add(heyZap);
        AdNetwork facebook = new AdNetwork(FACEBOOK_NAME);
        facebook.getSdkClasses().add("com.facebook.ads.AudienceNetworkActivity");
        facebook.getSdkClasses().add("com.facebook.ads.Ad");
        facebook.getSdkClasses().add("com.facebook.ads.AdError");
        facebook.getSdkClasses().add("com.facebook.ads.AdView");
        facebook.getSdkClasses().add("com.facebook.ads.InterstitialAd");
        facebook.getSdkClasses().add("com.facebook.ads.InterstitialAdListener");
        networks.add(facebook);
        AdNetwork fyber = new AdNetwork("fyber");
        fyber.getSdkClasses().add("com.fyber.Fyber");
        networks.add(fyber);
        AdNetwork unityAds = new AdNetwork("unityAds");
        unityAds.getSdkClasses().add("com.unity3d.ads.IUnityAdsListener");
        unityAds.getSdkClasses().add("com.unity3d.ads.UnityAds");
        networks.add(unityAds);

        for (AdNetwork adNetwork : networks) {
            if (adNetwork.checkIfClassesExistInApp()) {
                this.availableSdks.add(adNetwork.getName());
            }
        }
        Log.i(TAG, "sdks in app: " + this.availableSdks.toString());
    }

    /**
     * Creates a new InterstitialAd on every call, replacing the previous object and its listener;
     * with no AdmIntFBAU unit nothing is requested and admobIntReady never turns true for this
     * cycle.
     */
    private void loadAdmobInterstitial(Context context) {
        this.admobInterstitial = new InterstitialAd(context);
        if (appSettings.getAdmIntFBAU() != null && !appSettings.getAdmIntFBAU().isEmpty()) {
            this.admobInterstitial.setAdUnitId(appSettings.getAdmIntFBAU());
            logDebug( "admob ad unit: " + appSettings.getAdmIntFBAU());
            final AdRequest adRequest = new AdRequest.Builder().build();

            admobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    notifyInterstitialClosed();
                    logDebug( "onAdClosed admob_interstitial");
                    reloadInterstitials();
                    admobIntLoaded = false;
                    admobIntReady = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Setting the ready flag on failure lets allNetworksLoaded finish without
                    // waiting for the poll limit.
                    admobIntLoaded = false;
                    admobIntReady =  true;
                    logDebug("onAdFailedToLoad admob_interstitial " + errorDescription(errorCode));
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    logDebug("onAdLeftApplication admob_interstitial");
                    notifyInterstitialClicked();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    notifyInterstitialOpened();
                    logDebug("onAdOpened admob_interstitial");
                }

                // A fallback fill does not notify the app by itself; the ADX onAdFailedToLoad path
                // reports it through isInterstitialAvailable.
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    admobIntLoaded = true;
                    admobIntReady =  true;
                    noNetworkRetryCount = 0;
                    noFillRetryCount = 0;
                }
            });
            admobInterstitial.loadAd(adRequest);
        }
    }

    /**
     * Outside CG any fallback fill or the ADX fill counts; in CG only the AdMob CG fill does.
     * Returns false with an error log before initialization.
     */
    public boolean isInterstitialAvailable() {
        boolean result = false;
        if (initialized) {
            if (!inCG) {
                if (isAnyNetworkLoaded() || adxInterstitialLoaded) {
                    result = true;
                }
            } else {
                if (admobIntLoaded) {
                    result = true;
                }
            }
        } else {
            Log.e(TAG, "outbid not init yet, wait for init before calling an ad");
        }
        return result;
    }

    /**
     * AdMob, Facebook, AdColony and W2 fills; the ADX interstitial is checked separately by the
     * caller.
     */
    private boolean isAnyNetworkLoaded() {
        return facebookIntLoaded || admobIntLoaded || adColonyIntLoaded || adxW2Loaded;
    }

    public void setInterstitialAdListener(OBInterstitialAdListener interstitialAdListener) {
        this.interstitialListener = interstitialAdListener;
    }

    /**
     * Runs on the UI thread through the stored context, which must be an Activity. Order: ADX
     * first, then the server's current fallback network if it is loaded, then W2, AdMob, Facebook
     * and AdColony in that fixed order.
     */
    public void showInterstitial() {
        logDebug( "Showing OB interstitial");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    if (inCG) {
                        if (admobInterstitial != null && admobInterstitial.isLoaded()) {
                            admobInterstitial.show();
                        }
                    } else {
                        if (adxInterstitial != null && adxInterstitial.isLoaded()) {
                            adxInterstitial.show();
                        } else {
                            // A fallback network that names something not loaded falls through to
                            // the fixed order below rather than failing.
                            String fallBack = OutbidManager.this.getFallbackNetwork(AD_TYPE_INT);
                            if (fallBack != null && fallBack.equals(ADX_W2_NAME) && adxW2Interstitial != null && adxW2Interstitial.isLoaded()) {
                                adxW2Interstitial.show();
                            } else if (fallBack != null && fallBack.equals(FACEBOOK_NAME) && facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                                facebookInterstitial.show();
                            } else if (fallBack != null && fallBack.equals(ADMOB_NAME) && admobInterstitial != null && admobInterstitial.isLoaded()) {
                                admobInterstitial.show();
                            } else if (fallBack != null && fallBack.equals(ADCOLONY_NAME) && adColonyIntLoaded) {
                                if (adColonyInterstitial != null)
                                    adColonyInterstitial.show();
                            } else if (adxW2Interstitial != null && adxW2Interstitial.isLoaded()) {
                                adxW2Interstitial.show();
                            } else if (admobInterstitial != null && admobInterstitial.isLoaded()) {
                                admobInterstitial.show();
                            } else if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                                facebookInterstitial.show();
                            } else if (adColonyInterstitial != null && adColonyIntLoaded) {
                                adColonyInterstitial.show();
                            } else {
                                logDebug("fb is: " + fallBack + " but no available ads found");
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "outbid not init yet, wait for init before calling an ad");
                }
            }
        });
    }

    /**
     * Maps the four known AdRequest error codes to text for logs; any other code yields an empty
     * string.
     */
    private String errorDescription(int errorCode) {
        String ret = "";
        if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
            ret = "internal error";
        } else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
            ret = "invalid request";
        } else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
            ret = "network error";
        } else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
            ret = "no fill";
        }
        return ret;
    }

    /**
     * Builds the bid query from app id, ad type, ad unit, the filled network list and a random
     * bucket. The ad unit is the text after the last "/": for "/a/b/Unit_1" it is "Unit_1", and a
     * unit with no "/" is sent whole because lastIndexOf returns -1.
     */
    private void requestBidData(String adType, ArrayList<String> networks) {
        ArrayList<KeyValue> keyValues = new ArrayList<>();
        keyValues.add(new KeyValue("appId", appSettings.getApp_id()));
        keyValues.add(new KeyValue("type", adType));
        if (adType.equals(DFPParams.AD_TYPE_INTERSTITIAL)) {
            // Interstitials use the phone portrait unit when the display is taller than wide;
            // square and landscape use the phone landscape unit.
            if (getScreenType() == Configuration.ORIENTATION_PORTRAIT) {
                keyValues.add(new KeyValue("ad_unit", appSettings.getDfp_phone_por().substring(appSettings.getDfp_phone_por().lastIndexOf("/") + 1, appSettings.getDfp_phone_por().length())));
            } else {
                keyValues.add(new KeyValue("ad_unit", appSettings.getDfp_phone_lan().substring(appSettings.getDfp_phone_lan().lastIndexOf("/") + 1, appSettings.getDfp_phone_lan().length())));
            }
        } else {
            keyValues.add(new KeyValue("ad_unit", appSettings.getDfp_ban().substring(appSettings.getDfp_ban().lastIndexOf("/") + 1, appSettings.getDfp_ban().length())));
        }
        // Example: networks ["admob", "facebook"] give "admob,facebook,", and the trailing comma
        // is trimmed to "admob,facebook".
        String netStr = "";
        for (String net : networks) {
            netStr += net + ",";
        }
        if (netStr.endsWith(",")) {
            netStr = netStr.substring(0, netStr.length() - ",".length());
        }
        keyValues.add(new KeyValue("net", netStr));
        keyValues.add(new KeyValue("rnd", String.valueOf(getRandomBucket())));
        // The response is handed back to this AdsRequestor; for interstitials it arrives at
        // parseInterstitialResponse or onFailedToReceiveInterstitialBid.
        HttpClient.getAdsPrefrences("https://m.adbroker.example/rest/api/cached/bidData", this, keyValues, adType, 0);
    }

    /**
     * Compares the default display's width and height; a non-Activity context falls back to
     * landscape.
     */
    private int getScreenType() {
        int ret = Configuration.ORIENTATION_LANDSCAPE;
        if (context != null && context instanceof Activity) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            if (display.getWidth() == display.getHeight()) {
                ret = Configuration.ORIENTATION_SQUARE;
            } else if (display.getWidth() < display.getHeight()) {
                ret = Configuration.ORIENTATION_PORTRAIT;
            } else {
                ret = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        return ret;
    }

    @Override
    public void parseInterstitialResponse(String bidResponse) {
        if (!inCG) {
            if (appSettings.isDFPInterstitialAdUnitsExist()) {
                if (bidResponse.equals("SUC")) {
                    loadAdxInterstitial(context, false);
                } else {
                    loadAdxInterstitial(context, true);
                }
            }
        }
    }

    @Override
    public void loadBannerAd() {
    }

    @Override
    public void setAppSettings(final AppSetttings settings) {
        this.appSettings = settings;
        SharedPreferences prefs = context.getSharedPreferences("outbid_prefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (!prefs.contains("app_settings_written")) {
                saveSettingsToPrefs(prefs, settings);
                logDebug( "setAppSettings - calling checkIfInCG...");
                checkIfInCG(context);
            }
        }
        Log.d(TAG, "outbid | app settings retrieved succ");
        initialized = true;
        // Posted to the main looper because AdColony.configure needs the Activity and banner
        // bidding should start after initialized is set.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // AdColony is configured only with the zones whose units are flagged as existing;
                // with neither flag set it is not configured at all.
                if (availableSdks.contains(ADCOLONY_NAME)){
                    ArrayList<String> zones = new ArrayList<>();
                    if (settings.isAdColonyVidAdUnitExist()) {
                        zones.add(settings.getAdColonyVidZoneId());
                    }
                    if (settings.isAdColonyIntAdUnitExist()) {
                        zones.add(settings.getAdColonyIntZoneId());
                    }
                    if (!zones.isEmpty()) {
                        String[] zonesArr = zones.toArray(new String[0]);
                        // Notice that the SDK is initialized with the application ID and zone IDs.
                        AdColony.configure((Activity) context, settings.getAdColonyAppId(), zonesArr);
                        logDebug( "appid: " + settings.getAdColonyAppId());
                    }
                }
                // CG users skip banner bidding, since their banners come only from the AdMob CG
                // unit.
                if (!inCG) {
                    bannerNetworks= buildBannerNetworkList();
                    requestBidData(DFPParams.AD_TYPE_BANNER,bannerNetworks);
                }
            }
        });

    }

    /**
     * Storage keys differ from getter names (for example getDfp_ban goes to "dfp_ban_300"), so
     * loadSettingsFromPrefs must read the same keys. Null strings are skipped, and a CG size of 0
     * is not stored, so a later load falls back to defaultCGSize.
     */
    private void saveSettingsToPrefs(SharedPreferences prefs, AppSetttings settings) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("app_id", settings.getApp_id());
        editor.putString("dev_id", settings.getDev_id());
        editor.putString("dfp_pho_por", settings.getDfp_phone_por());
        editor.putString("dfp_pho_lan", settings.getDfp_phone_lan());
        if (settings.getAdmobRewarded() != null)
            editor.putString("admob_rew", settings.getAdmobRewarded());
        if (settings.getAdColonyVidZoneId() != null)
            editor.putString("ad_colony_vid_zone_id", settings.getAdColonyVidZoneId());
        if (settings.getAdColonyAppId() != null)
            editor.putString("ad_colony_app_id", settings.getAdColonyAppId());
        if (settings.getDfp_tab_por() != null)
            editor.putString("dfp_tab_por", settings.getDfp_tab_por());
        if (settings.getAdColonyIntZoneId() != null)
            editor.putString("ad_colony_int_zone_id", settings.getAdColonyIntZoneId());
        if (settings.getDfp_ban_rectangle() != null)
            editor.putString("dfp_ban_rectangle", settings.getDfp_ban_rectangle());
        if (settings.getFb_int() != null)
            editor.putString("fb_int", settings.getFb_int());
        if (settings.getDfp_ban() != null)
            editor.putString("dfp_ban_300", settings.getDfp_ban());
        if (settings.getFb_ban() != null)
            editor.putString("fb_ban", settings.getFb_ban());
        if (settings.getDfp_ban_full() != null)
            editor.putString("dfp_ban_full", settings.getDfp_ban_full());
        if (settings.getAdColonyZoneIds() != null)
            editor.putString("ad_colony_zone_ids", settings.getAdColonyZoneIds());
        if (settings.getDfp_tab_lan() != null)
            editor.putString("dfp_tab_lan", settings.getDfp_tab_lan());
        if (settings.getAdmIntFBAU() != null)
            editor.putString("admIntFBAU", settings.getAdmIntFBAU());
        if (settings.getAdmIntCGAU() != null)
            editor.putString("admIntCGAU", settings.getAdmIntCGAU());
        if (settings.getAdmBanFBAU() != null)
            editor.putString("admBanFBAU", settings.getAdmBanFBAU());
        if (settings.getAdmBanCGAU() != null)
            editor.putString("admBanCGAU", settings.getAdmBanCGAU());
        if (settings.getCGSize() != 0)
            editor.putInt("CGSize", settings.getCGSize());

        // Written last in the same editor, so the marker is applied together with the values it
        // vouches for.
        editor.putBoolean("app_settings_written", true);
        editor.apply();

    }

    @Override
    public void onFailedToGetAppSettings() {
        Log.w(TAG, "failed to get app settings");
        SharedPreferences prefs = context.getSharedPreferences("outbid_prefs", Context.MODE_PRIVATE);

        if (prefs.getBoolean("app_settings_written", false)) {
            Log.i(TAG, "reading settings from prefs");
            loadSettingsFromPrefs(prefs);
        } else {
            Log.i(TAG, "reading settings from defualt");
            setDefaultAppSettings();
        }
        initialized = true;
        // Same follow-up as setAppSettings: configure AdColony zones and, outside CG, request
        // banner bids.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (availableSdks.contains(ADCOLONY_NAME)){
                    ArrayList<String> zones = new ArrayList<>();
                    if (appSettings.isAdColonyVidAdUnitExist()) {
                        zones.add(appSettings.getAdColonyVidZoneId());
                    }
                    if (appSettings.isAdColonyIntAdUnitExist()) {
                        zones.add(appSettings.getAdColonyIntZoneId());
                    }
                    if (!zones.isEmpty()) {
                        String[] zonesArr = zones.toArray(new String[0]);
                        // Notice that the SDK is initialized with the application ID and zone IDs.
                        AdColony.configure((Activity) context, appSettings.getAdColonyAppId(), zonesArr);
                        logDebug( "appid: " + appSettings.getAdColonyAppId());
                    }
                }
                if (!inCG) {
                    bannerNetworks= buildBannerNetworkList();
                    requestBidData(DFPParams.AD_TYPE_BANNER,bannerNetworks);
                }

            }
        });

    }

    /**
     * Reuses an existing appSettings object or creates one. Missing strings become "" and ids
     * default to "1"; the availability flags are derived from the restored strings, and the banner
     * reload time is fixed at 30 seconds.
     */
    private void loadSettingsFromPrefs(SharedPreferences prefs) {
        if (appSettings == null) {
            appSettings = new AppSetttings();
        }
        logDebug( "appSettings: " + appSettings);
        appSettings.setApp_id(prefs.getString("app_id", "1"));
        appSettings.setDev_id(prefs.getString("dev_id", "1"));
        appSettings.setDfp_phone_por(prefs.getString("dfp_pho_por", ""));
        appSettings.setDfp_phone_lan(prefs.getString("dfp_pho_lan", ""));
        appSettings.setDfp_tab_por(prefs.getString("dfp_tab_por", ""));
        appSettings.setDfp_tab_lan(prefs.getString("dfp_tab_lan", ""));
        appSettings.setDfp_ban_rectangle(prefs.getString("dfp_ban_rectangle", ""));
        appSettings.setDfp_ban(prefs.getString("dfp_ban_300", ""));
        appSettings.setDfp_ban_full(prefs.getString("dfp_ban_full", ""));
        // DFP interstitials count as available only when all four phone and tablet, portrait and
        // landscape units are non-empty.
        if (appSettings.getDfp_phone_lan() != null && !appSettings.getDfp_phone_lan().isEmpty() && appSettings.getDfp_phone_por() != null && !appSettings.getDfp_phone_por().isEmpty() &&
                appSettings.getDfp_tab_lan() != null && !appSettings.getDfp_tab_lan().isEmpty() && appSettings.getDfp_tab_por() != null && !appSettings.getDfp_tab_por().isEmpty()) {
            appSettings.setIsDFPInterstitialAdUnitsExist(true);
        }
        appSettings.setAdColonyVidZoneId(prefs.getString("ad_colony_vid_zone_id", ""));
        appSettings.setAdColonyAppId(prefs.getString("ad_colony_app_id", ""));
        appSettings.setAdColonyIntZoneId(prefs.getString("ad_colony_int_zone_id", ""));
        appSettings.setAdColonyZoneIds(prefs.getString("ad_colony_zone_ids", ""));
        // The AdColony video flag needs the app id and the combined zone id list; the interstitial
        // flag below needs the app id and the interstitial zone id.
        if (appSettings.getAdColonyAppId() != null && !appSettings.getAdColonyAppId().isEmpty() &&
                appSettings.getAdColonyZoneIds() != null && !appSettings.getAdColonyZoneIds().isEmpty()) {
            appSettings.setIsAdColonyVideoUnitExist(true);
        }

        if (appSettings.getAdColonyAppId() != null && !appSettings.getAdColonyAppId().isEmpty() &&
                appSettings.getAdColonyIntZoneId() != null && !appSettings.getAdColonyIntZoneId().isEmpty()) {
            appSettings.setIsAdColonyIntAdUnitExist(true);
        }
        appSettings.setAdmobRewarded(prefs.getString("admob_rew", ""));

        appSettings.setAdmIntFBAU(prefs.getString("admIntFBAU", ""));
        appSettings.setAdmIntCGAU(prefs.getString("admIntCGAU", ""));
        appSettings.setAdmBanFBAU(prefs.getString("admBanFBAU", ""));
        appSettings.setAdmBanCGAU(prefs.getString("admBanCGAU", ""));
        appSettings.setCGSize(prefs.getInt("CGSize", defaultCGSize));
        appSettings.setFb_int(prefs.getString("fb_int", ""));
        appSettings.setFb_ban(prefs.getString("fb_ban", ""));
        appSettings.setTimeForBannerReload(30 * 1000);
    }

    /**
     * Used when neither a fetch nor cached settings are available: DFP and AdMob units are set,
     * Facebook and AdColony are turned off, and the banner reload time is 30 seconds.
     */
    private void setDefaultAppSettings() {
        AppSetttings settings = new AppSetttings();
        settings.setApp_id("1");
        settings.setApp_id("1");
        settings.setDfp_phone_lan("/YOUR_DFP_NETWORK_CODE/Mobile_480_Interstitial");
        settings.setDfp_phone_por("/YOUR_DFP_NETWORK_CODE/Mobile_int_test_320");
        settings.setDfp_tab_por("/YOUR_DFP_NETWORK_CODE/mobile_test_768*1024");
        settings.setDfp_tab_lan("/YOUR_DFP_NETWORK_CODE/Mobile_1024_Interstitial");
        settings.setIsFacebookBannerExist(false);
        settings.setIsFacebookInterstitialExist(false);
        settings.setDfp_ban("/YOUR_DFP_NETWORK_CODE/Mobile_banner_test_300");
        settings.setFullBannerAdUnit("/YOUR_DFP_NETWORK_CODE/Mobile_banner_test_300");
        settings.setMediuRectangleAdUnit("/YOUR_DFP_NETWORK_CODE/Mobile_banner_test_300");
        settings.setIsDFPInterstitialAdUnitsExist(true);
        settings.setIsAdColonyVideoUnitExist(false);
        settings.setIsAdColonyIntAdUnitExist(false);
        settings.setAdmIntFBAU("YOUR_ADMOB_INTERSTITIAL_FALLBACK_AD_UNIT_ID");
        settings.setAdmIntCGAU("YOUR_ADMOB_INTERSTITIAL_CG_AD_UNIT_ID");
        settings.setAdmBanFBAU("YOUR_ADMOB_BANNER_FALLBACK_AD_UNIT_ID");
        settings.setAdmBanCGAU("YOUR_ADMOB_BANNER_CG_AD_UNIT_ID");
        settings.setTimeForBannerReload(30 * 1000);
        appSettings = settings;
    }

    /**
     * True for the large and xlarge screen-size classes, since it compares the masked size against
     * SCREENLAYOUT_SIZE_LARGE with >=.
     */
    private boolean isLargeScreen(Context context) {
        return (context.getResources()
                .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * nextInt(101) yields 0 to 100, which is mapped to one of five values: 0-4 to 2, 5-9 to 7,
     * 10-14 to 12, 15-19 to 18, and 20-100 to 30. So 30 is chosen with 81 in 101 odds and each
     * other value with 5 in 101.
     */
    private int getRandomBucket() {
        int bucket = 0;
        Random ran = new Random();
        bucket = bucket + ran.nextInt(100 + 1);
        if (bucket >= 0 && bucket < 5) {
            bucket = 2;
        } else if (bucket > 4 && bucket < 10) {
            bucket = 7;
        } else if (bucket > 9 && bucket <= 14) {
            bucket = 12;
        } else if (bucket > 14 && bucket <= 19) {
            bucket = 18;
        } else {
            bucket = 30;
        }
        return bucket;
    }

    public void setBannerListener(OBBannerListener listener) {
        this.bannerListener = listener;
    }

    /**
     * Shorthand for the standard banner size.
     */
    public void showBanner(final Context context, final int position) {
        showBanner(context, position, OutbidBannerSizes.BANNER);
    }

    /**
     * Clears the hidden state first so a pending hide loop stops. Offline or uninitialized calls
     * report failure immediately instead of queuing a load.
     */
    public void showBanner(final Context context, final int position, final int bannerType) {
        logDebug("loadBanner called");
        bannerHidden = false;
        if (initialized) {
            if (isNetworkAvailable(context)) {
                if (inCG) {
                    loadAdmobCGBanner(context, position, bannerType);
                } else {
                    showAdxBanner(context, position, bannerType);
                }
            } else {
                notifyBannerFailed(AdErrorCodes.ERROR_CODE_NO_NETWORK);
            }
        } else {
            Log.e(TAG, "cant load banner service didnt init yet");
            notifyBannerFailed(AdErrorCodes.ERROR_CODE_INTERNAL_ERROR);
        }

    }

    /**
     * Reuses a loaded ADX banner unless isBannerReloadDue says it is stale; otherwise destroys the
     * old view and builds, targets and loads a new one. Only Activity contexts are accepted
     * because the banner is added to the Activity's content view.
     */
    private void showAdxBanner(final Context context, final int position, final int bannerType) {
        if(context instanceof Activity) {
            if (adxBannerLoaded && adxBanner != null && !isBannerReloadDue()) {
                Log.i(TAG, "making banner visible");
                final ViewGroup viewGroup = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                setBannerGravity(layoutParams, position);
                // A view can only have one parent, so it is detached before being added again.
                if (adxBanner.getParent() != null) {
                    ((ViewGroup) adxBanner.getParent()).removeView(adxBanner);
                }
                adxBanner.setVisibility(View.VISIBLE);
                viewGroup.addView(adxBanner, layoutParams);
                notifyBannerLoaded();
            } else {
                final ViewGroup viewGroup = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

                // clean up existing layout:
                if (adxBanner != null) {
                    adxBanner.destroy();
                }

                adxBanner = new PublisherAdView(context);
                AdSize adSize = getAdSize(bannerType);
                // getBannerAdUnit returns "" rather than null when settings are missing, and this
                // null check turns any null unit into "" as well.
                String adUnitId = getBannerAdUnit(bannerType);
                if (adUnitId == null) {
                    Log.w(TAG, "ad unit is not defined for this banner type");
                    adUnitId = "";
                }
                adxBanner.setAdSizes(adSize);
                adxBanner.setAdUnitId(adUnitId);
                String bidValue = defaultBid;
                // Banner requests carry the banner bid value when one has been received, otherwise
                // defaultBid.
                if (bannerBid != null && bannerBid.getBid_value() != null) {
                    bidValue = bannerBid.getBid_value();
                }
                adxBannerRequestBuilder = new PublisherAdRequest.Builder()
                        .addCustomTargeting(DFPParams.DFP_BID_KEY, bidValue)
                        .addCustomTargeting(DFPParams.DFP_AD_SOURCE_KEY, DFPParams.ADX_SOURCE);
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                setBannerGravity(layoutParams, position);
                adxBanner.loadAd(adxBannerRequestBuilder.build());
                adxBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        logDebug("adx banner onAdClosed");
                        // Sends a new banner bid request with an empty network list.
                        requestBidData(DFPParams.AD_TYPE_BANNER, new ArrayList<String>());
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        adxBannerLoaded = false;
                        logDebug("adx banner onAdFailedToLoad " + errorDescription(errorCode));
                        // An ADX banner failure goes straight to the AdMob fallback banner, which
                        // in turn walks bannerFallback on its own failure.
                        loadAdmobBanner(context, position, bannerType);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        logDebug("adx banner onAdLeftApplication");
                        notifyBannerClicked();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        logDebug("adx banner onAdOpened");
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        logDebug("adx banner loadeds");
                        adxBannerLoaded = true;
                        if (adxBanner.getParent() != null) {
                            ((ViewGroup) adxBanner.getParent()).removeView(adxBanner);
                        }
                        viewGroup.addView(adxBanner, layoutParams);
                        notifyBannerLoaded();
                        // Stamped after a successful load so isBannerReloadDue can measure the
                        // banner's age on the next showBanner.
                        lastBannerLoadTime = System.currentTimeMillis();
                    }
                });
            }
        }else{
            Log.e(TAG,"banner called from non activity context");
        }
    }

    /**
     * Example: with a 30000 ms reload time, a banner loaded 31 seconds ago is due, one loaded 20
     * seconds ago is not. A zero lastBannerLoadTime means no banner has loaded, so nothing is due.
     */
    private boolean isBannerReloadDue() {
        boolean reload = false;
        logDebug("Time for banner reload: " + appSettings.getTimeForBannerReload());
        logDebug("passed time (millis): " + (System.currentTimeMillis() - lastBannerLoadTime));
        if (lastBannerLoadTime > 0 && appSettings != null && (System.currentTimeMillis() - lastBannerLoadTime) > appSettings.getTimeForBannerReload()) {
            logDebug("banner should reload");
            reload = true;
        } else {
            logDebug("banner dont need to reload");
        }
        return reload;
    }

    /**
     * Unknown banner types use the standard banner unit; without settings the unit is "", so a
     * request would go out with an empty unit.
     */
    private String getBannerAdUnit(int bannerType) {
        String adUnit;
        if (appSettings != null) {
            if (bannerType == OutbidBannerSizes.BANNER) {
                adUnit = appSettings.getDfp_ban();
            } else if (bannerType == OutbidBannerSizes.FULL_BANNER) {
                adUnit = appSettings.getFullBannerAdUnit();
            } else if (bannerType == OutbidBannerSizes.MEDIUM_RECTANGLE) {
                adUnit = appSettings.getMediuRectangleAdUnit();
            } else {
                Log.w(TAG, "Requested banner size is not valid, returning default size");
                adUnit = appSettings.getDfp_ban();
            }
        } else {
            Log.w(TAG, "outbid service not yet init cant get ad units");
            adUnit = "";
        }
        return adUnit;
    }

    /**
     * Unknown banner types fall back to the standard BANNER size, matching getBannerAdUnit.
     */
    private AdSize getAdSize(int bannerType) {
        AdSize adSize;
        if (bannerType == OutbidBannerSizes.BANNER) {
            adSize = AdSize.BANNER;
        } else if (bannerType == OutbidBannerSizes.FULL_BANNER) {
            adSize = AdSize.FULL_BANNER;
        } else if (bannerType == OutbidBannerSizes.MEDIUM_RECTANGLE) {
            adSize = AdSize.MEDIUM_RECTANGLE;
        } else {
            Log.w(TAG, "Requested banner size is not valid, returning default size");
            adSize = AdSize.BANNER;
        }

        return adSize;
    }

    /**
     * Facebook offers no full-banner mapping here, so FULL_BANNER also gets the 320x50 size, with
     * a warning.
     */
    private com.facebook.ads.AdSize getFacebookAdSize(int bannerType) {
        com.facebook.ads.AdSize adSize;
        if (bannerType == OutbidBannerSizes.BANNER) {
            adSize = com.facebook.ads.AdSize.BANNER_320_50;
        } else if (bannerType == OutbidBannerSizes.MEDIUM_RECTANGLE) {
            adSize = com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250;
        } else {
            Log.w(TAG, "Requested banner size is not valid, returning default size");
            adSize = com.facebook.ads.AdSize.BANNER_320_50;
        }

        return adSize;
    }

    /**
     * Tries the banner fallback's current network and then advances its index, so the next failure
     * moves on to the following entry. A null or unrecognized network, or Facebook without its
     * SDK, ends the chain with a no-fill report.
     */
    private void loadBannerFallback(int position, Context context, int bannerType) {
        if (getFallbackNetwork(AD_TYPE_BNR) != null && getFallbackNetwork(AD_TYPE_BNR).equals(FACEBOOK_NAME) &&availableSdks.contains(FACEBOOK_NAME)) {
            loadFacebookBanner(context, position, bannerType);
            bannerFallback.incrementIndex();
        } else if (getFallbackNetwork(AD_TYPE_BNR) != null && getFallbackNetwork(AD_TYPE_BNR).equals(ADMOB_NAME)) {
            loadAdmobBanner(context, position, bannerType);
            bannerFallback.incrementIndex();
        } else {
            Log.w(TAG, "no fill for banner");
            notifyBannerFailed(AdErrorCodes.ERROR_CODE_NO_FILL);
        }
    }

    /**
     * AdMob fallback banner on the AdmBanFBAU unit. Unlike showAdxBanner, its reuse branch does
     * not consult isBannerReloadDue, and a load does not update lastBannerLoadTime. A failure
     * continues through loadBannerFallback.
     */
    private void loadAdmobBanner(final Context context, final int position, final int bannerType) {
        if (admobBannerLoaded && admobBanner != null) {
            Log.i(TAG, "making banner visible");
            final ViewGroup viewGroup = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            setBannerGravity(layoutParams, position);
            if (admobBanner.getParent() != null) {
                ((ViewGroup) admobBanner.getParent()).removeView(admobBanner);
            }
            admobBanner.setVisibility(View.VISIBLE);
            viewGroup.addView(admobBanner, layoutParams);
            notifyBannerLoaded();
        } else {
            // The content root is looked up before loading so the listener can attach the banner
            // when the ad arrives.
            final ViewGroup viewGroup = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

            // clean up existing layout:
            if (admobBanner != null) {
                admobBanner.destroy();
            }

            admobBanner = new com.google.android.gms.ads.AdView(context);
            AdSize adSize = getAdSize(bannerType);
            String adUnitId = appSettings.getAdmBanFBAU();
            if (adUnitId == null) {
                Log.w(TAG, "ad unit is not defined for this banner type, aborting ad request");
                adUnitId = "";
            }
            admobBanner.setAdSize(adSize);
            admobBanner.setAdUnitId(adUnitId);
            admobBannerRequestBuilder = new AdRequest.Builder();
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            setBannerGravity(layoutParams, position);
            admobBanner.loadAd(admobBannerRequestBuilder.build());
            admobBanner.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    logDebug("admob banner onAdClosed");
                    requestBidData(DFPParams.AD_TYPE_BANNER, bannerNetworks);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    admobBannerLoaded = false;
                    logDebug("admob  banner onAdFailedToLoad " + errorDescription(errorCode));
                    loadBannerFallback(position, context, bannerType);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    logDebug("admob banner onAdLeftApplication");
                    notifyBannerClicked();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    logDebug("admob banner onAdOpened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    logDebug("admob  banner onAdLoaded");
                    admobBannerLoaded = true;
                    if (admobBanner.getParent() != null) {
                        ((ViewGroup) admobBanner.getParent()).removeView(admobBanner);
                    }
                    viewGroup.addView(admobBanner, layoutParams);
                    notifyBannerLoaded();
                }
            });
        }
    }

    /**
     * CG banner on the AdmBanCGAU unit, with the same reuse-or-reload rule as the ADX banner. The
     * reuse branch shows the existing view without a loaded callback; failures are mapped to no
     * network, internal error or, for any other code, no fill.
     */
    private void loadAdmobCGBanner(final Context context, final int position, final int bannerType) {
        if (admobBannerLoaded && admobBanner != null && !isBannerReloadDue()) {
            logDebug("CG ban Already loaded making it visible");
            final ViewGroup viewGroup = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            setBannerGravity(layoutParams, position);
            if (admobBanner.getParent() != null) {
                ((ViewGroup) admobBanner.getParent()).removeView(admobBanner);
            }
            admobBanner.setVisibility(View.VISIBLE);
            viewGroup.addView(admobBanner, layoutParams);
        } else {
            final ViewGroup viewGroup = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

            // clean up existing layout:
            if (admobBanner != null) {
                admobBanner.destroy();
            }

            admobBanner = new com.google.android.gms.ads.AdView(context);
            AdSize adSize = getAdSize(bannerType);
            String adUnitId = appSettings.getAdmBanCGAU();
            if (adUnitId == null) {
                Log.w(TAG, "ad unit is not defined for this banner type, aborting ad request");
                adUnitId = "";
            }
            admobBanner.setAdSize(adSize);
            admobBanner.setAdUnitId(adUnitId);
            admobBannerRequestBuilder = new AdRequest.Builder();
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            setBannerGravity(layoutParams, position);
            admobBanner.loadAd(admobBannerRequestBuilder.build());
            admobBanner.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    logDebug("admob CG banner onAdClosed");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    admobBannerLoaded = false;
                    logDebug("admob CG banner onAdFailedToLoad : " + AdErrorCodes.getErrorDesc(errorCode));
                    // Failures are reported only when a Java banner listener is set.
                    if (bannerListener != null) {
                        if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                            notifyBannerFailed(AdErrorCodes.ERROR_CODE_NO_NETWORK);
                        } else if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                            notifyBannerFailed(AdErrorCodes.ERROR_CODE_INTERNAL_ERROR);
                        } else {
                            notifyBannerFailed(AdErrorCodes.ERROR_CODE_NO_FILL);
                        }
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    logDebug("admob CG banner onAdLeftApplication");
                    notifyBannerClicked();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    logDebug("admob CG banner onAdOpened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    logDebug("admob CG banner onAdLoaded");
                    admobBannerLoaded = true;
                    if (admobBanner.getParent() != null) {
                        ((ViewGroup) admobBanner.getParent()).removeView(admobBanner);
                    }
                    viewGroup.addView(admobBanner, layoutParams);
                    notifyBannerLoaded();
                    lastBannerLoadTime = System.currentTimeMillis();
                }
            });
        }
    }

    /**
     * Hides immediately, then repeats the hide every 2 seconds up to 8 more times while
     * bannerHidden stays true, so a banner whose load completes shortly after the call is hidden
     * too. Uses a Handler on the calling thread's looper.
     */
    public void hideBanner(Context context) {
        logDebug( "hideBanner called");
        bannerHidden = true;
        hideBannerViews();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int count = 0;

            @Override
            public void run() {
                if (bannerHidden && count < 8) {
                    hideBannerViews();
                    count++;
                    handler.postDelayed(this, 2000);
                }
            }
        }, 2000);
    }

    /**
     * Uses INVISIBLE, so the views stay attached and keep their layout space; showing again only
     * resets visibility or reloads.
     */
    private void hideBannerViews() {
        if (adxBanner != null && adxBanner.getVisibility() == View.VISIBLE) {
            logDebug( "adxBanner is not null - making it invisible");
            adxBanner.setVisibility(View.INVISIBLE);
        }
        if (admobBanner != null && admobBanner.getVisibility() == View.VISIBLE) {
            logDebug( "admobBanner is not null - making it invisible");
            admobBanner.setVisibility(View.INVISIBLE);
        }
        if (facebookBanner != null && facebookBanner.getVisibility() == View.VISIBLE) {
            logDebug( "facebookBanner is not null - making it invisible");
            facebookBanner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces the bid used by ADX banner requests, getAdRequest and getFBBannerAdRequest.
     */
    public static void setBannerBidData(BidData bidData) {
        bannerBid = bidData;
        logDebug( "Banner bid: " + bidData.getBid_value());
    }

    /**
     * CG interstitial on the AdmIntCGAU unit. On close it reloads the same request before telling
     * the app, so a new ad is already on its way. No-fill retries also wait noNetworkRetryDelay,
     * and failures are only reported and retried when a Java listener is set.
     */
    private void loadAdmobCGInterstitial(Context context) {
        this.admobInterstitial = new InterstitialAd(context);
        if (appSettings.getAdmIntCGAU() != null && !appSettings.getAdmIntCGAU().isEmpty()) {
            this.admobInterstitial.setAdUnitId(appSettings.getAdmIntCGAU());
            final AdRequest adRequest = new AdRequest.Builder().build();
            admobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    logDebug( "onAdClosed admob CG interstitial");
                    admobInterstitial.loadAd(adRequest);
                    notifyInterstitialClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    admobIntLoaded = false;
                    if (interstitialListener != null) {
                        if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                            notifyInterstitialFailed(AdErrorCodes.ERROR_CODE_NO_NETWORK);
                            logDebug( "Retrying interstitial load (no network)");
                            scheduleInterstitialRetry(noNetworkRetryDelay, AdErrorCodes.ERROR_CODE_NO_NETWORK);
                        } else if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                            notifyInterstitialFailed(AdErrorCodes.ERROR_CODE_INTERNAL_ERROR);
                        } else {
                            notifyInterstitialFailed(AdErrorCodes.ERROR_CODE_NO_FILL);
                            logDebug( "Retrying interstitial load (no fill)");
                            scheduleInterstitialRetry(noNetworkRetryDelay, AdErrorCodes.ERROR_CODE_NO_FILL);
                        }
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    logDebug( "onAdLeftApplication admob CG interstitial");
                    notifyInterstitialClicked();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    notifyInterstitialOpened();
                    logDebug( "onAdOpened admob CG interstitial");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    admobIntLoaded = true;
                    notifyInterstitialLoaded();
                    logDebug( "onAdLoaded admob CG interstitial");
                    noNetworkRetryCount = 0;
                    noFillRetryCount = 0;
                }
            });
            this.admobInterstitial.loadAd(adRequest);
        }
    }

    /**
     * Builds a new Facebook interstitial on the fb_int placement each time. Errors and fills both
     * set facebookIntReady so the network wait can finish; a dismissal clears both flags and
     * reloads all fallbacks.
     */
    private void loadFacebookInterstitial() {
        facebookInterstitial = new com.facebook.ads.InterstitialAd(context, appSettings.getFb_int());
        // Set listeners for the Interstitial Ad
        facebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                logDebug( "onInterstitialDisplayed facebook interstitial");
                notifyInterstitialOpened();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                logDebug( "onInterstitialDismissed facebook interstitial");
                notifyInterstitialClosed();
                facebookIntReady = false;
                facebookIntLoaded = false;
                reloadInterstitials();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                logDebug( "onError facebook interstitial: " + adError.getErrorMessage());
                facebookIntLoaded = false;
                facebookIntReady = true;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                logDebug( "onAdLoaded facebook interstitial");
                facebookIntReady = true;
                facebookIntLoaded = true;
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        facebookInterstitial.loadAd();
    }

    /**
     * Creates a new Facebook banner with the requested size at the requested position. On error
     * the fallback chain moves on; on load the view is re-added and a fresh banner bid request is
     * sent with bannerNetworks.
     */
    private void loadFacebookBanner(final Context context, final int position, final int bannerType) {
        logDebug( "Loading facebook banner...");
        final ViewGroup viewGroup = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setBannerGravity(layoutParams, position);
        com.facebook.ads.AdSize adSize = getFacebookAdSize(bannerType);
        facebookBanner = new AdView(context, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", adSize);
        facebookBanner.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                logDebug( "onError facebook banner " + error.getErrorMessage());
                loadBannerFallback(position, context, bannerType);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                logDebug( "onAdLoaded facebook banner");
                // Removing first keeps the view from being added twice to the content root.
                viewGroup.removeView(facebookBanner);
                viewGroup.addView(facebookBanner, layoutParams);
                requestBidData(DFPParams.AD_TYPE_BANNER, bannerNetworks);
                notifyBannerLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        facebookBanner.loadAd();
    }

    /**
     * Maps each OutbidBannerPosition value to a gravity; unknown values log an error and use
     * bottom center.
     */
    private void setBannerGravity(FrameLayout.LayoutParams layoutParams, int position) {
        if (position == OutbidBannerPosition.BOTTOM) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else if (position == OutbidBannerPosition.TOP) {
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else if (position == OutbidBannerPosition.TOP_RIGHT) {
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        } else if (position == OutbidBannerPosition.TOP_LEFT) {
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        } else if (position == OutbidBannerPosition.BOTTOM_RIGHT) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        } else if (position == OutbidBannerPosition.BOTTOM_LEFT) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        } else {
            Log.e(TAG, "banner position unsupported, setting default postition");
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
    }

    /**
     * Reloads only networks that were created before and no longer hold a fill; AdColony is keyed
     * on its flag instead. Ends by restarting the wait and bid cycle, which leads back to a new
     * ADX load.
     */
    private void reloadInterstitials() {
        if (admobInterstitial != null && !admobInterstitial.isLoaded()) {
            loadAdmobInterstitial(context);
        }
        if (adxW2Interstitial != null && !adxW2Interstitial.isLoaded()) {
            loadAdxW2Interstitial(context);
        }
        if (availableSdks.contains(FACEBOOK_NAME) && appSettings.getFb_int() != null && !appSettings.getFb_int().isEmpty()) {
            if (facebookInterstitial != null && !facebookInterstitial.isAdLoaded()) {
                loadFacebookInterstitial();
            }
        }
        if (availableSdks.contains(ADCOLONY_NAME) && appSettings.isAdColonyIntAdUnitExist() && !adColonyIntLoaded) {
            loadAdColonyInterstitial();
        }

        networkRetryCount = 0;
        waitForNetworks();
    }

    /**
     * True when either network holds a rewarded fill; it does not check the preferred network that
     * showRewardedVideo uses.
     */
    public boolean isRewardedVideoAvailable() {
        return adColonyRewardedReady || admobRewardedLoaded;
    }

    /**
     * Replaces the interstitial fallback order read by getFallbackNetwork in showInterstitial.
     */
    public static void setInterstitialFB(FallBackNetworks interstitialFallback) {
        OutbidManager.interstitialFallback = interstitialFallback;
    }

    /**
     * Replaces the banner fallback order walked by loadBannerFallback.
     */
    public static void setBannerFB(FallBackNetworks bannerFallback) {
        OutbidManager.bannerFallback = bannerFallback;
    }

    /**
     * Connected or still connecting both count; no active network means unavailable.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * rewardedLoadedNotified is shared by both rewarded networks. It allows one onRewardedAdLoaded
     * until the next close, even when both networks fill.
     */
    private void loadAdmobRewarded() {
        logDebug("loading admob rewarded...");
        // Each call replaces the rewarded listener, so only the latest listener receives events.
        this.admobRewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        this.admobRewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                logDebug("onRewardedVideoAdLoaded");
                if (!rewardedLoadedNotified) {
                    notifyRewardedLoaded();
                    rewardedLoadedNotified = true;
                }
                admobRewardedLoaded = true;
                admobRewardedFailed = false;
            }

            @Override
            public void onRewardedVideoAdOpened() {
                logDebug("onRewardedVideoAdOpened");
                notifyRewardedOpened();
            }

            @Override
            public void onRewardedVideoStarted() {
                logDebug("onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                logDebug("onRewardedVideoAdClosed");
                notifyRewardedClosed();
                admobRewardedLoaded = false;
                // If AdColony still holds a fill, the app is told at once that another rewarded ad
                // is ready; otherwise the flag is cleared so the next fill can notify.
                if (adColonyRewardedReady) {
                    notifyRewardedLoaded();
                    rewardedLoadedNotified = true;
                } else {
                    rewardedLoadedNotified = false;
                }
                // Starts the AdMob reload and tops up AdColony if it is configured and empty.
                loadAdmobRewarded();
                loadNextRewarded(ADMOB_REWARDED_NAME);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                logDebug("onRewarded " + rewardItem);
                notifyRewardedCompleted();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                logDebug("onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                logDebug("onRewardedVideoAdFailedToLoad " + errorCode);
                admobRewardedLoaded = false;
                admobRewardedFailed = true;
                // Failure is reported only when the other configured network has also failed, so a
                // single no fill stays silent while the other may still fill.
                if (isRewardedFailedToLoad(OutbidManager.ADMOB_REWARDED_NAME)) {
                    notifyRewardedFailed(errorCode);
                }
            }
        });
        this.admobRewardedAd.loadAd(appSettings.getAdmobRewarded(), new AdRequest.Builder().build());
        // Cleared after the request so a failure from an earlier request does not count against
        // this one.
        admobRewardedFailed = false;
    }

    /**
     * After one network closes, loads the other one if it is configured and has no fill, so both
     * stay primed.
     */
    private void loadNextRewarded(String currentAd) {
        if (currentAd.equals(ADMOB_REWARDED_NAME)) {
            if (availableSdks.contains(ADCOLONY_NAME) && appSettings.isAdColonyVidAdUnitExist() && !adColonyRewardedReady) {
                loadAdColonyRewarded();
            }
        } else if (currentAd.equals(ADCOLONY_REWARDED_NAME)) {
            if (availableSdks.contains(ADMOB_REWARDED_NAME) && appSettings.getAdmobRewarded() != null && !appSettings.getAdmobRewarded().isEmpty()) {
                if (!admobRewardedLoaded) {
                    loadAdmobRewarded();
                }
            }
        }

    }

    /**
     * Guarded by the loaded flag, so showing an unfilled ad only logs a warning.
     */
    private void showAdmobRewarded() {
        if (admobRewardedLoaded) {
            admobRewardedAd.show();
        } else {
            Log.w(TAG, "Trying to show AD rewarded ad but ad is null or not loaded");
        }
    }

    /**
     * Answers whether the other rewarded network has failed too; when that network is not
     * configured the answer is true, so a single-network setup reports every failure. Example:
     * AdMob fails, AdColony not set up, so the app is told.
     */
    private boolean isRewardedFailedToLoad(String adName) {
        boolean result = true;
        if (adName.equals(ADMOB_REWARDED_NAME)) {
            if (availableSdks.contains(ADCOLONY_REWARDED_NAME) && appSettings.isAdColonyVidAdUnitExist()) {
                logDebug("isAdColonyRewardedFailedToLoad: " + adColonyRewardedFailed);
                result = adColonyRewardedFailed;
            }
        } else if (adName.equals(ADCOLONY_REWARDED_NAME)) {
            if (availableSdks.contains(ADMOB_REWARDED_NAME)) {
                result = admobRewardedFailed;
            }
        } else {
            logDebug("Warnning: isRewardedFailedToLoad received invalid param");
        }
        return result;
    }

    /**
     * Requests a rewarded ad on the AdColony zone id list; on fill it stores the ad and registers
     * the reward listener, and on close it notifies, hands over to a loaded AdMob ad if any, and
     * reloads both.
     */
    private void loadAdColonyRewarded() {

        logDebug("loading adcolony rewarded...");
        AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyAd) {
                logDebug("adcolony onRequestFilled");
                if (!rewardedLoadedNotified) {
                    notifyRewardedLoaded();
                    rewardedLoadedNotified = true;
                }
                adColonyRewardedFailed = false;
                // The reward listener is set globally on the AdColony SDK, so each fill installs
                // it again.
                AdColony.setRewardListener(new AdColonyRewardListener() {
                    @Override
                    public void onReward(AdColonyReward reward) {
                        logDebug("adcolony onReward " + reward.getRewardAmount());
                        notifyRewardedCompleted();
                    }
                });
                adColonyRewarded = adColonyAd;
                adColonyRewardedReady = true;
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                logDebug("adcolony onRequestNotFilled");
                adColonyRewardedReady = false;
                adColonyRewardedFailed = true;
                if (isRewardedFailedToLoad(ADCOLONY_REWARDED_NAME)) {
                    notifyRewardedFailed(AdErrorCodes.ERROR_CODE_NO_FILL);
                }
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                super.onClosed(ad);
                logDebug("adcolony onClosed");
                notifyRewardedClosed();
                adColonyRewardedReady = false;
                if (admobRewardedLoaded) {
                    notifyRewardedLoaded();
                    rewardedLoadedNotified = true;
                } else {
                    rewardedLoadedNotified = false;
                }
                loadAdColonyRewarded();
                loadNextRewarded(ADCOLONY_REWARDED_NAME);
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                super.onOpened(ad);
                logDebug("adcolony onOpened");
                notifyRewardedOpened();
            }
        };
        AdColony.requestInterstitial(appSettings.getAdColonyZoneIds(), listener);
        // Cleared after requesting, mirroring loadAdmobRewarded.
        adColonyRewardedFailed = false;
    }

    /**
     * Guarded only by null; showRewardedVideo also checks adColonyRewardedReady before calling
     * this.
     */
    private void showAdColonyRewarded() {
        if (adColonyRewarded != null) {
            adColonyRewarded.show();
        } else {
            Log.w(TAG, "Trying to show AC ad but ad is null");
        }

    }

    /**
     * One-shot entry point; after the first call, closes and failures drive reloads on their own.
     */
    public void cacheRewardedVideo() {
        if (!rewardedRequested) {
            rewardedRequested = true;
            scheduleRewardedLoad();
        } else {
            Log.i(TAG, "loadRewarded already called - only have to call this once");
        }
    }

    /**
     * Tries the preferred network first and the other one second. A null or unrecognized
     * preference shows nothing, even when an ad is loaded.
     */
    public void showRewardedVideo() {
        if (initialized) {
            if (!rewardedRequested) {
                Log.w(TAG, "call cacheRewardedVideo before showRewardedVideo");
            } else {
                if (appSettings.getPreferedRew() != null && appSettings.getPreferedRew().equals(ADCOLONY_NAME)) {
                    if (adColonyRewarded != null && adColonyRewardedReady) {
                        showAdColonyRewarded();
                    } else {
                        if (admobRewardedLoaded) {
                            showAdmobRewarded();
                        } else {
                            Log.i(TAG, "no fill for rewarded ads");
                        }
                    }
                } else if (appSettings.getPreferedRew() != null && appSettings.getPreferedRew().equals(ADMOB_NAME)) {
                    if (admobRewardedLoaded) {
                        showAdmobRewarded();
                    } else {
                        if (adColonyRewarded != null && adColonyRewardedReady) {
                            showAdColonyRewarded();
                        } else {
                            Log.i(TAG, "no fill for rewarded ads");
                        }
                    }
                } else {
                    Log.i(TAG, "no fill for rewarded ads");
                }
            }
        } else {
            Log.w(TAG, "Service is not init yet, please try later");
        }
    }

    /**
     * Requests every configured rewarded network at once; with neither configured only a warning
     * is logged.
     */
    private void loadRewardedAds() {
        boolean ok = false;
        if (availableSdks.contains(ADCOLONY_NAME) && appSettings.isAdColonyVidAdUnitExist()) {
            loadAdColonyRewarded();
            ok = true;
        }
        if (availableSdks.contains(ADMOB_REWARDED_NAME) && appSettings.getAdmobRewarded() != null && !appSettings.getAdmobRewarded().isEmpty()) {
            loadAdmobRewarded();
            ok = true;
        }
        if (!ok) {
            Log.w(TAG, "Can request rewarded video - either ad units are not defined or app dont support this ad unit");
        }
    }

    /**
     * Same polling pattern as scheduleInterstitialLoad but with its own counter, so interstitial
     * and rewarded waits do not use up each other's budget.
     */
    private void scheduleRewardedLoad() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rewardedRetryCount < maxLoadRetries) {
                    if (initialized) {
                        logDebug("Service is init requesting rewarded ad");
                        loadRewardedAds();
                        rewardedRetryCount = 0;
                    } else {
                        logDebug("Service not init yes retry : " + rewardedRetryCount);
                        rewardedRetryCount++;
                        scheduleRewardedLoad();
                    }
                } else {
                    Log.w(TAG, "outbid init Max retry reached! aborting...");
                }
            }
        }, retryDelay);
    }

    /**
     * Must be set for Java apps to receive rewarded events; Unity apps use the bridge object names
     * instead.
     */
    public void setRewardedListener(OBRewardedListener rewardedListener) {
        this.rewardedListener = rewardedListener;
    }

    /**
     * Every notify method follows this pattern: Unity apps always get a UnitySendMessage, Java
     * apps get a listener call only when a listener is set, and otherwise the event is dropped.
     */
    private void notifyInterstitialClosed() {
        if (interstitialListener != null && !isUnityApp) {
            interstitialListener.onInterstitialClosed();
        } else if (isUnityApp) {
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.interstitialListenerObject, "onInterstitialClosed", "onInterstitialClosed");
        }
    }

    private void notifyInterstitialOpened() {
        if (interstitialListener != null && !isUnityApp) {
            interstitialListener.onInterstitialOpen();
        } else if (isUnityApp) {
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.interstitialListenerObject, "onInterstitialOpen", "onInterstitialOpen");
        }
    }

    /**
     * Called from the ADX callbacks and the CG interstitial; fallback fills alone do not call it.
     */
    private void notifyInterstitialLoaded() {
        logDebug( "inside sendOnInterstitialLoaded is unity app : " + isUnityApp);
        if (interstitialListener != null && !isUnityApp) {
            interstitialListener.onInterstitialLoaded();
        } else if (isUnityApp) {
            logDebug( "sending message to unity object - " + OutbidUnityBridge.interstitialListenerObject);
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.interstitialListenerObject, "onInterstitialLoaded", "onInterstitialLoaded");
        }
    }

    private void notifyInterstitialClicked() {
        if (interstitialListener != null && !isUnityApp) {
            interstitialListener.onInterstitialClicked();
        } else if (isUnityApp) {
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.interstitialListenerObject, "onInterstitialClicked", "onInterstitialClicked");
        }
    }

    /**
     * The failure reason is sent to Unity as its decimal string, for example 3 becomes "3".
     */
    private void notifyInterstitialFailed(int failureReason) {
        if (interstitialListener != null && !isUnityApp) {
            interstitialListener.onInterstitialFailedToLoad(failureReason);
        } else if (isUnityApp) {
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.interstitialListenerObject, "onInterstitialFailedToLoad", String.valueOf(failureReason));
        }
    }

    private void notifyBannerLoaded() {
        if (bannerListener != null && !isUnityApp) {
            bannerListener.onBannerLoaded();
        } else if (isUnityApp) {
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.bannerListenerObject, "onBannerLoaded", "onBannerLoaded");
        }
    }

    /**
     * Unity receives the code as a string, the same way as for interstitial failures.
     */
    private void notifyBannerFailed(int failureReason) {
        if (bannerListener != null && !isUnityApp) {
            bannerListener.onBannerFailedToLoad(failureReason);
        } else if (isUnityApp) {
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.bannerListenerObject, "onBannerFailedToLoad", String.valueOf(failureReason));
        }
    }

    private void notifyBannerClicked() {
        if (bannerListener != null && !isUnityApp) {
            bannerListener.onBannerClicked();
        } else if (isUnityApp) {
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.bannerListenerObject, "onBannerClicked", "onBannerClicked");
        }
    }

    private void notifyRewardedOpened() {
        if (rewardedListener != null && !isUnityApp) {
            rewardedListener.onRewardedAdOpened();
        } else if (isUnityApp) {
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.rewardedListenerObject, "onRewardedAdOpened", "onRewardedAdOpened");
        }
    }

    private void notifyRewardedClosed() {
        if (rewardedListener != null && !isUnityApp) {
            rewardedListener.onRewardedAdClosed();
        } else if (isUnityApp) {
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.rewardedListenerObject, "onRewardedAdClosed", "onRewardedAdClosed");
        }
    }

    /**
     * Called from both the AdMob onRewarded callback and the AdColony reward listener.
     */
    private void notifyRewardedCompleted() {
        if (rewardedListener != null && !isUnityApp) {
            rewardedListener.onRewardedCompleted();
        } else if (isUnityApp) {
            logDebug("sending on onRewardedCompleted to " + OutbidUnityBridge.rewardedListenerObject + " object");
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.rewardedListenerObject, "onRewardedCompleted", "onRewardedCompleted");
        }
    }

    /**
     * Paired with rewardedLoadedNotified in the rewarded loaders so that one fill cycle produces
     * one event.
     */
    private void notifyRewardedLoaded() {
        if (rewardedListener != null && !isUnityApp) {
            rewardedListener.onRewardedAdLoaded();
        } else if (isUnityApp) {
            logDebug("sending on sendOnRewardedAdLoaded to " + OutbidUnityBridge.rewardedListenerObject + " object");
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.rewardedListenerObject, "onRewardedAdLoaded", "onRewardedAdLoaded");
        }
    }

    private void notifyRewardedFailed(int failureReason) {
        if (rewardedListener != null && !isUnityApp) {
            rewardedListener.onRewardedAdFailedToLoad(failureReason);
        } else if (isUnityApp) {
            UnityPlayer.UnitySendMessage(OutbidUnityBridge.rewardedListenerObject, "onRewardedAdFailedToLoad", String.valueOf(failureReason));
        }
    }

    /**
     * Static so the static bid setters can log too.
     */
    private static void logDebug(final String msg){
        if(debugEnabled){
            Log.d(TAG,msg);
        }
    }

    /**
     * AdColony interstitial on its own zone id; it only counts as ready on a fill, and a close
     * reloads all fallbacks.
     */
    private void loadAdColonyInterstitial() {
        AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyAd) {
                adColonyIntLoaded = true;
                adColonyLoaded = true;
                logDebug("onRequestFilled adcolony interstitial");
                adColonyInterstitial = adColonyAd;
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                logDebug("onRequestNotFilled adcolony interstitial");
                adColonyIntLoaded = false;
                adColonyLoaded = false;
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                super.onClosed(ad);
                notifyInterstitialClosed();
                logDebug("onClosed adcolony interstitial");
                adColonyIntLoaded = false;
                adColonyLoaded = false;
                reloadInterstitials();

            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                super.onOpened(ad);
                logDebug("onOpened adcolony interstitial");
                notifyInterstitialOpened();
            }

        };
        AdColony.requestInterstitial(appSettings.getAdColonyIntZoneId(), listener);
    }

    /**
     * Builds the request for a banner view hosted by the caller. Outside CG it carries the bid and
     * the ADX source; in CG it carries the AdMob source and the CG value, with the bid only in the
     * tracking key.
     */
    public PublisherAdRequest getAdRequest(){
        String bid = defaultBid;
        if (bannerBid != null && bannerBid.getBid_value() != null) {
            bid = bannerBid.getBid_value();
        }
        PublisherAdRequest adRequest = null;
        if(!inCG) {
            adRequest = new PublisherAdRequest.Builder()
                    .addCustomTargeting(DFPParams.DFP_BID_KEY, bid)
                    .addCustomTargeting(DFPParams.DFP_AD_SOURCE_KEY, DFPParams.ADX_SOURCE)
                    .addCustomTargeting(DFPParams.DFP_ADMOB_BID_TRACKING_CODE, bid)
                    .addCustomTargeting(DFPParams.DFP_CG_KEY, DFPParams.DFP_CG_VALUE_NOCG)
                    .build();
        }else{
            adRequest = new PublisherAdRequest.Builder()
                    .addCustomTargeting(DFPParams.DFP_AD_SOURCE_KEY, DFPParams.ADMOB_SOURCE)
                    .addCustomTargeting(DFPParams.DFP_ADMOB_BID_TRACKING_CODE, bid)
                    .addCustomTargeting(DFPParams.DFP_CG_KEY, DFPParams.DFP_CG_VALUE_INCG)
                    .build();
        }
        return adRequest;
    }

    /**
     * Returns a new PublisherAdView with size and unit set but no request or listener, so the
     * caller must load and place it.
     */
    public PublisherAdView getBanner(Context context, int bannerType) {
        PublisherAdView adxBanner = new PublisherAdView(context);
        AdSize adSize = getAdSize(bannerType);
        String adUnitId = getBannerAdUnit(bannerType);
        if (adUnitId == null) {
            Log.w(TAG, "ad unit is not defined for this banner type, aborting ad request");
            adUnitId = "";
        }
        adxBanner.setAdSizes(adSize);
        adxBanner.setAdUnitId(adUnitId);
        return adxBanner;

    }

    /**
     * Request tagged with the W2 source and no-CG value; in CG this returns null, so callers must
     * check before loading.
     */
    public PublisherAdRequest getFBBannerAdRequest() {
        // adx request for facebook network
        String bid = defaultBid;
        if (bannerBid != null && bannerBid.getBid_value() != null) {
            bid = bannerBid.getBid_value();
        }
        PublisherAdRequest adRequest = null;
        if (!inCG) {
            adRequest = new PublisherAdRequest.Builder()
                    .addCustomTargeting(DFPParams.DFP_AD_SOURCE_KEY, DFPParams.ADX_W2_SOURCE)
                    .addCustomTargeting(DFPParams.DFP_ADMOB_BID_TRACKING_CODE, bid)
                    .addCustomTargeting(DFPParams.DFP_CG_KEY, DFPParams.DFP_CG_VALUE_NOCG)
                    .build();
        }
        return adRequest;
    }

    /**
     * Public access to getBannerAdUnit, with the same "" result before settings load.
     */
    public String getAdUnitByBannerType(int bannerType) {
        return getBannerAdUnit(bannerType);
    }

    @Override
    public void onFailedToReceiveInterstitialBid() {
        adxInterstitialLoaded = false;
    }

    /**
     * Loads the W2 interstitial on the same portrait unit as the ADX one but without any bid
     * targeting. Its ready flag turns true on fill or failure so it never stalls the network wait.
     */
    private void loadAdxW2Interstitial(Context context) {
        adxW2Interstitial = new PublisherInterstitialAd(context);
        boolean requested = true;
        if (isTablet) {
            if (appSettings.getDfp_tab_por() != null && !appSettings.getDfp_tab_por().isEmpty()) {
                adxW2Interstitial.setAdUnitId(appSettings.getDfp_tab_por());
            } else {
                requested = false;
            }
        } else {
            if (appSettings.getDfp_phone_por() != null && !appSettings.getDfp_phone_por().isEmpty()) {
                adxW2Interstitial.setAdUnitId(appSettings.getDfp_phone_por());
            } else {
                requested = false;
            }
        }
        if (requested) {
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                    .addCustomTargeting(DFPParams.DFP_AD_SOURCE_KEY, DFPParams.ADX_W2_SOURCE)
                    .addCustomTargeting(DFPParams.DFP_CG_KEY, DFPParams.DFP_CG_VALUE_NOCG)
                    .build();
            adxW2Interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    notifyInterstitialClosed();
                    logDebug( "onAdClosed adxW2Interstitial");
                    reloadInterstitials();
                    adxW2Loaded = false;
                    adxW2IntReady = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    adxW2Loaded  = false ;
                    adxW2IntReady = true;
                    logDebug( "onAdFailedToLoad adxW2Interstitial " + errorDescription(errorCode));
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    logDebug( "onAdLeftApplication adxW2Interstitial");
                    notifyInterstitialClicked();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    notifyInterstitialOpened();
                    logDebug( "onAdOpened adxW2Interstitial");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adxW2Loaded  = true ;
                    adxW2IntReady = true;
                    noNetworkRetryCount = 0;
                    noFillRetryCount = 0;
                }
            });
            adxW2Interstitial.loadAd(adRequest);
        }
    }
}
