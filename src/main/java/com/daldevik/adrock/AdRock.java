package com.daldevik.adrock;

import android.content.Context;

/**
 * Process singleton holding the host app's context, its key and its branding (the app's icon and
 * label stand for the SDK's icons and "ads via" name).
 */
public final class AdRock {
	private static AdRock instance;
	private Context context;
	private String appKey;

	public static AdRock getInstance() {
		if (instance == null) {
			instance = new AdRock();
		}
		return instance;
	}

	/** Sets the SDK up; every SDK class reads this context, so it runs before any of them. */
	public static AdRock init(Context context, String appKey) {
		AdRock adRock = getInstance();
		adRock.context = context.getApplicationContext();
		adRock.appKey = appKey;
		return adRock;
	}

	public Context getContext() {
		return context;
	}

	public String getAppKey() {
		return appKey;
	}

	public int getNotificationIcon() {
		return context.getApplicationInfo().icon;
	}

	public int getIconResId() {
		return context.getApplicationInfo().icon;
	}

	public String getDisplayName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
