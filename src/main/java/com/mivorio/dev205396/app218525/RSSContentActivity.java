/*
 * Shows one feed item in a WebView, built from the extras of the launching intent. When
 * OPEN_LINK_IN_APP is set and the link is non-empty, onCreate loads the link itself, and
 * LinkWebViewClient drives a progress spinner and sends special schemes and clicked links to other
 * apps. Otherwise it renders an HTML page built from the encoded title and date, the raw
 * description and a button to the link. The options menu and refresh repeat that same test, and
 * the lifecycle callbacks hand off to AdManager and AnalyticsHelper.
 */
package com.mivorio.dev205396.app218525;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

public class RSSContentActivity extends SherlockActivity implements View.OnClickListener {
	WebView webView;
	int savedMode = -1;
	/**
	 * Starts at -1, and onCreate reads the extras only while it is -1.
	 */
	private int loadStage = -1;
	/**
	 * Without extras this stays false, so the tests `openLinkInApp && !link.equals("")`
	 * short-circuit before touching a null link.
	 */
	private boolean openLinkInApp = false;
	/**
	 * Set by LinkWebViewClient's page callbacks, so a menu built in the middle of a load can
	 * restore the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Null until the menu is built, or when the inflated menu has no refresh item; showProgress
	 * and hideProgress then do nothing.
	 */
	private MenuItem refreshItem;

