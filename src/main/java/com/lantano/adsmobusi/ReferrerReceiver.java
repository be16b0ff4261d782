/*
 * Handles the Play Store install-referrer broadcast when the receiver's manifest metadata integer
 * is present and non-zero. It starts a ReferrerTask with that value and the referrer minus its
 * last underscore segment. It stores that last segment as "company" in the default preferences,
 * and also in the Unity activity's package-named preferences when the Unity player class loads.
 * Any exception ends in the same log message about the metadata tag.
 */
package com.lantano.adsmobusi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

public class ReferrerReceiver extends BroadcastReceiver {

    /**
     * Takes the segment after the last underscore, so "a_b_src" gives "src"; null or
     * underscore-free input gives "organic". Because split drops trailing empty strings, "abc_"
     * gives "abc".
     */
    private String extractCompany(String referrer) {
        if (referrer != null && referrer.contains("_")) {
            String[] parts = referrer.split("_");
            return parts[parts.length - 1];
        } else {
            return "organic";
        }
    }

    /**
     * Rejoins every segment but the last with underscores, so "a_b_src" gives "a_b"; input without
     * an underscore, null included, is returned unchanged.
     */
    private String extractReferrer(String referrer) {
        if (referrer != null && referrer.contains("_")) {
            String[] parts = referrer.split("_");
            String referralString = "";
            for (int index = 0; index < parts.length - 1; index++) {
                referralString += parts[index] + (index < parts.length - 2 ? "_" : "");
            }
            return referralString;
        } else {
            return referrer;
        }
    }

    private String getMetadata(Context context) {
        String metadata = null;
        ActivityInfo receiverInfo = null;
        try {
            receiverInfo = context.getPackageManager().getReceiverInfo(new ComponentName(context, this.getClass()), PackageManager.GET_META_DATA);
            // getInt returns 0 for a missing key, so an absent tag becomes "0"; a null metaData
            // throws, and the catch returns null.
            metadata = String.valueOf(receiverInfo.metaData.getInt("com.lantano.adsmobusi.CPD"));
        } catch (Exception e) {
            return metadata;
        }
        return metadata;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LantanoAdLog.d("ReferrerReceiver called");
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                String metadata = getMetadata(context);

                // Both null (lookup failed) and "0" (tag absent or zero) skip all referrer
                // handling.
                if (metadata != null && !metadata.trim().equals("0")) {

                    String referrer = intent.getExtras().getString("referrer");
                    new ReferrerTask(metadata, extractReferrer(referrer)).execute();
                    String company = extractCompany(referrer);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("company", company).apply();
                    try {
                        // Throws when Unity is not on the classpath, which skips the Unity
                        // preferences write below.
                        Class.forName("com.unity3d.player.UnityPlayer");

                        SharedPreferences prefs = UnityPlayer.currentActivity.getApplicationContext()
                                .getSharedPreferences(UnityPlayer.currentActivity.getApplicationContext().getPackageName(),
                                        Context.MODE_PRIVATE);
                        prefs.edit().putString("company", company).apply();

                    } catch (Exception error) {
                        //No Unity found on the dependencies
                    }

                } else {
                    LantanoAdLog.d("Missing or incorrect metadata tag with the name \"com.lantano.adsmobusi.CPD\" in the ReferrerReceiver tag of your manifest");
                }
            }
        } catch (Exception e) {
            LantanoAdLog.d("Missing or incorrect metadata tag with the name \"com.lantano.adsmobusi.CPD\" in the ReferrerReceiver tag of your manifest");
        }

    }
}
