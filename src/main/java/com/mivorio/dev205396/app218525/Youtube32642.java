/*
 * Shows one video feed as a pull-to-refresh list backed by a content provider, and keeps that list
 * current through a background service. On create and on every resume, refreshFeed makes sure the
 * feed row exists, decides from its last_update stamp whether a fetch is due, and if so registers
 * a response receiver and starts the service. Broadcasts from the service drive the progress
 * indicators. When the finished broadcast arrives, the cursor is requeried and the update time is
 * stamped. Taps open the video or link and long presses share it; list positions are shifted by
 * positionOffset before indexing the cursor.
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

public class Youtube32642 extends SherlockListActivity {
	/**
	 * Registered in onCreate and onResume and dropped in onPause, so progress from the service is
	 * shown only while the activity is in the foreground.
	 */
	private RSSStartReceiver startReceiver;
	/**
	 * Non-null only while a fetch started by refreshFeed is in flight; refreshFeed uses this to
	 * refuse to start a second fetch.
	 */
	private RSSResponseReceiver responseReceiver;
	/**
	 * Static, so it is shared by every instance; onCreate reloads it from resources and may
	 * rewrite its v query parameter.
	 */
	private static String feedUrl;
	private PullToRefreshListView pullRefreshList;
	enum ClickAction {
		SHOW_RSS_CONTENT,
		OPEN_LINK_IN_APP,
		OPEN_LINK_IN_BROWSER
	}
	ClickAction clickAction = ClickAction.SHOW_RSS_CONTENT;
	/**
	 * -1 means no theme loaded yet; onCreate fills it once and passes it on as the list title
	 * source.
	 */
	int actionBarTheme = -1;
	private MenuItem refreshItem;
	/**
	 * Set when progress is requested before the options menu exists; onCreateOptionsMenu applies
	 * it once the refresh item is available.
	 */
	private boolean refreshPending;
	private Cursor cursor = null;
	
	/**
	 * Safe to call repeatedly: the null check and reset mean the receiver is unregistered at most
	 * once per registration.
	 */
	protected void unregisterResponseReceiver() {
		if(responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}
	
	private void registerStartReceiver() {
		if(startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}
	
	/**
	 * Row id of this feed in the feed table; stays -1 until refreshFeed finds the feed row, and is
	 * used both as the service extra and as the item query filter.
	 */
	private long channelId = -1;
	private boolean mediaSupport = true;
	private boolean youtubeMode = true;
	
	/**
	 * forceRefresh skips the five-minute throttle; it is used for pull and menu refreshes, while
	 * lifecycle calls pass false.
	 */
	public void refreshFeed(boolean forceRefresh) {
		if(responseReceiver != null) {
			return;
		}

		if(feedUrl == null || feedUrl.equals("")) {
			return;
		}
		
		boolean fetchFeed = false;
		ContentResolver resolver = getContentResolver();
		ContentValues values;
		Uri feedUri;
		
		// Step 1 is making sure our feed exists in the database.
		values = new ContentValues();
	    values.put("title", feedUrl);
	    values.put("link", feedUrl);
	    // The insert is expected to return the URI of the feed row even when the feed is already
	    // stored, because the id is parsed from it below.
	    feedUri = resolver.insert(FeedContract.FeedTable.CONTENT_URI, values);
	
	    // Step 2 is checking when the last update happened.
	    String nowTimestamp = DateUtils.now();
	    Cursor cursor = resolver.query(feedUri, null, null, null, null);
	    
	    if (cursor != null && cursor.moveToFirst()) {
	    	channelId = ContentUris.parseId(feedUri);
			
			if(forceRefresh) {
				fetchFeed = true;
			} else {
				int lastUpdateColumn = cursor.getColumnIndexOrThrow("last_update");
				String lastUpdateTimestamp = cursor.getString(lastUpdateColumn);
				// An empty stamp counts as due; the stamp is cleared just before each fetch, so a
				// fetch that never finished is retried on the next call.
				if(lastUpdateTimestamp == null || lastUpdateTimestamp.equals("")) {
					fetchFeed = true;
				} else {
					Date lastUpdate = DateUtils.parseDate(lastUpdateTimestamp);
					if(lastUpdate == null) {
						fetchFeed = true;
					} else {
						// Add 5 minutes to the last update.
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(lastUpdate);
						calendar.add(Calendar.MINUTE, 5);
						Date nextUpdate = calendar.getTime();
						
						// Has 5 minutes passed?
						Date now = DateUtils.parseDate(nowTimestamp);
						// Starts negative so that a timestamp that fails to parse still leads to a
						// fetch.
						int nextUpdateBeforeNow = -1;
						if(nextUpdate != null && now != null) {
							nextUpdateBeforeNow = nextUpdate.compareTo(now);
						}
						// Example: last update 10:00 gives a next update of 10:05. At 10:03
						// compareTo is positive and nothing is fetched; at 10:06 it is negative
						// and a fetch starts.
						if(nextUpdateBeforeNow < 0) {
							fetchFeed = true;
						}
					}
				}
			}   	
	    }
	    if (cursor != null) {
	    	cursor.close();
	    }
	    
	    if(fetchFeed) {
		    // A forced refresh comes from the pull gesture or the menu, so the list header is only
		    // switched to refreshing for automatic fetches.
		    boolean useThrobber = !(forceRefresh);
		    if(useThrobber && pullRefreshList != null) {
		    	pullRefreshList.setRefreshing();
		    }
		    
			IntentFilter filter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_PROCESSED");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Registered before the service starts so that the finished broadcast cannot arrive
			// with no listener.
			responseReceiver = new RSSResponseReceiver();
			registerReceiver(responseReceiver, filter);
			
	        ContentValues updateValues = new ContentValues();
	        // Clears the stamp while the fetch runs; RSSResponseReceiver writes the real time once
	        // the feed is processed.
	        updateValues.put("last_update", "");
			resolver.update(FeedContract.FeedTable.CONTENT_URI, updateValues,
	                "_id=?", new String[] { Long.toString(channelId) });
			
		      Intent intent = new Intent(this, RssService.class);
		      intent.putExtra("URL", feedUrl);
		      intent.putExtra("CHANNEL_ID", channelId);
		      intent.putExtra("MEDIA_SUPPORT", mediaSupport);
		      intent.putExtra("YOU_TUBE_FEED", youtubeMode);
		      startService(intent);
	    } else {
	    	unregisterResponseReceiver();
	    }
	}
	
	/**
	 * Picks the first non-empty text in the order content, description, summary, and returns ""
	 * when all three are null or empty.
	 */
	private static String getItemContent(Cursor cursor) {
		String ret = "";
    	int descriptionColumn = cursor.getColumnIndexOrThrow("description");
    	int contentColumn = cursor.getColumnIndexOrThrow("content");
    	int summaryColumn = cursor.getColumnIndexOrThrow("summary");
    	
    	ret = cursor.getString(contentColumn);
    	if(ret == null || ret.equals("")) {
    		ret = cursor.getString(descriptionColumn);
    	}
    	if(ret == null || ret.equals("")) {
    		ret = cursor.getString(summaryColumn);
    		if(ret == null) {
    			ret = "";
    		}
    	}
    	return ret;
	}
	
	private Parcelable listState = null;
	private int positionOffset = 0;
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	Intent intent = null;
    	
    	// With positionOffset at -1, tapped position 0 becomes -1 and is ignored, and position 3
    	// reads cursor row 2.
    	int itemPosition = position + positionOffset;
    	if(itemPosition >= 0) {
	    	cursor.moveToPosition(itemPosition);
	    	int linkColumn = cursor.getColumnIndexOrThrow("link");
	    	String linkUrl = cursor.getString(linkColumn);
	    	if(youtubeMode) {
	    		int mediaLinkColumn = cursor.getColumnIndexOrThrow("media_link");
	        	String mediaUrl = cursor.getString(mediaLinkColumn);
	    		if(mediaUrl == null || mediaUrl.equals("")) {
	    			mediaUrl = linkUrl;
	    		}
	    		Uri uri = Uri.parse(linkUrl);
		    	// The video id is taken from the v query parameter of the item link. If no
		    	// installed activity resolves the vnd.youtube URI, the plain link is viewed
		    	// instead.
		    	String v_id = uri.getQueryParameter("v");
	    		if(v_id != null) {
	    			String url = "vnd.youtube:" + v_id;
	    			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    			intent.putExtra("VIDEO_ID", v_id);
	    			List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    	        if (activities.size() == 0) {
	    	        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
	    	        }
	    		} else {
		    		// With no video id, the media link is opened, or the item link when the media
		    		// link is empty.
		    		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl));
	    		}
	    	} else {
		    	switch(clickAction) {
		    	case SHOW_RSS_CONTENT:
		    		String formattedDate = "";
			    	if(v != null) {
			        	// The date is copied from the row's already formatted text rather than
			        	// re-read from the cursor.
			        	TextView dateText = (TextView) v.findViewById(R.id.entry_date);
			        	formattedDate = dateText.getText().toString();
			    	}
			    	
		    		intent = new Intent(this, RSSContentActivity.class);
		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		int titleColumn = cursor.getColumnIndexOrThrow("title");
		    		
		    		String content = getItemContent(cursor); 

		    		intent.putExtra("title", cursor.getString(titleColumn));
		    		intent.putExtra("link", linkUrl);
		    		intent.putExtra("description", content);
		    		intent.putExtra("OPEN_LINK_IN_APP", false);
		    		intent.putExtra("POSITION", itemPosition);
		    		intent.putExtra("CHANNELID", channelId);
		    		if(formattedDate != null) {
		    			intent.putExtra("FORMATTED_DATE", formattedDate);
		    		}
		    		
	    			intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, actionBarTheme));
		    		
		    		break;
		    	
		    	case OPEN_LINK_IN_APP:
		    		intent = new Intent(this, RSSContentActivity.class);
		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		int titleColumn2 = cursor.getColumnIndexOrThrow("title");
		    		
		    		String content2 = getItemContent(cursor);
		    		
		    		intent.putExtra("title", cursor.getString(titleColumn2));
		    		intent.putExtra("link", linkUrl);
		    		intent.putExtra("description", content2);
		    		intent.putExtra("OPEN_LINK_IN_APP", true);
		    		intent.putExtra("POSITION", itemPosition);
		    		intent.putExtra("CHANNELID", channelId);
		    		intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, actionBarTheme));
		    		break;
		    	
		    	case OPEN_LINK_IN_BROWSER:
		    		try {
	    				UrlLauncher.openUrl(this, linkUrl);
		    		} catch (ActivityNotFoundException e) {
		    			Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show();
		    		}
		    		break;
		    	}
	    	}
	    	
	    	// OPEN_LINK_IN_BROWSER leaves intent null because UrlLauncher has already handled the
	    	// link.
	    	if(intent != null) {
	    		try {
	    			startActivity(intent);
	    		} catch (ActivityNotFoundException e) {
	    			// No activity could handle the intent; open the plain link instead.
	    			if(youtubeMode) {
				    	Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
				    	try {
				    		// Any failure opening the web link is swallowed, so a tap never
				    		// crashes the list.
				    		startActivity(webIntent);
				    	} catch (Exception e2) {
				    		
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
	        // Dialog id 0 is the about dialog; onPrepareDialog refreshes its analytics notice
	        // every time it is shown.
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
		// Kept so that showRefreshing and hideRefreshing can swap the item's action view for a
		// progress indicator later.
		refreshItem = menu.findItem(R.id.refresh);
		if(refreshPending) {
			showRefreshing();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			refreshFeed(true);
			break;
		default:
			if(!ActionBarHelper.handleMenuItem(this, item)) {
				result = super.onOptionsItemSelected(item);
			}
			break;
		}
		return result;
	}

	protected void showRefreshing() {
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// Clears the pending flag once progress is actually shown so onCreateOptionsMenu won't
			// show it again.
			refreshPending = false;
		} else {
			// Menu not created yet; show the progress once it is.
			refreshPending = true;
		}	
	}

	protected void hideRefreshing() {
		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}
		if(pullRefreshList != null) {
			pullRefreshList.onRefreshComplete();
		}
		// Also clears any pending request, so a menu created after a fetch finishes does not show
		// stale progress.
		refreshPending = false;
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
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_list_youtube32642);
        AnalyticsHelper.startSession(this);
        
		// Must run before refreshFeed and the item query, both of which return early or skip work
		// when the URL is empty.
		Youtube32642.feedUrl = getString(R.string.Youtube32642_rss_feed_url);
		pullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Runs once per creation, leaving the offset at -1 for onListItemClick and shareItem.
		positionOffset--;
		pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
	            refreshFeed(true);
	        }
	    });
		
		// Forces the feed URL to carry v=2. Example: ...?v=1&alt=rss becomes ...?v=2&alt=rss, and
		// ...?alt=rss with no v becomes ...?alt=rss&v=2.
		if(youtubeMode && feedUrl != null && !feedUrl.equals("")) {
			Uri oldUri = Uri.parse(feedUrl);
			if(oldUri != null) {
		    	String version = oldUri.getQueryParameter("v");
		    	if(version != null) {
		    		if(version.equals("2")) {
		    			// OK
		    		} else {
		    			// Replace any other value of the v parameter with 2.
		    			feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
		    			feedUrl = feedUrl.replaceAll("\\&v=[^\\&]*", "\\&v=2");
		    		}
		    	} else {
					Uri.Builder builder = oldUri.buildUpon();
					if(builder != null) {
						builder.appendQueryParameter("v", "2");
						Uri newUri = builder.build();
						if(newUri != null) {
							String newFeed = newUri.toString();
							if(newFeed != null && !newFeed.equals("")) {
								feedUrl = newFeed;
							}
						}
					}
		    	}
			}
		}
		
		if(actionBarTheme == -1) {
			actionBarTheme = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar);
			ActionBarHelper.applyTheme(actionBarTheme);
		}
		
		if(startReceiver == null) {
			registerStartReceiver();
		}
		
		// Called before the query below because that call is what sets channelId; without it the
		// selection would be channel_id = -1.
		refreshFeed(false);
		
		if(feedUrl != null && !feedUrl.equals("")) {
			ContentResolver resolver = getContentResolver();        
			String[] minProjection = new String[] {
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
			
			String selection = "channel_id = " + Long.toString(channelId);
			// Releases any cursor from an earlier pass so only one cursor is managed at a time.
			if(cursor != null) {
				stopManagingCursor(cursor);
				cursor.deactivate();
				cursor = null;
			}
			cursor = resolver.query(FeedContract.ItemsTable.CONTENT_URI, minProjection, selection, null, null);
			startManagingCursor(cursor);
			
			FeedCursorAdapter adapter;
			ListView pullList = null;
			if(pullRefreshList != null) {
				pullList = pullRefreshList.getRefreshableView();
			}
			// The byte argument selects the adapter constructor used for media-capable lists;
			// media or video mode takes it.
			if(mediaSupport || youtubeMode) {
				adapter = new FeedCursorAdapter(this, cursor, pullList, (byte) 0);
			} else {
				adapter = new FeedCursorAdapter(this, cursor, pullList);
			}
			setListAdapter(adapter);
		}
		
		if(pullRefreshList != null) {
			ListView listView = pullRefreshList.getRefreshableView();
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_color)));
			listView.setDividerHeight(2);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view,
						int position,
						long id) {
					// Long-press positions get the same offset correction as taps inside
					// shareItem.
					shareItem(position);
					return true;
				}
				
			});
		}
		
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentLayout));
        
        AppInitializer.initialize(this);
	}
	
	/**
	 * Shares the item link followed by ": " through a chooser; after the offset, a negative
	 * position is ignored.
	 */
	protected void shareItem(int position) {
		position += positionOffset;
		
		if(position >= 0) {
	    	cursor.moveToPosition(position);
	
	    	Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        int linkColumn = cursor.getColumnIndexOrThrow("link");
	    	String message = cursor.getString(linkColumn);
	    	if(!message.equals("")) {
	    		message += ": ";
	    	}
	        intent.putExtra(Intent.EXTRA_TEXT, message);
	        startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if(pullRefreshList != null) {
			ListView refreshList = pullRefreshList.getRefreshableView();
			
			listState = refreshList.onSaveInstanceState();
		}
		// The key is written even when null, and onRestoreInstanceState reads it back for onResume
		// to apply.
		savedInstanceState.putParcelable("listState", listState);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		listState = savedInstanceState.getParcelable("listState");
        super.onRestoreInstanceState(savedInstanceState);
    }
	
    @Override
	protected void onResume() {
		super.onResume();

		registerStartReceiver();
		
		// Applied once and then cleared so a later resume doesn't jump back to an old scroll
		// position.
		if(listState != null) {
			if(pullRefreshList != null) {
				ListView refreshList = pullRefreshList.getRefreshableView();
				refreshList.onRestoreInstanceState(listState);
			}
			listState = null;
		}
		
		// Runs the throttled check again, which refetches a feed whose fetch was cut short by
		// onPause because its stamp was left empty.
		refreshFeed(false);
	}

    @Override
	protected void onPause() {
		super.onPause();

	    if(startReceiver != null) {
	    	// Dropping both receivers and stopping the service means no broadcast reaches a paused
	    	// activity; onResume registers them again.
	    	unregisterReceiver(startReceiver);
	    	startReceiver = null;
	    }
	    
    	unregisterResponseReceiver();
    	
    	hideRefreshing();
    	
		stopService(new Intent(this, RssService.class));
		
		AdManager.prepareInterstitial();
	}
    
    /**
     * Shows progress only when the broadcast names this activity's feed URL.
     */
    public class RSSStartReceiver extends BroadcastReceiver {

	  @Override
	  public void onReceive(Context context, Intent intent) {
		String forUrl = intent.getStringExtra("URL");
		if(forUrl != null) {
			if(forUrl.equals(feedUrl)) {
				showRefreshing();
			}
		}
	  }
	}
	
	public class RSSResponseReceiver extends BroadcastReceiver {

	  @Override
	  public void onReceive(Context context, Intent intent) {
		String forUrl = intent.getStringExtra("URL");
		boolean isStarting = intent.getBooleanExtra("STARTING", false);
		
		// The receiver's filter is registered only for FEED_PROCESSED, but a FEED_STARTING action
		// delivered here still turns progress on.
		if(intent.getAction().equals("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING")) {
			showRefreshing();
		} else if (forUrl != null && forUrl.equals(feedUrl)) {
			if(isStarting) {
				showRefreshing();
			} else {
				hideRefreshing();
									
			    // Requery reloads the list from the new items. The receiver then removes itself,
			    // which allows refreshFeed to start another fetch.
			    cursor.requery();
			    unregisterResponseReceiver();	
			    
			    // Now stamp the update in the feed.
			    String nowTimestamp = DateUtils.now();
			    ContentResolver resolver = getContentResolver();
			    ContentValues updateValues = new ContentValues();
		        updateValues.put("last_update", nowTimestamp);
				resolver.update(FeedContract.FeedTable.CONTENT_URI, updateValues,
				        "_id=?", new String[] { Long.toString(channelId) });
			}
		}
	  }
	}
}
