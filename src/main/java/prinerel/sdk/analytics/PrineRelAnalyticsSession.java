/*
 * Holds session counters (session count and total duration) plus state and stop timestamps, and
 * converts them to and from JSON under the keys count, duration, state_set_at and stopped_at.
 */
package prinerel.sdk.analytics;

import android.util.Log;

import org.json.JSONObject;

public class PrineRelAnalyticsSession {

    public int SessionCount = 0;
    public long TotalDuration = 0;
    public long SessionStateSetAt, SessionStoppedAt;

    public void setData(JSONObject jo) {
        try {
            // Missing keys fall back to 0, so an empty object resets every field.
            SessionCount = jo.optInt("count", 0);
            TotalDuration = jo.optLong("duration", 0);
            SessionStateSetAt = jo.optLong("state_set_at", 0);
            SessionStoppedAt = jo.optLong("stopped_at", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public JSONObject getData() {
        JSONObject s = new JSONObject();
        try {
            s.put("count", SessionCount);
            s.put("duration", TotalDuration);
            s.put("state_set_at", SessionStateSetAt);
            s.put("stopped_at", SessionStoppedAt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s;
    }

    void stopSessionAt(long ts) {
        SessionStoppedAt = ts;
        // Stopping also moves the state timestamp, so both timestamps end up equal to ts.
        SessionStateSetAt = ts;
    }

    void startSessionAt(long ts) {
        SessionStateSetAt = ts;
    }

    void addDuration(boolean isNewSession, long duration) {

        Log.i("ADMOSTSESSION", "SessionLog - addDuration isNewSession : " + isNewSession + " duration : " + duration);

        // The count rises only for a new session, but the duration is added either way; for
        // example, 3 sessions totalling 500 plus (true, 200) gives 4 and 700.
        SessionCount += (isNewSession ? 1 : 0);
        TotalDuration += duration;

    }

}
