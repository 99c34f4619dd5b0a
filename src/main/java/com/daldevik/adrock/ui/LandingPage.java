package com.daldevik.adrock.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;

import com.daldevik.adrock.AdRock;

/**
 * Shows an ad's landing page in the SDK's AdBannerView. The view lives as long as the process, so
 * a page can be preloaded during the call and shown when the activity starts. A countdown closes
 * the page unless the user touches it.
 */
public final class LandingPage extends Activity {
	static final long TIMEOUT_MILLIS = 30000;
	private static AdBannerView banner;
	private static String loadedUrl;
	private static LandingPage current;
	private CountDownTimer timer;

	private static AdBannerView getBanner() {
		if (banner == null) {
			banner = new AdBannerView(AdRock.getInstance().getContext());
			banner.addListener(new PostCallListener() {
				public void onAction(String action) {
					if (current != null) {
						current.onAction(action);
					}
				}
			});
		}
		return banner;
	}

	/** True when the host app's manifest declares this activity. */
	public static boolean isLandingResolvable() {
		Context context = AdRock.getInstance().getContext();
		return !context.getPackageManager().queryIntentActivities(new Intent(context, LandingPage.class), 0).isEmpty();
	}

	/** Preloads the page; the activity shows it when it starts. */
	public static void openLanding(String url) {
		loadedUrl = url;
		getBanner().loadPage(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		AdBannerView view = getBanner();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		setContentView(view);
		String url = getIntent().getStringExtra("url");
		if (url != null && !url.equals(loadedUrl)) {
			openLanding(url);
		}
		view.getBtnClose().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		timer = new CountDownTimer(TIMEOUT_MILLIS, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				banner.updateCountdown(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				finish();
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		banner.resume(this);
	}

	@Override
	public void onBackPressed() {
		if (banner.isMessageShowing()) {
			banner.hideMessage();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	void onAction(String action) {
		if (action.equals("close")) {
			finish();
		} else if (action.equals("pause_timer")) {
			timer.cancel();
		} else if (action.equals("continue_timer")) {
			timer.start();
		}
	}
}
