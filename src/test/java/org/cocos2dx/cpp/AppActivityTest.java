/*
 * Starts AppActivity under Robolectric, then checks that it registers with AppManager and that its
 * static video call reaches the game as a log line.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /** Whether the engine stand-in logged that the game received the call. */
    static boolean gameReceived(String call) {
        // The match must be exact, arguments included, because Cocos2dxActivity.sendToGame logs
        // "game received " followed by the call with its arguments joined by ", ".
        return ShadowLog.getLogsForTag("cocos2dx").stream()
                .anyMatch(log -> log.msg.equals("game received " + call));
    }

    @Test
    public void startsAndTellsTheGameTheVideoWasWatched() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, AppManager.getInstance().appActivity);

        AppActivity.gilletteVideoWatched();
        assertTrue(gameReceived("gilletteVideoWatched()"));
    }
}
