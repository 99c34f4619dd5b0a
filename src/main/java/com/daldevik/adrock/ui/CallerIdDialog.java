/*
 * Shows one reused caller-id overlay above the call screen through WindowManager, fills it from an
 * ApiResponse and decides what follows the call. show attaches the view and logs the open. The
 * close, timer, ad and footer listeners call hide, which only detaches the view. dismiss also logs
 * a phone close and runs one follow-up: the settings screen, a pending landing page, the post-call
 * screen or tray notifications. The fields json, currentAd, landingPending and openSettings are
 * shared with the listeners and are reset by show, openLandingPage and dismiss.
 */
package com.daldevik.adrock.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.daldevik.tracking.TrackingUrlBuilder;
import com.daldevik.adrock.AdRock;
import com.daldevik.adrock.service.ApiResponse;
import com.daldevik.ads.AnalyticsTracker;
import com.daldevik.ads.SdkInitializer;
import com.daldevik.ads.StringUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallerIdDialog {
  AnalyticsTracker analytics;

  private WindowManager windowManager;

  private CallerIdView view;

  /**
   * Response currently shown; show sets it, the listeners and follow-ups read it, and dismiss
   * clears it at its end.
   */
  ApiResponse json;
  /**
   * True while the view is attached to the window manager; hide checks it before removeView, and
   * dismiss logs a phone close only while it is set.
   */
  private boolean shown;
  private static CallerIdDialog instance;

  private boolean openSettings;

  /**
   * True when AdClickListener left the ad's landing page for dismiss to open; show and
   * openLandingPage clear it.
   */
  boolean landingPending;

  private CountDownTimer timer;

  AdRock adRock = AdRock.getInstance();

  /**
   * Milliseconds the overlay stays up before CallerIdTimer hides it; -1 when the response has no
   * in_call_duration.
   */
  int inCallDuration;

  protected JSONObject currentAd;

  private CallerIdDialog() {
    SdkInitializer.getInstance(adRock.getContext());
    analytics = AnalyticsTracker.getInstance(adRock);
    view = new CallerIdView(adRock.getContext());
    
    view.getFooter().setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        openSettings = true;
        Intent intent = new Intent("com.daldevik.adrock.OPEN_SETTINGS_INTENT");
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        intent.setFlags(flags);
        // The hint appears only when some activity answers the settings intent; dismiss starts
        // that activity later.
        if (adRock.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
          Toast toast = Toast.makeText(adRock.getContext(), "options screen will apear after the call", Toast.LENGTH_LONG);
          toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
          toast.show();      
        }

        hide();
      }

    });

    view.getAdsFooter().setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        openSettings = true;
        Toast toast = Toast.makeText(adRock.getContext(), "options screen will apear after the call", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.show();        
        hide();
      }
    });

    windowManager = (WindowManager) adRock.getContext().getSystemService(Context.WINDOW_SERVICE);
    shown = false;
  }

  public final void show(ApiResponse json, JSONObject analyticsData) {
    long begin = System.currentTimeMillis();
    
    this.json = json;
    shown = true;

    inCallDuration = json.optInt("in_call_duration", -1);
    landingPending = false;
    openSettings = false;

    if(inCallDuration > 0){
      timer = new CallerIdTimer(this, inCallDuration);
      timer.start();
    }

    String number = json.optString("phone", "");
    String name = json.optString("name", "");

    view.setPhoneNumber(number);

    // getISO3Language returns "heb" for Hebrew. That locale gets the phone number on the left and
    // the status on the right, and all other locales get the reverse.
    if(!"heb".equals(Locale.getDefault().getISO3Language())){
      view.setAlignment(Gravity.RIGHT);
    }
    else{
      view.setAlignment(Gravity.LEFT);
    }


    view.setCallerIdName(name);
    view.getBtnClose().setOnClickListener(new CloseClickListener(this));

    JSONArray ads = json.optJSONArray("ads");

    if (ads != null) {
      // Only the first ad is bound. When there is none, the plain footer replaces the ads
      // container, so exactly one of the two is visible.
      JSONObject ad = ads.optJSONObject(0);

      if(ad!=null){
        AdItemView adLayout = view.getAdLayoutView();
        adLayout.setEnabled(true);
        adLayout.bind(ad);
        adLayout.setOnClickListener(new AdClickListener(this, adLayout));
        view.getFooter().setVisibility(View.GONE);
        view.getAdsContainer().setVisibility(View.VISIBLE);
      }
      else{
        view.getFooter().setVisibility(View.VISIBLE);
        view.getAdsContainer().setVisibility(View.GONE);
      }


    } 
    else {
      view.getFooter().setVisibility(View.VISIBLE);
      view.getAdsContainer().setVisibility(View.GONE);
    }

    // NOT_FOCUSABLE and NOT_TOUCH_MODAL leave key input and touches outside the overlay to the
    // call screen, while SHOW_WHEN_LOCKED and TURN_SCREEN_ON let it appear over the lock screen.
    int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.FILL_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
        flags, PixelFormat.TRANSLUCENT);

    params.y = 0;
    params.x = 0;
    params.alpha = 1F;
    params.gravity = Gravity.LEFT | Gravity.TOP;
    params.gravity = Gravity.TOP;
    
    // If adding throws, for example because the view is still attached from an earlier show, the
    // view is removed and added once more.
    try {
      windowManager.addView(view, params);
    } catch (Exception x) {
      windowManager.removeView(view);
      windowManager.addView(view, params);      
    }

    trackOpened(json, analyticsData, begin);

    // When the landing activity can be resolved, the post_call src_url is opened there now;
    // otherwise the response is handed to PostCallController instead.
    if(LandingPage.isLandingResolvable()){
      JSONObject post_call = json.optJSONObject("post_call");
      
      if(post_call != null){
        LandingPage.openLanding(post_call.optString("src_url"));
      }
    }
    else{
      PostCallController.getInstance().update(json);
    }
  }

  /**
   * Adds fields in place to the caller's analytics object and logs "Caller Id Opened" with it.
   */
  private void trackOpened(ApiResponse json, JSONObject data, long begin){
    try {
      data.put("e164", json.optString("e164"));
      data.put("region", json.optString("region"));
      
      if(json.optJSONArray("ads") != null)
        data.put("ads_amount", json.optJSONArray("ads").length());

      long rendering = System.currentTimeMillis() - begin;


      data.put("rendering_time", rendering);
      // Missing timings count as 0; for example, rendering 40 ms, interception 120 ms and
      // resolution 300 ms give a total of 460.
      data.put("total_response_time", 
               rendering + (data.optLong("interception_time", 0) + data.optLong("resolution_time", 0)));

      JSONArray ads = json.getArray("ads");
      JSONArray ad_ids = new JSONArray();

      if(ads != null){
        int length = ads.length();

        for (int i = 0; i < length; ++i)
          ad_ids.put(ads.optJSONObject(i).optInt("id"));
      }

      data.put("ads", ad_ids);

    } catch (JSONException e) {}

    // A JSONException above is swallowed, so the event is still logged with whatever fields were
    // set before it.
    analytics.logEvent("Caller Id Opened", "callerid_dialog", data);    
  }

  /**
   * Posts a tray notification for each ad with show_notification true and a non-empty click_url.
   * All of them share notification id 1, so cancel followed by notify leaves only the last
   * qualifying ad visible.
   */
  private void showTrayNotifications() {
    if (json != null) {
      NotificationManager mNotificationManager = (NotificationManager) adRock.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

      JSONArray ads = json.optJSONArray("ads");

      if(ads == null)
       ads = new JSONArray();

     // The try sits inside the loop, so an entry that is not a JSON object skips only that ad.
     for (int i = 0; i < ads.length(); ++i) {
       try {
         JSONObject ad = ads.getJSONObject(i);

         if (ad.optBoolean("show_notification", false) && StringUtils.hasText(ad.optString("click_url"))) {
          String title = ad.optString("title");

          String text = ad.optString("line_1");

          Notification.Builder notification = new Notification.Builder(adRock.getContext(), "adrock").setSmallIcon(adRock.getNotificationIcon()).setContentTitle(title).setWhen(System.currentTimeMillis());
          notification.setAutoCancel(true);
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildTrackingUrl(ad, "tray")));
          // Request code 0 means later ads reuse the same PendingIntent slot.
          PendingIntent pendingIntent = PendingIntent.getActivity(adRock.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
          notification.setContentText(text).setContentIntent(pendingIntent);
          mNotificationManager.createNotificationChannel(new NotificationChannel("adrock", "Caller ads", NotificationManager.IMPORTANCE_DEFAULT));
          mNotificationManager.cancel(1);
          mNotificationManager.notify(1, notification.build());
        }

      } catch (JSONException e) {}
    }
  }
}

