/*
 * Tests the friend-invite screen as the game opens it: AppActivity.showFacebookInvite gets a JSON
 * friend list, and the intent it starts builds FacebookInviteActivity. A local server answers
 * every picture address with the same PNG, so CustomAdapter's downloads, tracked in its static
 * tasks and cache, finish for real, and settle runs the main looper until they do. Each test must
 * call open before close runs, because close uses the controller that open sets.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.izmo.onlinekafatopu.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FacebookInviteActivityTest {

    private HttpServer server;
    private ActivityController<FacebookInviteActivity> controller;
    private GridView grid;

    @Before
    public void startServer() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/tick.png"));
        // Port 0 lets the system pick a free port, which picture() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
    }

    @After
    public void close() {
        controller.get().finish();
        controller.pause().stop().destroy();
        server.stop(0);
    }

    private String picture(int i) {
        // Each index gets its own address, so the cache holds one entry per friend's picture.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pic" + i + ".png";
    }

    /** Friend i as the social network gives it, without a picture where noPicture is i. */
    private JSONObject friend(int i, String name, int noPicture) throws Exception {
        JSONObject friend = new JSONObject().put("id", "" + i).put("name", name);
        // The friend whose number equals noPicture gets no picture object; passing 0 gives every
        // friend a picture in the first test, whose ids start at 1.
        if (i != noPicture) {
            friend.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture(i))));
        }
        return friend;
    }

    /** Opens the screen as the game does and lets the pictures land. */
    private void open(JSONArray friends) throws Exception {
        // showFacebookInvite starts the screen from this built AppActivity, and its shadow hands
        // back that intent for the controller.
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.showFacebookInvite(friends.toString());
        controller = Robolectric.buildActivity(FacebookInviteActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        grid = controller.get().findViewById(R.id.gridViewFriends);
        settle();
    }

    /** Runs the main looper until no picture download is pending. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // tasks is also checked for null; the loop gives up quietly after 250 rounds of 20 ms,
        // about 5 s, even if downloads are still pending.
        for (int i = 0; i < 250 && CustomAdapter.tasks != null && !CustomAdapter.tasks.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads only the rows the grid has laid out as children, in display order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.textViewName)).getText().toString());
        }
        return names;
    }

    private View row(int i, int id) {
        return grid.getChildAt(i).findViewById(id);
    }

    @Test
    public void searchesSelectsAndInvitesThroughTheGame() throws Exception {
        open(new JSONArray().put(friend(1, "Ann Lee", 0)).put(friend(2, "Bob Stone", 0)).put(friend(3, "Cem Kaya", 0)));
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Cem Kaya"), names());
        assertNotNull(((ImageView) row(1, R.id.imageViewProfile)).getDrawable());

        EditText search = controller.get().findViewById(R.id.editTextSearch);
        // The upper-case "KAYA" is expected to match "Cem Kaya", so the filter ignores case.
        search.setText("KAYA");
        settle();
        assertEquals(Arrays.asList("Cem Kaya"), names());
        // Selects Cem, id 3, the only row while the filter is on.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        search.setText("");
        settle();
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Cem Kaya"), names());
        // After the search is cleared, row 0 is Ann, id 1; the ticks then show that Cem's
        // selection survived the filter.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        assertEquals(View.VISIBLE, row(0, R.id.imageViewTick).getVisibility());
        assertEquals(View.GONE, row(1, R.id.imageViewTick).getVisibility());
        assertEquals(View.VISIBLE, row(2, R.id.imageViewTick).getVisibility());

        controller.get().findViewById(R.id.buttonInvite).performClick();
        // The ids come in the order they were picked: 3 for Cem, then 1 for Ann.
        assertTrue(AppActivityTest.gameReceived("facebookInviteFriends(3, 1)"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void showsRowsBesideAFriendWithoutPictureAndCachesFiftyPictures() throws Exception {
        JSONArray friends = new JSONArray();
        // 52 friends, with friend 1 lacking a picture, give 51 picture addresses, one more than
        // the cache is expected to hold.
        for (int i = 0; i < 52; i++) {
            friends.put(friend(i, "Friend " + i, 1));
        }
        open(friends);
        assertEquals("Friend 0", names().get(0));
        assertEquals("Friend 2", names().get(2));
        assertNotNull(((ImageView) row(2, R.id.imageViewProfile)).getDrawable());

        // 51 pictures shown one after another: the first is dropped, and fetched again when shown.
        for (int i = 0; i < 52; i++) {
            // getView is called directly so that every position asks for its picture, not just the
            // rows the grid lays out.
            grid.getAdapter().getView(i, null, grid);
        }
        settle();
        assertEquals(50, CustomAdapter.cache.size());
        assertFalse(CustomAdapter.cache.containsKey(picture(0)));
        assertTrue(CustomAdapter.cache.containsKey(picture(51)));
        // The cache held pictures 2 to 51, so fetching 0 again is expected to push out 2, the
        // oldest entry.
        grid.getAdapter().getView(0, null, grid);
        settle();
        assertTrue(CustomAdapter.cache.containsKey(picture(0)));
        assertFalse(CustomAdapter.cache.containsKey(picture(2)));
    }
}
