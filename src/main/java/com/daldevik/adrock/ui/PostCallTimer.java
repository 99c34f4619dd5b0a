/*
 * Counts down a post-call's timeout, writing the remaining seconds to the controller's view on
 * each tick, and at the end logs a timer-closed event and dismisses the controller.
 */
package com.daldevik.adrock.ui;

import android.os.CountDownTimer;

import org.json.JSONException;
import org.json.JSONObject;

final class PostCallTimer extends CountDownTimer {
	private PostCallController owner;

	PostCallTimer(PostCallController owner, long timeoutMillis) {
		// Ticks once per second over the whole timeout.
		super(timeoutMillis, 1000);
		this.owner = owner;
	}
	@Override
	public void onTick(long millisUntilFinished) {
		owner.view.updateCountdown(millisUntilFinished);
	}
	@Override
	public void onFinish() {
		JSONObject props = new JSONObject();
		try {
			props.put("closed_by_timer", true);
			// Records the configured timeout, so the event shows how long the overlay stayed up.
			props.put("timer_timeout_milliseconds", owner.timeoutMillis);
		} catch (JSONException e) {}
		owner.tracker.logEvent("Post Call Closed", "post_call_dialog", props);
		owner.dismiss();
	}
}
