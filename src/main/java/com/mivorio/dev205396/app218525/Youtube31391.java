/*
 * Shows one configured RSS or YouTube feed as a pull-to-refresh list that is backed by a
 * FeedProvider cursor, and opens, plays or shares items when they are tapped. refreshFeed inserts
 * or looks up the channel row to get channelId, and starts RssService when the data is older than
 * five minutes or a refresh is forced. The broadcast receivers then drive the progress indicator,
 * and on completion they requery the cursor and stamp last_update. onCreate calls refreshFeed
 * before it builds the item query, because the query filters on channelId. onPause drops both
 * receivers and stops the service, and onResume registers and checks again.
 */
package com.mivorio.dev205396.app218525;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * List activity for a single feed whose address comes from a string resource.
 */
public class Youtube31391 extends SherlockListActivity {
	/**
	 * Only used when youtubeFeed is false; it picks what a tapped item opens.
	 */
	DisplayMode displayMode = DisplayMode.SHOW_RSS_CONTENT;

	/**
	 * Static, so every instance of this activity shares it, and the receivers compare incoming URL
	 * extras against it.
	 */
	private static String feedUrl;

	/**
	 * Non-null only while a refresh this activity started is in flight; refreshFeed does nothing
	 * while it is set, which blocks duplicate service starts.
	 */
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;
	private MenuItem refreshItem;
	/**
	 * Set when a spinner was requested before the options menu existed; onCreateOptionsMenu
	 * applies it later.
	 */
	private boolean refreshPending;
	int themeId = -1;

	private Cursor cursor = null;
	private PullToRefreshListView pullRefreshList;

	/**
	 * Stays -1 until refreshFeed resolves the channel row, so the item query in onCreate must run
	 * after that call.
	 */
	private long channelId = -1L;

	private boolean mediaSupport = true;
	private boolean youtubeFeed = true;

	private Parcelable listState = null;
	/**
	 * Decremented to -1 in onCreate, so list position 0 maps to -1 and is ignored, and position 1
	 * reads cursor row 0.
	 */
	private int positionOffset = 0;

