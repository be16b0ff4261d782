/*
 * Full-screen activity that renders MRAID HTML passed in its intent and turns the view's callbacks
 * into broadcasts through MRAIDBroadcastReceiver. onCreate builds the MRAIDView, or sends hide and
 * finishes when no HTML is given. Expand becomes show, close becomes hide, unload becomes error,
 * and opening a URL becomes click plus a WebViewPopup. Pause, resume and destroy are forwarded to
 * the view, and destroy also closes the shared popup.
 */
package com.belbelix.sdk.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class MraidActivity extends Activity implements MRAIDNativeFeatureListener, MRAIDViewListener {

    private MRAIDView mraidView;

    /**
     * The "html" key must match the one read in onCreate; FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start this activity.
     */
    public static Intent buildIntent(Context ctx, String html) {
        return new Intent(ctx, MraidActivity.class)
                .putExtra("html", html)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Telephone, calendar, video, SMS and picture requests are accepted and ignored.
     */
    @Override
    public void mraidNativeFeatureCallTel(String url) {}

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {}

    /**
     * Click is reported at once, before the popup loads anything; the activity finishes only when
     * the popup is dismissed, which WebViewPopup.close does.
     */
    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        WebViewPopup.show(this, url, null, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
        MRAIDBroadcastReceiver.sendClickAction(this);
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {}

    @Override
    public void mraidNativeFeatureSendSms(String url) {}

    @Override
    public void mraidNativeFeatureStorePicture(String url) {}

    @Override
    public void mraidViewClose(MRAIDView mraidView) {
        // Callbacks from any MRAIDView other than the one this activity created are ignored.
        if (mraidView == this.mraidView) {
            MRAIDBroadcastReceiver.sendHideAction(this);
            finish();
        }
    }

    @Override
    public void mraidViewExpand(MRAIDView mraidView) {
        if (mraidView == this.mraidView) {
            MRAIDBroadcastReceiver.sendShowAction(this);
        }
    }

    @Override
    public void mraidViewLoaded(MRAIDView mraidView) {}

    /**
     * Unload is reported as an error rather than a hide, then the activity ends.
     */
    @Override
    public void mraidViewUnload(MRAIDView mraidView) {
        if (mraidView == this.mraidView) {
            MRAIDBroadcastReceiver.sendErrorAction(this);
            finish();
        }
    }

    /**
     * The default back handling finishes the activity, so hide is broadcast after the activity has
     * started closing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MRAIDBroadcastReceiver.sendHideAction(this);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String html = getIntent().getStringExtra("html");
        // Without HTML there is nothing to show; hide is sent so a listener waiting on this
        // activity still gets an end event.
        if (html == null) {
            MRAIDBroadcastReceiver.sendHideAction(this);
            finish();
            return;
        }
        mraidView = new MRAIDView(
                this,
                html,
                this,
                this,
                true
        );
        setContentView(mraidView);
    }

    /**
     * The popup is static, so it is closed here too; otherwise its WebView could outlive this
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mraidView != null) {
            mraidView.destroy();
        }
        WebViewPopup.close();
    }

    /**
     * Forwarding pause and resume lets the view track when the activity leaves and returns to the
     * foreground; mraidView is null if onCreate returned early.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mraidView != null) {
            mraidView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mraidView != null) {
            mraidView.onResume();
        }
    }
}
