/*
 * Runs ErrbitNotifier.sendPendingReports on a background thread, uploading every saved report
 * file.
 */
package com.daldevik.errbit;

import android.os.AsyncTask;

final class SendPendingTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected final Object doInBackground(Object... params) {
			ErrbitNotifier.sendPendingReports();
			return null;
		}
}
