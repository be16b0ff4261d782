/*
 * Reads the stream settings from the launching Intent in onCreate, starts a full-screen VideoView
 * and arms a watchdog Runnable on the main-thread Handler. Completion and the watchdog both end
 * through endAd, whose ended flag lets only the first of them report; onDestroy removes the
 * watchdog so it cannot run after the screen is gone.
 */
package com.dalvibex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * The "cloud" ad screen: plays the ad's stream from host:port (rtsp) or, without RTSP, from the
 * ad's html5_url, with Android's media player. When the stream ends, or the playback watchdog sees
 * no progress for its timeout, the ad is reported finished and the listener is told.
 */
public class DalviBexActivity extends Activity
{
	private VideoView videoView = null;
	private DalviBexListener listener = null;
	private final Handler handler = new Handler();
	private long watchdogMs = 0;
	private int lastPosition = 0;
	private boolean ended = false;

	private final Runnable watchdog = new Runnable() {
		@Override
		public void run() {
			// With the default 20 seconds the position is checked every 20000 ms; an unchanged
			// position, including one still at 0 at the first check, ends the ad with the stall
			// code.
			int position = videoView.getCurrentPosition();
			if (position == lastPosition) {
				endAd(-2147418111);
			} else {
				lastPosition = position;
				handler.postDelayed(this, watchdogMs);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		listener = DalviBex.getInstance().getListener();
		String host = intent.getStringExtra("host");
		String port = intent.getStringExtra("port");
		boolean useRtsp = intent.getBooleanExtra("useRTSP", true);
		// Seconds to milliseconds; multiplying by 1000L keeps the product a long.
		watchdogMs = intent.getIntExtra("watchdogTimeout", 20) * 1000L;

		setRequestedOrientation(intent.getBooleanExtra("portraitMode", true)
			? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A window feature has to be requested before setContentView, which comes below.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		videoView = new VideoView(this);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				endAd(-2147418110);
			}
		});
		String url = useRtsp ? "rtsp://" + host + ":" + port : DalviBex.getInstance().getHtml5Url();
		videoView.setVideoURI(Uri.parse(url));
		setContentView(videoView);
		videoView.start();
		handler.postDelayed(watchdog, watchdogMs);
	}

	private void endAd(int resultCode) {
		if (ended) {
			return;
		}
		ended = true;
		// Stops a pending watchdog check, so it cannot run again once the ad has ended.
		handler.removeCallbacks(watchdog);
		DalviBex.getInstance().sendAdFinished(0.0F, 0.0F, 0);
		setResult(resultCode);
		if (listener != null) {
			listener.onAdClosed(resultCode);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(watchdog);
		videoView.stopPlayback();
		super.onDestroy();
	}
}
