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
		// The static calls below reach the activity only through this field, so onCreate must have
		// run first.
		AppManager.getInstance().appActivity = this;
	}

	/**
	 * Called by the game to open the sponsor video screen; the game calls from its own thread.
	 */
	public static void showGilletteVideo() {
		final AppActivity activity = AppManager.getInstance().appActivity;
		// If this is already the UI thread, runOnUiThread runs the block at once instead of
		// posting it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(new Intent(activity, VastVideoActivity.class));
			}
		});
	}

	/**
	 * Called by the game, which is signed in to the social network, to open the friend invite
	 * screen over its friends list (a JSON array of friend objects).
	 */
	public static void showFacebookInvite(final String friends) {
		final AppActivity activity = AppManager.getInstance().appActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The friends JSON goes on unchanged as a string extra; FacebookInviteActivity
				// parses it.
				activity.startActivity(new Intent(activity, FacebookInviteActivity.class)
						.putExtra(FacebookInviteActivity.EXTRA_FRIENDS, friends));
			}
		});
	}

	/**
	 * Hands the ids of the friends chosen on the invite screen to the game, which sends the invite.
	 */
	public static void facebookInviteFriends(String... ids) {
		// With no friend selected, an empty array is passed on too.
		sendToGame("facebookInviteFriends", ids);
	}

	/**
	 * Tells the game that the sponsor video was watched to its end.
	 */
	public static void gilletteVideoWatched() {
		sendToGame("gilletteVideoWatched");
	}
}
