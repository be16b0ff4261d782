package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's start: the cocos2d-x activity that hosts the game, and the Java side of its calls.
 */
public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().appActivity = this;
	}

	/**
	 * Called by the game to open the sponsor video screen; the game calls from its own thread.
	 */
	public static void showGilletteVideo() {
		final AppActivity activity = AppManager.getInstance().appActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(new Intent(activity, VastVideoActivity.class));
			}
		});
	}

	/**
	 * Tells the game that the sponsor video was watched to its end.
	 */
	public static void gilletteVideoWatched() {
		sendToGame("gilletteVideoWatched");
	}
}
