package com.dalvibex.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dalvibex.client.config.ControllerConfig;

public class DalviBex
{
	/**
	 * This value is sent as "sdk" in the sdk_init and ad_request bodies.
	 */
	private static int sdkVersion = 22;
	private static DalviBex instance = null;
	
	/** Server endpoint for the selected environment */
	static String baseUrl = null;
	
	/** Turn rtsp or wss play mode on/off*/
	private static boolean _useRtsp = true;
	private DalviBexListener listener;

	/** SDK is ready to request ads */
	private boolean ready = false;
	
	/** Sdk initialization request is running */
	private boolean requesting = false;
	
	/** Sdk is not allowed for this connection/location */
	private boolean forbidden = false;
	
	/** View for HTML ad */
	HtmlAdView htmlAd = null;
	
	/** Sdk play activity */
	Activity activity;
	
	/** Sdk Application Id as passed by the application */
	private String appId = null;

	/** Sdk Environment as passed by the application */
	private String environment = null;

	/** Campaign id as received from server */
	private int _campaignId = 0;
	
	/* ** Ad display id as received from server */
	private int _displayId = 0;

	/* ** Ad instance id as received from server */
	private int _instanceId = 0;

	
	/* ** URL of campaign as received from server */
	private String _campaignUrl = null;
	
	/* ** Android package name */
	private String _packageName = null;
	
	/* ** Javascript boot function name*/
	private String _bootFunc = null;

	/** Display mode as received from server */
	private String _displayMode = null;

	/** Html begin url */
	private String _htmlBeginUrl = null;

	private String _startBgUrl = null;

	/** End popup screen url */
	private String _endPopupUrl = null;

	private String _downloadBtUrlOff = null;

	private String _downloadBtUrlOn = null;

	private String _topBannerUrl = null;

	/* ** Delay to start to play in milliseconds */
	private int _startDelay = 2000;

	/* ** Landscape/portrait */
	int orientation = 0;
	
	/* ** Duration to play ad in milliseconds */
	private int _playableDuration = 90000;
	
	/* ** Local file path */
	private String _html5Url = null;
	
	/* ** WebRTC url */
	private String _webrtcUrl = null;

	/* ** Trailer file url */
	private String _trailerUrl = null;

	/** Sdk custom data as passed by the application */
	private String customData = null;
	
	String tag = null;
	
	private String _typeJs = null;
	
	/** Deflated and Base64 encoded JSON of the applications installed in the device */
	private String installedApps = null;
	
	/** JSON string containing the applications installed in the device */
	private String installedAppsJson = null;
	
	/** Flag to avoid multiple finished notifications */
	private boolean finishedSent = false;
	
	/** Cell signal ASU level */
	private int asuLevel = -1;
	/** Cell dbm in dbm */
	private int dbmLevel = 0;	

	/** If true, caching is enabled */
	private boolean enableCaching = false;
	
	/**  Manages caching */
	private CacheManager cacheManager = null;
	
	Thread advertisingIdThread;
	
	private boolean threadStarted = false;	
	
	/* ** Google advertising ID */
	String advertisingId = null;
	
	/**
	 * This constructor is private, so the single instance comes from getInstance. getInstance has
	 * no synchronisation.
	 */
	private DalviBex() {		
	}
	
	private int getDisplayId() {
		return _displayId;
	}
	
	/***
	 * Returns screen orientation to send to server
	 * @return 0 (portrait) or 1 (landscape)
	 */
	private int getOrientation() {
	
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns an array of json objects which contain a set of defined fields from the apps installed in the device.
	 * @return String representation of a json array
	 */
	private String getInstalledAppsJson() {
		 JSONArray rootArray = new JSONArray();
		 String apps;
		 PackageManager pm = activity.getPackageManager();		 
		 List<ApplicationInfo> appsArray = pm.getInstalledApplications(0); //list of installed apps		 
		 PackageInfo packageInfo;
		 JSONObject dataObject;
		 SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 // Dates are formatted in the device's default time zone, for example "2020-01-31
		 // 14:05:09".
		 for (int i = 0; i < appsArray.size(); i++) {
			 try {
			 	packageInfo = pm.getPackageInfo(appsArray.get(i).packageName, 0);
			 	dataObject = new JSONObject();
			 	dataObject.put("package_name", appsArray.get(i).packageName);
			 	dataObject.put("name", pm.getApplicationLabel(appsArray.get(i)));
			 	dataObject.put("date_created", dataFormat.format(new Date(packageInfo.firstInstallTime)));
			 	dataObject.put("date_updated", dataFormat.format(new Date(packageInfo.lastUpdateTime)));
				 rootArray.put(dataObject);
			 }
			 catch (PackageManager.NameNotFoundException e) {
				 ErrorReporter.report(e);
			 }
			 catch (Exception ex) {
				 ErrorReporter.report(ex);	 
			 }
		 }
		
		// This returns null when the device lists no apps. Apps whose lookup throws are reported
		// and skipped.
		if (appsArray.size() > 0) {
			apps = rootArray.toString();
		} else {
			apps = null;
		}
		return apps;		
	}
	
	/**
	 * Resets local variables to the default value
	 */
	private void resetState()
	{
		_campaignId = 0;
		_displayId = 0;
		_instanceId = 0;
		_campaignUrl = null;
		_packageName = null;
		_bootFunc = null;
		_displayMode = null;
		_htmlBeginUrl = null;
		_startBgUrl = null;
		_endPopupUrl = null;
		_downloadBtUrlOff = null;
		_downloadBtUrlOn = null;
		_topBannerUrl = null;
		_startDelay = 2000;
		orientation = 0;
		_playableDuration = 90000;
		_html5Url = null;
		customData = null;
		tag = null;
		_typeJs = null;
		finishedSent = false;
		asuLevel = -1;
		dbmLevel = 0;
	}
	
	/**
	 * Starts the activity to display the ad by the method set by the server
	 * @param ip ip where the rtsp will fetch the video
	 * @param port port where the rtsp will fetch the video
	 */
	private void startAdActivity(String ip, int port) {
		// _displayMode must be non-null here. Both callers set it before calling this method.
		if (_displayMode.equalsIgnoreCase("cloud")) {
			Intent i = new Intent(activity, DalviBexActivity.class);
			i.putExtra("host", ip);
			i.putExtra("port", Integer.toString(port));
			// The built-in video flag is true only on API 16 and above.
			i.putExtra("builtinVideo", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN));
		    i.putExtra("builtinAudio", false);
		    // An orientation of 0 means portrait, as returned by getOrientation and as sent by the
		    // server.
		    i.putExtra("portraitMode", orientation == 0);    	
		    i.putExtra("controller", ControllerConfig.getController());
		    
		    // Drop threshold for late video frames, in milliseconds
			i.putExtra("dropLateVFrame", 3000);	
			
			// Playback watchdog timeout in seconds
			i.putExtra("watchdogTimeout", 20);
			
			i.putExtra("display_mode", _displayMode);			
			i.putExtra("useRTSP", _useRtsp);
		    activity.startActivity(i);
		} else if (_displayMode.equalsIgnoreCase("js")) {
			// In js mode, _typeJs must be non-null. "admovie" opens HTML5Activity, while other
			// types build an HtmlAdView on the UI thread.
			if (_typeJs.equalsIgnoreCase("admovie")) {
				Intent i = new Intent(activity, HTML5Activity.class);
				i.putExtra("display_mode", _displayMode);
				i.putExtra("tag", tag);
				i.putExtra("portraitMode", orientation == 0);
				activity.startActivity(i);
			} else {
				htmlAd = new HtmlAdView();
				activity.runOnUiThread(new ShowHtmlAdRunnable(this));
			}
		}
		
		// This is a separate if rather than part of the chain above. It works because the modes
		// are exclusive.
		if (_displayMode.equalsIgnoreCase("webrtc")) {
			Intent i = new Intent(activity, HTML5Activity.class);
			i.putExtra("display_mode", _displayMode);
			i.putExtra("webrtc_url", _webrtcUrl);
			i.putExtra("host", ip);
			i.putExtra("port", Integer.toString(port));
		    i.putExtra("portraitMode", orientation == 0);
		    activity.startActivity(i);
		}
	}
	
