/*
 * Resolves a phone number through the API's phone/resolve call and shows the result in the
 * caller-ID dialog. resolve records the number, country code, extra data and start time, clears
 * the finished flag and starts a RequestTask. The listener registered in the constructor passes
 * each response to onResponse unless finish was called first. onResponse adds the elapsed
 * milliseconds to the extra data as resolution_time and shows the dialog only for an OK response.
 */
package com.daldevik.ads;

import com.daldevik.adrock.service.ApiClient;
import com.daldevik.adrock.service.ApiResponse;
import com.daldevik.adrock.service.RequestTask;
import com.daldevik.adrock.service.ResponseListener;
import com.daldevik.adrock.ui.CallerIdDialog;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneResolver {
	private String countryCode;
	private String phoneNumber;
	private ApiResponse result;
	private boolean finished;
	private long startTime;
	private ApiClient client;
	private JSONObject extraData;
	private CallerIdDialog ui;
	private static PhoneResolver instance;
	
	protected PhoneResolver() {
		this.ui = CallerIdDialog.getInstance();
		final PhoneResolver self = this;
		PhoneResolver.instance = self;
		this.finished = false;
		this.client = new ApiClient();
		// Responses that arrive after finish are dropped, so they never call show.
		this.client.addListener("phone/resolve", new ResponseListener() {
			@Override
			public final void onResult(ApiResponse response) {
				if (!self.isFinished())
					self.onResponse(response);
			}
		});
	}

	public final void resolve(String phoneNumber, String countryCode, JSONObject extraData) {
		this.extraData = extraData;
		this.startTime = System.currentTimeMillis();
		this.countryCode = countryCode;
		this.finished = false;
		this.phoneNumber = phoneNumber;
		if (!isFinished())
			new RequestTask(this.client, "phone/resolve").execute(this.phoneNumber, this.countryCode);
	}

	public final void finish() {
		this.finished = true;
		ui.dismiss();
	}
	
	final boolean isFinished() {
		return this.finished;
	}
	
	final void onResponse(ApiResponse response) {
		this.result = response;
		if (result.isOk()) {
			// Example: a request started at 1000 ms and answered at 1450 ms gives a
			// resolution_time of 450.
			long resolutionTime = System.currentTimeMillis() - startTime;
			try { 
				extraData.put("resolution_time", resolutionTime); 
			} catch (JSONException ex) { ; }
			ui.show(this.result, extraData);
		}
	}
	
	/**
	 * Returns the single shared resolver, creating it on first use together with its API client
	 * and listener.
	 */
	public static PhoneResolver getInstance() {
		if (PhoneResolver.instance == null) {
			PhoneResolver.instance = new PhoneResolver();
		}
		return PhoneResolver.instance;
	}
	
}
