package com.daldevik.adrock.service;

/**
 * Receives the ad server's answers for the path it was added under (ApiClient.addListener).
 */
public interface ResponseListener {
	void onResult(ApiResponse response);
}
