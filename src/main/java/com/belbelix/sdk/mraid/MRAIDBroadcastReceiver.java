/*
 * Relays MRAID interstitial events (show, hide, click, error) inside the app process through
 * LocalBroadcastManager. Code that displays the ad calls the static senders, which broadcast a
 * bare action intent. Each constructed instance registers itself at once and maps the four actions
 * onto its Listener in onReceive. The owner must call unregister when done, or the instance stays
 * registered and keeps calling its listener.
 */
package com.belbelix.sdk.mraid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

@SuppressLint("Registered")
public class MRAIDBroadcastReceiver extends BroadcastReceiver {

    /**
     * The intents carry no extras, so the action string alone identifies the event; the
     * constructor's filter and onReceive must use the same four constants.
     */
    private final static String ACTION_AVO_INTERSTITIAL_SHOW = "com.belbelix.action.interstitial.show";
    private final static String ACTION_AVO_INTERSTITIAL_HIDE = "com.belbelix.action.interstitial.hide";
    private final static String ACTION_AVO_INTERSTITIAL_CLICK = "com.belbelix.action.interstitial.click";
    private final static String ACTION_AVO_INTERSTITIAL_ERROR = "com.belbelix.action.interstitial.error";


    public interface Listener {
        void mraidInterstitialClick();

        void mraidInterstitialError();

        void mraidInterstitialHide();

        void mraidInterstitialShow();
    }

    /**
     * May be null, in which case onReceive drops every event instead of throwing.
     */
    private final Listener listener;
    private Context context;


    /**
     * Registration happens here rather than in a separate start call, so events arrive as soon as
     * the object exists and keep arriving until unregister.
     */
    public MRAIDBroadcastReceiver(Context ctx, Listener listener) {
        context = ctx;
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_AVO_INTERSTITIAL_SHOW);
        filter.addAction(ACTION_AVO_INTERSTITIAL_HIDE);
        filter.addAction(ACTION_AVO_INTERSTITIAL_CLICK);
        filter.addAction(ACTION_AVO_INTERSTITIAL_ERROR);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(this, filter);
    }

    static void sendShowAction(Context ctx) {
        sendAction(ctx, ACTION_AVO_INTERSTITIAL_SHOW);
    }

    /**
     * Every registered instance receives each broadcast, so two live receivers each notify their
     * own listener once per event.
     */
    private static void sendAction(Context ctx, String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager
                .getInstance(ctx.getApplicationContext())
                .sendBroadcast(intent);
    }

    static void sendHideAction(Context ctx) {
        sendAction(ctx, ACTION_AVO_INTERSTITIAL_HIDE);
    }

    static void sendClickAction(Context ctx) {
        sendAction(ctx, ACTION_AVO_INTERSTITIAL_CLICK);
    }

    static void sendErrorAction(Context ctx) {
        sendAction(ctx, ACTION_AVO_INTERSTITIAL_ERROR);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing listener ends handling before the action is read; actions other than the four
        // constants fall through the chain silently.
        if (listener == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_AVO_INTERSTITIAL_SHOW.equals(action)) {
            listener.mraidInterstitialShow();
        } else if (ACTION_AVO_INTERSTITIAL_HIDE.equals(action)) {
            listener.mraidInterstitialHide();
        } else if (ACTION_AVO_INTERSTITIAL_CLICK.equals(action)) {
            listener.mraidInterstitialClick();
        } else if (ACTION_AVO_INTERSTITIAL_ERROR.equals(action)) {
            listener.mraidInterstitialError();
        }
    }

    /**
     * Clearing the context makes a second call a no-op instead of unregistering twice.
     */
    public void unregister() {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            context = null;
        }
    }

}
