/*
 * Builds the JSON request body for the bid server and parses three kinds of server reply: a bid,
 * its list of fallback networks, and the app settings. Every method is static and no state is
 * shared, so calls can come in any order. Failures are handled differently per method:
 * ConstructJson returns an empty string, readBidResponse returns null after logging, and
 * readFallBacks and readSettingsResponse throw. readSettingsResponse also derives availability
 * flags from the fields it copies, and converts the banner reload time from seconds to
 * milliseconds.
 */
package outbid.com.outbidsdk.utils;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import outbid.com.outbidsdk.DataObjects.AppSetttings;
import outbid.com.outbidsdk.DataObjects.BidData;
import outbid.com.outbidsdk.DataObjects.FallBackNetworks;
import outbid.com.outbidsdk.DataObjects.KeyValue;
import outbid.com.outbidsdk.exceptions.MalformedBidException;

public class JsonUtills {

    /**
     * Banner reload time in milliseconds (30 seconds), used by readSettingsResponse when
     * ban_reload is absent or negative.
     */
    public static final long DEFUALT_BANNER_RELOAD_TIME = 30000;

    /**
     * Method for constructing the request json string.
     */
    public static String ConstructJson(String requestTag,ArrayList<KeyValue> keyValueSet,String adUnitsTag, ArrayList<String> adUnitSet) {
        // Stays empty if anything in the try block throws, such as a null list or a null key. The
        // caller then gets "" and no exception.
        String json = "";
        try {
            JSONArray adUnits = new JSONArray();
            // Ad units keep their list order in the JSON array.
            for(String adUnit: adUnitSet){
                adUnits.put(adUnit);
            }
            JSONObject jsonObject = new JSONObject();
            // A later pair with the same key overwrites an earlier one, and a key equal to
            // adUnitsTag is replaced by the array put next. Example: requestTag "req", one pair
            // (dev, "d1"), adUnitsTag "units" and units ["a"] give
            // {"req":{"dev":"d1","units":["a"]}}.
            for (KeyValue kv : keyValueSet) {
                jsonObject.put(kv.getKey(), kv.getValue());
            }
            jsonObject.put(adUnitsTag,adUnits);
            //logging
            logMessage("json for server: "+jsonObject.toString());

            //final request.
            JSONObject requestJson = new JSONObject();
            // The key/value pairs and the ad unit array go into the request under requestTag.
            requestJson.put(requestTag,jsonObject);
            json =requestJson.toString();

        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Returns null when the body is not JSON, lacks "bid" or "fb", or has a non-numeric bid. A
     * null adUnitTag also leads to null, because its NullPointerException is caught below.
     */
    public static BidData readBidResponse(String body,String adUnitTag) {
        BidData bidData = null;
        try {
            JSONObject jsonObject = new JSONObject(body);
            //get important parmaters.
            //rearrange fallbacks.
           bidData = new BidData();
            // For banners, only whether fb is exactly "facebook" matters, and it picks which of
            // the two networks comes first. For example, "facebook" gives "facebook,admob", while
            // "admob" or any other text gives "admob,facebook".
            if(adUnitTag.equals("bnr")){
                // A decimal bid keeps its fraction, so 2.7 is stored as "2.7" and 2 as "2".
                bidData.setBid_value(JSONObject.numberToString(jsonObject.getDouble("bid")));
                if (jsonObject.getString("fb").equals("facebook")) {
                    bidData.setFallBackNetwork("facebook,admob");
                } else {
                    bidData.setFallBackNetwork("admob,facebook");
                }
            }else{
                bidData.setBid_value(JSONObject.numberToString(jsonObject.getDouble("bid")));
                // Other ad unit tags keep the server's fallback string unchanged.
                bidData.setFallBackNetwork(jsonObject.getString("fb"));
            }
        } catch (Exception e) {
            //error in response. return null!
            Log.e("outbid","Error in response! response: "+body);
            bidData = null;
        }
        return bidData;
    }

    /**
     * Method for reading the fallbacks.
     */
    public static FallBackNetworks readFallBacks(String responseBody) throws MalformedBidException,JSONException {
        //parse the json into fallbacks.
        FallBackNetworks fallBackNetworks = null;
        // Throws JSONException if the body is not a JSON object; the caller must handle it.
        JSONObject jsonObject = new JSONObject(responseBody);
        //check if body exist.
        if(!jsonObject.has("fb")){
            Log.e("outbid","Malformed bid response cant parse bid!");
            throw new MalformedBidException("Malformed bid response cant parse bid!");
        }
        String fb = jsonObject.getString("fb");
        // An empty fb string returns null rather than an empty FallBackNetworks.
        if(!fb.isEmpty()) {
            //split string by ','.
            String[] fallbacks = fb.split(",");
            fallBackNetworks = new FallBackNetworks();
            //iterate
            for (String tmpFallBack : fallbacks) {
                // Only exact matches are kept, so spaces matter. "facebook,admob" yields
                // [facebook, admob], but "admob, facebook" yields only [admob], and a repeated
                // name is added twice.
                if (tmpFallBack.equals("admob")) {
                    fallBackNetworks.getNetworks().add("admob");
                } else if (tmpFallBack.equals("facebook")) {
                    fallBackNetworks.getNetworks().add("facebook");
                }
            }
        }
        return fallBackNetworks;
    }

    /**
     * Method for reading the application setting request.
     */
    public static AppSetttings readSettingsResponse(String jsonString) throws Exception {
        // Throws if the text is not a JSON object or has no "data" array, so callers must catch.
        JSONObject jsonObj = new JSONObject(jsonString);
        JSONArray jsonArray = jsonObj.getJSONArray("data");

        if (jsonArray != null && jsonArray.length() > 0) {
            //we expect to have one object.
            JSONObject appSettingsJVO = jsonArray.getJSONObject(0);
            if (appSettingsJVO != null) {
                //read values into the appsettings.
                AppSetttings appSetttings = new AppSetttings();
                // Missing ids are only logged, and parsing goes on, so the result can still be
                // returned with app_id and dev_id unset.
                if (appSettingsJVO.has("app_id") && appSettingsJVO.has("dev_id")) {
                    appSetttings.setApp_id(appSettingsJVO.getString("app_id"));
                    appSetttings.setDev_id(appSettingsJVO.getString("dev_id"));
                } else {
                    //failed retrieving developer settings.
                    Log.e("outbid", "Error retrieving app settings, please check that you passed the correct developer and app id");
                }
                if (appSettingsJVO.has("dfp_pho_lan")) {
                    appSetttings.setDfp_phone_lan(appSettingsJVO.getString("dfp_pho_lan"));
                }
                if (appSettingsJVO.has("dfp_pho_por")) {
                    appSetttings.setDfp_phone_por(appSettingsJVO.getString("dfp_pho_por"));
                }
                if (appSettingsJVO.has("dfp_tab_por")) {
                    appSetttings.setDfp_tab_por(appSettingsJVO.getString("dfp_tab_por"));
                }
                if (appSettingsJVO.has("dfp_tab_lan")) {
                    appSetttings.setDfp_tab_lan(appSettingsJVO.getString("dfp_tab_lan"));
                }
                // The Facebook flags depend only on the key being present, so an empty string
                // still marks the unit as existing.
                if (appSettingsJVO.has("fb_ban")) {
                    appSetttings.setFb_ban(appSettingsJVO.getString("fb_ban"));
                    appSetttings.setIsFacebookBannerExist(true);
                }
                if (appSettingsJVO.has("fb_int")) {
                    appSetttings.setFb_int(appSettingsJVO.getString("fb_int"));
                    appSetttings.setIsFacebookInterstitialExist(true);
                }
                if( appSettingsJVO.has("dfp_ban_300")){
                    appSetttings.setDfp_ban(appSettingsJVO.getString("dfp_ban_300"));
                }
                if(appSettingsJVO.has("dfp_ban_full")){
                    appSetttings.setFullBannerAdUnit(appSettingsJVO.getString("dfp_ban_full"));
                }
                if(appSettingsJVO.has("dfp_ban_rectangle")){
                    appSetttings.setMediuRectangleAdUnit(appSettingsJVO.getString("dfp_ban_rectangle"));
                }
                if(appSettingsJVO.has("ad_colony_app_id")){
                    appSetttings.setAdColonyAppId(appSettingsJVO.getString("ad_colony_app_id"));
                }
                if(appSettingsJVO.has("ad_colony_zone_ids")){
                    appSetttings.setAdColonyZoneIds(appSettingsJVO.getString("ad_colony_zone_ids"));
                }
                if(appSettingsJVO.has("ad_colony_int_zone_id")){
                    appSetttings.setAdColonyIntZoneId(appSettingsJVO.getString("ad_colony_int_zone_id"));
                }
                if(appSettingsJVO.has("ad_colony_vid_zone_id")){
                    appSetttings.setAdColonyVidZoneId(appSettingsJVO.getString("ad_colony_vid_zone_id"));
                }
                if(appSettingsJVO.has("admIntFBAU")){
                    appSetttings.setAdmIntFBAU(appSettingsJVO.getString("admIntFBAU"));
                }
                if(appSettingsJVO.has("admIntCGAU")){
                    appSetttings.setAdmIntCGAU(appSettingsJVO.getString("admIntCGAU"));
                }
                if(appSettingsJVO.has("admBanFBAU")){
                    appSetttings.setAdmBanFBAU(appSettingsJVO.getString("admBanFBAU"));
                }
                if(appSettingsJVO.has("admBanCGAU")){
                    appSetttings.setAdmBanCGAU(appSettingsJVO.getString("admBanCGAU"));
                }
                if(appSettingsJVO.has("CGSize")){
                    // getInt throws if CGSize cannot be read as a number, and that aborts the
                    // whole parse.
                    appSetttings.setCGSize(appSettingsJVO.getInt("CGSize"));
                }

                if(appSettingsJVO.has("admob_rew")){
                    appSetttings.setAdmobRewarded(appSettingsJVO.getString("admob_rew"));
                }

                if(appSettingsJVO.has("pref_rew")){
                    appSetttings.setPreferedRew((appSettingsJVO.getString("pref_rew")));
                }else{
                    // With no pref_rew in the reply, the preferred rewarded network defaults to
                    // "admob".
                    appSetttings.setPreferedRew("admob");
                }

                //set the bollean flags based on other flags.
                if (appSetttings.getDfp_phone_lan() != null &&
                        !appSetttings.getDfp_phone_lan().isEmpty() &&
                        appSetttings.getDfp_phone_por() != null &&
                        !appSetttings.getDfp_phone_por().isEmpty() &&
                        appSetttings.getDfp_tab_lan() != null &&
                        !appSetttings.getDfp_tab_lan().isEmpty() &&
                        appSetttings.getDfp_tab_por() != null &&
                        !appSetttings.getDfp_tab_por().isEmpty()) {
                    //we have DFP interstetial Network.
                    appSetttings.setIsDFPInterstitialAdUnitsExist(true);
                }
                // The video and interstitial AdColony flags both need a non-empty app id, plus the
                // zone-ids list or the interstitial zone id respectively.
                if(appSetttings.getAdColonyAppId() != null && !appSetttings.getAdColonyAppId().isEmpty()
                        && appSetttings.getAdColonyZoneIds() != null && !appSetttings.getAdColonyZoneIds().isEmpty()){
                    //we have video for adColony.
                    appSetttings.setIsAdColonyVideoUnitExist(true);
                }

                if(appSetttings.getAdColonyAppId() != null && !appSetttings.getAdColonyAppId().isEmpty()
                        && appSetttings.getAdColonyIntZoneId() != null && !appSetttings.getAdColonyIntZoneId().isEmpty()){
                    //we have interstitial for adColony.
                    appSetttings.setIsAdColonyIntAdUnitExist(true);
                }

                //scan default time for banner.
                if(appSettingsJVO.has("ban_reload")){
                    // A value that cannot be read as a number makes getInt throw, which ends the
                    // parse with an exception.
                    long timeToReload = appSettingsJVO.getInt("ban_reload");
                    // Zero is accepted and stored as 0 ms, while a negative value falls back to
                    // the default. For example, 45 becomes 45000 and -1 becomes 30000.
                    if(timeToReload >= 0){
                        //read time to reaload (seconds to milliseconds).
                        appSetttings.setTimeForBannerReload(timeToReload*1000);
                    }else{
                        appSetttings.setTimeForBannerReload(DEFUALT_BANNER_RELOAD_TIME);
                    }
                }else{
                    appSetttings.setTimeForBannerReload(DEFUALT_BANNER_RELOAD_TIME);
                }

                return appSetttings;
            }

        }
        // Reached when the data array is empty.
        return null;
    }

    private static void logMessage(String message) {
    }
}
