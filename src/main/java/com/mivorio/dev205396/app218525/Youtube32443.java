/*
 * Shows the items of one feed in a pull-to-refresh list that reads from a content provider cursor,
 * and keeps those items current by starting RssService. refreshFeed looks up the channel row for
 * feedUrl, checks its last_update stamp against a five-minute window, then registers a response
 * receiver and starts the service. The receivers' broadcasts turn the progress indicator on and
 * off; on completion they requery the cursor and write a new last_update. A tap opens the item, as
 * a YouTube video for YouTube feeds, and a long press shares its link. The start receiver lives
 * from onResume to onPause, and onPause also stops the service.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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

public class Youtube32443 extends SherlockListActivity {

	/**
	 * Turns on the refresh indicator when a FEED_STARTING broadcast carries this activity's
	 * feedUrl. It is registered through registerStartReceiver.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Check that it is for us
			String feed = intent.getStringExtra("URL");
			if (feed == null || !feed.equals(feedUrl)) {
				return;
			}
			
			showProgress();
		}
	}
	
	/**
	 * Registered only while a refresh started by refreshFeed is running. Its non-null field is
	 * what refreshFeed uses to refuse a second concurrent refresh.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String feed = intent.getStringExtra("URL");
	    	boolean starting = intent.getBooleanExtra("STARTING", false);
	    	
	    	// A FEED_STARTING action shows progress before the URL check below, so it applies to
	    	// every feed.
	    	if (intent.getAction().equals("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING")) {
	    		showProgress();
	    		return;
	    	}
	    	
	    	// Check that it is for us
	    	if (feed == null || !feed.equals(feedUrl)) {
	    		return;
	    	}
	    	
	    	// STARTING defaults to false, so a matching broadcast without that extra is treated as
	    	// completion.
	    	if (starting) {
	    		showProgress();
	    	}
	    	else {
	    		// Processing is done, tell cursor to re-run the query
	    		hideProgress();
		    	// Requery reloads the rows the service wrote, so the adapter shows them.
		    	cursor.requery();
	    		// Clearing responseReceiver here lets the next refreshFeed call run.
	    		unregisterResponseReceiver();
	    		String timeNow = DateUtils.now();
	    		ContentResolver contentResolver = getContentResolver();
	        	ContentValues values = new ContentValues();
	        	values.put("last_update", timeNow);
	        	// refreshFeed compares against this stamp to skip refreshes within five minutes.
	        	// refreshFeed blanked the stamp before starting the service, so a refresh that
	        	// never finishes leaves it empty, and the next check refreshes again.
	        	contentResolver.update(FeedContract.FeedTable.CONTENT_URI, values, "_id=?", new String[]{ "" + channelId });
	    	}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_list_youtube32443);
		
		AnalyticsHelper.startSession(this);

		feedUrl = getString(R.string.Youtube32443_rss_feed_url);
		
		refreshLayout = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		
		// List positions are shifted by one
		positionOffset -= 1;
		
		// A pull gesture forces a refresh, so the five-minute window does not apply to it.
		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshFeed(true);
			}

		});
		
		// If a Youtube feed and it doesn't have the proper query parameter then append it
		if (youtubeFeed && feedUrl != null && !feedUrl.equals("")) {
			Uri feedUri = Uri.parse(feedUrl);
			if (feedUri != null) {
				String qp = feedUri.getQueryParameter("v");
				
				if (qp != null) {
					if (!qp.equals("2")) {
						// For example "?v=1&alt=rss" becomes "?v=2&alt=rss". The second pattern
						// covers v appearing after another parameter, as in "?alt=rss&v=1", which
						// becomes "&v=2".
						String fixedFeedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
						fixedFeedUrl = fixedFeedUrl.replaceAll("&v=[^\\&]*", "&v=2");

						feedUrl = fixedFeedUrl;
					}
				}
				else {
					// With no v parameter, one is appended through the builder, so a path "/feed"
					// becomes "/feed?v=2".
					Uri.Builder builder = feedUri.buildUpon();
					if (builder != null) {
						builder.appendQueryParameter("v", "2");
						feedUri = builder.build();
						if (feedUri != null) {
							String fixedFeedUrl = feedUri.toString();
							if (fixedFeedUrl != null && !fixedFeedUrl.equals("")) {
								feedUrl = fixedFeedUrl;
							}
						}
					}
				}
			}
		}
		
		// -1 marks that no theme has been chosen yet.
		if (actionBarTheme == -1) {
			actionBarTheme = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar);
			ActionBarHelper.applyTheme(actionBarTheme);
		}
		
        // Receiver registration must come before the query below. registerStartReceiver's null
        // guard also keeps the onResume call from registering a second receiver.
        registerStartReceiver();
        
        // This call must come before the query, because it sets channelId. Without it the
        // selection would read "channel_id = -1".
        refreshFeed(false);
        
        if (feedUrl != null && !feedUrl.equals("")) {
        	ContentResolver contentResolver = getContentResolver();

        	String projection[] = { "_id", "title", "summary", "description",
									"content", "link", "media_link",
									"pubdate", "_data", "thumb" };
        	String selection = "channel_id = " + Long.toString(channelId);
        	
        	// Any earlier cursor is released from management and deactivated before the field is
        	// replaced.
        	if (cursor != null) {
        		stopManagingCursor(cursor);
        		cursor.deactivate();
        		cursor = null;
        	}
        	cursor = contentResolver.query(FeedContract.ItemsTable.CONTENT_URI, projection, selection, null, null);
        	startManagingCursor(cursor);

    		ListView list = null;
			if (refreshLayout != null) {
				list = refreshLayout.getRefreshableView();
			}

        	ListAdapter adapter;

        	// Both flags are initialized true and never reassigned here, so the byte-argument
        	// constructor is the one used.
        	if (mediaSupport || youtubeFeed) {
        		adapter = new FeedCursorAdapter(this, cursor, list, (byte) 0);
        	}
        	else {
        		adapter = new FeedCursorAdapter(this, cursor, list);
        	}

        	setListAdapter(adapter);

        }
        
		// Add a divider to the list
        if (refreshLayout != null) {
        	ListView list = refreshLayout.getRefreshableView();
        	list.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_color)));
        	list.setDividerHeight(2);

        	// Returning true consumes the long press after sharing the row.
        	list.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					shareItem(position);
					return true;
				}
        	});
        }
		
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		AppInitializer.initialize(this);
	}
	
    /**
     * Selects what a tap does for non-YouTube feeds. It is ignored when youtubeFeed is set.
     */
    enum DisplayMode {
    	SHOW_RSS_CONTENT,
    	OPEN_LINK_IN_APP,
    	OPEN_LINK_IN_BROWSER
    }

    DisplayMode displayMode = DisplayMode.SHOW_RSS_CONTENT;

    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    
    /**
     * The null check makes repeated calls harmless. Both the completion path and onPause call
     * this.
     */
    protected final void unregisterResponseReceiver() {
    	if (responseReceiver != null) {
    		unregisterReceiver(responseReceiver);
    		responseReceiver = null;
    	}
    }
    
    /**
     * The guard keeps the receiver from being registered twice when onCreate and onResume both
     * call this.
     */
    private void registerStartReceiver() {
    	if (startReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		startReceiver = new RSSStartReceiver();
    		registerReceiver(startReceiver, intentFilter);
    	}
    }
    
    int actionBarTheme = -1;
    
    private static String feedUrl;
    
    private Cursor cursor = null;
    /**
     * Stays -1 until refreshFeed reads the channel row.
     */
    private long channelId = -1;
    
    private boolean mediaSupport = true;
    private boolean youtubeFeed = true;
    
    /**
     * Decides whether the feed needs downloading and, if so, starts RssService with a response
     * receiver in place. force skips the age check. Nothing happens while a refresh is already
     * running or when feedUrl is empty.
     */
    public final void refreshFeed(boolean force) {
    	if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) {
    		return;
    	}
    	
    	// Get the feed id for the feed URL
    	ContentResolver contentResolver = getContentResolver();
    	ContentValues values = new ContentValues();
    	values.put("title", feedUrl);
    	values.put("link", feedUrl);
    	// The returned URI identifies the channel row for this feed, and its last segment becomes
    	// channelId.
    	Uri newUri  = contentResolver.insert(FeedContract.FeedTable.CONTENT_URI, values);
		String nowTime = DateUtils.now();

		boolean needsRefresh = false;
		
    	Cursor c = contentResolver.query(newUri, null, null, null, null);
    	// If the row cannot be read, needsRefresh stays false and channelId keeps its previous
    	// value.
    	if (c != null && c.moveToFirst()) {
    		channelId = ContentUris.parseId(newUri);
    	
    		if (force) {
    			needsRefresh = true;
    		}
    		else {
    			int index = c.getColumnIndexOrThrow("last_update");
    			String lastUpdateTime = c.getString(index);
    			
    			if (lastUpdateTime == null || lastUpdateTime.equals("")) {
    				needsRefresh = true;
    			}
    			else {
    				Date lastUpdateDate = DateUtils.parseDate(lastUpdateTime);
    				if (lastUpdateDate == null) {
    					needsRefresh = true;
    				}
    				else {

    					// Example: last update 10:00 gives a limit of 10:05. At 10:04 the compare
    					// is positive, so no refresh. At 10:06 it is negative, so refresh. At
    					// exactly 10:05 it is zero, so no refresh.
    					Calendar calendar = Calendar.getInstance();
    					calendar.setTime(lastUpdateDate);
    					calendar.add(Calendar.MINUTE, 5);
    					Date lastUpdatePlusFiveMins = calendar.getTime();
    					
    					// Starting at -1 means a now-time that cannot be parsed still triggers a
    					// refresh.
    					int compare = -1;
    					Date dateNow = DateUtils.parseDate(nowTime);
    					if (lastUpdatePlusFiveMins != null && dateNow != null) {
    						compare = lastUpdatePlusFiveMins.compareTo(dateNow);
    					}
    					
    					if (compare < 0) {
    						needsRefresh = true;
    					}
    				}
    			}
    		}
    	}
    	if (c != null) {
    		c.close();
    	}
    	
    	if (needsRefresh) {
    		
    		// Only automatic refreshes call setRefreshing(). Forced ones come from the pull gesture or the
    		// menu.
    		if (!force && refreshLayout != null) {
    			refreshLayout.setRefreshing();
    		}
    		
    		// The receiver is registered before the service starts, so the completion broadcast
    		// cannot arrive with nothing listening.
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_PROCESSED");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		responseReceiver = new RSSResponseReceiver();
    		registerReceiver(responseReceiver, intentFilter);
    		
    		ContentValues lastUpdate = new ContentValues();
    		lastUpdate.put("last_update", "");
    		// last_update is blanked so that an unfinished refresh counts as stale next time.
    		contentResolver.update(FeedContract.FeedTable.CONTENT_URI, lastUpdate, "_id=?", new String[]{ "" + channelId });
    		
			Intent intent = new Intent(this, RssService.class);
			intent.putExtra("URL", feedUrl);
			intent.putExtra("CHANNEL_ID", channelId);
			intent.putExtra("MEDIA_SUPPORT", mediaSupport);
			intent.putExtra("YOU_TUBE_FEED", youtubeFeed);
			startService(intent);
    	}
    	else {
    		unregisterResponseReceiver();
    	}
    }
    
    /**
     * Returns the first non-empty value among content, description and summary. Example: content
     * "", description null, summary "abc" gives "abc". If summary is also null, the result is "".
     */
    private static String getDescription(Cursor c) {
    	String description = c.getString(c.getColumnIndexOrThrow("content"));
    	if (description == null || description.equals("")) {
    		description = c.getString(c.getColumnIndexOrThrow("description"));
    	}
    	if (description == null || description.equals("")) {
    		description = c.getString(c.getColumnIndexOrThrow("summary"));
    		if (description == null) {
    			description = "";
    		}
    	}
    	return description;
    }

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = null;
    	
		// positionOffset is -1 after onCreate, so list position 1 maps to cursor row 0. Position 0
		// gives -1 and is skipped.
		int itemPosition = position + positionOffset;
		
		if (itemPosition >= 0) {
			
			Cursor c = this.cursor;
			c.moveToPosition(itemPosition);
			
			String link = c.getString(c.getColumnIndexOrThrow("link"));
			
			if (youtubeFeed) {

				String mediaLink = c.getString(c.getColumnIndexOrThrow("media_link")); 
				if (mediaLink == null || mediaLink.equals("")) {
					mediaLink = link;
				}
				
				Uri linkUri = Uri.parse(link);
				// The video id comes from the link's v parameter. A link ending "watch?v=abc"
				// yields "vnd.youtube:abc".
				String videoId = linkUri.getQueryParameter("v");
				if (videoId != null) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
					intent.putExtra("VIDEO_ID", videoId);
					PackageManager pm = getPackageManager();
					List<ResolveInfo> queryIntentActivities = pm.queryIntentActivities(
							intent, PackageManager.MATCH_DEFAULT_ONLY
							);
					// When no installed activity handles the vnd.youtube URI, this falls back to
					// viewing the plain link.
					if (queryIntentActivities.size() == 0) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					}
				}
				else {
					// With no v parameter, media_link is opened, or link when media_link is empty.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink));
				}
				
			}
			else {
			
				switch (displayMode) {
				case SHOW_RSS_CONTENT:
	        		// The date text is copied from the tapped row's view, so the detail screen
	        		// shows the same formatting.
	        		String formattedDate = "";
	        		if (v != null) {
	        			TextView view = (TextView) v.findViewById(R.id.entry_date);
	        			formattedDate = view.getText().toString();
	        		}
	    			intent = new Intent(Youtube32443.this, RSSContentActivity.class);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			intent.putExtra("title", c.getString(c.getColumnIndexOrThrow("title")));
	    			intent.putExtra("link", link);
	    			intent.putExtra("description", getDescription(c));
	    			intent.putExtra("OPEN_LINK_IN_APP", false);
	    			intent.putExtra("POSITION", itemPosition);
	    			intent.putExtra("CHANNELID", channelId);
	        		
					if (formattedDate != null) {
	    				intent.putExtra("FORMATTED_DATE", formattedDate);
	    			}
	    			
	    			intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, actionBarTheme));
					break;
					
				case OPEN_LINK_IN_APP:
	    			intent = new Intent(Youtube32443.this, RSSContentActivity.class);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			intent.putExtra("title", c.getString(c.getColumnIndexOrThrow("title")));
	    			intent.putExtra("link", link);
	    			intent.putExtra("description", getDescription(c));
	        		intent.putExtra("OPEN_LINK_IN_APP", true);
	        		intent.putExtra("POSITION", itemPosition);
	        		intent.putExtra("CHANNELID", channelId);
	        		intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, actionBarTheme));
					break;
					
				// Opens the link directly and leaves intent null, so the startActivity block below
				// is skipped.
				case OPEN_LINK_IN_BROWSER:
					try {
						UrlLauncher.openUrl(this, link);
					}
					catch (ActivityNotFoundException ex) {
						Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
			
			if (intent != null) {
	    		try {
	    			startActivity(intent);
	    		}
	    		catch (ActivityNotFoundException anfex) {
	    			// For YouTube feeds a failed launch is retried with the plain link. A failure
	    			// of that retry is ignored.
	    			if (youtubeFeed) {
		    			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		    			try {
		        			startActivity(intent);
		    			}
		    			catch (Exception ex2) {
		    				
		    			}
	    			}
	    		}
	    	}
		}
    	
    	super.onListItemClick(l, v, position, id);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
    		// Dialog id 0 is the about dialog. onPrepareDialog refreshes its analytics notice each
    		// time it is shown.
    		case 0:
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
        switch (id) {
		case 0:
			AboutDialogs.updateAnalyticsNotice(dialog);
			break;
		}
    }
    
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.rss_list_options_menu, menu);
	    ActionBarHelper.inflateMenu(inflater, menu);
	    // The item is kept so progress can be shown on it. refreshPending covers a start broadcast
	    // that arrived before the menu existed.
	    refreshMenuItem = menu.findItem(R.id.refresh);
	    
	    if (refreshPending) {
	    	showProgress();
	    }
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			// A menu refresh is forced, bypassing the five-minute window.
			refreshFeed(true);
			break;
		default:
			result = ActionBarHelper.handleMenuItem(this, item);
			if (!result) {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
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
    	AdManager.resetAdState();
		AnalyticsHelper.endSession(this);
    }
    
	private Parcelable listState = null;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  if (refreshLayout != null) {
		  // Saves the list's scroll state with the activity's saved state.
		  listState = refreshLayout.getRefreshableView().onSaveInstanceState();
	  }
	  savedInstanceState.putParcelable("listState", listState);
	}    

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The restored state is held until onResume applies it, then cleared so it is applied only
		// once.
		listState = savedInstanceState.getParcelable("listState");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Pairs with onPause, which unregisters the start receiver.
	    registerStartReceiver();
        if (listState != null) {
        	if (refreshLayout != null) {
        		refreshLayout.getRefreshableView().onRestoreInstanceState(listState);
        	}
        	listState = null;
        }
	    refreshFeed(false);
	}	
	
	@Override
	protected void onPause() {
	    super.onPause();
	    if (startReceiver != null) {
	    	unregisterReceiver(startReceiver);
	    	startReceiver = null;
	    }
	    unregisterResponseReceiver();
	    hideProgress();
		Intent intent = new Intent(this, RssService.class);
		stopService(intent);
		AdManager.prepareInterstitial();
	}
	
    /**
     * If the menu is not built yet, only refreshPending is set. onCreateOptionsMenu then shows
     * progress once the item exists.
     */
    protected final void showProgress() {
    	if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	refreshPending = false;
    	}
    	else {
    		refreshPending = true;
    	}
    }

    /**
     * Resets refreshPending, so a pending start is forgotten once hidden.
     */
    protected final void hideProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	if (refreshLayout != null) {
    		refreshLayout.onRefreshComplete();
    	}
		refreshPending = false;
    }
    
    private PullToRefreshListView refreshLayout;
    
    /**
     * Uses the same -1 offset as taps and shares the row's link followed by ": ". An empty link is
     * shared as empty text.
     */
    protected final void shareItem(int position) {
		position += positionOffset;
		if (position >= 0) {
			Cursor c = this.cursor;
			c.moveToPosition(position);
			Intent shareIntent=new Intent(Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
			String link = c.getString(c.getColumnIndexOrThrow("link"));
			if (!link.equals("")) {
				link += ": ";
			}
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
		    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
		}
    }
    
    /**
     * onCreate changes this to -1 to skip the list's first position.
     */
    private int positionOffset = 0;
}
