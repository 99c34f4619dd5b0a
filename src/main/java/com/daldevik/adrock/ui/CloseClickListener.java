package com.daldevik.adrock.ui;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a tap on the overlay's dark top panel. It logs an explicit close and hides the overlay
 * without running the post-call follow-ups.
 * For the post-call screen it handles a tap anywhere on the close bar: tracks the close and dismisses.
 */
final class CloseClickListener implements View.OnClickListener {

  private CallerIdDialog owner;
  private PostCallController postCallOwner;
  
  CloseClickListener(CallerIdDialog owner) {
    this.owner = owner;
  }

  CloseClickListener(PostCallController owner) {
    this.postCallOwner = owner;
  }

  public final void onClick(View v) {
    if (postCallOwner != null) {
      JSONObject props = new JSONObject();
      try {
        props.put("closed_via_x_button", true);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      postCallOwner.tracker.logEvent("Post Call Closed", "post_call_dialog", props);
      // Runs even if building the event properties failed.
      postCallOwner.dismiss();
      return;
    }
    JSONObject data = new JSONObject();

    try {
      data.put("closed_via_x_button", true);
    } catch (JSONException e) { e.printStackTrace(); }

    owner.analytics.logEvent("Caller Id Closed","callerid_dialog", data);
    owner.hide();
  }
}