/**
 * Full close at the end of the call: it logs, flushes analytics and hides, then runs at most one
 * follow-up in the priority order settings, pending landing page, post-call screen, tray
 * notifications.
 */
public final void dismiss(){
  // When the X, the timer or an ad tap already closed the overlay, no second close event is
  // logged.
  if (shown) {
    JSONObject data = new JSONObject();

    try {
      data.put("closed_via_phone", true);
    } catch (JSONException e) { e.printStackTrace(); }

    analytics.logEvent("Caller Id Closed","callerid_dialog", data);
  }  
  
  analytics.flush();

  hide();

  if(openSettings)
  {
    Intent intent = new Intent("com.daldevik.adrock.OPEN_SETTINGS_INTENT");
    int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
    intent.setFlags(flags);
    if (adRock.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
      adRock.getContext().startActivity(intent);    
    }
    openSettings = false;
  }
  else if(landingPending){
    openLandingPage();
  }
  else if (PostCallController.hasPostCall(json)){
    PostCallController.getInstance().show(json);
  }
  else
    showTrayNotifications();

  json = null;
}

/**
 * Cancels any auto-hide timer and detaches the view; repeated calls are harmless because
 * removeView runs only while shown is true.
 */
final void hide()
{  
  if(timer != null){
    timer.cancel();
    timer = null;
  }

  if(shown){
    shown = false;
    windowManager.removeView(view);    
  }
}

