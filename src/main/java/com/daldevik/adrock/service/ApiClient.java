package com.daldevik.adrock.service;

import com.daldevik.adrock.AdRock;
import com.daldevik.ads.SdkInitializer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SDK's calls to the ad server: GET base URL + path + one segment per parameter; the answer
 * goes to the listeners of that path.
 */
public final class ApiClient {
	private final HashMap<String, ArrayList<ResponseListener>> listeners = new HashMap<String, ArrayList<ResponseListener>>();

	public void addListener(String path, ResponseListener listener) {
		if (!listeners.containsKey(path)) {
			listeners.put(path, new ArrayList<ResponseListener>());
		}
		listeners.get(path).add(listener);
	}

	ApiResponse request(String path, String... params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder url = new StringBuilder(SdkInitializer.getInstance(AdRock.getInstance().getContext()).getApiUrl()).append(path);
			for (String param : params) {
				url.append('/').append(URLEncoder.encode(param == null ? "" : param, "UTF-8").replace("+", "%20"));
			}
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while (in != null && (len = in.read(buf)) >= 0) {
				body.write(buf, 0, len);
			}
			return new ApiResponse(status, body.toString("UTF-8"));
		} catch (Exception e) {
			return new ApiResponse();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	void dispatch(String path, ApiResponse response) {
		if (listeners.containsKey(path)) {
			for (ResponseListener listener : listeners.get(path)) {
				listener.onResult(response);
			}
		}
	}
}
