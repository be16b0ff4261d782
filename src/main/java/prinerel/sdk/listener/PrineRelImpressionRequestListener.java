/*
 * Receives the analytics post's parsed answer, or an error text.
 */
package prinerel.sdk.listener;

import org.json.JSONObject;

public interface PrineRelImpressionRequestListener {

	void onResponse(JSONObject response);

	void onError(String message);
}
