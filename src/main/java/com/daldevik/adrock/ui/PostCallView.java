package com.daldevik.adrock.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldevik.adrock.AdRock;
import com.daldevik.ads.AssetImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public final class PostCallView extends FrameLayout {
	private WebView webView;
	private ArrayList<PostCallListener> listeners = new ArrayList<PostCallListener>();
	private ProgressBar progressBar;
	/**
	 * Set by load() and cleared by the first touch afterwards, so each load sends at most one
	 * "pause_timer".
	 */
	private boolean loaded;
	private LinearLayout closeBar;
	private TextView timerText;
	/**
	 * The alert the page is waiting on, kept until the OK button answers it.
	 */
	protected JsResult pendingResult;
	private LinearLayout messageLayout;
	private TextView messageText;

	public PostCallView(Context context) {
		super(context);

		final PostCallView postCallView = this;

		this.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
				));
		setBackgroundColor(0xFF282728);


		webView = new WebView(context);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(0xFF282728);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Returning true takes over the page's alert: the text goes into the message box
				// and the page keeps waiting until OK cancels the result.
				postCallView.showMessage(message);
				postCallView.pendingResult = result;
				return true;
			}
		});

		webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (postCallView.loaded) {
					postCallView.loaded = false;
					for (PostCallListener listener : postCallView.listeners) {
						listener.onAction("pause_timer");
					}
				}
				// Returning false lets the WebView still handle the touch, so the page stays
				// scrollable and clickable.
				return false;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// "adrock://<action>" links are passed to the listeners
				if (url.split("://")[0].equals("adrock")) {
					for (PostCallListener listener : postCallView.listeners) {
						listener.onAction(url.split("://", 2)[1]);
					}
					return true;
				}
				return false;
			}

			// The WebView stays hidden behind the spinner while a page loads, so a half-drawn page
			// is never shown.
			public void onPageStarted(WebView webView, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				postCallView.webView.setVisibility(View.GONE);
				super.onPageStarted(webView, url, favicon);
			}
			public void onPageFinished(WebView webView, String url) {
				progressBar.setVisibility(View.GONE);
				postCallView.webView.setVisibility(View.VISIBLE);
				super.onPageFinished(webView, url);
			}
		});

		addView(webView);

		progressBar = new ProgressBar(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		progressBar.setVisibility(View.GONE);
		progressBar.setLayoutParams(params);

		addView(progressBar);

		messageLayout = new LinearLayout(context);
		messageLayout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams messageLP = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		messageLP.setMargins(10, 10, 10, 10);
		messageLP.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		messageLayout.setLayoutParams(messageLP);

		// A rounded rectangle with 1-pixel corner radii in the overlay's background colour.
		ShapeDrawable d = new ShapeDrawable(new RoundRectShape(new float[] { 1,
				1, 1, 1, 1, 1, 1, 1 }, null/* inset */, null));
		d.getPaint().setColor(0xFF282728);
		Paint stroke = new Paint(d.getPaint());
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(2);
		stroke.setARGB(255, 0, 0, 0);
		messageLayout.setBackgroundDrawable(d);
		messageLayout.setVisibility(View.GONE);

		addView(messageLayout);

		messageText = new TextView(context);
		messageText.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		messageText.setTextColor(0xFFD7D5D7);
		messageText.setTextSize(16);
		messageText.setPadding(10, 10, 10, 20);
		messageText.setGravity(Gravity.CENTER);
		messageLayout.addView(messageText);

		Button okButton = new Button(context);
		LinearLayout.LayoutParams okLP = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		okLP.gravity = Gravity.CENTER_HORIZONTAL;
		okButton.setLayoutParams(okLP);
		okButton.setText(android.R.string.ok);
		okButton.setMinWidth(240);

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (postCallView.pendingResult != null) {
					// Cancelling the held result tells the WebView the alert has been dismissed,
					// which lets the page's script continue.
					postCallView.pendingResult.cancel();
				}
				postCallView.messageLayout.setVisibility(View.GONE);
			}
		});

		messageLayout.addView(okButton);

		// getBtnClose() returns this bar, so a tap anywhere on it closes the overlay.
		closeBar = new LinearLayout(context);

		FrameLayout.LayoutParams closeBarParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		closeBarParams.gravity = Gravity.BOTTOM;

		closeBar.setLayoutParams(closeBarParams);
		closeBar.setOrientation(LinearLayout.HORIZONTAL);
		closeBar.setPadding(5, 0, 5, 0);
		closeBar.setBackgroundColor(0xE6282728);

		addView(closeBar);

		ImageView adrockIcon = new ImageView(context);
		// The icon is 23 pixels wide and as tall as the bar.
		adrockIcon.setLayoutParams(new FrameLayout.LayoutParams(23,
				FrameLayout.LayoutParams.MATCH_PARENT));
		adrockIcon.setImageResource(AdRock.getInstance().getIconResId());
		closeBar.addView(adrockIcon);

		TextView adSource = new TextView(context);
		adSource.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		adSource.setTextColor(0xFFD7D5D7);
		adSource.setTextSize(10);
		adSource.setPadding(5, 0, 0, 0);
		adSource.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		adSource.setText("ads via " + AdRock.getInstance().getDisplayName());
		closeBar.addView(adSource);

		LinearLayout rightHandBox = new LinearLayout(context);
		rightHandBox.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		rightHandBox.setOrientation(LinearLayout.HORIZONTAL);
		rightHandBox.setGravity(Gravity.RIGHT);
		closeBar.addView(rightHandBox);

		timerText = new TextView(context);
		timerText.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		timerText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		timerText.setTextSize(9);
		rightHandBox.addView(timerText);

		ImageView close = new ImageView(context);
		// The close image has no click listener of its own, so its taps fall through to the close
		// bar.
		close.setLayoutParams(new FrameLayout.LayoutParams(40, 40));

		close.setImageBitmap(AssetImageLoader.loadBitmap("close.png"));

		close.setScaleType(ImageView.ScaleType.CENTER);
		close.setBackgroundColor(Color.TRANSPARENT);
		close.setPadding(0, 0, 0, 0);

		rightHandBox.addView(close);
	}

	protected void showMessage(String message) {
		messageLayout.setVisibility(View.VISIBLE);
		messageText.setText(message);

	}

	public View getBtnClose() {
		return closeBar;
	}

	public void load(JSONObject postCall) {
		// Arms the one-time touch pause for this page.
		loaded = true;

		webView.setVisibility(View.GONE);
		// The WebView stays hidden until onPageFinished shows it again.
		webView.loadUrl(postCall.optString("src_url"));
	}

	public void configure(JSONObject postCall) {
		// Uses the same height rule as the window: 0 or less fills the parent.
		int height = postCall.optInt("height", 0);
		if (height <= 0) {
			height = LayoutParams.MATCH_PARENT;
		}
		FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				height
				);
		webView.setLayoutParams(webViewParams);

		// Message text is aligned to the right for right-to-left post-calls and to the left
		// otherwise.
		if (postCall.optBoolean("right_to_left", false)) {
			messageText.setGravity(Gravity.RIGHT);
		} else {
			messageText.setGravity(Gravity.LEFT);
		}

		if (postCall.optBoolean("enable_scroll", false)) {
			webView.setHorizontalScrollBarEnabled(true);
			webView.setVerticalScrollbarOverlay(true);
		} else {
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollbarOverlay(false);
		}

		// Cleared so a post-call without a timer shows no count left over from an earlier one.
		timerText.setText("");
	}

	public void updateCountdown(long millisUntilFinished) {
		// Integer division truncates, so 9500 ms gives 9, shown as "09", and 15000 ms gives "15".
		int seconds = (int) Math.floor(millisUntilFinished / 1000);
		if (seconds < 10) {
			timerText.setText("0" + seconds);
		} else {
			timerText.setText("" + seconds);
		}

	}

	public void addListener(PostCallListener postCallListener) {
		// A listener added twice is kept once, so it gets each action only once.
		if (!listeners.contains(postCallListener)) {
			listeners.add(postCallListener);
		}
	}

	public void clearPage() {
		if (webView != null) {
			// Loading an empty plain-text document replaces the previous page, so it is not
			// visible when the view is shown next.
			webView.loadData("", "text/plain", "utf-8");
		}
	}
}
