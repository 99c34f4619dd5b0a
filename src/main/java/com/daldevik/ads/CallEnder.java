package com.daldevik.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Telephony and display facts of the device, and ending the current call.
 */
public final class CallEnder {
	private static CallEnder instance;
	private final Context context;
	private final TelephonyManager telephony;

	private CallEnder(Context context) {
		this.context = context.getApplicationContext();
		this.telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static CallEnder getInstance(Context context) {
		if (instance == null) {
			instance = new CallEnder(context);
		}
		return instance;
	}

	/** Needs ANSWER_PHONE_CALLS; without it the call goes on. */
	public void endCall() {
		try {
			((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
		} catch (SecurityException e) {
			ErrorLogger.doNothing();
		}
	}

	public String getCountry() {
		return telephony.getNetworkCountryIso();
	}

	/** The SIM's country. */
	public String getIcc() {
		return telephony.getSimCountryIso();
	}

	public String getMcc() {
		String operator = telephony.getNetworkOperator();
		return operator == null || operator.length() < 3 ? "" : operator.substring(0, 3);
	}

	public String getMnc() {
		String operator = telephony.getNetworkOperator();
		return operator == null || operator.length() < 3 ? "" : operator.substring(3);
	}

	public String getOperator() {
		return telephony.getNetworkOperatorName();
	}

	public boolean isPhone() {
		return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public String getNetwork() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		String name = info == null ? null : info.getTypeName();
		return name == null ? "none" : name;
	}

	public DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}
}
