package com.daldevik.adrock.ui;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a tap anywhere on the close bar: tracks the close and dismisses.
 */
final class CloseClickListener implements View.OnClickListener {
	private PostCallController owner;

	CloseClickListener(PostCallController owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		JSONObject props = new JSONObject();
		try {
			props.put("closed_via_x_button", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		owner.tracker.track("Post Call Closed", "post_call_dialog", props);
		// Runs even if building the event properties failed.
		owner.dismiss();
	}

}