	String title;
	String feedListTitle;
	String link;
	/**
	 * Kept so that refresh can re-render the same page without rebuilding it.
	 */
	String htmlContent;
	String formattedDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rss_content);

		AnalyticsHelper.startSession(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar);
		}

		if (loadStage == -1) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				title = extras.getString("title");
				if (title == null) {
					title = "";
				}
				
				feedListTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
				if (feedListTitle == null) {
					feedListTitle = "";
				}
				
				if (actionBar != null) {
					ActionBarHelper.applyTitle(actionBar);
				}
				
				String description = extras.getString("description");
				if (description == null) {
					description = "Unknown";
				}
				
				link = extras.getString("link");
				// An empty link hides the article button and forces the inline page, because every
				// later check is `!link.equals("")`.
				if (link == null) {
					link = "";
				}
				
				formattedDate = extras.getString("FORMATTED_DATE");
				if (formattedDate == null) {
					formattedDate = "";
				}
				
				// Encoded for the href attribute so quotes and ampersands cannot end it early; for
				// example "a?x=1&y=2" becomes "a?x=1&amp;y=2".
				String targetUrl = TextUtils.htmlEncode(link);
				// The heading paragraph appears only for a non-empty title. The description is
				// inserted unencoded as HTML, and the button block is appended only for a
				// non-empty link.
				htmlContent = 
					((title != null && !title.equals("")) ? 
						"<p><span>" +
						"<span style=\"font-weight:bold; font-size:20px\">" + TextUtils.htmlEncode(title) + "</span><br>" + 
							"<span style=\"color:#999; font-weight:bold; font-size:16px\">" + TextUtils.htmlEncode(formattedDate) + "</span>" +
						"</p>" : "") +
					description + 
					((link != null && !link.equals("")) ? 
						"<html><body style=\"margin:20px\"><style type=\"text/css\">#content{width:230px;margin: auto auto} .buttons a, .buttons button{\tdisplay:block;\tmargin:0 auto;\tbackground-color:#e5e5e5;\tfont-family:\"Lucida Grande\", Tahoma, Arial, Verdana, sans-serif;\tfont-size:17px;\tline-height:130%;\ttext-decoration:none;\tfont-weight:bold;\tcolor:#565656;\tcursor:pointer;\tpadding: 18px 15px 15px 13px; /* Links */text-align: center;}.buttons a:active{\tbackground-color:#6299c5;\tborder:1px solid #6299c5;\tcolor:#fff;}button.regular, .buttons a.regular{ background-color:#e5e5e5;\tcolor:#336699;}.buttons a.regular:active{\tbackground-color:#6299c5;\tborder:1px solid #6299c5;\tcolor:#fff;}</style><div id=\"content\"><div class=\"buttons\"><br><a href=\"" + targetUrl + "\" class=\"regular\"><!-- class=\"regular\"-->Go to Original Article</a></div></div></body></html>"
					: "");

				openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
				
				webView = (WebView) findViewById(R.id.rssContentWebView);

				if (webView != null) {
					WebSettings webSettings = webView.getSettings();
					
					if (webSettings != null) {
						// JavaScript and zoom are enabled in both display modes.
						webSettings.setJavaScriptEnabled(true);
						webSettings.setBuiltInZoomControls(true);
						webSettings.setSupportZoom(true);
					}
					
					if (openLinkInApp && !link.equals("")) {
						// If the link should be opened in the app and is not empty
						if (webSettings != null) {
							// Overview mode and a wide viewport let a full web page fit the
							// screen; the inline page turns both off and bypasses the cache.
							webSettings.setLoadWithOverviewMode(true);
							webSettings.setUseWideViewPort(true);
						}

						webView.setWebChromeClient(new WebChromeClient());
						webView.setWebViewClient(new LinkWebViewClient());
						webView.loadUrl(link);
					} else {
						if (webSettings != null) {
							webSettings.setLoadWithOverviewMode(false);
							webSettings.setUseWideViewPort(false);
							webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
						}
						// With a null base URL, the generated page has no origin of its own.
						webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
					}
					
					webView.setOnClickListener(this);
				}
			}
		}

		// The banner is added whether or not the extras were present.
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdManager.showInterstitial(this);
		
		// Report the screen views
		AnalyticsHelper.trackScreen("RSS/" + title);
		AnalyticsTracker.getInstance().trackScreen("RSS Content");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		AdManager.resetAdState();
		AnalyticsHelper.endSession(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // Prepare the interstitial ad for later display
        AdManager.prepareInterstitial();
	}

    /**
     * Replaces the refresh icon with an indeterminate progress layout until hideProgress clears
     * it.
     */
    protected final void showProgress() {
        if (refreshItem != null) refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    }

    protected final void hideProgress() {
        if (refreshItem != null) refreshItem.setActionView(null);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// Id 0 is the About dialog, and any other id goes to the default handling.
		case 0:
			// About dialog
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
		case 0:
			// Runs on every showing, whereas the dialog itself is created once, so the notice
			// stays current.
			AboutDialogs.updateAnalyticsNotice(dialog);
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		// Uses the same test as onCreate, so refresh is offered only while a live page is shown.
		if (openLinkInApp && !link.equals("")) {
			inflater.inflate(R.menu.rss_content_options_menu, menu);
		} else {
			inflater.inflate(R.menu.rss_content_options_menu_no_refresh, menu);
		}

        ActionBarHelper.inflateMenu(inflater, menu);

        refreshItem = menu.findItem(R.id.refresh);

		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			// Get the provider to set the share intent.
			ShareActionProvider mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
			mShareActionProvider.setShareHistoryFileName("share_history.xml");
			
			// Create a share intent
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String extraText = "" + title;
			if (!extraText.equals("")) {
				extraText += ": ";
			}
			extraText += link;
			intent.putExtra(Intent.EXTRA_TEXT, extraText);
			
			mShareActionProvider.setShareIntent(intent);
		}
		
        // Covers a menu that is rebuilt after onPageStarted has already fired.
        if (pageLoading) showProgress();

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Reloads the live URL, or re-renders the stored HTML for the inline page.
				if (openLinkInApp && !link.equals("")) {
					// If the link should be opened in the app and is not empty
					webView.loadUrl(link);
				} else {
					webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
				}
			}
			break;
		default:
		    // ActionBarHelper gets the first chance at the item, and only an item it does not
		    // handle reaches the superclass.
		    itemSelected = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
		
		return itemSelected;
	}

	@Override
	public void onClick(View v) {
		// Clicks on the WebView are intentionally ignored
	}
	
	private final class LinkWebViewClient extends WebViewClient {
		// Show the progress spinner while a page loads
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			RSSContentActivity.this.pageLoading = true;
			showProgress();
		}
		@Override
		public final void onPageFinished(WebView view, String url) {
			RSSContentActivity.this.pageLoading = false;
			hideProgress();
		}
		
		// Route special schemes and clicked links to other apps; load everything else in place.
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Dial links open the dialer; if that fails, the URL is loaded in the WebView instead.
			if (url.startsWith("tel:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					view.loadUrl(url);
				}
			} else if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("market://")) {
				// Do not open these links in WebView.  Instead, invoke system intents to
				// handle sending e-mail, viewing locations and opening the market app
				try {
					// These schemes go to other apps through ACTION_VIEW, falling back to the
					// WebView if no activity starts.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					view.loadUrl(url);
				}
			} else {
				WebView.HitTestResult result;
				boolean isClick = false;
				// A known hit test type indicates the user clicked something
				result = view.getHitTestResult();
				if (result != null) {
					// Any hit-test type other than UNKNOWN_TYPE is treated as a user tap on an
					// element.
					if (result.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
						isClick = true;
					}
				}
				if (isClick) {
					// User hit a link
					try {
						// Do not open asset files in the Browser; just load them locally
						if (URLUtil.isAssetUrl(url)) {
							view.loadUrl(url);
						} else {
							try {
								// If no app can open the URL, the ActivityNotFoundException falls
								// back to loading it locally, and the outer catch does the same
								// for other failures.
								UrlLauncher.openUrl(view.getContext(), url);
							} catch (ActivityNotFoundException e) {
								// Display it locally if no app can handle it.
								view.loadUrl(url);
							}
						}
					} catch (Exception e) {
						view.loadUrl(url);
					}
				} else {
					// Not a user click; load it in place
					view.loadUrl(url);
				}
			}
			
			// Returning true stops the WebView from navigating by itself, so each branch above
			// either loads the URL explicitly or hands it to another app.
			return true;
		}
	}
}
