package com.daldevik.adrock.service;

import android.os.AsyncTask;

/**
 * One call to the ad server off the main thread; the answer reaches the path's listeners on the
 * main thread.
 */
public final class RequestTask extends AsyncTask<String, Void, ApiResponse> {
	private final ApiClient client;
	private final String path;

	public RequestTask(ApiClient client, String path) {
		this.client = client;
		this.path = path;
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		return client.request(path, params);
	}

	@Override
	protected void onPostExecute(ApiResponse response) {
		client.dispatch(path, response);
	}
}
