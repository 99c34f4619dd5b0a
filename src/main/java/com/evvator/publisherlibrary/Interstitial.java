package com.evvator.publisherlibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which asks the Evvator ad server for an interstitial.
 *
 */
public class Interstitial{
	/**
	 * String serverURL, the base URL of the Evvator ad server
	 */
	public static String serverURL = "http://127.0.0.1:8184";

	/**
	 * To get interstitial: one map per ad, each with "is_error" ("1" means no ad), "x_app_icon" and "x_click_url"
	 * @return ArrayList<HashMap<String, String>>, or null on failure
	 */
	public ArrayList<HashMap<String, String>> getInterstitial(String appID, String deviceID, String deviceType,
			String manufacturer, String position, String netType, String orientation, String slotID, String imei,
			String mnc, String mcc, String macAddress, String osVersion, String deviceSubType, String screenWidth,
			String screenHeight, String userAgent, String userId){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", appID));
		params.add(new BasicNameValuePair("device_id", deviceID));
		params.add(new BasicNameValuePair("device_type", deviceType));
		params.add(new BasicNameValuePair("manufacturer", manufacturer));
		params.add(new BasicNameValuePair("position", position));
		params.add(new BasicNameValuePair("net_type", netType));
		params.add(new BasicNameValuePair("orientation", orientation));
		params.add(new BasicNameValuePair("slot_id", slotID));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("mnc", mnc));
		params.add(new BasicNameValuePair("mcc", mcc));
		params.add(new BasicNameValuePair("mac_address", macAddress));
		params.add(new BasicNameValuePair("os_version", osVersion));
		params.add(new BasicNameValuePair("device_sub_type", deviceSubType));
		params.add(new BasicNameValuePair("screen_width", screenWidth));
		params.add(new BasicNameValuePair("screen_height", screenHeight));
		params.add(new BasicNameValuePair("user_agent", userAgent));
		params.add(new BasicNameValuePair("user_id", userId));
		try {
			HttpResponse response = new DefaultHttpClient().execute(
					new HttpGet(serverURL + "/interstitial?" + URLEncodedUtils.format(params, "UTF-8")));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			JSONArray apps = new JSONArray(EntityUtils.toString(response.getEntity(), "UTF-8"));
			ArrayList<HashMap<String, String>> appList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < apps.length(); i++){
				JSONObject app = apps.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				Iterator<String> keys = app.keys();
				while (keys.hasNext()){
					String key = keys.next();
					map.put(key, app.getString(key));
				}
				appList.add(map);
			}
			return appList;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
