/*
 * Writes SDK debug messages to logcat under the tag "PrineRel".
 */
package prinerel.sdk.base;

import android.util.Log;

public class PrineRelLog {

	public static final String TAG = "PrineRel";

	public static void log(String message) {
		Log.d(TAG, message);
	}
}
