package com.evvator.publisherlibrary.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Class which reports a click on an ad to the Evvator ad server.
 *
 */
public class ServerData{
	/**
	 * To get the link a click on the ad opens
	 * @param clickUrl the ad's x_click_url
	 * @return String the link, or null when there is nothing to open
	 */
	public String getClickURL(String clickUrl, String deviceID, String deviceType, String osVersion) throws ClientProtocolException{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("device_id", deviceID));
		params.add(new BasicNameValuePair("device_type", deviceType));
		params.add(new BasicNameValuePair("os_version", osVersion));
		try {
			HttpResponse response = new DefaultHttpClient().execute(
					new HttpGet(clickUrl + (clickUrl.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8")));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null)
				return null;
			String link = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			return link.length() == 0 ? null : link;
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
