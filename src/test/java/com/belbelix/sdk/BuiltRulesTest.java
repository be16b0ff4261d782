/*
 * Checks SDK classes directly under Robolectric: a weak-reference ad cache, a VPAID timeout
 * handler, a repeating scheduler, a file helper and a web view's tap detection; delayed messages
 * run only when a test idles the main looper.
 */
package com.belbelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.belbelix.sdk.base.Ad;
import com.belbelix.sdk.base.cache.WeakRefAdCache;
import com.belbelix.sdk.vast.player.TinyScheduler;
import com.belbelix.sdk.vast.player.ui.VastWebView;
import com.belbelix.sdk.vpaid.player.ExpectedVpaidResponse;
import com.belbelix.sdk.vpaid.player.TimeoutHandler;
import com.bravotra.sdk.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The rules of the built SDK files that no screen reaches yet. */
@RunWith(RobolectricTestRunner.class)
public class BuiltRulesTest {

    @Test
    public void weakCacheForgetsACollectedAd() {
        // The cache wraps this map, so the test can plant an entry whose referent is already gone.
        Map<String, WeakReference<Ad>> map = new HashMap<>();
        WeakRefAdCache<Ad> cache = new WeakRefAdCache<>(map);
        Ad kept = new Ad() { };
        cache.put("kept", kept);
        map.put("collected", new WeakReference<>(null));

        assertSame(kept, cache.get("kept"));
        assertNull(cache.get("collected"));
        // put returns null rather than an earlier value when that entry's referent is gone, and
        // the new value then replaces it.
        assertNull(cache.put("collected", kept));
        assertSame(kept, cache.get("collected"));
    }

    @Test
    public void timeoutHandlerDispatchesOnlyValidCodes() {
        TimeoutHandler handler = new TimeoutHandler(Looper.getMainLooper());
        List<Integer> timedOut = new ArrayList<>();
        // Sent before any listener is set; the final assertion shows it is never reported.
        handler.sendEmptyMessage(ExpectedVpaidResponse.READY);
        ShadowLooper.idleMainLooper();
        handler.setListener(timedOut::add);

        handler.sendEmptyMessage(ExpectedVpaidResponse.LOADED);
        // 42 is no expected response code, so it reaches no listener.
        handler.sendEmptyMessage(42);
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(ExpectedVpaidResponse.LOADED), timedOut);
    }

    @Test
    public void tinySchedulerTicksUntilStopped() {
        TinyScheduler scheduler = new TinyScheduler(new Handler(Looper.getMainLooper()), 100);
        int[] ticks = {0};
        scheduler.setListener(() -> ticks[0]++);
        // A second start adds no second chain of ticks.
        scheduler.start();
        scheduler.start();
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        // Ticks fall at 100, 200 and 300 ms, so 350 ms gives three and the first tick waits one
        // full period.
        assertEquals(3, ticks[0]);

        scheduler.stop();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);

        scheduler.start();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // A restart again waits a full period: 100 ms more gives exactly one tick.
        assertEquals(4, ticks[0]);
    }

    @Test
    public void utilsWritesAndReadsAFile() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(Utils.read(context, "missing"));

        Utils.write(context, "data", "one\ntwo");
        Utils.write(context, "data", "three");
        // The second write replaces the first, and read ends each line with the line separator.
        assertEquals("three" + System.lineSeparator(), Utils.read(context, "data"));

        Utils.write(context, "data", "");
        // An empty write reads back as null, like a missing file.
        assertNull(Utils.read(context, "data"));
    }

    /** The WebView's touch listener as a finger or two drive it. */
    private static void touch(View view, int... actions) {
        for (int action : actions) {
            // Moves land 100 px from the down point at the origin; every other action stays at the
            // origin.
            float at = action == MotionEvent.ACTION_MOVE ? 100 : 0;
            shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(0, 0, action, at, at, 0));
        }
    }

    @Test
    public void vastWebViewClicksOnATapOnly() {
        VastWebView view = new VastWebView(RuntimeEnvironment.getApplication());
        int[] clicks = {0};
        view.setOnVastClickListener(v -> clicks[0]++);
        touch(view, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(1, clicks[0]);

        // Pointer index 1 in the action bits marks a second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second,
                MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP);
        // A second finger during the gesture keeps it from counting as a tap.
        assertEquals(1, clicks[0]);
        touch(view, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        // A move of 100 px between down and up is no tap either.
        assertEquals(1, clicks[0]);

        touch(view, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // A cancel blocks no later gesture: the fresh down and up click.
        assertEquals(2, clicks[0]);
    }
}
