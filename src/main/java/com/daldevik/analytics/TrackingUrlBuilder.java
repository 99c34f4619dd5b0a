package com.daldevik.analytics;

import android.content.Context;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events client: events are queued with the default properties, the user's id and the token,
 * and flush() posts the queue as a JSON array to the tracking endpoint.
 */
public final class TrackingUrlBuilder {
	private static TrackingUrlBuilder instance;
	private final String endpoint;
	private final String token;
	private JSONObject defaultProperties = new JSONObject();
	private JSONArray queue;
	private final User user = new User();

	public final class User {
		private String distinctId;

		public void identify(String distinctId) {
			this.distinctId = distinctId;
		}
	}

	private TrackingUrlBuilder(String endpoint, String token) {
		this.endpoint = endpoint;
		this.token = token;
	}

	public static TrackingUrlBuilder getInstance(Context context, String endpoint, String token) {
		if (instance == null) {
			instance = new TrackingUrlBuilder(endpoint, token);
		}
		return instance;
	}

	public void initialize() {
		queue = new JSONArray();
	}

	public User getUser() {
		return user;
	}

	public void setDefaultProperties(JSONObject properties) {
		defaultProperties = properties;
	}

	public synchronized void track(String event, JSONObject props) {
		try {
			JSONObject properties = new JSONObject();
			for (Iterator<String> keys = defaultProperties.keys(); keys.hasNext();) {
				String key = keys.next();
				properties.put(key, defaultProperties.get(key));
			}
			for (Iterator<String> keys = props.keys(); keys.hasNext();) {
				String key = keys.next();
				properties.put(key, props.get(key));
			}
			properties.put("token", token);
			properties.put("distinct_id", user.distinctId);
			properties.put("time", System.currentTimeMillis());
			queue.put(new JSONObject().put("event", event).put("properties", properties));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public synchronized void flush() {
		if (queue.length() == 0) {
			return;
		}
		final String body = queue.toString();
		queue = new JSONArray();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = connection.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
}
