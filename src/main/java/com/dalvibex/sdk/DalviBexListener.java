package com.dalvibex.sdk;

/**
 * Implemented by the application to hear from the SDK when an ad is over or could not be shown.
 */
public interface DalviBexListener
{
	/**
	 * @param resultCode -2147418112 when no ad was shown, -2147418111 when the ad ended before
	 * its close was unlocked, -2147418110 when it was closed after
	 */
	void onAdClosed(int resultCode);
}
