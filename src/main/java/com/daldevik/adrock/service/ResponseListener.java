package com.daldevik.adrock.service;

public interface ResponseListener {
	void onResult(ApiResponse response);
}