/**
 * Builds query parameters such as src=tray&ref=abc from the source and the ad's ref, and passes
 * them with the ad's click_url to TrackingUrlBuilder.
 */
private static String buildTrackingUrl(JSONObject ad, String source) {
  String urlParams = "src=" + source + "&ref=" + ad.optString("ref");
  TrackingUrlBuilder builder = TrackingUrlBuilder.instance;

  return builder.build(ad.optString("click_url"), urlParams);
}

// Opens the first ad's click URL in the landing page when one can be shown.
static void openAdLanding(ApiResponse json) {
  if (LandingPage.isLandingResolvable()) {
    LandingPage.openLanding(json.optJSONArray("ads").optJSONObject(0).optString("click_url"));
  }
}

final void openLandingPage(){
  if(StringUtils.hasText(currentAd.optString("click_url"))){
    // The in-app landing activity gets the raw click_url; otherwise the tracking URL tagged
    // src=on_call is handed to any app that can view it.
    if(LandingPage.isLandingResolvable()){
      Intent landing = new Intent(adRock.getContext(), LandingPage.class);
      int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
      landing.setFlags(flags);
      landing.putExtra("url", currentAd.optString("click_url"));
      adRock.getContext().startActivity(landing);
    }
    else{
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildTrackingUrl(currentAd, "on_call")));
      int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
      intent.setFlags(flags);
      adRock.getContext().startActivity(intent);
    }

    currentAd = null;
    landingPending = false;
    openSettings = false;
  }
}

/**
 * Created lazily on the first call; every later call returns the same dialog and its single view.
 */
public static CallerIdDialog getInstance() {
  if (instance == null) {
    instance = new CallerIdDialog();
  }

  return instance;
}

}
