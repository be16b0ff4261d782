package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the cocos2d-x engine's activity, which hosts the game's C++ side and can't run
 * here. It shows a plain placeholder game view and logs each call that the app makes into the
 * game, under the tag "cocos2dx", so that a run shows it arrived.
 */
public class Cocos2dxActivity extends Activity {

    public static final String TAG = "cocos2dx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows text where the real engine builds its GL game surface.
        TextView gameView = new TextView(this);
        gameView.setText("Game view (cocos2d-x engine stand-in)");
        gameView.setTextColor(Color.WHITE);
        gameView.setBackgroundColor(Color.rgb(0, 90, 40));
        gameView.setGravity(Gravity.CENTER);
        setContentView(gameView);
    }

    /**
     * Where the real engine hands a call to the game's native side; here it is logged.
     */
    protected static void sendToGame(String call, String... args) {
        Log.i(TAG, "game received " + call + "(" + String.join(", ", args) + ")");
    }
}
