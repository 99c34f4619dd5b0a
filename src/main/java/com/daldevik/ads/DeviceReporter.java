/*
 * Sets up crash reporting once per process. The first getInstance call creates the singleton and,
 * unless SDK settings are disabled, initializes ErrbitNotifier with the configured host and the
 * app key. It then hands ErrbitNotifier a map of device, carrier, screen and SDK details, which
 * ReportTask writes into every report's cgi-data. Later calls return the stored instance and
 * ignore their argument.
 */
package com.daldevik.ads;

import android.os.Build;
import android.util.DisplayMetrics;

import com.daldevik.adrock.AdRock;
import com.daldevik.errbit.ErrbitNotifier;

import java.util.HashMap;

public final class DeviceReporter {
	
	private SdkInitializer settings;
	private static DeviceReporter instance;
	private CallEnder info;
	
	private DeviceReporter(AdRock adRock) {
		DeviceReporter.instance = this;
		this.settings = SdkInitializer.getInstance(adRock.getContext());
		this.info = CallEnder.getInstance(adRock.getContext());
	}
	
	public static DeviceReporter getInstance(AdRock adRock) {
		if (DeviceReporter.instance == null) {
			DeviceReporter reporter = new DeviceReporter(adRock);
			DeviceReporter.instance = reporter;
		
			if (!reporter.settings.isDisabled())  {
			
				ErrbitNotifier.init(adRock.getContext(), reporter.settings.getErrbitHost(), adRock.getAppKey());
				
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("device", reporter.settings.getDeviceId());
				map.put("package", adRock.getContext().getPackageName());
				map.put("version", reporter.settings.getSdkVersion());
				map.put("model", Build.MODEL);
				map.put("make", Build.MANUFACTURER);
				// Build.VERSION.SDK holds the API level as a string.
				map.put("build_version", Build.VERSION.SDK);
				map.put("country", reporter.info.getCountry());
				map.put("icc", reporter.info.getIcc());
				map.put("mnc", reporter.info.getMnc());
				map.put("mcc", reporter.info.getMcc());
				map.put("is_phone", String.valueOf(reporter.info.isPhone()));
				map.put("network", reporter.info.getNetwork());
				map.put("operator", reporter.info.getOperator());
				// Screen width and height are reported in pixels from the display metrics.
				DisplayMetrics metrics = reporter.info.getDisplayMetrics();
				map.put("screen_width", String.valueOf(metrics.widthPixels));
				map.put("screen_height", String.valueOf(metrics.heightPixels));
				ErrbitNotifier.setCustomParams(map);
			}
		}
		return DeviceReporter.instance;
	}
}
