/*
 * Displays the items of one configured feed, read from a content provider, in a pull-to-refresh
 * list, and keeps them current by starting RssService. refreshFeed inserts the feed row to learn
 * channelId and checks its last_update stamp, which allows one automatic fetch per five minutes.
 * While a fetch runs, broadcast receivers drive the progress indicator; on completion the item
 * cursor is requeried and the stamp is written. Tapping an item opens it in a YouTube handler, the
 * browser or RSSContentActivity, and a long press shares its link. Receivers are registered on
 * create, resume and refresh, and released on pause.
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

public class Youtube31390 extends SherlockListActivity {
    /**
     * Its refreshable view is the ListView that every list operation here goes through.
     */
    private PullToRefreshListView pullToRefreshList;
	/**
	 * Non-null exactly while a fetch started by refreshFeed is awaited; refreshFeed returns early
	 * while it is set, so it also serves as the in-progress flag.
	 */
	private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    /**
     * Static, so it is shared by all instances; both receivers compare a broadcast's URL extra
     * against it.
     */
    private static String feedUrl;
    
    /**
     * Listens for FEED_STARTING and shows progress only when the broadcast names this activity's
     * feed URL.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String rssUrl = intent.getStringExtra("URL");
        	if (rssUrl != null && rssUrl.equals(feedUrl))
        		showProgress();
        }
    }
    
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rssUrl = intent.getStringExtra("URL");
            // Defaults to false, so a matching broadcast without the STARTING extra is treated as
            // completion.
            boolean isStarting = intent.getBooleanExtra("STARTING", false);
            String action = intent.getAction();
            // A FEED_STARTING action shows progress whatever URL it carries.
            if (action.equals("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING"))
            	showProgress();
            else if (rssUrl != null && rssUrl.equals(feedUrl))
            {
	            if (isStarting)
	            {
	            	showProgress();
	            }
	            else
	            {
	            	// Completion: requery so the list shows the new rows, and unregister so
	            	// refreshFeed may start another fetch. Then stamp last_update so that a
	            	// non-forced refresh within five minutes is skipped.
	            	hideProgress();
		        	cursor.requery();
		        	
		        	unregisterResponseReceiver();
		        	// Update last update time for this feed.
		        	String utcDate = DateUtils.now();
		        	
		        	ContentResolver cr = getContentResolver();
		        	ContentValues cvUpdate = new ContentValues();
		        	cvUpdate.put("last_update", utcDate);
		        	// The id is passed as a string argument; for example a channelId of 7 becomes
		        	// "7".
		        	cr.update(FeedContract.FeedTable.CONTENT_URI, cvUpdate, "_id=?",
		        	  new String[] { "" + channelId });
	            }
            }
        }
    }

	/**
	 * Chooses how a tap opens an item; it is consulted only when youTubeFeed is false.
	 */
	enum DisplayMode {SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER };
	
	DisplayMode displayMode = DisplayMode.SHOW_RSS_CONTENT;
	/**
	 * -1 marks the theme as not yet loaded; onCreate loads it once.
	 */
	int themeIndex = -1;
	
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showProgress request made before the refresh menu item exists;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_list_youtube31390);

        // Paired with AnalyticsHelper.endSession in onStop.
        AnalyticsHelper.startSession(this);      
        
        // Get the RSS feed URL from the resources
        feedUrl = getString(R.string.Youtube31390_rss_feed_url);

        // Use a PullToRefreshListView
    	pullToRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
    	// Indicate that we are adding a header row
    	positionOffset--;
    	// The listener's onRefresh() forces a refresh, so pulling the list always bypasses the five-minute
    	// check.
    	pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                        // Do work to refresh the list
                        refreshFeed(true);
                }
        });
    	
    	
        // If the RSS is related to YouTube, adjust the URL to request version 2 of the feed
        if (youTubeFeed && feedUrl != null && !feedUrl.equals("")) {
        	// Forces the v query parameter to 2; URLs without it get v=2 appended.
        	Uri uri = Uri.parse(feedUrl);
        	if (uri != null) {
        		String v = uri.getQueryParameter("v");
        		if (v != null) {
        			if (!v.equals("2")) {
	        			// The first pattern handles v as the first parameter, the second as a
	        			// later one; each replaces the value up to the next '&'. For example
	        			// "feed?v=1&x=y" becomes "feed?v=2&x=y".
	        			feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");  
	        			feedUrl = feedUrl.replaceAll("&v=[^\\&]*", "&v=2");  
        			}
        		} else {
        			// The rebuilt URL is adopted only if it is non-empty, so feedUrl is never
        			// cleared here.
        			Uri.Builder b = uri.buildUpon();
                	if (b != null) 
                	{
                		b.appendQueryParameter("v", "2");
                		
                		Uri uri2 = b.build();
                		if (uri2 != null)
                		{
                			String url2 = uri2.toString();
                			if (url2 != null && !url2.equals(""))
                				feedUrl = url2;
                		}
                	}
        		}
        	}
        }
			
		if (themeIndex == -1)
			themeIndex = ActionBarHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar);
			ActionBarHelper.applyTheme(themeIndex);
		}

		// Start a receiver for receiving notification when the RSS feed is being read.
        registerStartReceiver();
        // Check if we need to refresh the feed.
        refreshFeed(false);

        
        // The click, share and content helpers read link, media_link, title, content, description
        // and summary by name, so these columns must stay in this projection.
        String[] projection = new String[] {
    		"_id", 
    		"title", 
    		"summary",
    		"description", 
    		"content", 
    		"link",
    		"media_link",
    		"pubdate",
    		"_data",
    		"thumb"
    	};

        // If we have a feedUrl then we have rss entries to display.
        if (feedUrl != null && !feedUrl.equals("")) {
        	ContentResolver contentResolver = getContentResolver();
        	// Depends on the channelId set by the refreshFeed call above; if no feed row was
        	// found, it stays -1.
        	String selection = "channel_id = " + Long.toString(channelId);
        	// Releases any earlier cursor before it is replaced.
        	if (cursor != null) {
        		stopManagingCursor(cursor);
        		cursor.deactivate();
        		cursor = null;
        	}
            cursor = contentResolver.query(FeedContract.ItemsTable.CONTENT_URI, projection, 
            		selection, null, null);
	    	    	
            // Lets the activity deactivate and requery the cursor with its own lifecycle.
            startManagingCursor(cursor);
	        ListView listView = null;
	        if (pullToRefreshList != null)
	        	listView = pullToRefreshList.getRefreshableView();
	        
	        FeedCursorAdapter adapter;
	        // The plain constructor is used only when neither media support nor YouTube handling
	        // is on.
	        if ((!mediaSupport && !youTubeFeed))
	        	adapter = new FeedCursorAdapter(this, cursor, listView);
	        else
	        	adapter = new FeedCursorAdapter(this, cursor, listView, (byte)0);
	        setListAdapter(adapter);
        }
        
        if (pullToRefreshList != null)
        {
	        ListView listView = pullToRefreshList.getRefreshableView();
        	// Dividers take their color from resources and are 2 pixels high.
        	Drawable divider = new ColorDrawable(getResources().getColor(R.color.list_divider_color));
	        listView.setDivider(divider);
	        listView.setDividerHeight(2);
	        	
	        // Returning true consumes the long press, so no ordinary click follows the share.
	        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

	    		@Override
	    		public final boolean onItemLongClick(AdapterView<?> parent,
	    				View v, int position, long id) {
	    			shareItem(position);
	    			return true;
	    		}
	    	});
        }

        // Show the banner ad.
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentLayout));
        
        AppInitializer.initialize(this);
    }

    /**
     * The null check makes repeated calls harmless, because unregistering a receiver twice throws
     * IllegalArgumentException. Clearing the field also re-enables refreshFeed.
     */
    protected final void unregisterResponseReceiver() {
    	if (responseReceiver != null) {
        	unregisterReceiver(responseReceiver);
        	responseReceiver = null;
    	}
    }

    /**
     * Registers only once; onPause nulls the field so that onResume registers it again.
     */
    private void registerStartReceiver() {
    	if (startReceiver == null)
    	{
    		IntentFilter startFilter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING");
        	startFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	startReceiver = new RSSStartReceiver();
        	registerReceiver(startReceiver, startFilter);
    	}
    }
    
    // Start the service that retrieves the feed if it has not been retrieved recently.
	public final void refreshFeed(boolean forceUpdate) {
		// Returns early while a fetch is awaited or when there is no URL.
		if (responseReceiver != null || feedUrl == null || feedUrl.equals(""))
			return;

		// If there are no items for the feed, or if they haven't been updated
		// recently.
		boolean bUpdateFeed = false;

		ContentResolver cr = getContentResolver();

		// The feed row is inserted with its URL as title and link on every call. channelId is then
		// parsed from the returned Uri's last segment, for example 7 from ".../7".
		ContentValues cvInsert = new ContentValues();
		cvInsert.put("title", feedUrl);
		cvInsert.put("link", feedUrl);

		Uri uri = cr.insert(FeedContract.FeedTable.CONTENT_URI, cvInsert);
		String utcDate = DateUtils.now();
		Cursor cursorFeed = cr.query(uri, null, null, null, null);
		if (cursorFeed != null) {
			if (cursorFeed.moveToFirst()) {
				channelId = ContentUris.parseId(uri);

				if (forceUpdate)
					bUpdateFeed = true;
				else {
					String lastUpdate = cursorFeed.getString(cursorFeed
							.getColumnIndexOrThrow("last_update"));
					// An empty stamp means the feed was never fetched, or a fetch was begun (the
					// stamp is cleared before each one) and never completed, so a refresh is due.
					if (lastUpdate == null || lastUpdate.equals(""))
						bUpdateFeed = true;
					else {
						Date lastUpdateDate = DateUtils.parseDate(lastUpdate);
						if (lastUpdateDate == null)
							bUpdateFeed = true;
						else {
							// Expiry is last update plus five minutes. With a last update at
							// 10:00, a check at 10:04 skips the fetch and a check at 10:06 starts
							// one.
							final Calendar lastTime = Calendar.getInstance();
							lastTime.setTime(lastUpdateDate);
							lastTime.add(Calendar.MINUTE, 5);
							Date dtExpire = lastTime.getTime();
							Date now = DateUtils.parseDate(utcDate);

							// If either date fails to parse, the comparison yields -1 and a
							// refresh is forced.
							if (((dtExpire != null && now != null) ? dtExpire
									.compareTo(now) : -1) < 0)
								bUpdateFeed = true;
						}
					}
				}
			}
			cursorFeed.close();
		}

		// When the feed row could not be read, bUpdateFeed stays false and no fetch starts.
		if (bUpdateFeed) {

			// Runs only for non-forced updates; in this class the forced ones come from the pull
			// listener and the refresh menu item.
			if (!forceUpdate)
				if (pullToRefreshList != null)
					pullToRefreshList.setRefreshing();

			// The receiver is registered before the service starts, so a fast completion broadcast
			// cannot be missed.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev205396.app218525.intent.action.FEED_PROCESSED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			responseReceiver = new RSSResponseReceiver();
			registerReceiver(responseReceiver, filter);

			// Clearing the stamp first means a fetch that is interrupted (onPause stops the
			// service) is retried on the next non-forced check.
			ContentValues cvUpdate = new ContentValues();
			cvUpdate.put("last_update", "");
			cr.update(FeedContract.FeedTable.CONTENT_URI, cvUpdate, "_id=?",
					new String[] { "" + channelId });

			// Call the service
			Intent intent = new Intent(this, RssService.class);
			// These extras tell the service which feed to fetch, which channel row it belongs to,
			// and how to treat media.
			intent.putExtra("URL", feedUrl);
			intent.putExtra("CHANNEL_ID", channelId);
			intent.putExtra("MEDIA_SUPPORT", mediaSupport);
			intent.putExtra("YOU_TUBE_FEED", youTubeFeed);
			startService(intent);
		} else {
			unregisterResponseReceiver();
		}
	}
    
    /**
     * Falls back from content to description to summary and never returns null. A row with empty
     * content, null description and summary "x" yields "x".
     */
    private static String getItemContent(Cursor c)
    {
    	String description = "";
    	description = c.getString(c.getColumnIndexOrThrow("content"));
    	if (description == null || description.equals("")) 
    	{
    		description = c.getString(c.getColumnIndexOrThrow("description"));
    	}
    	if (description == null || description.equals("")) 
    	{
    		description = c.getString(c.getColumnIndexOrThrow("summary"));
    		if (description == null) 
    			description = "";
    	}
    	return description;
    }
    

	/**
	 * Starts at 0 and onCreate decrements it to -1, so list position 1 maps to cursor row 0, and
	 * any position that maps below 0 is ignored.
	 */
	private int positionOffset = 0;
	private Cursor cursor = null;
	/**
	 * Stays -1 until refreshFeed reads the feed row.
	 */
	private long channelId = -1;
	/**
	 * Both flags are sent to RssService and also choose the adapter constructor and the click
	 * behaviour.
	 */
	private boolean mediaSupport = true;
	private boolean youTubeFeed = true;
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The same mapping as in shareItem; a position of 0 gives -1 and is ignored.
    	int itemPosition = position + positionOffset;
    	if (itemPosition >= 0) {
	    	// Move to the clicked item in the database cursor.
	    	cursor.moveToPosition(itemPosition);
	    	String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
	    	
	    	Intent i = null;
	    	// YouTube items open by video id when the link has one, otherwise by media_link,
	    	// falling back to link.
	    	if (youTubeFeed) {
	    		String mediaLink = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
	    		if (mediaLink == null || mediaLink.equals(""))
	    			mediaLink = link;
	    		  
	    		Uri uri = Uri.parse(link);
	    		// A link ending in "watch?v=abc" produces the URI "vnd.youtube:abc".
	    		String videoId = uri.getQueryParameter("v");
	    		if (videoId != null) {
	        		i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
	        		i.putExtra("VIDEO_ID", videoId);

	        		PackageManager packageManager = getPackageManager();
	        		List<ResolveInfo> handlerList = packageManager.queryIntentActivities(i,
	        		        PackageManager.MATCH_DEFAULT_ONLY);

	        		// No activity resolves the vnd.youtube URI, so the plain link is opened
	        		// instead.
	        		if (handlerList.size() == 0)
	        			i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	    		}
	    		else
	    			i = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink));
	    	}
	    	else {
		    	switch (displayMode)
		    	{
		    		case OPEN_LINK_IN_BROWSER:
						try {
							// On ActivityNotFoundException a toast is shown; i stays null, so
							// nothing else starts.
							UrlLauncher.openUrl(this, link);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show();
						}
		    			break;
		    			
		    		case SHOW_RSS_CONTENT:
		    		{
		    	    	String date = "";
		    	        // The date is read from the row's view, so the content screen shows
		    	        // exactly the text displayed in the list.
		    	        if (v != null) {
		    	            date = ((TextView) v.findViewById(R.id.entry_date)).getText().toString();
		    	        }
			    		i = new Intent(this, RSSContentActivity.class);
			    		// CLEAR_TOP reuses an existing RSSContentActivity in the task instead of
			    		// stacking another.
			    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		i.putExtra("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
			    		i.putExtra("link", link);
			    		
			    		i.putExtra("description", getItemContent(cursor));
			    		// Apart from the date, this flag is the only difference from the
			    		// OPEN_LINK_IN_APP branch.
			    		i.putExtra("OPEN_LINK_IN_APP", false);
			    		i.putExtra("POSITION", itemPosition);
			    		i.putExtra("CHANNELID", channelId);
			    		
			    		// Pass in the date string for the item so that the date is shown in the item content window
			    		if (date != null)
			    			i.putExtra("FORMATTED_DATE", date);
						String titleText = ActionBarHelper.getActivityTitle(this, themeIndex);
						i.putExtra("FEED_LIST_ACTIVITY_TITLE", titleText);
		    		
		    			break;
		    		}
		    		
		    		case OPEN_LINK_IN_APP:
			    		i = new Intent(this, RSSContentActivity.class);
			    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		i.putExtra("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
			    		i.putExtra("link", link);
			    		i.putExtra("description", getItemContent(cursor));
			    		// Set to true here, which is what distinguishes this branch from
			    		// SHOW_RSS_CONTENT.
			    		i.putExtra("OPEN_LINK_IN_APP", true);
			    		i.putExtra("POSITION", itemPosition);
			    		i.putExtra("CHANNELID", channelId);
						String titleText = ActionBarHelper.getActivityTitle(this, themeIndex);
						i.putExtra("FEED_LIST_ACTIVITY_TITLE", titleText);
			    		break;

		    		default:
		    			break;
		    	}
	    	}
	    	
	    	if (i != null)
	    	{
	    		// If the chosen intent has no handler, YouTube items retry with the plain link;
	    		// any error on that retry is ignored.
	    		try {
	    			startActivity(i);
	    		} catch (ActivityNotFoundException e) {
	    			// Fall back to opening the item link
			    	if (youTubeFeed) {
			    		Intent iYouTubeVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			        	try {
				        	startActivity(iYouTubeVideo);
			        	} catch (Exception ex) {
			        	}
			    	}
				}
	    	}
    	}
    	super.onListItemClick(l, v, position, id);
    	
    }
		
    /**
     * Dialog id 0 is the About dialog; other ids go to the default handling.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 0:
        	dialog = AboutDialogs.createAboutDialog(this);
        	break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * The analytics notice is updated each time the About dialog is shown, not only when it is
     * created.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 0:
        	AboutDialogs.updateAnalyticsNotice(dialog);
        	break;
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.rss_list_options_menu, menu);
		// Show the theme menu (if there are others supported)
		ActionBarHelper.inflateMenu(inflater, menu);

		// Once the item exists, a progress request made earlier is applied.
		refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshPending)
        	showProgress();
		
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		// The menu's refresh always forces a fetch, ignoring the five-minute window.
		case R.id.refresh:
			boolean forceUpdate = true;

			refreshFeed(forceUpdate);
			break;
		default:
			// The helper handles the theme items; anything it rejects goes to the superclass.
			if (!ActionBarHelper.handleMenuItem(this, item))
				handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	
	@Override
    protected void onStart() {
        super.onStart();	    	
    	AdManager.showInterstitial(this);
    	
    	getSupportActionBar();

        AnalyticsHelper.trackActivity(this, "RSS");
        
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    	// Resets the ad state and ends the analytics session that onCreate started.
    	AdManager.resetAdState();
        
    	AnalyticsHelper.endSession(this);
    }
    
	/**
	 * Holds the saved scroll state from restore until onResume applies it.
	 */
	private Parcelable listState = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pullToRefreshList != null)
		{
			ListView listView = pullToRefreshList.getRefreshableView();
			// Captures the scroll position so that it survives recreation.
			listState = listView.onSaveInstanceState();
		}
	    outState.putParcelable("listState", listState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
	    // Kept in a field because the list is restored in onResume.
	    listState = icicle.getParcelable("listState");
		super.onRestoreInstanceState(icicle);
	}

    @Override
    protected void onResume() {
        super.onResume();
        
    	registerStartReceiver();
    	
    	// Applied once and then cleared, so later resumes do not jump back to the old position.
    	if (listState != null)
    	{
    		if (pullToRefreshList != null)
    		{
    			ListView listView = pullToRefreshList.getRefreshableView();
    			listView.onRestoreInstanceState(listState);
    		}
    		listState = null;
    	}

        // Within five minutes of the last completed fetch this does nothing.
        refreshFeed(false);
    }

    /**
     * Both receivers are released and the service is stopped. Because the stamp was cleared at the
     * start of a fetch, an unfinished fetch is retried on resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        if (startReceiver != null)
        {
        	unregisterReceiver(startReceiver);
        	startReceiver = null;
        }

        unregisterResponseReceiver();
        
        // Hide the progress indicator
        hideProgress();
        // Stop the service
        stopService(new Intent(this, RssService.class));
      
        // Prepare the next interstitial ad while this activity is paused
        AdManager.prepareInterstitial();
    }
    
	/**
	 * Shows the spinner as the refresh item's action view; if the menu is not built yet, it
	 * records the request in refreshPending.
	 */
	protected final void showProgress()
	{
		if (refreshMenuItem != null)
		{
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
		}
		else
			refreshPending = true;
	}

	/**
	 * Resets both the menu spinner and the pull list, and drops any pending request.
	 */
	protected final void hideProgress()
	{
		if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
		
		if (pullToRefreshList != null)
			pullToRefreshList.onRefreshComplete();
		
		refreshPending = false;
	}
	
	/**
	 * Maps the list position to a cursor row and opens a chooser to send the item's link as plain
	 * text.
	 */
	protected final void shareItem(int position) {
		position += positionOffset;
		if (position >= 0) {
			// Move to the long-clicked item in the database cursor.
			cursor.moveToPosition(position);
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");

			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			if (!link.equals(""))
				link += ": ";
			share.putExtra(android.content.Intent.EXTRA_TEXT, link);

			startActivity(Intent.createChooser(share, getString(R.string.share_using)));
		}
	}  	


}
