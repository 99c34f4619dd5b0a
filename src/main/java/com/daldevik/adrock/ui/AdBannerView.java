package com.daldevik.adrock.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldevik.adrock.AdRock;
import com.daldevik.ads.AssetImageLoader;
import com.daldevik.ads.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public final class AdBannerView extends LinearLayout {
	private final Context context;
	/**
	 * Last JSON object decoded from a showOptions link; the option click handler reads its "id"
	 * when it reports a choice back to the page.
	 */
	protected JSONObject options;

	/**
	 * Set by loadPage and cleared by the first touch on the WebView, so "pause_timer" goes out at
	 * most once per page load.
	 */
	private boolean timerPending;

	/**
	 * Receivers of action strings; addListener keeps out an entry equal to one already present.
	 */
	private ArrayList<PostCallListener> listeners;

	private ProgressBar progressBar;

	private TextView countdownText;

	private WebView webView;

	/**
	 * Alert result held while the message box is open; the OK button and hideMessage cancel it.
	 */
	protected JsResult pendingResult;

	private LinearLayout messageBox;

	private TextView messageText;

	private LinearLayout optionsPanel;

	private Button okButton;

	private ListView optionsList;

	private LinearLayout headerBar;

	/**
	 * Set by resume; until then market links are stored in pendingUrl instead of being opened.
	 */
	private boolean started;

	/**
	 * The empty string means no held store link; a later market link that arrives before resume
	 * replaces an earlier one.
	 */
	private String pendingUrl;

	/**
	 * Header sizes must be final before the header views below read them, which is why the density
	 * check comes first in the constructor.
	 */
	private int iconWidth = 23;

	private int closeSize = 30;

	private int textSize = 10;

	public AdBannerView(final Context context) {
		super(context);
		listeners = new ArrayList<PostCallListener>();
		// Density only chooses header sizes: TV (213 dpi) and above use 32/11/40 for icon width,
		// text size and close size; lower densities keep 23/10/30.
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		if (densityDpi >= DisplayMetrics.DENSITY_TV) {
			iconWidth = 32;
			textSize = 11;
			closeSize = 40;
		}
		this.context = context;
		started = false;
		pendingUrl = "";

		// Children are added top to bottom (header, progress bar, then the frame), and that add
		// order is the on-screen order.
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		setBackgroundColor(0x00ffffff);

		headerBar = new LinearLayout(context);
		android.widget.LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayoutParams.gravity = Gravity.TOP;
		headerBar.setLayoutParams(linearLayoutParams);
		headerBar.setOrientation(LinearLayout.HORIZONTAL);
		headerBar.setPadding(5, 5, 5, 5);
		headerBar.setBackgroundColor(0xe6282728);

		addView(headerBar);

		ImageView promoIcon = new ImageView(context);
		promoIcon.setLayoutParams(new LinearLayout.LayoutParams(iconWidth,
				LayoutParams.FILL_PARENT));
		promoIcon.setImageResource(AdRock.getInstance().getIconResId());
		headerBar.addView(promoIcon);

		TextView poweredText = new TextView(context);
		poweredText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		poweredText.setTextColor(0xffd7d5d7);
		poweredText.setTextSize(textSize);
		poweredText.setPadding(5, 0, 0, 0);
		poweredText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		poweredText.setText("ads via " + AdRock.getInstance().getDisplayName());
		headerBar.addView(poweredText);

		LinearLayout buttonBar = new LinearLayout(context);
		buttonBar.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setGravity(Gravity.RIGHT);

		headerBar.addView(buttonBar);

		countdownText = new TextView(context);
		countdownText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		countdownText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		countdownText.setTextSize(9);
		buttonBar.addView(countdownText);

		ImageView closeBtn = new ImageView(context);
		closeBtn.setLayoutParams(new LinearLayout.LayoutParams(closeSize,
				closeSize));
		closeBtn.setImageBitmap(AssetImageLoader.loadBitmap("close.png"));
		closeBtn.setScaleType(ImageView.ScaleType.CENTER);
		closeBtn.setBackgroundColor(Color.TRANSPARENT);
		closeBtn.setPadding(0, 0, 0, 0);
		buttonBar.addView(closeBtn);

		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 8);
		layoutParams.gravity = Gravity.TOP;
		progressBar.setVisibility(View.GONE);
		progressBar.setLayoutParams(layoutParams);

		addView(progressBar);

		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		addView(frameLayout);

		webView = new WebView(context);
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.WHITE);
		webView.setInitialScale(1);
		// onJsAlert returns true so the WebView shows no dialog of its own; the JsResult then
		// waits until OK or hideMessage cancels it.
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				showMessage(message);
				pendingResult = result;
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100, which matches the horizontal bar's default maximum
				// of 100.
				progressBar.setProgress(newProgress);

				super.onProgressChanged(view, newProgress);
			}
		});
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch handler returns false below, so the WebView still receives the touch
				// for scrolling and clicks.
				if (timerPending) {
					timerPending = false;
					for (PostCallListener listener : listeners) {
						listener.onAction("pause_timer");
					}
				}
				return false;
			}

		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				String protocol = url.split("://")[0];
				boolean handled = true;
				if (protocol.equals("adrock")) {
					String path = url.split("://", 2)[1];
					if (path.startsWith("showOptions")) {
						String[] parts = path.split("\\?data=");
						// Without data the empty JSON fails below and no panel is shown.
						String data = parts.length > 1 ? parts[1] : "";
						try {
							URLDecoder.decode(data);
							// The text after "?data=" is URL-decoded and parsed; rows come from
							// its "list" array, read with optJSONArray, so a missing key passes
							// null to the adapter.
							options = new JSONObject(URLDecoder.decode(data));
							optionsList.setAdapter(new JsonItemAdapter(context,
									options.optJSONArray("list")));
							optionsPanel.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							e.getMessage();
						}
					} else {
						// Any other adrock path goes unchanged to every listener, in the order
						// they were added.
						for (PostCallListener listener : listeners) {
							listener.onAction(path);
						}
					}
				} else if (protocol.equals("market")) {
					// Held until resume(Context) opens it
					if (!started) {
						pendingUrl = url;
					} else {
						openMarketLink(context, url);
					}
				} else {
					// Returning false lets the WebView load http and other links itself.
					handled = false;
				}
				return handled;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The page stays hidden behind the progress bar while it loads; onPageFinished
				// reverses both views.
				progressBar.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				try {
					// Runs landing_page.js inside the finished page as an immediately invoked
					// function. Windows line breaks become spaces so the script fits in a single
					// javascript: URL, while a lone "\n" is left as is. Any exception from loading
					// the script is swallowed, so the page still shows.
					webView.loadUrl("javascript:("
							+ "function(){"
							+ AssetImageLoader.loadText(
									"landing_page.js").replace(
									"\r\n", " ") + "})" + "()");
				} catch (Exception e) {
					e.getMessage();
				}

				super.onPageFinished(view, url);
			}
		});
		frameLayout.addView(webView);

		// The message box and options panel are added after the WebView, so the FrameLayout draws
		// them on top of it, centered with 10px margins.
		messageBox = new LinearLayout(context);
		messageBox.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams messageBoxParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		messageBoxParams.setMargins(10, 10, 10, 10);
		messageBoxParams.gravity = Gravity.CENTER;
		messageBox.setLayoutParams(messageBoxParams);
		ShapeDrawable mDrawable = new ShapeDrawable(
				new RoundRectShape(new float[] { 1, 1, 1, 1, 1, 1, 1, 1 },
						null, null));
		mDrawable.getPaint().setColor(0xff282728);
		Paint border = new Paint(mDrawable.getPaint());
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(2);
		border.setARGB(255, 0, 0, 0);
		messageBox.setBackgroundDrawable(mDrawable);
		messageBox.setVisibility(View.GONE);
		frameLayout.addView(messageBox);

		messageText = new TextView(context);
		messageText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		messageText.setTextColor(0xffd7d5d7);
		messageText.setTextSize(16);
		messageText.setPadding(10, 10, 10, 20);
		messageText.setGravity(Gravity.CENTER);
		messageBox.addView(messageText);

		okButton = new Button(context);
		LinearLayout.LayoutParams okButtonParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		okButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
		okButton.setLayoutParams(okButtonParams);
		okButton.setText(android.R.string.ok);
		okButton.setMinWidth(240);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (pendingResult != null) {
					pendingResult.cancel();
				}
				messageBox.setVisibility(View.GONE);
			}
		});
		messageBox.addView(okButton);

		optionsPanel = new LinearLayout(context);
		optionsPanel.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams optionsParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		optionsParams.setMargins(10, 10, 10, 10);
		optionsParams.gravity = Gravity.CENTER;
		optionsPanel.setLayoutParams(optionsParams);
		ShapeDrawable optionsDrawable = new ShapeDrawable(
				new RoundRectShape(new float[] { 1, 1, 1, 1, 1, 1, 1, 1 },
						null, null));
		optionsDrawable.getPaint().setColor(0xff282728);
		Paint optionsBorder = new Paint(optionsDrawable.getPaint());
		optionsBorder.setStyle(Paint.Style.STROKE);
		optionsBorder.setStrokeWidth(2);
		optionsBorder.setARGB(255, 0, 0, 0);
		optionsPanel.setBackgroundDrawable(optionsDrawable);
		optionsPanel.setVisibility(View.GONE);
		frameLayout.addView(optionsPanel);

		optionsList = new ListView(context);
		LinearLayout.LayoutParams optionsListParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		optionsListParams.weight = 1;
		optionsList.setLayoutParams(optionsListParams);
		optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long id) {
				// Builds the call from the item's value and the panel's id: value 3 and id 7 load
				// "javascript:window.adRock.setOption(3,7);". optInt gives 0 for a missing key.
				JsonItemAdapter adapter = (JsonItemAdapter) adapterView
						.getAdapter();
				JSONObject item = adapter.getJsonItem(index);
				optionsPanel.setVisibility(View.GONE);
				webView.loadUrl("javascript:window.adRock.setOption("
						+ item.optInt("value") + "," + options.optInt("id")
						+ ");");
			}

		});
		optionsPanel.addView(optionsList);

		Button cancelButton = new Button(context);
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cancelParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		cancelParams.setMargins(0, 10, 0, 10);
		// Weight 0, against the list's weight 1, lets the list take the spare height while the
		// cancel button keeps its natural size.
		cancelParams.weight = 0;
		cancelButton.setLayoutParams(cancelParams);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setMinWidth(240);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				optionsPanel.setVisibility(View.GONE);
			}
		});
		optionsPanel.addView(cancelButton);
	}

	/**
	 * A new message replaces any text already shown; messages are not queued.
	 */
	protected void showMessage(String message) {
		messageBox.setVisibility(View.VISIBLE);
		messageText.setText(message);
	}

	protected static void openMarketLink(Context ctx, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		if (AdRock
				.getInstance()
				.getContext()
				.getPackageManager()
				.resolveActivity(intent,
						PackageManager.MATCH_DEFAULT_ONLY) != null) {
			ctx.startActivity(intent);
		} else {
			// If market app is not installed then load google play store web
			// page
			String fakeUrl = "http://play.google.com/store/apps/"
					+ url.split("://", 2)[1];
			Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(fakeUrl));
			storeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			ctx.startActivity(storeIntent);
		}
	}

	/**
	 * Returns the whole header row, not just the close image, so a click listener set on it reacts
	 * to taps anywhere on the header.
	 */
	public View getBtnClose() {
		return headerBar;
	}

	/**
	 * Re-arms the one-time "pause_timer" signal and hides the WebView until onPageFinished shows
	 * it again.
	 */
	public void loadPage(String url) {
		timerPending = true;
		webView.setVisibility(View.GONE);
		webView.loadUrl(url);
	}

	public void updateCountdown(long millisUntilFinished) {
		// Long division truncates first, so 9500 ms gives 9 and shows "09", while 12000 ms shows
		// "12"; values below ten get a single leading zero.
		int seconds = (int) Math.floor(millisUntilFinished / 1000);
		String text;
		if (seconds < 10) {
			text = "0" + seconds;
		} else {
			text = seconds + "";
		}
		countdownText.setText(text);
	}

	public void addListener(PostCallListener postCallListener) {
		// contains uses equals, so adding the same listener twice keeps one entry, and it receives
		// each action once.
		if (!listeners.contains(postCallListener)) {
			listeners.add(postCallListener);
		}
	}

	/**
	 * True while alert text is on screen, so a caller can decide whether to dismiss it with
	 * hideMessage.
	 */
	public boolean isMessageShowing() {
		return messageBox.getVisibility() == View.VISIBLE;
	}

	/**
	 * Runs the same steps as the OK button, so the alert can be dismissed from outside the view.
	 */
	public void hideMessage() {
		if (pendingResult != null) {
			pendingResult.cancel();
		}
		messageBox.setVisibility(View.GONE);
	}

	/**
	 * Starting is one-way here; nothing sets started back to false. A held store link is opened
	 * once, then cleared.
	 */
	public void resume(Context ctx) {
		started = true;
		if (StringUtils.isNotEmpty(pendingUrl)) {
			openMarketLink(ctx, pendingUrl);
			pendingUrl = "";
		}
	}
}
