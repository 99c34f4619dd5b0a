/*
 * Shows one YouTube feed as a pull-to-refresh list backed by a content provider, and keeps it
 * fresh through RssService. onCreate rewrites the feed URL to ask for v=2, calls refreshFeed to
 * insert the feed row and get channelId, then queries that channel's items and binds them to the
 * list. refreshFeed starts the service only when the stored last_update is missing, unparsable or
 * more than five minutes old, and registers a receiver that waits for the FEED_PROCESSED
 * broadcast. When that broadcast arrives, the receiver requeries the cursor and stamps
 * last_update. onResume and onPause register and remove the receivers, and onPause also stops the
 * service; a tap opens the video and a long press shares its link.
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

public class Youtube32081 extends SherlockListActivity {
	/**
	 * Only consulted for non-YouTube feeds in onListItemClick; YouTube items never look at it.
	 */
	enum DisplayMode {SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER};
	DisplayMode displayMode = DisplayMode.SHOW_RSS_CONTENT;
	
	int themeId = -1;
	private PullToRefreshListView pullRefreshList;
	private MenuItem refreshItem;
	private Cursor cursor = null;
	private long channelId = -1;
	/**
	 * Static, so it is reassigned from the string resource on every onCreate, and receivers
	 * compare broadcast URLs against whatever value it holds now.
	 */
	private static String feedUrl;
	/**
	 * Set when showProgress runs before the options menu exists, so onCreateOptionsMenu can show
	 * the spinner later.
	 */
	private boolean refreshPending;
	private boolean mediaSupport = true;
	private boolean youTubeFeed = true;
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;
	private Parcelable listState = null;
	/**
	 * Added to list positions to get cursor rows; onCreate makes it -1.
	 */
	private int positionOffset = 0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rss_list_youtube32081);
		
		// Start Analytics session
		AnalyticsHelper.startSession(this);

		// get the feed URL
		feedUrl = getString(R.string.Youtube32081_rss_feed_url);
		
		pullRefreshList = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
        // The anonymous listener's onRefresh() triggers a forced refresh, skipping the five-minute
        // freshness check.
        pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
        	@Override
        	public final void onRefresh() {
        		refreshFeed(true);
        	}
        });

        // With the offset at -1, list position 3 maps to cursor row 2, and position 0 maps to -1,
        // which clicks and shares ignore.
        positionOffset--;
        
        // If this is a YouTube feed, use the v=2 API
        if (youTubeFeed && feedUrl != null && !feedUrl.equals("")) {
			Uri uri = Uri.parse(feedUrl);
			if(uri != null) {
				String version = uri.getQueryParameter("v");
				if(version != null) {
					if(!version.equals("2")) {
						// Rewrites an existing v parameter in either query position, e.g.
						// "...feed?v=1&alt=rss" becomes "...feed?v=2&alt=rss" and
						// "...?alt=rss&v=1" becomes "...&v=2".
						feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
						feedUrl = feedUrl.replaceAll("&v=[^\\&]*", "&v=2");
					}
				} else {
					// No v parameter at all, so one is appended; the rebuilt URL is kept only if
					// it is non-empty.
					Uri.Builder uriBuilder = uri.buildUpon();
					if(uriBuilder != null) {
						uriBuilder.appendQueryParameter("v", "2");
						uri = uriBuilder.build();
						if(uri != null) {
							String u = uri.toString();
							if(u != null && !u.equals("")) {
								feedUrl = u;
							}
						}
					}
				}
			}
        }
        
		// Apply chosen style to the ActionBar
		if(themeId == -1) {
			// -1 marks that no theme has been chosen yet.
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar);
		    ActionBarHelper.applyTheme(themeId);
		}
		 
		// Registered before the first refresh so a FEED_STARTING broadcast sent for this URL
		// already shows progress.
		registerStartReceiver();
		
		// refresh the feed
		refreshFeed(false);
		
		if(feedUrl != null && !feedUrl.equals("")) {
			ContentResolver cr = this.getContentResolver();
	        String[] projection = {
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
	
			// channelId is set by the refreshFeed(false) call above; if the feed row could not be
			// read it stays -1.
			String selection = "channel_id = " + Long.toString(channelId);
			
			// Releases any earlier cursor before replacing it, so only one managed cursor is held.
			if(cursor != null) {
	        	stopManagingCursor(cursor);
	        	cursor.deactivate();
	        	cursor = null;
	        }
	        
	        // No sort order is given, so rows come back in the provider's default order.
	        cursor = cr.query(
	        		FeedContract.ItemsTable.CONTENT_URI,   // The content URI
	        		projection,                                             // The columns to return for each row
	        		selection,                                             // Selection criteria
	        		null,                                                  // Selection arguments
	        		null                                                   // The sort order for the returned rows
	        		);
	        
            // Managed by the activity, so the cursor is deactivated and requeried along with the
            // activity lifecycle.
            startManagingCursor(cursor);
            ListView listView = null;
    		if(pullRefreshList != null) {
    			listView = pullRefreshList.getRefreshableView();
    		}
    		FeedCursorAdapter adapter = null;
    		// Both flags start true and are never reassigned here, so the byte-tagged constructor
    		// is the one used.
    		if(mediaSupport || youTubeFeed) {
    			adapter = new FeedCursorAdapter(this, cursor, listView, (byte) 0);
    		} else {
    			adapter = new FeedCursorAdapter(this, cursor, listView);
    		}
            
            setListAdapter(adapter);
		}
		
		if(pullRefreshList != null) {
			ListView listView = pullRefreshList.getRefreshableView();
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_color)));
			listView.setDividerHeight(2);

			// Returning true consumes the long press, so onListItemClick does not also fire for
			// it.
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					shareItem(position);
	
		            return true;
				}
			});
		}

        // Show banner ad
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentLayout));
        
        AppInitializer.initialize(this);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch(id) {
		// Dialog id 0 is the about dialog; onPrepareDialog refreshes its analytics notice each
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
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 0:
			AboutDialogs.updateAnalyticsNotice(dialog);
			break;
		}
	}
	
	@Override
	protected void onListItemClick(final ListView listView, final View itemView, final int position, final long id) {
		Intent intent = null;
		
		// Position 0 gives -1 and is skipped entirely, though the superclass is still notified
		// below.
		int itemPosition = position + positionOffset;
		if(itemPosition >= 0) {
			final Cursor c = cursor;
			c.moveToPosition(itemPosition);
			String link = c.getString(c.getColumnIndexOrThrow("link"));
				
			if (youTubeFeed) {
				String mediaLink = c.getString(c.getColumnIndexOrThrow("media_link"));
				if(mediaLink == null || mediaLink.equals("")) {
					mediaLink = link;
				}
				Uri uri = Uri.parse(link);
				// A watch link such as "...watch?v=abc" yields "abc", which is sent as
				// "vnd.youtube:abc".
				String videoId = uri.getQueryParameter("v");
				if(videoId != null) {
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("vnd.youtube:" + videoId));
					intent.putExtra("VIDEO_ID", videoId);
					// If no installed activity handles the vnd.youtube scheme, the plain web link
					// is opened instead.
					if(getPackageManager().queryIntentActivities(intent,
							PackageManager.MATCH_DEFAULT_ONLY).size() == 0){
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					}
				} else {
					// Without a v parameter, the media link is opened, or the item link when the
					// media link is empty.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink));
				}
			} else {
				switch(displayMode) {
				// The browser case launches directly and leaves intent null, so nothing more
				// starts below.
				case OPEN_LINK_IN_BROWSER:
					try {
						UrlLauncher.openUrl(this, link);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show(); 
					}
					break;
				case OPEN_LINK_IN_APP:
					intent = new Intent(this, RSSContentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("title", c.getString(c.getColumnIndexOrThrow("title")));
					intent.putExtra("link", link);
					intent.putExtra("description", getDescription(c));
					intent.putExtra("OPEN_LINK_IN_APP", true);
					intent.putExtra("POSITION", itemPosition);
					intent.putExtra("CHANNELID", channelId);
					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
					break;
				case SHOW_RSS_CONTENT:
					// The date is taken from the text already shown in the tapped row rather than
					// re-read from the cursor.
					String formattedDate = "";
					if(itemView != null) {
						TextView dateView = (TextView) itemView.findViewById(R.id.entry_date);
						formattedDate = dateView.getText().toString();
					}
					intent = new Intent(this, RSSContentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("title", c.getString(c.getColumnIndexOrThrow("title")));
					intent.putExtra("link", link);
					intent.putExtra("description", getDescription(c));
					intent.putExtra("OPEN_LINK_IN_APP", false);
					intent.putExtra("POSITION", itemPosition);
					intent.putExtra("CHANNELID", channelId);
					if(formattedDate != null) {
						intent.putExtra("FORMATTED_DATE", formattedDate);
					}
					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
					break;
				}
			}
			
			if(intent != null) {
				try {
		    		startActivity(intent);
		    	} catch (android.content.ActivityNotFoundException ex) {
		    		// A failed YouTube launch retries with the plain link, and any failure of that
		    		// retry is swallowed.
		    		if (youTubeFeed) {
		    			Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		    			try {
		    				startActivity(intent2);
		    			} catch (Exception e) {
		    			}
		    		}
		    	}
			}
		}
		
		super.onListItemClick(listView, itemView, position, id);
    }
    
	/**
	 * Falls back from content to description to summary, e.g. empty content and a null description
	 * return the summary. It never returns null.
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
	
	/**
	 * forced is true for the pull gesture and the menu item, and false from onCreate and onResume.
	 */
	public final void refreshFeed(final boolean forced) {
		// A registered response receiver means a refresh is already running, so repeat calls do
		// nothing until it finishes.
		if(responseReceiver != null) {
			return;
		}

		boolean refresh = false;
		if(feedUrl != null && !feedUrl.equals("")) {
			ContentResolver cr = this.getContentResolver();
	        ContentValues values = new ContentValues();
	        values.put("title", feedUrl);
	        values.put("link", feedUrl);
	        // The feed row is inserted on every call, and channelId is parsed from the returned
	        // URI. If that URI cannot be read, refresh stays false.
	        Uri feedUri = cr.insert(FeedContract.FeedTable.CONTENT_URI,    // The content URI
	        		values                                                    // The values to insert
	        		);
	        final String now = DateUtils.now();
	        Cursor c = cr.query(feedUri, null, null, null, null);
	        if(c != null && c.moveToFirst()) {
	        	// Save the channel id
	        	channelId = ContentUris.parseId(feedUri);
	        	
	        	if(!forced) {
		        	String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
					if(lastUpdate == null || lastUpdate.equals("")) {
						refresh = true;
					} else {
						Date lastUpdateDate = DateUtils.parseDate(lastUpdate);
		    			if(lastUpdateDate == null) {
		    				refresh = true;
		    			} else {
		    				Calendar c2 = Calendar.getInstance();
							c2.setTime(lastUpdateDate);
							// Five-minute freshness window: last_update 10:00 gives an expiration
							// of 10:05, and at 10:06 compareTo is negative, so a refresh runs.
							c2.add(Calendar.MINUTE, 5);
							Date expirationDate = c2.getTime();
							
							// Staying at -1 when either date fails to parse also forces a refresh.
							int diff = -1;
							Date nowDate = DateUtils.parseDate(now);
							if(expirationDate != null && nowDate != null) {
								diff = expirationDate.compareTo(nowDate);
							}
							if(diff < 0) {
								refresh = true;
							}
		    			}
					}
	        	} else {
	        		refresh = true;
	        	}
	        }
	        if (c != null) {
	        	c.close();
	        }
			
	        if(refresh) {
	        	// Only non-forced refreshes call setRefreshing() on the list; forced ones come from the list's
	        	// own gesture or the menu.
	        	if(!forced) {
	        		if(pullRefreshList != null) {
	        			pullRefreshList.setRefreshing();
	        		}
	        	}
	        	
	        	// The receiver is registered before the service starts, so the completion
	        	// broadcast cannot arrive unheard.
	        	IntentFilter responseFilter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_PROCESSED");
	        	responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        	responseReceiver = new RSSResponseReceiver();
	        	registerReceiver(responseReceiver, responseFilter);
	        	
	        	ContentValues values2 = new ContentValues();
	        	// Clearing last_update means an interrupted refresh is retried on the next
	        	// non-forced call, since an empty value forces a refresh.
	        	values2.put("last_update", "");
	        	cr.update(
	        			FeedContract.FeedTable.CONTENT_URI,
	        			values2,
	        			"_id=?",
	        			new String[]{"" + channelId});
	        	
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
	 * Handles broadcasts for this feed's URL. STARTING shows progress; completion hides progress,
	 * requeries the list, frees refreshFeed for later calls, and restarts the five-minute window
	 * by writing the current time.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	String url = intent.getStringExtra("URL");
        	boolean starting = intent.getBooleanExtra("STARTING", false);
        	
        	if(action.equals("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING")) {
        		showProgress();
        	} else if(url != null && url.equals(feedUrl)) {
        		if(starting) {
            		showProgress();
        		} else {
        			hideProgress();
        			cursor.requery();

        			// Nulling the receiver here is what lets the next refreshFeed call proceed.
        			unregisterResponseReceiver();
        			
    	        	final String now = DateUtils.now();
    	        	ContentResolver cr = getContentResolver();
    	        	ContentValues values = new ContentValues();
    	        	values.put("last_update", now);
    	        	cr.update(FeedContract.FeedTable.CONTENT_URI,    // The content URI
    	        			values,                                                    // The values to update
    	        			"_id=?",
    	        			new String[]{"" + channelId});
        		}
        	}
        }
	}
	
	/**
	 * Nulling the field after unregistering stops a second unregister and reopens refreshFeed.
	 */
	protected final void unregisterResponseReceiver() {
    	if(responseReceiver != null) {
    		unregisterReceiver(responseReceiver);
    		responseReceiver = null;
    	}
	}
    
    /**
     * Shows progress only when the starting broadcast names this activity's feed URL.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String url = intent.getStringExtra("URL");
        	if(url != null && url.equals(feedUrl)) {
        		showProgress();
        	}
        }
	}
    
    private void registerStartReceiver() {
    	// The null check keeps onCreate and onResume from registering a second receiver.
    	if(startReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	startReceiver = new RSSStartReceiver();
        	registerReceiver(startReceiver, filter);
    	}
	}
	
	/**
	 * Setting up the menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.rss_list_options_menu, menu);
		ActionBarHelper.inflateMenu(inflater, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Replays a progress request that arrived before the menu item existed.
		if(refreshPending) {
			showProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.refresh:
			refreshFeed(true);
			handled = true;
			break;
		default:
			handled = ActionBarHelper.handleMenuItem(this, item);
			if(!handled) {
				handled = super.onOptionsItemSelected(item);
			}
			break;
		}
		return handled;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AdManager.showInterstitial(this);

		getSupportActionBar();
	    
		// Send to Analytics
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
		if(pullRefreshList != null) {
			// Captures the list's scroll state; onResume reapplies it once and then clears it.
			listState = pullRefreshList.getRefreshableView().onSaveInstanceState();
		}
		savedInstanceState.putParcelable("listState", listState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		listState = savedInstanceState.getParcelable("listState");
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Receivers are registered again here because onPause removes them; then the list position is
	 * restored and a non-forced refresh runs.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerStartReceiver();
		if(listState != null) {
			if(pullRefreshList != null) {
				pullRefreshList.getRefreshableView().onRestoreInstanceState(listState);
	        }
			listState = null;
		}
		refreshFeed(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the response receiver and stopping the service means an interrupted refresh
		// leaves last_update empty, so onResume refreshes again.
		if(startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		hideProgress();
		stopService(new Intent(this, RssService.class));
		AdManager.prepareInterstitial();
	}
	
	/**
	 * Without a menu item yet, the request is only recorded in refreshPending.
	 */
	protected final void showProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	protected final void hideProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}
		if(pullRefreshList != null) {
			pullRefreshList.onRefreshComplete();
		}
		refreshPending = false;
	}
	
	protected final void shareItem(final int position) {
		// Uses the same -1 offset as clicks, so position 0 shares nothing.
		int itemPosition = position + positionOffset;
		if(itemPosition >= 0) {
			Cursor c = cursor;
			c.moveToPosition(itemPosition);
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			String link = c.getString(c.getColumnIndexOrThrow("link"));
			if(!link.equals("")) {
				link += ": ";
			}
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
			startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
		}
	}
}