	/**
	 * Completion receiver, registered for FEED_PROCESSED only while a refresh this activity
	 * started is running.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String url = intent.getStringExtra("URL");
	    	boolean starting = intent.getBooleanExtra("STARTING", false);

	    	// The STARTING action always shows the spinner; any other action is acted on only when
	    	// its URL extra matches this feed.
	    	if (intent.getAction().equals("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING"))
	    		showRefreshing();
	    	else if ((url != null) && url.equals(feedUrl)) {
	    		if (starting)
	    			showRefreshing();
	    		else {
	    			hideRefreshing();
	    			// Requery picks up the items the service has just written; unregistering
	    			// afterwards lets refreshFeed start the next refresh.
	    			cursor.requery();
	    			unregisterResponseReceiver();

	    			String lastUpdate = DateUtils.now();

	       			// Update the channel's 'last update' date.
	       			ContentResolver resolver = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", lastUpdate);
					// Stamping the time here is what lets the five-minute check in refreshFeed
					// skip needless reloads.
					resolver.update(FeedContract.FeedTable.CONTENT_URI, values, BaseColumns._ID + "=?", new String[] {Long.toString(channelId)});
	    		}
	    	}
		}
	}

	/**
	 * Lives from onCreate or onResume until onPause, so the spinner appears even for refreshes
	 * this activity did not start, as long as the URL matches.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String url = intent.getStringExtra("URL");
	    	if ((url != null) && url.equals(feedUrl))
	    		showRefreshing();
		}
	}

    enum DisplayMode {
    	SHOW_RSS_CONTENT,
    	OPEN_LINK_IN_APP,
    	OPEN_LINK_IN_BROWSER
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rss_list_youtube31391);

		// Init the analytics system
		AnalyticsHelper.startSession(this);

		// Extract parameters from the resources
		feedUrl = getString(R.string.Youtube31391_rss_feed_url);

		pullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Shifts every clicked or long-pressed position down by one before it is used as a cursor
		// row.
		positionOffset--;
		pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public final void onRefresh() {
				refreshFeed(true);
			}
		});

		// Force YouTube channel feeds to v=2
		if (youtubeFeed && (feedUrl != null) && !feedUrl.equals("")) {
			Uri uri = Uri.parse(feedUrl);

			if (uri != null) {
				String v = uri.getQueryParameter("v");
				if (v != null) {
					if (!v.equals("2")) {
						String correctUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
						correctUrl = correctUrl.replaceAll("&v=[^\\&]*", "&v=2");
						feedUrl = correctUrl;
					}
				} else {
					Uri.Builder b = uri.buildUpon();
					if (b != null) {
						b.appendQueryParameter("v", "2");
						Uri newUri = b.build();
						if (newUri != null) {
							String newUrl = newUri.toString();
							if ((newUrl != null) && !newUrl.equals(""))
								feedUrl = newUrl;
						}
					}
				}
			}
		}

		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar);
			ActionBarHelper.applyTheme(themeId);
		}

        registerStartReceiver();
		// Must come before the query below, because it sets channelId; with the earlier value of
		// -1, no item rows would match.
		refreshFeed(false);

		if ((feedUrl != null) && !feedUrl.equals("")) {
			// Get the feed data.
			String[] FEED_COLUMNS = new String[] {"_id",
					  "title",
					  "summary",
					  "description",
					  "content",
					  "link",
					  "media_link",
				 	  "pubdate",
				 	  "_data",
					  "thumb"};

            ContentResolver resolver = getContentResolver();

            // The id is a long taken from the content URI, so the where clause is built by
            // concatenation rather than with selection arguments.
            String where = "channel_id = " + Long.toString(channelId);

            if (cursor != null) {
                stopManagingCursor(cursor);
                cursor.deactivate();
                cursor = null;
            }

            cursor = resolver.query(FeedContract.ItemsTable.CONTENT_URI, FEED_COLUMNS, where,
            	      null, null);
            startManagingCursor(cursor);

            ListView list = null;
            if (pullRefreshList != null)
            	list = pullRefreshList.getRefreshableView();

            // Pick the adapter depending on media and YouTube support.
            if (!mediaSupport && !youtubeFeed)
            	setListAdapter(new FeedCursorAdapter(this, cursor, list));
            else
            	setListAdapter(new FeedCursorAdapter(this, cursor, list, (byte) 0));
		}

		// Increase the default list view divider size & color.
		if (pullRefreshList != null) {
			ListView list = pullRefreshList.getRefreshableView();
			Drawable dr = new ColorDrawable(getResources().getColor(R.color.list_divider_color));
			list.setDivider(dr);
			list.setDividerHeight(2);

			// Long press shares the item and returns true, so the press is consumed and no click
			// follows.
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					shareItem(position);
					return true;
				}
			});
		}

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentLayout));

		AppInitializer.initialize(this);
	}

	protected final void unregisterResponseReceiver()
	{
        if (responseReceiver != null) {
    		unregisterReceiver(responseReceiver);
    		responseReceiver = null;
        }
	}

	private void registerStartReceiver()
	{
		if (startReceiver == null) {
	      	IntentFilter filter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING");
	       	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	startReceiver = new RSSStartReceiver();
	    	registerReceiver(startReceiver, filter);
		}
	}

	public final void refreshFeed(boolean forceRefresh)
	{
       // Runs only when no refresh is pending and a feed URL exists; the insert returns the
       // channel row URI, whose id becomes channelId.
       if ((responseReceiver == null) && (feedUrl != null) && !feedUrl.equals("") ) {
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);
			Uri uri = resolver.insert(FeedContract.FeedTable.CONTENT_URI, values);

			boolean refresh = false;
			String now = DateUtils.now();
			Cursor c = resolver.query(uri, null, null, null, null);
			if ((c != null) && c.moveToFirst()) {
				channelId = ContentUris.parseId(uri);

				// A forced refresh skips the age check. Otherwise an empty or unparsable
				// last_update also triggers a reload.
				if (forceRefresh)
					refresh = true;
				else {
	    			// Check if the last update to this channel was greater than 5 minutes ago.
	    			String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
	    			if ((lastUpdate != null) && !lastUpdate.equals("")) {
	    				Date lastUpdateDate = DateUtils.parseDate(lastUpdate);
	    				if (lastUpdateDate != null) {
	    					Calendar calendar = Calendar.getInstance();
	    					calendar.setTime(lastUpdateDate);
	    					// Example: last_update 10:00 gives 10:05. At 10:04 now is not past
	    					// that, so no reload; at 10:06 it is, so refresh becomes true.
	    					calendar.add(Calendar.MINUTE, 5);
	    					Date lastUpdateDatePlus5 = calendar.getTime();

	    			        Date nowDate = DateUtils.parseDate(now);

	    			        if (lastUpdateDatePlus5 == null || nowDate == null || lastUpdateDatePlus5.compareTo(nowDate) < 0)
	    			        	refresh = true;
	    				}
	    				else
	    					refresh = true;
	    			}
	    			else
	    				refresh = true;
				}
			}
			if (c != null)
				c.close();

			if (refresh) {
				// A pull gesture already shows its own indicator, so pullRefreshList.setRefreshing() is called
				// only for automatic refreshes.
				if (!forceRefresh) {
					if (pullRefreshList != null)
						pullRefreshList.setRefreshing();
				}

				IntentFilter filter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new RSSResponseReceiver();
				registerReceiver(responseReceiver, filter);

				// Clearing last_update means a refresh that never completes, for example one cut
				// off by onPause, is retried on the next non-forced call.
				ContentValues resetValues = new ContentValues();
				resetValues.put("last_update", "");
				resolver.update(FeedContract.FeedTable.CONTENT_URI, resetValues, BaseColumns._ID + "=?", new String[] {"" + channelId});

				// Start RssService to refresh the feed.
	       		Intent intent = new Intent(this, RssService.class);
	       		intent.putExtra("URL", feedUrl);
	       		intent.putExtra("CHANNEL_ID", channelId);
	       		intent.putExtra("MEDIA_SUPPORT", mediaSupport);
	       		intent.putExtra("YOU_TUBE_FEED", youtubeFeed);
	       		startService(intent);
			}
			else {
				// Stop listening for service events.
				unregisterResponseReceiver();
			}
        }
	}

	/**
	 * Returns the first non-empty value of content, then description, then summary. If all three
	 * are empty or null it returns "", and an empty description is kept when summary is null.
	 */
	private static String getItemText(Cursor c) {
		// Try to get the 'content' field first.
		String text = c.getString(c.getColumnIndexOrThrow("content"));
		if ((text == null) || text.equals(""))
			// Failing that try to get the 'description' field.
			text = c.getString(c.getColumnIndexOrThrow("description"));
		if ((text == null) || text.equals("")) {
			// Failing that try to get the 'summary' field.
			text = c.getString(c.getColumnIndexOrThrow("summary"));
			if (text == null)
				text = "";
		}

		return text;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = null;

		// Position 0 gives -1 and is skipped; the click still reaches super.
		int itemPosition = position + positionOffset;
		if (itemPosition >= 0) {
			Cursor c = cursor;
			c.moveToPosition(itemPosition);

			String link = c.getString(c.getColumnIndexOrThrow("link"));

			if (youtubeFeed) {
				// Fall back to the link when there is no media link.
				String mediaLink = c.getString(c.getColumnIndexOrThrow("media_link"));
				if ((mediaLink == null) || mediaLink.equals(""))
					mediaLink = link;

				// The video id comes from the v query parameter of the item link, not from
				// media_link, which is used only when that parameter is absent.
				String videoId = Uri.parse(link).getQueryParameter("v");
				if (videoId != null) {
					// Try the vnd.youtube scheme first so an installed YouTube app
					// can handle the request.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
					intent.putExtra("VIDEO_ID", videoId);
					// Check the intent will resolve to something
					List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (activities.size() == 0)
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink));
				}
			} else {
				switch (displayMode) {
	     			case SHOW_RSS_CONTENT:
	     			{
	    				String dateString = "";
		            	// The view can be null; the date text is then left as "" and still passed
		            	// on.
		            	if (v != null) {
	    			   		// Get the formatted date string from the list entry.
	    			    	TextView dateView = (TextView) v.findViewById(R.id.entry_date);
	    	    	        dateString = dateView.getText().toString();
	    		    	}

		    			intent = new Intent(this, RSSContentActivity.class);
		    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			intent.putExtra("title", c.getString(c.getColumnIndexOrThrow("title")));
		    			intent.putExtra("link", link);
		    			intent.putExtra("description", getItemText(c));
		    			// The two RSSContentActivity cases differ only in this flag and in the
		    			// formatted date, which only this case sends.
		    			intent.putExtra("OPEN_LINK_IN_APP", false);
		    			intent.putExtra("POSITION", itemPosition);
		    			intent.putExtra("CHANNELID", channelId);
		    			if (dateString != null)
		    				intent.putExtra("FORMATTED_DATE", dateString);
		    			intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
	    			}
	    			break;

	     			case OPEN_LINK_IN_APP:
	     			{
		    			intent = new Intent(this, RSSContentActivity.class);
		    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			intent.putExtra("title", c.getString(c.getColumnIndexOrThrow("title")));
		    			intent.putExtra("link", link);
		    			intent.putExtra("description", getItemText(c));
		    			intent.putExtra("OPEN_LINK_IN_APP", true);
		    			intent.putExtra("POSITION", itemPosition);
		    			intent.putExtra("CHANNELID", channelId);
		    			intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
	    			}
	    			break;

	     			// This case sets no intent, so the startActivity block below is skipped.
	     			case OPEN_LINK_IN_BROWSER:
	    				try {
	    					UrlLauncher.openUrl(this, link);
	    				} catch (ActivityNotFoundException e) {
	    					Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show();
	    				}
	    				break;
				}
			}

