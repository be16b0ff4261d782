package org.cocos2dx.cpp;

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
	 * Tells the game that the sponsor video was watched to its end.
	 */
	public static void gilletteVideoWatched() {
		sendToGame("gilletteVideoWatched");
	}
}