	/**
	 * Singleton for this class to get the instance to call its methods
	 * @return singleton
	 */
	public static DalviBex getInstance()
	{
		if (instance == null) {
			instance = new DalviBex();
		}
		return instance;
	}
	
	/***
	 * Inits the sdk, gathers device info and sends initialization to server
	 * 
	 * @param _activity The activity that will control SDK calls to app callbacks and execution threads
	 * @param _listener Application listener that will receive events from the SDK
	 * @param applicationId appId assigned as argument by the constructor
	 * @param _environment DalviBex environment to use, values accepted are: sandbox, dev and live
	 * @param enable_caching Enables/disables device video file caching
	 * @return false if any of the passed arguments are invalid, necessary to send ad requests, true otherwise
	 */
	private boolean initSdk(Activity _activity, DalviBexListener _listener, String applicationId, String _environment, boolean enable_caching ) {
		
		ready = false;
		requesting = false;
    
    	activity = _activity;
    	listener = _listener;  
    	
    	// The advertising id thread is started only on the first init. A later init reuses the
    	// thread and any id that was already read.
    	if (!threadStarted) {
    		startAdvertisingIdThread();
    		threadStarted = true;
    	}
	
		if ( applicationId == null || applicationId.equalsIgnoreCase("") ) {
	        return false;
	    }
	    if ( _environment == null || _environment.equalsIgnoreCase("") ) {
	        return false;
	    }
	    
	    appId = applicationId;
	    environment = _environment;
	    
	    // Only live, dev and sandbox are accepted, in any letter case. Any other value returns
	    // false before any server call.
	    switch (_environment.toLowerCase()) 
	    {
    	case "live":
    		baseUrl = System.getProperty("dalvibex.baseUrl", "https://live.vendor.example/asm.php");
    		break;
    	case "dev":
    		baseUrl = "https://dev.vendor.example/asm.php";
    		break;
    	case "sandbox":
    		baseUrl = "https://sandbox.vendor.example/asm.php";
    		break;
    	default:
    		return false;
	    }

		/** If activity or listener is null, abort. */
		if (activity == null || listener == null )
		{
			return false;
		}
		
		/** Gather time, environment, application info to send to server */
		installedAppsJson = getInstalledAppsJson();
		try {
			// The installed-apps JSON is deflated and Base64-encoded once at init. The result is
			// then sent with each ad_request.
			installedApps = Base64.encodeToString(deflate(installedAppsJson), Base64.DEFAULT);
		} catch (IOException ex) {
			ErrorReporter.report(ex);
		}
		
	    String connectionType = getConnectionType();
	    // With no connection, init returns true without contacting the server. ready and
	    // requesting stay false, so a later requestAd retries the init.
	    if (connectionType == null) {
			// return, don't connect internet is down
	    	ErrorReporter.info("DalviBex", "Internet connection is required");
	    	return true;		
	    }
	    
	    /** Proceed with communication to server */
	    return sendSdkInit(enable_caching);
	}

	/***
	 * Starts a local ad play when ip/port or a file path is given, otherwise requests an ad from the server
	 * @param ip ip where the rtsp will fetch the video
	 * @param port port where the rtsp will fetch the video
	 * @param file_path local file path for ad playing 
	 * @param useRtsp if true use rtsp for playing, if false use wss 
	 * @param _customData data to be sent as custom data to be stored in server logs about this play
	 * @param campaignId campaign id to be sent to server to be stored in server logs about this play
	 * @param _packageName local package that will be searched to call _bootFunc function
	 * @param _bootFunc name of the javascript function to be called from _packageName to start this play
	 * @return true if the play was started or requested, false otherwise
	 */
	private boolean loadAd(String ip, int port, String file_path, boolean useRtsp, String _customData, int campaignId, String _packageName, String _bootFunc) {
		
		/** Erase vars from previous ad */
		resetState();
		
		_useRtsp = useRtsp;
		
		// This is a local play when both ip and a non-zero port are given, or when a file path is
		// given. The server is not contacted in that case, and -1 marks the display id as not
		// coming from the server.
		if ((ip != null && port != 0) || file_path != null) {
			/** Local ad, start and return */
			_displayId = -1;
			_displayMode = "cloud";
			orientation = getOrientation();
			if(orientation == 0){
				_topBannerUrl = "https://vendor.example/ad/banner_top.html";
			}else{
				_topBannerUrl = "https://vendor.example/ad/banner_top-h.html";
			}
			_html5Url = file_path;
			this._packageName = _packageName;
			this._bootFunc = _bootFunc;
			
			startAdActivity(ip, port);
		} else {
			
			/** Server ad */
			if (_customData != null) {
				customData = _customData;
			}
			_campaignId = campaignId;
				
			/** Send to server */
			return sendAdRequest(true);
		} 
		// A local play always reports true, whether or not startAdActivity launched anything.
		return true;
	}
	
