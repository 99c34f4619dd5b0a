/*
 * Singleton that presents an API response's "post_call" object, either by sending its "src_url" to
 * a browser activity or by adding a PostCallView as a full-width system overlay window. update()
 * takes the object and preloads its page into the view; show() then adds the window, starts a
 * PostCallTimer when "timeout" is positive, and logs an opened event. The view reports "close",
 * "pause_timer" and "continue_timer" through onAction. dismiss() undoes show(): it clears the
 * page, cancels the timer and removes the window. The visible flag records whether the window was
 * added, so dismiss() only removes it when show() added it.
 */
package com.daldevik.adrock.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.daldevik.adrock.AdRock;
import com.daldevik.adrock.service.ApiResponse;
import com.daldevik.ads.AnalyticsTracker;
import com.daldevik.ads.SdkInitializer;

import org.json.JSONException;
import org.json.JSONObject;

public final class PostCallController implements PostCallListener {

	private WindowManager windowManager;
	PostCallView view;
	private boolean visible;
	private JSONObject postCall;
	private CountDownTimer timer;
	int timeoutMillis;
	private AdRock adRock = AdRock.getInstance();
	private static PostCallController instance;
	AnalyticsTracker tracker;

	/**
	 * Everything here comes from AdRock's context, so AdRock must already hold a context when
	 * getInstance() first runs.
	 */
	private PostCallController() {
		SdkInitializer.getInstance(adRock.getContext());

		tracker = AnalyticsTracker.getInstance(adRock);

		view = new PostCallView(adRock.getContext());
		view.addListener(this);

		windowManager = (WindowManager) adRock.getContext().getSystemService(Context.WINDOW_SERVICE);

		visible = false;
	}

	/**
	 * True only when the response exists and carries a "post_call" object.
	 */
	static boolean hasPostCall(ApiResponse apiResponse) {
		return apiResponse != null && apiResponse.optJSONObject("post_call") != null;
	}

	public void show(ApiResponse apiResponse) {
		if (hasPostCall(apiResponse)) {
			// Without an update() for this response (the landing page preloads instead, or an
			// earlier response is still held) the page is taken and loaded here.
			if (postCall != apiResponse.optJSONObject("post_call")) {
				update(apiResponse);
			}
			// The browser path adds no window, timer or event, and leaves postCall set until the
			// next dismiss().
			if (postCall.optBoolean("open_in_browser", false)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(postCall.optString("src_url")));
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				adRock.getContext().startActivity(intent);
			} else {
				// Re-read from the same response, so postCall is the object update() stored or the
				// one just taken above.
				postCall = apiResponse.optJSONObject("post_call");

				// A missing or non-numeric "timeout" becomes -1, so no timer starts and the view
				// shows no countdown; 15000 counts down 15 seconds with one tick per second.
				timeoutMillis = postCall.optInt("timeout", -1);
				if (timeoutMillis > 0) {
					timer = new PostCallTimer(this, timeoutMillis);
					timer.start();
				}

				final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
						PixelFormat.OPAQUE);
				params.y = 0;
				params.x = 0;
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				// A "height" of 0, a negative one, or none fills the screen; 300 gives a
				// 300-pixel-high window.
				int height = postCall.optInt("height", 0);
				params.height = height > 0 ? height : WindowManager.LayoutParams.MATCH_PARENT;
				params.alpha = 1;
				params.gravity = Gravity.TOP|Gravity.LEFT;
				params.gravity = Gravity.TOP;
				visible = true;

				// The whole close bar, not just its close image, acts as the close button.
				view.getBtnClose().setOnClickListener(new CloseClickListener(this));

				view.configure(postCall);
				// If adding fails, for instance because the view is still attached from an earlier
				// show, it is removed and added again.
				try {
					windowManager.addView(view, params);
				} catch (Exception e) {
					windowManager.removeView(view);
					windowManager.addView(view, params);
				}

				// A JSONException here only leaves the properties incomplete; the event is still
				// logged.
				JSONObject props = new JSONObject();
				try {
					props.put("e164", apiResponse.optString("e164"));
					props.put("region", apiResponse.optString("region"));
					props.put("post_call_id", postCall.optInt("id"));
				} catch (JSONException e) {}
				tracker.logEvent("Post Call Opened", "post_call_dialog", props);
			}
		}
	}

	/**
	 * The page is cleared and the events flushed before the window goes, and postCall is reset
	 * last so the next show() takes its response afresh.
	 */
	void dismiss() {
		if (view != null) {
			view.clearPage();
		}
		tracker.flush();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (visible) {
			visible = false;
			windowManager.removeView(view);
		}
		postCall = null;
	}

	/**
	 * Created lazily on the first call.
	 */
	public static PostCallController getInstance() {
		if (instance == null) {
			instance = new PostCallController();
		}

		return instance;
	}

	@Override
	public void onAction(String action) {
		// A closed event is logged only while the overlay is showing, but dismiss() runs in either
		// case.
		if (action.equals("close")) {
			if (visible) {
				JSONObject props = new JSONObject();
				try {
					props.put("closed_via_phone", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				tracker.logEvent("Post Call Closed", "post_call_dialog", props);
			}
			dismiss();
		} else if (action.equals("pause_timer")) {
			if (timer != null) {
				timer.cancel();
			}
		} else if (action.equals("continue_timer")) {
			if (timer != null) {
				// CountDownTimer.start() restarts from the full timeout, so continuing after a
				// pause begins the countdown again from the top.
				timer.start();
			}
		}
	}

	/**
	 * Preloads the page so it can finish loading before show() adds the window; browser-bound
	 * post-calls are only stored.
	 */
	public void update(final ApiResponse apiResponse) {
		if (hasPostCall(apiResponse)) {
			postCall = apiResponse.optJSONObject("post_call");
			if (!postCall.optBoolean("open_in_browser", false)) {
				view.load(postCall);
			}
		}
	}
}
