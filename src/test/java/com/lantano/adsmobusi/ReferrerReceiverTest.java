/*
 * Checks the install-referrer receiver against the local HTTP server that LantanoAdActivityTest
 * starts, reading the request paths that server records from its requests queue. Each test hands
 * onReceive the Play Store's INSTALL_REFERRER broadcast carrying "src_medium_company". With a
 * Unity activity set, the test expects "company" to be stored and "src_medium" to be sent with
 * cpd=1. With an empty receiver meta-data bundle, it expects nothing to be stored or sent.
 */
package com.lantano.adsmobusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Points the receiver's network task at the /referrer path of the server started here;
        // startServer returns its base address.
        ReferrerTask.serverUrl = LantanoAdActivityTest.startServer() + "/referrer";
    }

    @After
    public void tearDown() {
        LantanoAdActivityTest.server.stop(0);
        // currentActivity is static, so it is cleared here rather than left to carry into later
        // tests.
        UnityPlayer.currentActivity = null;
    }

    private static Intent install(String referrer) {
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
    }

    @Test
    public void sendsTheManifestCpdAndStoresTheCompany() throws Exception {
        Activity unityActivity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = unityActivity;

        new ReferrerReceiver().onReceive(context, install("src_medium_company"));

        assertEquals("company", PreferenceManager.getDefaultSharedPreferences(context).getString("company", null));
        assertEquals("company", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("company", null));
        // poll waits up to 10 s for the server to record a request; a null after that fails the
        // check.
        assertEquals("/referrer?cpd=1&referrer=src_medium",
                LantanoAdActivityTest.requests.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void sendsNothingWithoutACpd() throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = context.getPackageName();
        info.name = ReferrerReceiver.class.getName();
        info.metaData = new Bundle();
        // Registers the receiver in the package manager shadow with an empty meta-data bundle, so
        // any value it looks up there is absent.
        shadowOf(context.getPackageManager()).addOrUpdateReceiver(info);

        new ReferrerReceiver().onReceive(context, install("src_medium_company"));

        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("company", null));
        // This only shows that no request arrived within 500 ms.
        assertNull(LantanoAdActivityTest.requests.poll(500, TimeUnit.MILLISECONDS));
    }
}
