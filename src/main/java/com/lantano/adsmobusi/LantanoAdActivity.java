/*
 * Shows a full-screen interstitial ad from an AdInfo passed to start, which puts it and the
 * listener into static fields that the new activity reads in onCreate. onCreate builds a
 * FrameLayout holding an image view, a GIF view and a hidden close button on top.
 * setImageByOrientation then keeps only the view that matches the image type for the current
 * orientation. showCloseButton reveals the close button now or after a countdown and arms the
 * optional timeout. Back is ignored until the button is shown, pausing finishes the activity, and
 * onDestroy clears the statics and reports the close.
 */
package com.lantano.adsmobusi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class LantanoAdActivity extends Activity {
    private static final String TAG_IMAGE_INTERSTITIAL_ID = "TAG_IMAGE_INTERSTITIAL_ID";
    private static final String TAG_IMAGE_CLOSE_ID = "TAG_IMAGE_CLOSE_ID";
    /**
     * Shared by start and every instance: start overwrites it, onDestroy sets it to null, and
     * onCreate finishes at once when it is null.
     */
    static AdInfo adInfo = new AdInfo();
    private FrameLayout layoutMain;
    /**
     * Gates onBackPressed. It is false from onCreate until showCloseButton reveals the button with
     * no countdown.
     */
    boolean backButtonActive;
    ImageView imageClose;
    private ImageView imageMain;
    private GifView gifView;
    private final View.OnClickListener imageViewsOnClickListener = new ImageClickListener(this);
    /**
     * Receives onAdScreenShowed from each onStart and one onAdScreenClosed from onDestroy.
     */
    static LantanoAdActivityListener lantanoAdActivityListener;


    /**
     * The ad travels through static fields, not intent extras, so a second call replaces them for
     * an instance already on screen. FLAG_ACTIVITY_NO_HISTORY keeps the screen out of the back
     * stack once the user leaves it.
     */
    public static void start(Context context, AdInfo adInfo, LantanoAdActivityListener lantanoAdActivityListener) {
        LantanoAdActivity.adInfo = adInfo;
        LantanoAdActivity.lantanoAdActivityListener = lantanoAdActivityListener;
        Intent intent = new Intent(context, LantanoAdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    private void checkTimeout() {
        // A timeout of 5 posts with a 5000 ms delay, while 0 or a banner ad posts nothing. The
        // Handler binds to the calling thread, which is the main thread when called from onCreate.
        if (adInfo.getTimeout() != 0 && adInfo.getTypeAdvert() != LantanoAdType.BANNER) {
            (new Handler()).postDelayed(new TimeoutRunnable(this), adInfo.getTimeout() * 1000);
        }
    }

    private void createCloseButton() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int buttonSize = DisplayUtils.dpToPx(this, 50);
        int margin = DisplayUtils.dpToPx(this, 10);

        imageClose = new ImageView(this);
        imageClose.setTag(TAG_IMAGE_CLOSE_ID);
        imageClose.setVisibility(View.GONE);
        imageClose.setBackgroundColor(Color.TRANSPARENT);
        imageClose.setImageDrawable(Icon.CLOSE_BUTTON.getDrawable(this));
        imageClose.setOnClickListener(imageViewsOnClickListener);

        FrameLayout.LayoutParams layoutParamsClose = new FrameLayout.LayoutParams(
                buttonSize,
                buttonSize);

        // Position 0 gives the left margin, and any other value places the button against the
        // right edge. For example, width 1080 px, button 150 px and margin 30 px give leftMargin
        // 1080 - 150 - 30 = 900.
        layoutParamsClose.leftMargin = adInfo.getInterstitialClosePosition() == 0 ? margin : metrics.widthPixels - buttonSize - margin;
        layoutParamsClose.topMargin = margin;
        layoutParamsClose.rightMargin = margin;
        layoutParamsClose.bottomMargin = margin;
        // Added after both image views, so the FrameLayout draws it above them.
        layoutMain.addView(imageClose, layoutParamsClose);
    }

    private void createInterstitialImageMain() {
        imageMain = new ImageView(this);
        imageMain.setTag(TAG_IMAGE_INTERSTITIAL_ID);
        imageMain.setBackgroundColor(Color.TRANSPARENT);
        imageMain.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageMain.setOnClickListener(imageViewsOnClickListener);
        // Both views fill the layout; setImageByOrientation later removes whichever one is not
        // used.
        layoutMain.addView(imageMain, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        gifView = new GifView(this);
        gifView.setTag(TAG_IMAGE_INTERSTITIAL_ID);
        gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        gifView.setOnClickListener(imageViewsOnClickListener);
        layoutMain.addView(gifView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private FrameLayout createLayout() {
        layoutMain = new FrameLayout(this);
        layoutMain.setBackgroundColor(Color.TRANSPARENT);

        createInterstitialImageMain();
        createCloseButton();

        return layoutMain;
    }

    private void setImageByOrientation() {
        byte[] bytesImage;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The type comes from the portrait URL, or from the landscape URL when the portrait
            // one is empty. Example: portrait "" and landscape "ad.GIF" lowercase to contain
            // ".gif", so the GIF branch runs. The bytes come from portrait, falling back to
            // landscape when the portrait array is empty.
            if (adInfo.getImgUrlPortrait().length() > 0 ? !adInfo.getImgUrlPortrait().toLowerCase().contains(".gif") : !adInfo.getImgUrlLandscape().toLowerCase().contains(".gif")) {
                if (adInfo.getImgPortrait().length > 0) {
                    bytesImage = adInfo.getImgPortrait();
                } else {
                    bytesImage = adInfo.getImgLandscape();
                }

                // decodeByteArray returns null for bytes it cannot decode, which leaves the view
                // showing no image.
                imageMain.setImageBitmap(BitmapFactory.decodeByteArray(bytesImage, 0, bytesImage.length));

                // A rotation may pick the view that an earlier call removed: put it back under the
                // close button.
                if (imageMain.getParent() == null) layoutMain.addView(imageMain, 0);
                layoutMain.removeView(gifView);
            } else {
                if (adInfo.getImgPortrait().length > 0) {
                    bytesImage = adInfo.getImgPortrait();
                } else {
                    bytesImage = adInfo.getImgLandscape();
                }
                gifView.setSource(bytesImage);
                gifView.start();
                if (gifView.getParent() == null) layoutMain.addView(gifView, 0);
                layoutMain.removeView(imageMain);
            }
        } else {
            // Mirrors the portrait branch with the two URLs and the two byte arrays swapped.
            if (adInfo.getImgUrlLandscape().length() > 0 ? !adInfo.getImgUrlLandscape().toLowerCase().contains(".gif") : !adInfo.getImgUrlPortrait().toLowerCase().contains(".gif")) {
                if (adInfo.getImgLandscape().length > 0) {
                    bytesImage = adInfo.getImgLandscape();
                } else {
                    bytesImage = adInfo.getImgPortrait();
                }

                imageMain.setImageBitmap(BitmapFactory.decodeByteArray(bytesImage, 0, bytesImage.length));

                if (imageMain.getParent() == null) layoutMain.addView(imageMain, 0);
                layoutMain.removeView(gifView);
            } else {
                if (adInfo.getImgLandscape().length > 0) {
                    bytesImage = adInfo.getImgLandscape();
                } else {
                    bytesImage = adInfo.getImgPortrait();
                }

                gifView.setSource(bytesImage);
                gifView.start();
                if (gifView.getParent() == null) layoutMain.addView(gifView, 0);
                layoutMain.removeView(imageMain);
            }
        }
    }

    private void showCloseButton() {
        // The timeout is armed before the close delay, so both count from when the ad appears.
        checkTimeout();
        int close = adInfo.getClose();
        if (close != 0) {
            // The button stays hidden and back stays blocked here; revealing them is left to the
            // timer.
            new CloseCountdownTimer(this, close).start();
        } else {
            backButtonActive = true;
            imageClose.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        if (backButtonActive) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs the choice so that after a rotation the image and the view for the new
        // orientation are shown.
        setImageByOrientation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        backButtonActive = false;

        if (adInfo != null) {
            FrameLayout.LayoutParams adViewParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            setContentView(createLayout(), adViewParams);

            setImageByOrientation();
            showCloseButton();

            // Runs once per created screen, after the layout is set, with the ad's pixel URL.
            new PixelTracker(adInfo.getPixelUrl()).execute();
        } else {
            // Reached when an instance starts after an earlier onDestroy cleared adInfo and no new
            // start has set it.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is dropped before it is notified, so a second destroy sends no duplicate
        // callback, and an ad that the callback starts keeps the ad info and listener it set.
        super.onDestroy();
        adInfo = null;
        if (lantanoAdActivityListener != null) {
            LantanoAdActivityListener listener = lantanoAdActivityListener;
            lantanoAdActivityListener = null;
            listener.onAdScreenClosed();
        }
        // gifView is null when onCreate took the finish path without building the layout.
        if (gifView != null) {
            gifView.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, such as the home button or another activity on top, ends the ad rather than
        // leaving it in the background.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (lantanoAdActivityListener != null) {
            // Fires on every onStart while a listener is set, before onDestroy clears it.
            lantanoAdActivityListener.onAdScreenShowed();
        }
    }
}
