package com.daldevik.errbit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class ErrbitNotifier {
		static String unsentDirPath;
		static String apiKey;
		static String environment = "production";
		private static String appPackage = "unknown";
		static String appVersion = "unknown";
		static String deviceModel = Build.MODEL;
		static String androidVersion = Build.VERSION.RELEASE;
		static String deviceBrand = Build.BRAND;
		static String manufacturer = Build.MANUFACTURER;
		static Map<String, String> customParams;
		private static String endpointUrl = "https://airbrakeapp.com/notifier_api/v2/notices";
		private static boolean ready = false;

		public static void init(Context context, String host, String key) {
			if (key == null) {
				throw new RuntimeException("ErrBitNotifier requires an API key.");
			} else {
				apiKey = key;
			}
			
			
			if (host != null) {
				endpointUrl = "https://" + host + "/notifier_api/v2/notices";
			} else {
				endpointUrl = "https://airbrakeapp.com/notifier_api/v2/notices";
			}

			if (context == null) {
				throw new IllegalArgumentException("context cannot be null.");
			}

			
			// tratando error handler global no telefone
			environment = "production";
			Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
			if (!(currentHandler instanceof ErrbitExceptionHandler) && "production".equals(environment)) {
				Thread.setDefaultUncaughtExceptionHandler(new ErrbitExceptionHandler(currentHandler));
			}
			
			// try to get the applications version number for exception
			// reporting
			try {
				appPackage = context.getPackageName();
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appPackage, 0);
				if (packageInfo.versionName != null) {
					appVersion = packageInfo.versionName;
				}
			} catch (Exception e) {
			}

			// create our save directory
			unsentDirPath = context.getFilesDir().getAbsolutePath() + "/unsent_errbit_exceptions/";
			File unsentDir = new File(unsentDirPath);
			unsentDir.mkdirs();
			ready = unsentDir.exists();

			// send any pending reports
			SendPendingTask task = new SendPendingTask();
			task.execute();
		}

		public static void setCustomParams(Map<String, String> customMap) {
			customParams = customMap;
		}


		/**
		 * Wraps the reporting task in an AsyncTask so that the reporting can
		 * be done in a thread other than Android's UI thread.
		 * @param exception - The exception that was thrown
		 */
		public static void reportException(Throwable exception) {
			if (exception != null && ready) {
				ReportTask task = new ReportTask(exception);
				task.execute();
			}
		}


		/**
		 * Sends all the unsent exception reports. Each report that has been
		 * sent is deleted from disk.
		 */
		static synchronized void sendPendingReports() {

			File unsentDir = new File(unsentDirPath);
			
			if (!unsentDir.exists() || !unsentDir.isDirectory()) {
				return;
			}

			// loop through the files in the output directory and send each
			// of them
			for (File file : unsentDir.listFiles()) {
				if (file.exists() && file.isFile()) {
					sendReport(file);
				}
			}
		}

		private static void sendReport(File file) {
			URL url;
			HttpURLConnection connection;

			try {

				url = new URL(endpointUrl);
				connection = (HttpURLConnection) url.openConnection();

			
				// send the exception data over as XML
				FileInputStream inputStream = null;
				try {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
	
					// copy the xml to the outputstream
					inputStream = new FileInputStream(file);
	
					OutputStream out = connection.getOutputStream();
	
					// copy the file to the output stream in chunks
					byte[] buf = new byte[4096];
					int len;

					while ((len = inputStream.read(buf)) >= 0) {
						out.write(buf, 0, len);
					}
	
					out.flush();
					out.close();
					inputStream.close();
	
					int status = connection.getResponseCode();
					if (status / 100 != 2) {
						// not taken by the server: the report stays on disk for the next try
						connection.disconnect();
						return;
					}
	
				} catch (IOException error) {
					// we are good citizens and handle our errors but that would
					// go
					// into infinite recursion if we report, so we do nothing
					connection.disconnect();
					if (inputStream != null) {
						inputStream.close();
					}
					return;
				} catch (Throwable error) {
					connection.disconnect();
					throw error;
				}

				// the report was sent, so it is no longer kept on disk
				file.delete();
				connection.disconnect();
			} catch (Exception ex) { 

			}
		}

		static final class ErrbitExceptionHandler implements Thread.UncaughtExceptionHandler {
			private Thread.UncaughtExceptionHandler previousHandler;

			public ErrbitExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
				this.previousHandler = previousHandler;
			}

			@Override
			public final void uncaughtException(Thread thread, Throwable e) {
				// Written here, not on another thread, because the previous handler ends the
				// process; a report this thread can't send goes at the next start.
				if (ready) {
					new ReportTask(e).doInBackground();
				}
				previousHandler.uncaughtException(thread, e);
			}
		}
}
