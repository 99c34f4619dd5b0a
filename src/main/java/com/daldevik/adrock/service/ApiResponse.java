package com.daldevik.adrock.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's JSON answer; ok when the server answered 200 with a JSON object.
 */
public final class ApiResponse extends JSONObject {
	private final boolean ok;

	ApiResponse(int status, String body) throws JSONException {
		super(body);
		this.ok = status == 200;
	}

	ApiResponse() {
		this.ok = false;
	}

	public boolean isOk() {
		return ok;
	}

	public JSONArray getArray(String name) {
		return optJSONArray(name);
	}
}
