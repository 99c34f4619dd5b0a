/*
 * Handles a tap on the overlay's ad. It takes the first ad of the dialog's response as the current
 * ad, logs the click and the close, and hides the overlay. It may end the call, and it opens the
 * ad's landing page either now or leaves it for CallerIdDialog.dismiss.
 */
package com.daldevik.adrock.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.daldevik.ads.CallEnder;
import com.daldevik.ads.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class AdClickListener implements View.OnClickListener {
  private CallerIdDialog owner;
  private final AdItemView adView;

  AdClickListener(CallerIdDialog owner, AdItemView adView) {
    this.owner = owner;
    this.adView = adView;
  }

  public final void onClick(View v) {
    // Disabling the ad view keeps further taps from reaching this listener until show enables it
    // again.
    adView.setEnabled(false);
    owner.currentAd = owner.json.optJSONArray("ads").optJSONObject(0);

    // Timing 1, the default, marks the landing page as pending so that dismiss opens it after the
    // call; any other value opens it at the end of this method.
    if (owner.currentAd.optInt("landing_page_timing", 1) == 1){
      owner.landingPending = true;
      CallerIdDialog.openAdLanding(owner.json);
    }

    JSONObject data = new JSONObject();

    try {
      data.put("closed_via_ad_click", true);
      data.put("ad_id", owner.currentAd.optInt("id", -1));
      data.put("e164", owner.json.optString("e164"));
      data.put("ad_type", owner.currentAd.optString("type"));
    } catch (JSONException e) { e.printStackTrace(); }

    owner.analytics.logEvent("Ad Clicked", "callerid_dialog", data);
    owner.analytics.logEvent("Caller Id Closed", "callerid_dialog", data);
    
    String payload = owner.currentAd.optString("notification_text", "");
    if (StringUtils.hasText(payload)) {
      Toast toast = Toast.makeText(owner.adRock.getContext(), payload, Toast.LENGTH_LONG);
      toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
      toast.show();
    }

    owner.hide();
      if (owner.currentAd.optBoolean("hangup", false)) {        
        CallEnder.getInstance(owner.adRock.getContext()).endCall();
      }

      if(!owner.landingPending){
        owner.openLandingPage();
      }
    }
  }
