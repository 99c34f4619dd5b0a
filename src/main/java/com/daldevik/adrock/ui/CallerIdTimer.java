/*
 * Counts down a dialog's in-call duration in one-second ticks and does nothing on each tick. When
 * it finishes, it logs a timer close with the duration and hides the overlay without dismiss's
 * follow-ups.
 */
package com.daldevik.adrock.ui;

import android.os.CountDownTimer;

import org.json.JSONException;
import org.json.JSONObject;

final class CallerIdTimer extends CountDownTimer {

  private CallerIdDialog owner;

  CallerIdTimer(CallerIdDialog owner, long millisInFuture) {
    super(millisInFuture, 1000);
    this.owner = owner;
  }

  @Override
  public final void onTick(long millisUntilFinished) {
      }

  public final void onFinish() {
    JSONObject data = new JSONObject();

    try {
      data.put("closed_by_timer", true);
      data.put("timer_timeout_milliseconds", owner.inCallDuration);
    } catch (JSONException e) {}

    owner.analytics.logEvent("Caller Id Closed","callerid_dialog", data);
    owner.hide();
  }
}
