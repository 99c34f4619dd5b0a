package com.daldevik.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.daldevik.adrock.AdRock;
import com.daldevik.adrock.ui.OptInDialogView;

import java.util.UUID;

/**
 * The SDK's settings, kept in the host app's default preferences so that the host's settings
 * screen can turn the caller ads off (key {@link #KEY_ENABLED}). The SDK stays disabled until the
 * user accepts the opt-in.
 */
public final class SdkInitializer {
	public static final String KEY_ENABLED = "adrock_caller_ads";
	private static final String KEY_ANSWERED = "adrock_opt_in_answered";
	private static final String KEY_APP_KEY = "adrock_app_key";
	private static final String KEY_DEVICE_ID = "adrock_device_id";
	private static final String SDK_VERSION = "1.0";
	private static SdkInitializer instance;
	private final SharedPreferences prefs;

	private SdkInitializer(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static SdkInitializer getInstance(Context context) {
		if (instance == null) {
			instance = new SdkInitializer(context);
		}
		return instance;
	}

	/**
	 * The SDK's start: AdRock gets the application context and the app's key, and the opt-in shows
	 * until the user answers it. DeviceReporter starts once it is answered, from Accept on first start.
	 */
	public static void start(Activity activity, String appKey) {
		final SdkInitializer settings = getInstance(activity);
		settings.prefs.edit().putString(KEY_APP_KEY, appKey).commit();
		final AdRock adRock = AdRock.init(activity, appKey);
		if (settings.prefs.getBoolean(KEY_ANSWERED, false)) {
			DeviceReporter.getInstance(adRock);
			return;
		}
		OptInDialogView view = new OptInDialogView(activity);
		view.setDefaultText(adRock.getDisplayName());
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		view.getAccept().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				settings.answer(true);
				DeviceReporter.getInstance(adRock);
				dialog.dismiss();
			}
		});
		view.getReject().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				settings.answer(false);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void answer(boolean enabled) {
		prefs.edit().putBoolean(KEY_ANSWERED, true).putBoolean(KEY_ENABLED, enabled).commit();
	}

	public boolean isDisabled() {
		return !prefs.getBoolean(KEY_ENABLED, false);
	}

	public boolean isAnalyticsEnabled() {
		return prefs.getBoolean("adrock_analytics", true);
	}

	/** The ad server's base URL, the stand-in on this machine unless set otherwise. */
	public String getApiUrl() {
		return prefs.getString("adrock_api_url", "http://127.0.0.1:8182/");
	}

	public String getTrackingEndpoint() {
		return prefs.getString("adrock_tracking_endpoint", getApiUrl() + "track");
	}

	public String getTrackingToken() {
		return prefs.getString("adrock_tracking_token", "adrock-sdk");
	}

	public String getErrbitHost() {
		return prefs.getString("adrock_errbit_host", "127.0.0.1:8183");
	}

	public String getAppKey() {
		return prefs.getString(KEY_APP_KEY, null);
	}

	public String getDeviceId() {
		String id = prefs.getString(KEY_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_DEVICE_ID, id).commit();
		}
		return id;
	}

	public String getSdkVersion() {
		return SDK_VERSION;
	}
}
