/*
 * Writes one crash report to disk as a version 2.0 XML notice, then uploads every pending report.
 * doInBackground serializes the exception class, a message prefixed with the app version, a
 * backtrace covering the whole cause chain, and device details and custom parameters taken from
 * ErrbitNotifier. It then calls ErrbitNotifier.sendPendingReports, which posts each file and
 * deletes the ones the server accepts. The method ignores its parameters, so
 * ErrbitExceptionHandler can call it directly on the crashing thread while reportException runs it
 * through execute.
 */
package com.daldevik.errbit;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

final class ReportTask extends AsyncTask<Object, Object, Object> {

		private final Throwable exceptionToReport;
		private final Map customParams;

		ReportTask(Throwable exception) {
			exceptionToReport = exception;
			customParams = null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected final Object doInBackground(Object... params) {

			
			Throwable exception = exceptionToReport;
			Map additionalParams = customParams;
			
			// Any exception while writing ends the write silently, and the upload after this block
			// still runs, so reports left over from earlier runs are still retried.
			try {
				Random generator = new Random();
				// nextInt(99999) gives 0 to 99998; with appVersion 1.3 and a draw of 42, the file
				// is unsent_errbit_exceptions/1.3-42.xml under the app's files directory.
				int random = generator.nextInt(99999);
				String filename = ErrbitNotifier.unsentDirPath + ErrbitNotifier.appVersion + "-" + String.valueOf(random) + ".xml";

				// use the file writer so we can append to the output stream
				BufferedWriter writer = new BufferedWriter(new FileWriter(filename));

				// our xml serializer
				XmlSerializer serializer = Xml.newSerializer();

				serializer.setOutput(writer);
				// Declares UTF-8 encoding and standalone=yes in the XML header.
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "notice");
				serializer.attribute("", "version", "2.0");

				// write the api key
				serializer.startTag("", "api-key");
				serializer.text(ErrbitNotifier.apiKey);
				serializer.endTag("", "api-key");

				// write information about this notifier
				serializer.startTag("", "notifier");
				serializer.startTag("", "name");
				serializer.text("Android Errbit Notifier");
				serializer.endTag("", "name");
				serializer.startTag("", "version");
				serializer.text("0.2.0");
				serializer.endTag("", "version");
				serializer.startTag("", "url");
				serializer.text("http://welaika.com");
				serializer.endTag("", "url");
				serializer.endTag("", "notifier");

				// write error information
				serializer.startTag("", "error");
				serializer.startTag("", "class");
				serializer.text(exception.getClass().getName());
				serializer.endTag("", "class");
				// we prepend the app version to the error message
				serializer.startTag("", "message");
				// Example: appVersion 1.3 and an IllegalStateException with message bad give the
				// text [1.3] java.lang.IllegalStateException: bad.
				serializer.text("[" + ErrbitNotifier.appVersion + "] " + exception.toString());
				serializer.endTag("", "message");
				// serialize each line of the stack trace
				serializer.startTag("", "backtrace");

				// Walks the cause chain. Each throwable's frames become line elements, and a
				// marker line naming the next cause sits between two throwables, so an exception
				// with one cause yields the outer frames, one CAUSED BY line, then the cause's
				// frames.
				Throwable cause = exception;
				while (cause != null) {
					for (StackTraceElement line : cause.getStackTrace()) {
						serializer.startTag("", "line");
						// Attribute failures are swallowed here so that the matching endTag still
						// runs and the line element stays closed.
						try {
							serializer.attribute("", "method", line.getClassName() + "." + line.getMethodName());
							// if the filename is null, we set it to unknown
							serializer.attribute("", "file", line.getFileName() == null ? "Unknown" : line.getFileName());
							serializer.attribute("", "number", String.valueOf(line.getLineNumber()));
						} catch (Throwable e) {
							// Do nothing
						}
						serializer.endTag("", "line");
					}

					cause = cause.getCause();
					
					if (cause != null) {
						serializer.startTag("", "line");
						try {
							serializer.attribute("", "file", "### CAUSED BY ###: " + cause.toString());
							// The marker line gets an empty number because it doesn't point to a
							// source line.
							serializer.attribute("", "number", "");
						} catch (Throwable e) {
							// Do nothing
						}
						serializer.endTag("", "line");
					}
					
				}

				serializer.endTag("", "backtrace");
				serializer.endTag("", "error");

				// write request information
				serializer.startTag("", "request");
				serializer.startTag("", "url");
				// these are specific to web requests but errbit requires them
				serializer.endTag("", "url");
				serializer.startTag("", "component");
				serializer.endTag("", "component");
				serializer.startTag("", "action");
				serializer.endTag("", "action");

				// write useful extra information such as Android version, model,
				// etc
				serializer.startTag("", "cgi-data");
				serializer.startTag("", "var");
				serializer.attribute("", "key", "Manufacturer");
				serializer.text(ErrbitNotifier.manufacturer);
				serializer.endTag("", "var");
				serializer.startTag("", "var");
				serializer.attribute("", "key", "Device");
				serializer.text(ErrbitNotifier.deviceModel);
				serializer.endTag("", "var");
				serializer.startTag("", "var");
				serializer.attribute("", "key", "Brand");
				serializer.text(ErrbitNotifier.deviceBrand);
				serializer.endTag("", "var");
				serializer.startTag("", "var");
				serializer.attribute("", "key", "Android Version");
				serializer.text(ErrbitNotifier.androidVersion);
				serializer.endTag("", "var");
				serializer.startTag("", "var");
				serializer.attribute("", "key", "App Version");
				serializer.text(ErrbitNotifier.appVersion);
				serializer.endTag("", "var");
				// Entries come from the map passed to setCustomParams, which DeviceReporter fills,
				// and each is written as a var element keyed by the entry's key, in the map's own
				// iteration order.
				if (ErrbitNotifier.customParams != null && !ErrbitNotifier.customParams.isEmpty()) {
					Set<Map.Entry<String , String>> entries = ErrbitNotifier.customParams.entrySet();
					for (Map.Entry<String, String> pair : entries) {
						serializer.startTag("", "var");
						serializer.attribute("", "key", pair.getKey());
						serializer.text(pair.getValue());
						serializer.endTag("", "var");
					}
				}
				if (additionalParams != null && !additionalParams.isEmpty()) {
					Set<Map.Entry<String, String>> entries = additionalParams.entrySet();
					for (Map.Entry<String, String> pair : entries) {
						serializer.startTag("", "var");
						serializer.attribute("", "key", pair.getKey());
						serializer.text(pair.getValue());
						serializer.endTag("", "var");
					}
				}
				serializer.endTag("", "cgi-data");
				serializer.endTag("", "request");

				// write server and application information
				serializer.startTag("", "server-environment");
				serializer.startTag("", "environment-name");
				// ErrbitNotifier.init sets environment to production.
				serializer.text(ErrbitNotifier.environment);
				serializer.endTag("", "environment-name");
				serializer.startTag("", "app-version");
				serializer.text(ErrbitNotifier.appVersion);
				serializer.endTag("", "app-version");
				serializer.endTag("", "server-environment");

				// and close the document
				serializer.endTag("", "notice");

				serializer.endDocument();
				writer.flush();
				// Closing the writer here makes the file complete before sendPendingReports reads
				// the directory.
				writer.close();
			} catch (Exception writingError) {
				// we are good citizens and handle our errors but that would go
				// into infinite recursion if we report, so we do nothing instead
			}
			// send the reports!
			ErrbitNotifier.sendPendingReports();
			return null;
		}
	}
