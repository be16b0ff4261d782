package com.dalvibex.sdk;

/**
 * Sends sdk_init to the ad server and hands its answer to DalviBex on the main thread.
 */
class SdkInitTask extends AdRequestTask
{
	@Override
	protected void onPostExecute(String response) {
		// Runs on the main thread. A null response means the request failed.
		DalviBex.getInstance().handleSdkInitResponse(response);
	}
}
