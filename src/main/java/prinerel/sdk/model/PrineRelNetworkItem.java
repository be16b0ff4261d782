package prinerel.sdk.model;

import org.json.JSONObject;

/** The counters stored for one ad network key; missing keys fall back to 0. */
public class PrineRelNetworkItem {

	public int IMPRESSION = 0;
	public int CLICK = 0;
	public int REQUEST = 0;
	public int FILLED = 0;

	/**
	 * Each counter is overwritten, not summed; a key absent from jo resets it to 0.
	 */
	public void setData(JSONObject jo) {
		IMPRESSION = jo.optInt("impression", 0);
		CLICK = jo.optInt("click", 0);
		REQUEST = jo.optInt("request", 0);
		FILLED = jo.optInt("filled", 0);
	}
}