			if (intent != null) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// For YouTube items one more attempt is made with the web link, and a second
					// failure is silently ignored. Non-YouTube failures are ignored outright.
					if (youtubeFeed)
					{
						// Fall-back to the html link if the app throws an activity not found exception.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						try {
							startActivity(intent);
						} catch (Exception ex) {
						}
					}
				}
			}
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// Id 0 is the about dialog, and onPrepareDialog refreshes its analytics notice each
			// time it is shown.
			case 0:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 0:
				AboutDialogs.updateAnalyticsNotice(dialog);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.rss_list_options_menu, menu);
		ActionBarHelper.inflateMenu(inflater, menu);
		// The refresh item can only be found once the menu exists, which is why showRefreshing may
		// have deferred its work through refreshPending.
		refreshItem = menu.findItem(R.id.refresh);
		if (refreshPending)
			showRefreshing();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh:
        	// A menu refresh is forced, so it bypasses the five-minute age check.
        	refreshFeed(true);
            handled = true;
            break;
        default:
        	if (ActionBarHelper.handleMenuItem(this, item))
        		handled = true;
        	else
        		handled = super.onOptionsItemSelected(item);
        	break;
        }

        return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();

		AdManager.showInterstitial(this);

		// Track the page name for this activity.
		getSupportActionBar();
		AnalyticsHelper.trackActivity(this, "RSS");
	}

	@Override
	protected void onStop() {
		super.onStop();

		AdManager.resetAdState();
		AnalyticsHelper.endSession(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);

	  if (pullRefreshList != null)
	  	listState = pullRefreshList.getRefreshableView().onSaveInstanceState();
	  // Save list state
      savedInstanceState.putParcelable("listState", listState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Kept until onResume applies it, since the list is rebuilt in onCreate before that point.
		listState = savedInstanceState.getParcelable("listState");

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerStartReceiver();

        // Restore list state
        if (listState != null) {
        	if (pullRefreshList != null)
        		pullRefreshList.getRefreshableView().onRestoreInstanceState(listState);
        	// Cleared after use so later resumes do not jump back to an old scroll position.
        	listState = null;
        }

		// After a pause killed a refresh, last_update is empty, so this restarts the reload.
		refreshFeed(false);
	}

	@Override
	protected void onPause() {
		super.onPause();

	    // Receivers registered in onResume are dropped here, so broadcasts sent while paused are
	    // not seen, and the service is stopped as well.
	    if (startReceiver != null) {
	        unregisterReceiver(startReceiver);
	        startReceiver = null;
	    }

	    unregisterResponseReceiver();

	    hideRefreshing();

		Intent stopIntent = new Intent(this, RssService.class);
		stopService(stopIntent);

		AdManager.prepareInterstitial();
	}

	/**
	 * Without a menu item yet, this only records the request for onCreateOptionsMenu.
	 */
	protected final void showRefreshing()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
			refreshPending = true;
	}

	/**
	 * Clears both indicators and any deferred request, so a later menu creation will not show a
	 * stale spinner.
	 */
	protected final void hideRefreshing()
	{
		if (refreshItem != null)
			refreshItem.setActionView(null);
		if (pullRefreshList != null)
			pullRefreshList.onRefreshComplete();
		refreshPending = false;
	}

	protected final void shareItem(int position)
	{
		// Applies the same one-row shift as onListItemClick.
		position = position + positionOffset;
		if (position >= 0) {
			Cursor c = cursor;
			c.moveToPosition(position);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			String link = c.getString(c.getColumnIndexOrThrow("link"));
			// A non-empty link becomes "link: " as the shared text, and an empty one is sent as
			// "".
			if (!link.equals(""))
				link = link + ": ";
			intent.putExtra(Intent.EXTRA_TEXT, link);

			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}

}
