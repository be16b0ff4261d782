package com.lantano.adsmobusi;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Clicks on the ad screen: the close button closes it, and the ad image opens the ad's link.
 */
class ImageClickListener implements View.OnClickListener {
    private final LantanoAdActivity activity;

    ImageClickListener(LantanoAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Compared by identity: only the close view closes. Any other view opens the link.
        if (view == activity.imageClose) {
            activity.finish();
            return;
        }
        // A malformed link or no app to open it is only logged, as the banner view does.
        try {
            // adInfo is a static field of the activity, read at click time.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LantanoAdActivity.adInfo.getLinkUrl())));
        } catch (Exception e) {
            LantanoAdLog.d("Can't open the ad link: " + e);
        }
    }
}
