package com.daldevik.adrock.ui;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a tap on the overlay's dark top panel. It logs an explicit close and hides the overlay
 * without running the post-call follow-ups.
 */
final class CloseClickListener implements View.OnClickListener {

  private CallerIdDialog owner;
  
  CloseClickListener(CallerIdDialog owner) {
    this.owner = owner;
  }

  public final void onClick(View v) {
    JSONObject data = new JSONObject();

    try {
      data.put("closed_via_x_button", true);
    } catch (JSONException e) { e.printStackTrace(); }

    owner.analytics.track("Caller Id Closed","callerid_dialog", data);
    owner.hide();
  }
}
