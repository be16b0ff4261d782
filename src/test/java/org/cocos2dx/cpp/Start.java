/*
 * Runs the app under Robolectric and prints AppActivity's view tree. When the system property call
 * is "video" or "invite", it also makes that call and builds the screen that was started from the
 * intent. It then drives that screen with real sleeps and looper time until it finishes or the
 * rounds run out. Finally it prints that screen, whether it closed, and the cocos2dx log lines
 * that show which calls reached the game.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The program's start under Robolectric (see the README): launches AppActivity and prints what
 * its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        print(activity);
        String call = System.getProperty("call");
        if (call == null) {
            return;
        }
        // The game's call (-Dcall=...), then the screen it started, run until it closes or a while.
        if (call.equals("video")) {
            // The media player shadow decodes nothing: it plays every media file for 3 seconds.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
            AppActivity.showGilletteVideo();
        } else if (call.equals("invite")) {
            // The friends property holds the JSON friend list and defaults to an empty array when
            // unset.
            AppActivity.showFacebookInvite(System.getProperty("friends", "[]"));
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // At most 50 rounds, about 1 s of real time and 10 s of looper time, which covers the 3 s
        // media length set for video.
        for (int i = 0; i < 50 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        print(screen);
        System.out.println(screen.isFinishing() ? "(closed)" : "(open)");
        ShadowLog.getLogsForTag("cocos2dx").forEach(log -> System.out.println(log.msg));
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // INVISIBLE and GONE views are both skipped, along with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        // This also covers TextView subclasses such as Button and EditText, so their text is
        // printed too.
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces, so the output's indentation mirrors the view tree.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
