/*
 * Runs an endless background loop that, every 90 seconds, reads the stored ad network counters
 * from preferences, turns them into a JSON array and posts it. Each stored key is split on '*' to
 * get the placement and mediation network, and its value supplies the impression, click, request
 * and filled counts. When a response arrives, the country it carries is saved and the stored
 * counters are cleared. The loop has no exit, so handling the first intent never returns.
 */
package prinerel.sdk;

import prinerel.sdk.base.PrineRelLog;
import prinerel.sdk.base.PrineRelPreferences;
import prinerel.sdk.base.PrineRelRequestPost;
import prinerel.sdk.listener.PrineRelImpressionRequestListener;
import prinerel.sdk.model.PrineRelNetworkItem;

import android.app.IntentService;
import android.content.Intent;

import java.util.Iterator;

import org.json.JSONObject;

public class PrineRelImpressionService extends IntentService {

	public PrineRelImpressionService() {
		super("PrineRelImpressionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The preferences singleton must exist before any getInstance call below.
		PrineRelPreferences.newInstance(getApplicationContext());
		while (true) {
			// Holding this object's monitor is required for the wait below; without it wait throws
			// IllegalMonitorStateException.
			synchronized (this) {
				try {
					JSONObject network_data = PrineRelPreferences.getInstance().getAdNetworkData();
					PrineRelLog.log("PrineRelImpressionService " + network_data);
					if (network_data != null && network_data.length() > 0) {
						final String network_json = "[%s]";
						final String network_str = "{\"Impression\":%s,\"Click\":%s,\"Request\":%s,\"Filled\":%s,\"PlacementID\":\"%s\",\"MedNetwork\":\"%s\"},";
						String json_str = "";
						for (Iterator<String> iter = network_data.keys(); iter.hasNext();) {
							String ad_data_key = iter.next();
							// Keys are "type*network[*placementId[*medNetwork]]"
							String[] ad_data_keys = ad_data_key.split("\\*");
							String ad_type = ad_data_keys[0];
							String network_id = ad_data_keys[1];
							String placement_id = "";
							if (ad_data_keys.length > 2)
								placement_id = ad_data_keys[2];
							String medNetwork = "";
							if (ad_data_keys.length > 3)
								medNetwork = ad_data_keys[3];

							JSONObject ad_data = network_data.getJSONObject(ad_data_key);
							PrineRelNetworkItem item = new PrineRelNetworkItem();
							item.setData(ad_data);
							// Each record ends with a comma, and ad_type and network_id are never
							// written. For example, the key "banner*x" yields PlacementID "" and
							// MedNetwork "", and a mediation part spelled "null" is also written
							// as "".
							json_str += String.format(network_str, item.IMPRESSION, item.CLICK, item.REQUEST, item.FILLED, placement_id, (medNetwork.equals("") || medNetwork.equals("null")) ? "" : medNetwork);
						}

						// The loop ran at least once because length > 0, so dropping the last
						// character removes the trailing comma. For example, "{a},{b}," becomes
						// "[{a},{b}]".
						json_str = String.format(network_json, json_str.substring(0, json_str.length() - 1));
						PrineRelLog.log("PrineRelImpressionService " + json_str);
						new PrineRelRequestPost(new PrineRelImpressionRequestListener() {

							@Override
							public void onResponse(JSONObject response) {
								PrineRelLog.log("PrineRelImpressionService " + response);
								try {
									if (response != null) {
										if (response.has("Country"))
											PrineRelPreferences.getInstance().setCountry(response.getString("Country"));

									}
									// Counters are cleared on any response, even one without
									// Country; onError leaves them for the next round.
									PrineRelPreferences.getInstance().removeAdNetworkData();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}

							@Override
							public void onError(String message) {
							}
						}).go(json_str);
					} else {
						// Null or empty data is cleared without posting.
						PrineRelPreferences.getInstance().removeAdNetworkData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Waits 90,000 ms and releases the monitor during the wait.
					this.wait(1000 * 90);
				} catch (Exception e) {
					// If the wait is interrupted, the stored counters are discarded.
					PrineRelPreferences.getInstance().removeAdNetworkData();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
}
