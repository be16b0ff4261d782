package com.dalvibex.sdk;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id off the main thread into DalviBex.advertisingId.
 */
class AdvertisingIdThread implements Runnable
{
	private final DalviBex dalviBex;

	AdvertisingIdThread(DalviBex dalviBex) {
		this.dalviBex = dalviBex;
	}

	@Override
	public void run() {
		try {
			// getAdvertisingIdInfo blocks, so this runs off the main thread. On failure,
			// advertisingId keeps its earlier value.
			dalviBex.advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(dalviBex.activity.getApplicationContext()).getId();
		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}
	}
}
