/*
 * Shows the items of one YouTube feed in a pull-to-refresh list backed by a content provider, and
 * keeps that feed fresh by starting RssService and listening for its broadcasts. onCreate
 * normalises the feed URL and calls refreshFeed, which finds the channel row and sets channelId
 * before the items cursor is queried by that id. A non-null responseReceiver marks a refresh in
 * flight and blocks new ones until the processed broadcast arrives or onPause clears it.
 * showProgress and hideProgress share refreshPending with the options menu, so progress requested
 * before the menu exists is shown once it is built.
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

public class Youtube31754 extends SherlockListActivity {
	/**
	 * Picks what a row tap opens when the feed is not treated as YouTube; nothing in this class
	 * reassigns it.
	 */
	ItemClickAction clickAction = ItemClickAction.SHOW_RSS_CONTENT;
	/**
	 * -1 means not yet resolved; onCreate then fetches the theme id from ActionBarHelper once.
	 */
	int themeId = -1;
	/**
	 * Static, so the receivers compare incoming URLs against the URL that onCreate last rewrote.
	 */
	private static String feedUrl = null;
	private Cursor cursor = null;
	/**
	 * Stays -1 until refreshFeed finds the channel row; the items query and the update calls
	 * filter on it.
	 */
	private long channelId = -1;
	private boolean mediaSupport = true;
	private boolean youTubeFeed = true;
	/**
	 * Holds the list's saved scroll state between onRestoreInstanceState and the next onResume.
	 */
	private Parcelable listState = null;
	/**
	 * Non-null only while a refresh started by refreshFeed waits for its processed broadcast.
	 */
	private RSSResponseReceiver responseReceiver = null;
	private RSSStartReceiver startReceiver = null;
	private PullToRefreshListView pullToRefreshList;
	private MenuItem refreshItem;
	private boolean refreshPending;
	private int positionOffset = 0;


	@Override
		public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.rss_list_youtube31754);
		
		AnalyticsHelper.startSession(this);
		
		feedUrl = getString(R.string.Youtube31754_rss_feed_url);
		
		pullToRefreshList = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
		// Becomes -1, so list position 0 maps to no cursor row (ignored) and position 1 maps to
		// cursor row 0.
		positionOffset--;
		pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshFeed(true);
			}
		});
		
		if (youTubeFeed
				&& feedUrl != null 
				&& !feedUrl.equals("")) {
			Uri feedUri = Uri.parse(feedUrl);
			if (feedUri != null) {
				String apiVersion = feedUri.getQueryParameter("v");
				if (apiVersion != null) {
					if (!apiVersion.equals("2")) {
						// Forces the version parameter to 2 wherever it sits, e.g. a query ending
						// in "&v=1" becomes "&v=2" and a leading "?v=3" becomes "?v=2".
						feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
						feedUrl = feedUrl.replaceAll("&v=[^\\&]*", "&v=2");
					}
				} else {
					//if there is no API version parameter, add one
					Uri.Builder feedUriBuilder = feedUri.buildUpon();
					// No v parameter at all: append v=2 and keep the rebuilt URL only if it came
					// out non-empty.
					if (feedUriBuilder != null) {
						feedUriBuilder.appendQueryParameter("v", "2");
						Uri newFeedUri = feedUriBuilder.build();
						if (newFeedUri != null) {
							String newFeedUrl = newFeedUri.toString();
							if (newFeedUrl != null
									&& !newFeedUrl.equals(""))
								feedUrl = newFeedUrl;
						}
					}
				}
			}
		}
		
        // Get the action bar
        if (themeId == -1)
        	themeId = ActionBarHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.setupActionBar(actionBar);
    		ActionBarHelper.applyTheme(themeId);
        }
        
		registerStartReceiver();
		
		// check for refresh
		refreshFeed(false);
		
        // Instantiate and set adapter
        if (feedUrl != null && !feedUrl.equals("")) {
        	ContentResolver contentResolver = getContentResolver();

        	// Create query cursor
    		Uri itemsTableUri = FeedContract.ItemsTable.CONTENT_URI;
        	String[] items_projection =
        			new String[] { "_id", 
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
        	 // channelId was set by the refreshFeed(false) call above; if no channel row was found
        	 // it is still -1 and the query matches no items.
        	 String items_whereClause = "channel_id = " + Long.toString(channelId);
        	 // Releases any earlier managed cursor before replacing it, so the activity does not
        	 // keep managing a stale one.
        	 if (cursor != null) {
        		 stopManagingCursor(cursor);
        		 cursor.deactivate();
        		 cursor = null;
        	 }
        	 cursor = contentResolver.query(itemsTableUri, items_projection, items_whereClause, null, null);
        	 this.startManagingCursor(cursor);

        	 // Instantiate and set adapter
        	 FeedCursorAdapter adapter;
        	 ListView listView = null;
        	 if (pullToRefreshList != null)
     			listView = pullToRefreshList.getRefreshableView();
        	 // Both flags start true and are never changed here, so the byte-argument constructor
        	 // is the one used.
        	 if (mediaSupport || youTubeFeed)
        		 adapter = new FeedCursorAdapter(this, cursor, listView, (byte) 0);
        	 else
        		 adapter = new FeedCursorAdapter(this, cursor, listView);
        	 setListAdapter(adapter);
        }

		if (pullToRefreshList != null) {
			ListView listView = pullToRefreshList.getRefreshableView();
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_color)));
			listView.setDividerHeight(2);
			
			// A long press shares the row's link instead of opening it.
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					shareItem(position);
					return true;
				}
			});
		}
		
		// Add ad banner
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		// Trigger any app initialization tasks
		AppInitializer.initialize(this);
	}

	/**
	 * Reacts to refresh broadcasts for this feed; a processed message ends the refresh, reloads
	 * the list and records the time.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			// The starting action needs no URL match and just shows progress.
			if (intent.getAction().equals("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING")) {
				showProgress();
			} else if (url != null && url.equals(Youtube31754.feedUrl)) {
				if (starting)
					showProgress();
				else {
					// Order matters: the receiver is dropped, clearing the in-flight mark, and
					// last_update is written only after a completed refresh, which is what the
					// five-minute check in refreshFeed reads.
					hideProgress();
					// the feed was processed, reload the list
					cursor.requery();
	   				
				    unregisterResponseReceiver();

				    String last_update = DateUtils.now();

	   				ContentResolver contentResolver = getContentResolver();
	   				ContentValues values = new ContentValues();
	   				values.put("last_update", last_update);
	   				contentResolver.update(FeedContract.FeedTable.CONTENT_URI,
											values,
											"_id=?",
											new String[] { ""+channelId });
				}
			}
		}
	}
	
	/**
	 * Clearing the field is what lets refreshFeed start another refresh.
	 */
	protected final void unregisterResponseReceiver () {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}
	
	/**
	 * Shows progress when the service announces it is starting this feed's URL.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if (url != null && url.equals(Youtube31754.feedUrl)) {
				showProgress();
    		}
		}
	}
	
	/**
	 * Guarded so the calls from both onCreate and onResume register only one receiver.
	 */
	private void registerStartReceiver () {
		if (startReceiver == null) {
			// Install filter for RSS running status messages
			IntentFilter filter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();  
			registerReceiver(startReceiver, filter);
		}
	}
	
	/**
	 * Starts RssService for this feed when forced, never fetched, the stored time is unreadable,
	 * or more than five minutes have passed; otherwise drops any pending response receiver. Does
	 * nothing while a refresh is already in flight.
	 */
	public final void refreshFeed(boolean force) {
		if (responseReceiver == null
				&& feedUrl != null 
				&& !feedUrl.equals("")) {

			ContentResolver contentResolver = getContentResolver();

			// Create new record if this channel doesn't already exist
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);
			// The returned URI is both queried for the channel row and parsed for channelId below.
			Uri uri = contentResolver.insert(FeedContract.FeedTable.CONTENT_URI, values);

			String now = DateUtils.now();
			
		   	boolean startRefresh = false;

		   	Cursor channel_query = contentResolver.query(uri, null, null, null, null);
			if (channel_query != null && channel_query.moveToFirst()) {

				// Found record for this channel, will we need to refresh it?
				channelId = ContentUris.parseId(uri);

				if (force) {
					// Force update
					startRefresh = true;
				} else {
					// Not forced: an empty or unparsable last_update always triggers a refresh.
					String update_time = channel_query.getString(channel_query.getColumnIndexOrThrow("last_update"));
					if (update_time == null || update_time.equals(""))
						// Haven't pulled this channel yet
						startRefresh = true;
					else {
						Date update_time_date = DateUtils.parseDate(update_time);
						if (update_time_date == null)
							// Have invalid last update time
							startRefresh = true;
						else {
							Calendar time_cal = Calendar.getInstance();
							time_cal.setTime(update_time_date);
							// Retry time is the last update plus five minutes: updated at 10:00
							// and now 10:06 gives 10:05 before 10:06, a negative compare, so
							// refresh; at 10:04 it is positive, so no refresh.
							time_cal.add(Calendar.MINUTE, 5);
							Date retry_time = time_cal.getTime();
							// The current time goes through the same format and parser as the
							// stored value, so both sides compare alike.
							Date currentTime = DateUtils.parseDate(now);
							// Starts at -1, so if either date is null the refresh still happens.
							int timeCompare = -1;
							if (retry_time != null
									&& currentTime != null) {
								timeCompare = retry_time.compareTo(currentTime);
							}
							if (timeCompare < 0)
								// It's time for this channel to be updated
								startRefresh = true;
						}
					}
				}
			}
			if (channel_query != null)
				channel_query.close();
			
			if (startRefresh) {
				// Only automatic refreshes call setRefreshing(); a forced refresh comes from the pull gesture
				// or the menu.
				if (!force && pullToRefreshList != null) {
					pullToRefreshList.setRefreshing();
				}
			    
				// Install filter for response message from Service
				IntentFilter filter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new RSSResponseReceiver();  
				registerReceiver(responseReceiver, filter);
				
				// Blanking last_update means a refresh cut short (for example by onPause stopping
				// the service) counts as never fetched on the next check.
				ContentValues updateValues = new ContentValues();
				updateValues.put("last_update", "");
				contentResolver.update(FeedContract.FeedTable.CONTENT_URI, updateValues, "_id=?", new String[] {""+channelId});

				// Start the service
				Intent intent = new Intent(this, RssService.class);
				intent.putExtra("URL", feedUrl);
				intent.putExtra("CHANNEL_ID", channelId);
				intent.putExtra("MEDIA_SUPPORT", mediaSupport);
				intent.putExtra("YOU_TUBE_FEED", youTubeFeed);
				startService(intent);   
			} else {
				unregisterResponseReceiver();
			}
		}
	}
			
	/**
	 * Falls back from content to description to summary when a column is null or empty, and
	 * returns "" rather than null.
	 */
	private static String getEntryBody(Cursor cursor) {
		String body = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		if (body == null || body.equals("")) 
			body = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		if (body == null || body.equals("")) {
			body = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
			if (body == null)
				body = "";
		         
		}
		return body;
	}
	
	@Override
    protected void onListItemClick (ListView listView, View view, int position, long id) {
		// Same offset as shareItem; a tap on position 0 gives -1 and opens nothing.
		int itemPosition = position + positionOffset;
		if (itemPosition >= 0) {
			// Get this entry from the cursor
			Cursor cursor = this.cursor;
			cursor.moveToPosition(itemPosition);

			Intent intent = null;
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

			// For YouTube, a v parameter in the link selects the vnd.youtube scheme; without one
			// the media link, or the link when that is empty, is opened.
			if (youTubeFeed) {
				String media_link = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
				if (media_link == null || media_link.equals(""))
					media_link = link;

				Uri uri = Uri.parse(link);
				String videoId = uri.getQueryParameter("v");
				if (videoId != null) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+videoId));
					intent.putExtra("VIDEO_ID", videoId);
				
					// If no activity handles the vnd.youtube URI, the plain link is viewed
					// instead.
					List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (list.size() == 0)
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				} else 
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(media_link));
			} else {
				// Only OPEN_LINK_IN_BROWSER launches directly; the other two build an intent for
				// RSSContentActivity carrying the entry, its position and channelId.
				switch (this.clickAction) {
				case OPEN_LINK_IN_BROWSER:
					/**
					 * Open link in a browser
					 */
						try {
							UrlLauncher.openUrl(this, link);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show();
						}
						
					break;

				case OPEN_LINK_IN_APP:
					/**
					 * Open a new activity to show RSS object. Link is an in-app link
					 */
					intent = new Intent(this, RSSContentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String body = getEntryBody(cursor);
		        
					intent.putExtra("title", title);
					intent.putExtra("link", link);
					intent.putExtra("description", body);
					intent.putExtra("OPEN_LINK_IN_APP", true);
					intent.putExtra("POSITION", itemPosition);
					intent.putExtra("CHANNELID", channelId);
					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
					break;

				case SHOW_RSS_CONTENT:
					/**
					 * Open a new activity to show RSS object. Link is to open in browser
					 */
					String pub_date = "";
					// The date is read from the row's displayed text, so the content screen shows
					// it already formatted.
					if (view != null) {
						TextView dateView = (TextView)view.findViewById(R.id.entry_date);
						pub_date = dateView.getText().toString();
					}
					intent = new Intent(this, RSSContentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// title and body are the variables declared in the previous case, since all
					// cases of a switch share one scope.
					title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					body = getEntryBody(cursor);

					intent.putExtra("title", title);
					intent.putExtra("link", link);
					intent.putExtra("description", body);
					intent.putExtra("OPEN_LINK_IN_APP", false);
					intent.putExtra("POSITION", itemPosition);
					intent.putExtra("CHANNELID", channelId);
					if (pub_date != null)
						intent.putExtra("FORMATTED_DATE", pub_date);

					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
					break;
				}
			}
			
			if (intent != null) {
				try {
					this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// For YouTube, a failed launch retries with the plain link; a second failure
					// is dropped silently.
					if (youTubeFeed) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						try {
							this.startActivity(intent);
						} catch (Exception e2) {
			
						}
					}
				}
			}
		}	
		super.onListItemClick(listView, view, position, id);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        // Dialog id 0 is the about dialog; its analytics notice is refreshed in onPrepareDialog
        // each time it is shown.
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
		ActionBarHelper.inflateMenu(inflater, menu);
		// Captured for showProgress and hideProgress; progress requested before the menu existed
		// is applied here.
		refreshItem = menu.findItem(R.id.refresh);
		if (refreshPending)
			showProgress();
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // A manual refresh is ignored while one is already in flight, because refreshFeed checks
        // responseReceiver.
        case R.id.refresh:
        	refreshFeed(true);
        	return true;
        	
        default:
            if (ActionBarHelper.handleMenuItem(this, item)
            		|| super.onOptionsItemSelected(item)) 
        		return true;
        }
        return false;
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
      
	/**
	 * Values for clickAction; SHOW_RSS_CONTENT is the default.
	 */
	enum ItemClickAction {
		SHOW_RSS_CONTENT,
		OPEN_LINK_IN_APP,
		OPEN_LINK_IN_BROWSER
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The current scroll state replaces any older one before it is saved.
	    if (pullToRefreshList != null)
	    	listState = pullToRefreshList.getRefreshableView().onSaveInstanceState();
	    outState.putParcelable("listState", listState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		// Only stored here; applied in onResume once the list exists.
		listState = savedState.getParcelable("listState");
		super.onRestoreInstanceState(savedState);
	}
		

	@Override
	protected void onResume() {
		super.onResume();

		registerStartReceiver();
		
		// Applied once and then cleared, so later resumes keep the user's scroll position.
		if (listState != null) {
			if (pullToRefreshList != null)
				pullToRefreshList.getRefreshableView().onRestoreInstanceState(listState);
			listState = null;
		}
		// check for refresh
		refreshFeed(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// With both receivers gone, stopping the service leaves last_update blank, so the next
		// resume refreshes again.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}

		unregisterResponseReceiver();
		hideProgress();
		
		// If RSS feed is still running, shut it down
		stopService(new Intent(this, RssService.class));

		AdManager.prepareInterstitial();
	}
	
	/**
	 * Swaps the refresh item for a progress view, or sets refreshPending when the menu is not
	 * built yet.
	 */
	protected final void showProgress () {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else
			refreshPending = true;
	}
	
	/**
	 * Removes the progress view, calls onRefreshComplete() on the list and clears any pending request.
	 */
	protected final void hideProgress () {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		if (pullToRefreshList != null) {
			pullToRefreshList.onRefreshComplete();
		}
		refreshPending = false;
	}
    
	protected final void shareItem (int position) {
		// Shifted like taps: position 0 is skipped, position 1 shares cursor row 0.
		position += positionOffset;
		if (position >= 0) {
			Cursor cursor = this.cursor;
			cursor.moveToPosition(position);
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
	        // Appends ": " to a non-empty link so the user can type after it; an empty link is
	        // shared as empty text.
	        if (!link.equals(""))
	        	link += ": ";
	        intent.putExtra(Intent.EXTRA_TEXT, link);
	        startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}

}
