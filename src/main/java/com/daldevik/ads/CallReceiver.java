package com.daldevik.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.daldevik.adrock.AdRock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an outgoing call into a lookup of the dialed number and the call's end into the overlay's
 * dismissal. Nothing is sent or shown while the SDK is disabled.
 */
public final class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		long start = System.currentTimeMillis();
		SdkInitializer settings = SdkInitializer.getInstance(context);
		if (settings.isDisabled()) {
			return;
		}
		if (AdRock.getInstance().getContext() == null) {
			AdRock.init(context, settings.getAppKey());
		}
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			JSONObject extraData = new JSONObject();
			String country = CallEnder.getInstance(context).getCountry();
			try {
				extraData.put("interception_time", System.currentTimeMillis() - start);
			} catch (JSONException e) {
				ErrorLogger.doNothing();
			}
			PhoneResolver.getInstance().resolve(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER), country, extraData);
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
			PhoneResolver.getInstance().finish();
		}
	}
}