	private boolean sendSdkInit(boolean enable_caching) {
		enableCaching = enable_caching;
		requesting = true;

		// A CacheManager is created only on API 21 and above. Every later cacheManager call in
		// this class is guarded either by the same API check or by a null check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cacheManager = new CacheManager(activity, environment);
		} else {
			// Caching is not requested below API 21
			enable_caching = false;
		}
		
		
		/** Send to server */
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("command", "sdk_init");	
			jsonObj.put("id_app", appId);
			jsonObj.put("platform", "android");	
			jsonObj.put("sdk", sdkVersion);				
			jsonObj.put("os", getOsVersion());			
			String packageName = activity.getApplicationContext().getPackageName();
		    ErrorReporter.debug("DalviBex", "package_name="+packageName);
		    jsonObj.put("id_bundle",packageName);
			
		    if (enable_caching) {
		    	jsonObj.put("enable_caching", 1);
		    }
		    	
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    	if (cacheManager.isAvailable()) {
			    	String cachedFiles = cacheManager.getCachedFiles();
			    	if (cachedFiles != null) {
			    		jsonObj.put("cached_files", cachedFiles);
			    	}	
		    	}
		    }	
		} catch (Exception ex) {
			ErrorReporter.report(ex);
			ErrorReporter.info("DalviBex","Exception:" + ex.toString());
			requesting = false;
			return false;
		}		    

		String request = jsonObj.toString();
		ErrorReporter.info("DalviBex", "sdk_init : "+request);
		
		boolean ret = false;	
		try {
			new SdkInitTask().execute(baseUrl,request);

			ret = true;
		} catch (Exception ex) {
			ErrorReporter.report(ex);
			requesting = false;
		}
			
		return ret;
	}
	
	/***
	 * Requests ad to server
	 * @param useRtsp if true use rtsp for playing, if false use wss 
	 * @return true if the play is allowed, false if not allowed
	 */
	private boolean requestCampaignAd(boolean useRtsp, int campaignId) {
		
		/** Erase vars from previous ad */
		resetState();
		
		_useRtsp = useRtsp;
		_campaignId = campaignId;
		return sendAdRequest(false);
	}
	
	/***
	 * Requests ad to server
	 * @return true if the play is allowed, false if not allowed
	 */
	private boolean sendAdRequest(boolean sendInstalledApps) {
		/*	Send to server */
		boolean res = true;
		JSONObject jsonObj = new JSONObject();
		try {
			
			// sendInstalledApps also selects the command. It is true for ad_request, which plays
			// the ad, and false for check_ad, which only asks whether one is available.
			if(sendInstalledApps){
				jsonObj.put("command", "ad_request");
			}else{
				jsonObj.put("command", "check_ad");
			}
            jsonObj.put("id_app", appId);

            /** Get connection type */
            String connectionType = getConnectionType();
            if (connectionType == null) {
                ErrorReporter.info("DalviBex", "Internet connection is required");
                return false;
            }
            jsonObj.put("connection", connectionType);

            /** Get connection related info */
            if (connectionType.equalsIgnoreCase("WIFI")) {
                /** Get wifi signal strength */
                readWifiSignal();

                // A dbm value is sent only when it is negative, so a reading of 0 counts as "no
                // reading".
                if (dbmLevel < 0) {
                    jsonObj.put("dbm", dbmLevel);
                }
            } else {

                /** Get cell signal strength */
                readCellSignal();

                // -1 is the reset value, meaning no ASU reading was taken.
                if (asuLevel > -1) {
                    jsonObj.put("asu", asuLevel);
                }

                if (dbmLevel < 0) {
                    jsonObj.put("dbm", dbmLevel);
                }
            }
			
			orientation = getOrientation();
			jsonObj.put("orientation", orientation);
			jsonObj.put("device", getDeviceName());
			jsonObj.put("os", getOsVersion());
			jsonObj.put("android_serial", Build.SERIAL);
			jsonObj.put("android_id", getAndroidId());
			jsonObj.put("google_ad_id", getGoogleAdId());

			jsonObj.put("sdk", sdkVersion);	
			jsonObj.put("platform", "android");
			
			if(_useRtsp) {
				jsonObj.put("protocol", "RTSP");			
			} else {
				jsonObj.put("protocol", "WSS");
			}			
			if (customData != null) {
				jsonObj.put("custom_data", customData);
			}
			
			/** Send apps installed to server */
			if(sendInstalledApps && installedApps!=null){
				jsonObj.put("installed_apps",installedApps);
			}
		
			if (_campaignId > 0) {
				jsonObj.put("id_campaign",_campaignId);				
			}
			
			String packageName = activity.getApplicationContext().getPackageName();
		    ErrorReporter.debug("DalviBex", "package_name="+packageName);
		    jsonObj.put("id_bundle",packageName);
		    
		} catch (Exception ex) {
			ErrorReporter.report(ex);
			ErrorReporter.info("DalviBex","Exception:" + ex.toString());
		}		    

		
		String request = jsonObj.toString();
		String responseStr = null;
		
		try {
			// The request is run as an AsyncTask with the endpoint and the JSON body as its two
			// parameters. baseUrl must already have been set by initSdk.
			AsyncTask<String, Void, String> adRequestTask = new AdRequestTask().execute(baseUrl,request);	    
			Thread.yield();
		
			// This blocks the calling thread until the request task returns its result, for at
			// most 3 seconds, so a slow server can't freeze the UI thread that requestAd and
			// checkAd run on. The response is parsed here, so the ad request behaves
			// synchronously for the caller; one that comes later is dropped.
			responseStr = adRequestTask.get(3, TimeUnit.SECONDS);
		
		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}
		
		// A null response means the request failed, timed out or returned nothing. In that case
		// onAdClosed is not called.
		if (responseStr == null) {
			return false;
		}
		
	    try {
	    	JSONObject jObj = new JSONObject(responseStr);
	    	String ip = "";
	    	String port = "0";
	    	
	    	_displayMode = jObj.optString("display_mode", "");
	    	// Fields are parsed and the ad is started only for ad_request. For check_ad, a known
	    	// display mode returns res, which is still true, without starting anything.
	    	if (_displayMode.equalsIgnoreCase("cloud")) {
	    		if(sendInstalledApps){
			    	String protocol = jObj.optString("protocol","");
			    	boolean error = false;
			    	if (protocol.equalsIgnoreCase("RTSP")) {
			    		_useRtsp = true;
			    	} else if (protocol.equalsIgnoreCase("WSS")) {
			    		_useRtsp = false;
			    	} else {
			    		error = true;
			    	}
	
			    	// In RTSP mode, a host and a non-zero port from the "rtsp" object are
			    	// required. The other rtsp and udp values are read but not used.
			    	if(_useRtsp){
				    	JSONObject rtspObj = jObj.optJSONObject("rtsp");
				    	JSONObject udpObj = jObj.optJSONObject("udp");				    	
				    	
				    	if (rtspObj != null) {
				    		String rtspProtocol = rtspObj.optString("protocol","");
				    		ip = rtspObj.optString("host","");
				    		port = rtspObj.optString("port","0");
				    		String rtcp = rtspObj.optString("rtcp","");
				    		String path = rtspObj.optString("path","");
				    		if (ip.equalsIgnoreCase("") || port.equalsIgnoreCase("0") ) {
				    			error = true;
				    		}
				    	} else {
				    		error = true;
				    	}
				    	
				    	if (udpObj != null) {
				    		String udpProtocol = udpObj.optString("protocol","");
				    		String enable = udpObj.optString("enable","");
				    		String udpPort = udpObj.optString("port","");
				    		String relative = udpObj.optString("relative","");
				    	}
				    	
			    	}
			    	
			    	//Get id_display
					String displayIdStr = jObj.optString("id_display","");
					if(!displayIdStr.equalsIgnoreCase("")){
		    			// Integer.parseInt throws NumberFormatException on a non-numeric id. That
		    			// is caught below, sends a cancel and closes the ad.
		    			_displayId = Integer.parseInt(displayIdStr);
		    		}else{
		    			error = true;
		    		}
					
					//Get id_instance
					String instanceIdStr = jObj.optString("id_instance","");
					if(!instanceIdStr.equalsIgnoreCase("")){
						_instanceId = Integer.parseInt(instanceIdStr);
		    		}
	
					//Get id_campaign
			    	_campaignId = jObj.optInt("id_campaign", -1);
			    	if( _campaignId <= 0) {	    		
			    		error = true;
			    	}

					//Get package_name
					_packageName = jObj.optString("package_name","");
	
					//Get boot_func
					_bootFunc = jObj.optString("boot_func","");
					
					//Get campaign_url
					_campaignUrl = jObj.optString("campaign_url","");
					// URL fields arrive URL-encoded and are decoded as UTF-8 only when they are
					// non-empty. For example, "a%2Fb" becomes "a/b".
					if(!_campaignUrl.equalsIgnoreCase("")){
						_campaignUrl = URLDecoder.decode(_campaignUrl,"UTF-8");
					}		
	
					// The cloud mode requires package_name, boot_func and campaign_url. An empty
					// value for any of them marks the response as an error.
					if(_packageName.equalsIgnoreCase("") || _bootFunc.equalsIgnoreCase("") || _campaignUrl.equalsIgnoreCase("")){
						error = true;
					}
					
					//Get html_begin_url
					_htmlBeginUrl = jObj.optString("html_begin_url","");
					if(!_htmlBeginUrl.equalsIgnoreCase("")){
						_htmlBeginUrl = URLDecoder.decode(_htmlBeginUrl,"UTF-8");
					}		
					
					//Get end_popup_url
					_endPopupUrl = jObj.optString("end_popup_url","");
					if(!_endPopupUrl.equalsIgnoreCase("")){
						_endPopupUrl = URLDecoder.decode(_endPopupUrl,"UTF-8");
					}		

					//Get download_bt_url_off
					_downloadBtUrlOff = jObj.optString("download_bt_url_off","");
					if(!_downloadBtUrlOff.equalsIgnoreCase("")){
						_downloadBtUrlOff = URLDecoder.decode(_downloadBtUrlOff,"UTF-8");
					}		

					//Get download_bt_url_on
					_downloadBtUrlOn = jObj.optString("download_bt_url_on","");
					if(!_downloadBtUrlOn.equalsIgnoreCase("")){
						_downloadBtUrlOn = URLDecoder.decode(_downloadBtUrlOn,"UTF-8");
					}			
					
					//Get top_banner_url
					_topBannerUrl = jObj.optString("top_banner_url","");
					if(!_topBannerUrl.equalsIgnoreCase("")){
						_topBannerUrl = URLDecoder.decode(_topBannerUrl,"UTF-8");
					} else {
						error = true;
					}

					//Get start_delay
					_startDelay = jObj.optInt("start_delay", 2000);
					
					//Get orientation
					String orientationStr = jObj.optString("orientation","");
					if(!orientationStr.equalsIgnoreCase("")){
						orientation = Integer.parseInt(orientationStr);
					}

					//Get playable_duration
					String playableDurationStr = jObj.optString("playable_duration","");
					if(!playableDurationStr.equalsIgnoreCase("")){
						_playableDuration = Integer.parseInt(playableDurationStr);
					}else{
						error = true;
					}

				 	ErrorReporter.debug("DalviBex", "id_display="+_displayId);

					//Get html5_url
					if(!_useRtsp){
						_html5Url = jObj.optString("html5_url","");
							if(!_html5Url.equalsIgnoreCase("")){
								_html5Url = URLDecoder.decode(_html5Url,"UTF-8");
							}else{
								error = true;
							}
					}
	
				   	// On any validation error, the server-side instance is cancelled and the
				   	// listener is told the ad closed. No activity is started.
				   	if(error){
				   		sendAdCancel();
				   		if (listener != null) {	
				    			listener.onAdClosed(-2147418112);
				    		}
				   		res = false;
				   	}else{
				   		// The port was checked earlier to be non-"0". A non-numeric value still
				   		// throws here and lands in the NumberFormatException handler.
				   		startAdActivity(ip, Integer.parseInt(port));
				   	}
	    		}
	    	} else if (_displayMode.equalsIgnoreCase("js")) {
	    		if(sendInstalledApps){

	    			boolean error = false;

					//Get id_display
					String displayIdStr = jObj.optString("id_display","");
					if(!displayIdStr.equalsIgnoreCase("")){
		    			_displayId = Integer.parseInt(displayIdStr);
		    		}else{
		    			error = true;
		    		}
					
					//Get tag
					tag = jObj.optString("tag","");
					if(tag.equalsIgnoreCase("")){
		    			error = true;
		    		}
					
	
					//Get id_campaign
			    	_campaignId = jObj.optInt("id_campaign", -1);
			    	if( _campaignId <= 0) {	    		
			    		error = true;
			    	}

					//Get campaign_url
					_campaignUrl = jObj.optString("campaign_url","");
					if(!_campaignUrl.equalsIgnoreCase("")){
						_campaignUrl = URLDecoder.decode(_campaignUrl,"UTF-8");
					}else{
						error = true;
					}		

					//Get orientation
					String orientationStr = jObj.optString("orientation","");
					if(!orientationStr.equalsIgnoreCase("")){
						orientation = Integer.parseInt(orientationStr);
					}
										
					//Get start_bg_url
					_startBgUrl = jObj.optString("start_bg_url","");
					if(!_startBgUrl.equalsIgnoreCase("")){
						_startBgUrl = URLDecoder.decode(_startBgUrl,"UTF-8");
					}else{
						// An empty start_bg_url is stored as null rather than as an empty string,
						// so getters return null when the value is absent.
						_startBgUrl = null;
					}
					
					//Get type_js
					_typeJs = jObj.optString("type_js","");
					
				   	// The js mode sends no cancel on error. sendAdCancel would skip it anyway when
				   	// there is no instance id.
				   	if(error){
				   		if (listener != null) {	
				    			listener.onAdClosed(-2147418112);
				    		}
				   		res = false;
				   	}else{
				   		startAdActivity(null, 0);
				   	}
	    		}
	    	} else if (_displayMode.equalsIgnoreCase("webrtc")) {
	    		if(sendInstalledApps){

	    			boolean error = false;

					//Get id_display
					String displayIdStr = jObj.optString("id_display","");
					if(!displayIdStr.equalsIgnoreCase("")){
		    			_displayId = Integer.parseInt(displayIdStr);
		    		}else{
		    			error = true;
		    		}
					
					//Get id_instance
					String instanceIdStr = jObj.optString("id_instance","");
					if(!instanceIdStr.equalsIgnoreCase("")){
						_instanceId = Integer.parseInt(instanceIdStr);
		    		}
					
					//Get webrtc_host
					String webrtcHost = jObj.optString("webrtc_host","");
					String webrtcPort = jObj.optString("webrtc_port","0");
					// A webrtc play needs both host and port. A port of "0" counts as missing.
					if (webrtcHost.equalsIgnoreCase("") || webrtcPort.equalsIgnoreCase("0") ) {
		    			error = true;
		    		}
					
	
					//Get id_campaign
			    	_campaignId = jObj.optInt("id_campaign", -1);
			    	if( _campaignId <= 0) {	    		
			    		error = true;
			    	}

					//Get package_name
					_packageName = jObj.optString("package_name","");
	
					//Get boot_func
					_bootFunc = jObj.optString("boot_func","");
					
					//Get campaign_url
					_campaignUrl = jObj.optString("campaign_url","");
					if(!_campaignUrl.equalsIgnoreCase("")){
						_campaignUrl = URLDecoder.decode(_campaignUrl,"UTF-8");
					}else{
						error = true;
					}
					
					//Get webrtc_url
					_webrtcUrl = jObj.optString("webrtc_url","");
					if(!_webrtcUrl.equalsIgnoreCase("")){
						_webrtcUrl = URLDecoder.decode(_webrtcUrl,"UTF-8");
					}else{
						error = true;
					}
	
					if(_packageName.equalsIgnoreCase("") || _bootFunc.equalsIgnoreCase("") || _campaignUrl.equalsIgnoreCase("")){
						error = true;
					}
					
					//Get orientation
					String orientationStr = jObj.optString("orientation","");
					if(!orientationStr.equalsIgnoreCase("")){
						orientation = Integer.parseInt(orientationStr);
					}
										
					//Get start_bg_url
					_startBgUrl = jObj.optString("start_bg_url","");
					if(_startBgUrl.equalsIgnoreCase("")){
						_startBgUrl = null;
					}
					
					//Get end_popup_url
					_endPopupUrl = jObj.optString("end_popup_url","");
					if(_endPopupUrl.equalsIgnoreCase("")){
						_endPopupUrl = null;
					}

					//Get download_bt_url_off
					_downloadBtUrlOff = jObj.optString("download_bt_url_off","");
					if(_downloadBtUrlOff.equalsIgnoreCase("")){
						_downloadBtUrlOff = null;
					}
					
					//Get download_bt_url_on
					_downloadBtUrlOn = jObj.optString("download_bt_url_on","");
					if(_downloadBtUrlOn.equalsIgnoreCase("")){
						_downloadBtUrlOn = null;
					}
					
					//Get trailer_url
					_trailerUrl = jObj.optString("trailer_url","");
					if(_trailerUrl.equalsIgnoreCase("")){
						_trailerUrl = null;
					}
					
					//Get start_delay
					_startDelay = jObj.optInt("start_delay", 2000);
					
					//Get playable_duration
					String playableDurationStr = jObj.optString("playable_duration","");
					if(!playableDurationStr.equalsIgnoreCase("")){
						_playableDuration = Integer.parseInt(playableDurationStr);
					}else{
						error = true;
					}
					
				 	ErrorReporter.debug("DalviBex", "id_display="+_displayId);
	
				   	if(error){
				   		if (listener != null) {	
				    			listener.onAdClosed(-2147418112);
				    		}
				   		res = false;
				   	}else{
				   		// The webrtc host and port are passed through as the ip and port extras of
				   		// the activity.
				   		startAdActivity(webrtcHost, Integer.parseInt(webrtcPort));
				   	}
	    		}
	    	} else if (_displayMode.equalsIgnoreCase("full_capacity")) {
	    		ErrorReporter.debug("DalviBex", "id_display="+_displayId+" FULL CAPACITY");
		   		if (listener != null) {	
		    			listener.onAdClosed(-2147418112);
		    		}
		   		return false;
	    	} else {
		   		if (listener != null) {	
		    			listener.onAdClosed(-2147418112);
		    		}
		   		return false;
	    	}
	    	return res;
	    } catch (JSONException ex) {	
	    	if(sendInstalledApps){
	    		sendAdCancel();
	    	}
	    	try{
	    		// A response of "[]" is a JSON array rather than an object, so it lands here. It
	    		// is logged separately from other JSON errors.
	    		if(responseStr.compareTo("[]")==0){
	    			ErrorReporter.debug("DalviBex", "An empty json was received");
	    		}else{
	    			ErrorReporter.debug("DalviBex","JSON error:"+ex.getMessage());
	    		}
	    	}catch(Exception e){
	    		ErrorReporter.report(e);
	    	}
			
	    } catch (UnsupportedEncodingException ex) {	
	    	if(sendInstalledApps){
	    		sendAdCancel();
	    	}
	    	
	    	ErrorReporter.debug("DalviBex","UnsupportedEncodingException:"+ex.toString());
	    	ErrorReporter.report(ex);
	    } catch (NumberFormatException ex) {	
	    	if(sendInstalledApps){
	    		sendAdCancel();
	    	}
	    	
	    	ErrorReporter.debug("DalviBex","NumberFormatException:"+ex.toString());
	    	ErrorReporter.report(ex);
	    } catch (Exception ex) {	
	    	if(sendInstalledApps){
	    		sendAdCancel();
	    	}
	    	
			ErrorReporter.report(ex);
	    }
	    // This is reached only through one of the exception handlers.
	    if (listener != null) {	
	    		listener.onAdClosed(-2147418112);
	    }
	    return false;		
	}

	/**
	 * Compresses a string with the deflate algorithm
	 * @return byte array 
	 */
	private static byte[] deflate(String jsonString) throws IOException {
		// The default charset is used for the string bytes.
		byte[] input = jsonString.getBytes();
		// Compress the bytes
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
		Deflater compresser = new Deflater();
		compresser.setLevel(Deflater.BEST_COMPRESSION);
		compresser.setInput(input, 0, input.length);
		compresser.finish();
		byte[] buffer = new byte[1024];
		// The loop drains the deflater in 1024-byte chunks until finished. For example, a
		// 3000-byte output takes three passes.
		while (!compresser.finished()) {
			int count = compresser.deflate(buffer);
			outputStream.write(buffer, 0, count);
		}
		// end() frees the native deflater memory. Without it, that memory is held until
		// finalization.
		compresser.end();
		byte[] output = outputStream.toByteArray();
		outputStream.close();
		return output;
	}
	
	
	/***
	 * Returns the connection type the device is using
	 * @return String that contains the connection type
	 */
	private String getConnectionType() {
		if (!NetworkUtils.isConnected(activity)) {
			return null;
		}
    
		String networkType;
		if (NetworkUtils.isWifi(activity)) {
			networkType = "WIFI";
		} else {
			// For mobile data, the subtype name, such as "LTE", is sent as the connection type.
			networkType = NetworkUtils.getNetworkInfo(activity).getSubtypeName();			
		}
		ErrorReporter.info("DalviBex", "NETWORK= "+networkType);
		return networkType;
	}

	/***
	 * Returns the device name
	 * @return String that contains the device name
	 */
	private String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}


	/***
	 * Returns the Android version of the device
	 * @return String that contains the Android version
	 */
	private String getOsVersion() {
		return "Android " + Build.VERSION.RELEASE + " (" + Integer.toString(Build.VERSION.SDK_INT) + ")";
	}
	
	/***
	 * Returns the value for the key android_id stored in Settings
	 * @return String that contains the android_id
	 */
	private String getAndroidId() {
		return Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
	}
	
	/***
	 * Starts a thread to get google advertising id
	 */
	private final void startAdvertisingIdThread() {
	    	// A new thread is started only when no non-empty id has been read yet.
	    	if ((advertisingId == null) || (advertisingId.length() <= 0)) { // Was it previously initialized ?
	    	    advertisingIdThread = new Thread(new AdvertisingIdThread(this));
	    	    advertisingIdThread.start();
	        
	    	}
	}
	
	/***
	 * Returns google advertising id, waits until thread gets it
	 * @return String that contains the google advertising id if available, void string otherwise
	 */
	private String getGoogleAdId() {
		// This waits at most 1000 ms for the advertising id thread. If it has not finished by
		// then, an empty string is sent instead of the id.
		if (advertisingId == null) {
			if (advertisingIdThread != null) {
				synchronized(advertisingIdThread) {				
					try { 
						advertisingIdThread.join(1000);		// wait 1 sec for the thread to finish
					} catch (Exception e) {
						ErrorReporter.report(e);
					}
				}
			}
		}
		
		String adId;
		if (advertisingId == null || advertisingId.length() <= 0) {
			adId = "";
		} else {
			adId = advertisingId;
		}
		return adId;
	}	

	
	/***
	 * Refreshes wifi signal values
	 */
	 private void readWifiSignal() {
		 // The value is reset first, so it stays 0 and is not sent when the wifi state permission
		 // is missing.
		 dbmLevel = 0;
		 
		 if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE)== PackageManager.PERMISSION_GRANTED) {
			 WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			 WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			 dbmLevel = wifiInfo.getRssi();
			 ErrorReporter.debug("DalviBex", "WIFI dbm : "+dbmLevel);
		 }
	 }
	
	/***
	 * Refreshes cell signal values
	 */
	private void readCellSignal() {
		// Both values are reset, so they fall back to "not sent" when the permission, API level or
		// cell type yields nothing.
		asuLevel = -1;
		dbmLevel = 0;
    	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
			    == PackageManager.PERMISSION_GRANTED) {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    		    TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE); 
    		    List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
    		    
    		    if (cellInfo != null) {
					if (cellInfo.size() > 0) {
						// Only the first cell in the list is read, and only when the device is
						// registered on it. Cell types other than WCDMA, GSM and LTE leave the
						// reset values.
						if (cellInfo.get(0).isRegistered()) {
							if (cellInfo.get(0) instanceof CellInfoWcdma) {
					    		CellInfoWcdma wcdmaCellInfo = (CellInfoWcdma) cellInfo.get(0);
					    		CellSignalStrengthWcdma signalStrength = wcdmaCellInfo.getCellSignalStrength();
					    		asuLevel = signalStrength.getAsuLevel();
					    		dbmLevel = signalStrength.getDbm();
							} else if (cellInfo.get(0) instanceof CellInfoGsm) {
								CellInfoGsm gsmCellInfo = (CellInfoGsm) cellInfo.get(0);
					    		CellSignalStrengthGsm signalStrength = gsmCellInfo.getCellSignalStrength();
					    		asuLevel = signalStrength.getAsuLevel();
					    		dbmLevel = signalStrength.getDbm();						
					        } else if (cellInfo.get(0) instanceof CellInfoLte) {
					        	CellInfoLte lteCellInfo = (CellInfoLte) cellInfo.get(0);
					        	CellSignalStrengthLte signalStrength = lteCellInfo.getCellSignalStrength();
					        	asuLevel = signalStrength.getAsuLevel();
					        	dbmLevel = signalStrength.getDbm();						
					        } 
						}
					}
				}
    		}  	
    		ErrorReporter.debug("DalviBex", "Cell Asu : "+ asuLevel+ ", Dbm : "+dbmLevel);	
    	}
	}	

	/***
	 * @return Instance id of this play
	 */
	private int getInstanceId() {
		return _instanceId;
	}
	
	/***
	 * @return Delay before start playing 
	 */
	protected int getStartDelay() {
		return _startDelay;
	}

	/***
	 * Send the state to the server when the play has ended
	 * @param decodedFps fps of the decoding 
	 * @param failureRatio ratio of failed frames
	 */
	protected void sendAdFinished(float decodedFps, float failureRatio, int keyCounter) {
		
		// This guard makes ad_finished go out at most once per ad. resetState clears the flag when
		// the next ad is loaded or requested.
		if (finishedSent) {
			return;
		}
		finishedSent = true;
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("command", "ad_finished");
			jsonObj.put("state", _displayMode);
			jsonObj.put("decoded_fps", decodedFps );
			jsonObj.put("failure_ratio", failureRatio );

			jsonObj.put("id_instance", getInstanceId());	
			jsonObj.put("id_display", getDisplayId());	
			jsonObj.put("key_counter", keyCounter);

		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}
				    
		String request = jsonObj.toString();
		try {
			new AdRequestTask().execute(baseUrl,request);	    
			Thread.yield(); 
		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}	
	}
	
	public void showWebView(WebView view) {
		//populate view with function in webview
		if (htmlAd != null) {
			htmlAd.populate(view);
		}
	}
	
	/**
	 * Solve sdk init call with server response 
	 * @param servResponse Server response
	 * @return true if allowed to call server for ad play, false on any error 
	 */
	protected boolean handleSdkInitResponse(String servResponse) {
		
		boolean res = true;

		if (servResponse != null) {
			try {
				JSONObject jObj = new JSONObject(servResponse);
		    	String status = jObj.optString("status", "FAIL");
		    	if (status.compareToIgnoreCase("OK") == 0) {
		    		
		    		// This API check must match the one in sendSdkInit. Below 21, cacheManager is
		    		// never created, so calling cacheFiles would fail.
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    			/** Start file copy to cache, replaces existing */
		    			String filesToCache = jObj.optString("files_to_cache", "");
		    			if (filesToCache.compareToIgnoreCase("") != 0) {
		    				// The enableCaching value given at init is passed along here.
		    				cacheManager.cacheFiles(filesToCache, enableCaching);
		    			}
		    		}
					// ready is set only on an OK status. Every other outcome clears both flags so
					// that a later call can re-initialise.
					requesting = false;
					ready = true;					
		    	} 
		    	/** Error */
		    	else if (status.compareToIgnoreCase("FAIL") == 0) {
		    		requesting = false;
					ready = false;
					res = false;
		    	} 
		    	/** Sdk not allowed for this location/connection */
		    	else if (status.compareToIgnoreCase("FORBIDDEN") == 0) {
		    		// FORBIDDEN is latched permanently, as checked in init, requestAd and checkAd.
		    		forbidden = true;
		    		ErrorReporter.info("DalviBex", "Connection disallowed");
		    		requesting = false;
					ready = false;					
					res = false;
		    	} else {
		    		requesting = false;
					ready = false;					
					res = false;
		    	}
			} catch (JSONException ex) {
				ErrorReporter.report(ex);
				requesting = false;
				ready = false;					
				res = false;
		    }	
		} else {
			requesting = false;
			ready = false;					
			res = false;
		}
	    return res;
	}
	
	/**
	 * @return Duration of the playable
	 */
	protected int getPlayableDuration(){
		return _playableDuration;
	}
	
	public File getCachedFile(String file_name) {
		File cachedFile = null;
    	if (cacheManager != null) {
    		// A cached file is looked up only for a positive campaign id from the current ad.
    		if (cacheManager.isAvailable() && _campaignId > 0) {
    			cachedFile = cacheManager.getFile(_campaignId, file_name);
    		}
    	}    	
    	return cachedFile;   	
	}
	
	protected String getCampaignUrl() {
		return _campaignUrl;
	}

	protected void sendAdEvent(String event) {
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("command", "ad_event");	
			jsonObj.put("event", event);
			jsonObj.put("id_display", _displayId );
			
			new AdRequestTask().execute(baseUrl,jsonObj.toString());	    
			Thread.yield();		
		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}	
	}

	protected void sendAdCancel() {
		// Cancel not sent to server if no instance id (js won't have instance id) 
		if (_instanceId != 0) {
			JSONObject jsonObj = new JSONObject();
			try {
	
				jsonObj.put("command", "ad_cancel");
				jsonObj.put("state", _displayMode);
				jsonObj.put("id_instance", getInstanceId());		
				jsonObj.put("id_display", getDisplayId());			
			} catch (Exception ex) {
				ErrorReporter.report(ex);
			}
					    
			String request = jsonObj.toString();	
			try {
				new AdRequestTask().execute(baseUrl,request);	    
				Thread.yield();
			} catch (Exception ex) {
				ErrorReporter.report(ex);
			}	
		}
	}
	
	/***
	 * 
	 * @return trailer url
	 */
	protected String getTrailerUrl() {
		return _trailerUrl;
	}
	
	/***
	 * 
	 * @return local file path
	 */
	protected String getHtml5Url() {
		return _html5Url;
	}
	
	/***
	 * 
	 * @return DalviBex listener
	 */
	protected DalviBexListener getListener(){
		return listener;
	}	
	
	/***
	 * 
	 * @return package name for javascript function
	 */
	protected String getPackageNameValue(){
		return _packageName;
	}

	/***
	 * 
	 * @return javascript to be called
	 */
	protected String getBootFunc(){
		return _bootFunc;
	}


	/***
	 * 
	 * @return display id to send ack
	 */
	protected int getDisplayIdValue(){
		return _displayId;
	}
	
	protected String getHtmlBeginUrl() {
		return _htmlBeginUrl;
	}
	
	protected String getStartBgUrl() {
		return _startBgUrl;
	}

	protected String getEndPopupUrl() {
		return _endPopupUrl;
	}

	protected String getDownloadBtUrlOff() {
		return _downloadBtUrlOff;
	}

	protected String getDownloadBtUrlOn() {
		return _downloadBtUrlOn;
	}
	
	protected String getTopBannerUrl() {
		return _topBannerUrl;
	}
	
	/***
	 * Inits the sdk, gathers device info and sends initialization to server
	 * 
	 * @param _activity The activity that will control SDK calls to app callbacks and execution threads
	 * @param _listener Application listener that will receive events from the SDK
	 * @param applicationId appId assigned as argument by the constructor
	 * @return false if any of the passed arguments are invalid, necessary to send ad requests, true otherwise
	 */
	public boolean init(Activity _activity, DalviBexListener _listener, String applicationId ) {
		boolean ret = true;
		
    	// Once the server has answered FORBIDDEN, nothing in this class clears the flag. Every
    	// later init, requestAd and checkAd call is refused.
    	if (forbidden) {
    		return false;
    	}
    	
    	// Init is skipped while a previous init is pending or has already succeeded, so repeated
    	// init calls send sdk_init at most once per state cycle.
    	if (!ready && !requesting) {
    		ret = initSdk(_activity, _listener, applicationId, "live", true );	    		
    	}
    	return ret;
	}
	
	/**
	 * @return String with the name of the type of javascript video in html
	 */
	protected String getTypeJs() {
		return _typeJs;
	}
	
	/***
	 * Requests ad to server
	 * @param _customData data to be sent as custom data to be stored in server logs about this play
	 * @return true if requested, false if not requested
	 */
	public boolean requestAd(String _customData) {
	
		if (forbidden) {
			ErrorReporter.info("DalviBex", "Connection disallowed");
			if (listener != null) {	
	    		listener.onAdClosed(-2147418112);
			}
			return false;
		}
		
		/**  Only request ad if ready */
		
		if (ready) {
			/** Send ad request */
			
			if (cacheManager != null) {
				// An ad is refused while the cache is still being prepared.
				if (!cacheManager.isReady()) {
					if (listener != null) {	
			    		listener.onAdClosed(-2147418112);
			    	}
					return false;				
				}
			}			
			// A campaign id of -1 is not sent, because only positive campaign ids are put into the
			// request.
			return loadAd(null, 0, null, false, _customData, -1, null, null);
		} else if (!requesting) {
    		/** Sdk init was not present */
    		if (initSdk(activity, listener, appId, environment, false) && requesting) {
    			/** Init request is pending, the repeated call reports the requesting state */
    			return requestAd(_customData);
    		} else {
    			/** Sdk init returned false or no init request was sent */
    			if (listener != null) {	
    	    		listener.onAdClosed(-2147418112);
    	    	}
    		}
    			    			    		
    		return false;
		} else {
			/** On requesting state, ad not ready */
			if (listener != null) {	
	    		listener.onAdClosed(-2147418112);
	    	}
			return false;
		}		
	}
	/***
	 * Checks with the server whether an ad is available
	 * @return true if the play is allowed, false if not allowed
	 */	
	public boolean checkAd() {
		
		if (forbidden) {
			ErrorReporter.info("DalviBex", "Connection disallowed");
			if (listener != null) {	
	    		listener.onAdClosed(-2147418112);
			}
			return false;
		}
		
		/** If not connected to server, send init */	    		
    	if (ready) {
    		
    		if (cacheManager != null) {
    			if (!cacheManager.isReady()) {
    				if (listener != null) {	
    		    		listener.onAdClosed(-2147418112);
    		    	}
    		    	return false;				
    			}
    		}
    		// This uses WSS and any campaign, and sends check_ad without the installed apps.
    		return requestCampaignAd(false, -1);
    	} else if (!requesting) {
    		/** Sdk init was not present */
    		initSdk(activity, listener, appId, environment, false);
    		if (listener != null) {	
    			listener.onAdClosed(-2147418112);
    		}
    		return false;
    	} else {
    		/** On requesting state, ad not ready */
    		if (listener != null) {	
    			listener.onAdClosed(-2147418112);
    		}
    		return false;
    	}		    	
	}
}
