package prinerel.sdk.base;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's values kept in the app's SharedPreferences (file "prinerel"): the ad network counters
 * under "ad_network_data", a JSON object whose keys are "type*network[*placement[*medNetwork]]",
 * and the country the analytics server answers under "country".
 */
public class PrineRelPreferences {

	public static final String NAME = "prinerel";
	public static final String AD_NETWORK_DATA = "ad_network_data";
	public static final String COUNTRY = "country";

	private static PrineRelPreferences instance;

	private final SharedPreferences preferences;

	private PrineRelPreferences(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Each call replaces the shared instance; getInstance returns null until the first call.
	 */
	public static synchronized PrineRelPreferences newInstance(Context context) {
		instance = new PrineRelPreferences(context);
		return instance;
	}

	public static synchronized PrineRelPreferences getInstance() {
		return instance;
	}

	/**
	 * Returns null when nothing is stored; stored text that isn't a JSON object throws instead.
	 */
	public JSONObject getAdNetworkData() throws JSONException {
		String data = preferences.getString(AD_NETWORK_DATA, null);
		return data == null ? null : new JSONObject(data);
	}

	public void removeAdNetworkData() {
		// commit writes before returning and blocks the calling thread; its success result is
		// dropped.
		preferences.edit().remove(AD_NETWORK_DATA).commit();
	}

	public void setCountry(String country) {
		preferences.edit().putString(COUNTRY, country).commit();
	}
}
