/*
 * Shows the items of one configured video feed in a pull-to-refresh list backed by a content
 * provider, and opens an item on tap or shares it on long press. onCreate normalizes the feed URL
 * and calls refreshFeed, which registers the channel and decides whether to start RssService. It
 * then binds a cursor over that channel's rows to the list. Broadcasts from the service reach the
 * two inner receivers, which toggle the progress indicator and, on completion, requery the cursor
 * and stamp the channel's last_update. The start receiver lives from onResume to onPause; the
 * response receiver exists only while a refresh is awaited, and while it is non-null refreshFeed
 * will not start another.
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

public class Youtube31388 extends SherlockListActivity {

	/**
	 * Static, so every instance shares it; both receivers compare it with the broadcast's URL
	 * extra so that broadcasts for other feeds are ignored.
	 */
	private static String feedUrl;
	private PullToRefreshListView refreshList;
	/**
	 * Non-null only between the start of a refresh and its completion broadcast; refreshFeed does
	 * nothing while it is set.
	 */
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;
	
	DisplayMode displayMode = DisplayMode.SHOW_RSS_CONTENT;
	int themeIndex = -1;
	private Cursor cursor = null;
	/**
	 * Null until onCreateOptionsMenu runs, so progress requests that arrive earlier are recorded
	 * in refreshPending and replayed there.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	/**
	 * Row id of this feed in the feed table, taken from the URI returned by the insert in
	 * refreshFeed; it stays -1 until that succeeds.
	 */
	private long channelId = -1;
	private boolean mediaSupport = true;
	private boolean youTubeFeed = true;
	/**
	 * Scroll state carried from onRestoreInstanceState to onResume and cleared once applied, so it
	 * is restored only once.
	 */
	private Parcelable listState = null;
	
	/**
	 * Added to list positions to get cursor rows.
	 */
	private int positionOffset = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_list_youtube31388);
		AnalyticsHelper.startSession(this);
		feedUrl = getString(R.string.Youtube31388_rss_feed_url);
		refreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// The offset is now -1: tapping list position 3 reads cursor row 2, and position 0 maps to
		// -1, which the click and long-press handlers ignore.
		positionOffset--;
		// Pulling the list always forces a refresh, whatever the age of the last update.
		refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public final void onRefresh() {
				Youtube31388.this.refreshFeed(true);
			}
		});
		
		// Force version 2 of the YouTube feed API
		if (youTubeFeed && feedUrl != null && !feedUrl.equals("")) {
			Uri u = Uri.parse(feedUrl);
			if (u != null) {
				String v = u.getQueryParameter("v");
				if (v != null) {
					if (!v.equals("2")) {
						// The patterns stop at the next '&', so the other parameters survive:
						// "feed?v=1&alt=rss" becomes "feed?v=2&alt=rss". The two patterns cover v
						// as the first parameter and as a later one.
						feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
						feedUrl = feedUrl.replaceAll("&v=[^\\&]*", "&v=2");
					}
				} else {
					// With no v parameter, v=2 is appended through the builder, and the URL is
					// replaced only if the rebuilt string is non-empty.
					Uri.Builder ub = u.buildUpon();
					if (ub != null) {
						ub.appendQueryParameter("v", "2");
						u = ub.build();
						if (u != null) {
							String url = u.toString();
							if (url != null && !url.equals("")) {
								feedUrl = url;
							}
						}
					}
				}
			}
		}
		// -1 marks a theme that has not been looked up yet.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar);
			ActionBarHelper.applyTheme(themeIndex);
		}

		registerStartReceiver();
		// This must run before the query below because it sets channelId; otherwise the selection
		// would read "channel_id = -1".
		refreshFeed(false);
		
		if (feedUrl != null && !feedUrl.equals("")) {
			ContentResolver rssResolver = getContentResolver();
			String[] projection = { "_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb"};
			String selection = "channel_id = " + Long.toString(channelId);
			// Any earlier cursor is released before it is replaced, so only one managed cursor is
			// held.
			if (cursor != null) {
				this.stopManagingCursor(cursor);
				cursor.deactivate();
				cursor = null;
			}
			cursor = rssResolver.query(FeedContract.ItemsTable.CONTENT_URI, projection, selection, null, null);
			startManagingCursor(cursor);
			ListView listView = null;
			if (refreshList != null) {
				listView = refreshList.getRefreshableView();
			}
			FeedCursorAdapter adapter;
			// Both flags are initialized to true and never reassigned in this class, so the
			// constructor with the byte argument is the one used.
			if (!mediaSupport && !youTubeFeed) {
				adapter = new FeedCursorAdapter(this, cursor, listView);
			} else {
				adapter = new FeedCursorAdapter(this, cursor, listView, (byte) 0);
			}
			setListAdapter(adapter);
		}
		
		if (refreshList != null) {
			ListView listView = refreshList.getRefreshableView();
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_color)));
			listView.setDividerHeight(2);
			listView.setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(
						AdapterView<?> parent,
						View view,
						int position,
						long id) {
						
						// Returning true consumes the long press, so a normal click is not also
						// delivered.
						Youtube31388.this.shareItem(position);
						return true;
					}
				}
			);
		}
		
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		AppInitializer.initialize(this);
	}
	
	/**
	 * The null check turns repeated calls into no-ops, and clearing the field lets refreshFeed
	 * start a new refresh.
	 */
	protected final void unregisterResponseReceiver() {
		if (this.responseReceiver != null) {
			this.unregisterReceiver(this.responseReceiver);
			this.responseReceiver = null;
		}
	}
	
	/**
	 * The guard prevents a second registration, since both onCreate and onResume call this.
	 */
	private void registerStartReceiver() {
		if (this.startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.startReceiver = new RSSStartReceiver();
			this.registerReceiver(this.startReceiver, filter);
		}
	}
	
	/**
	 * Inserts a channel row whose title and link are the feed URL, reads it back, and takes
	 * channelId from the returned URI. A refresh is needed when it is forced, when last_update is
	 * null, empty or unparseable, or when it is more than five minutes old.
	 */
	public final void refreshFeed(boolean forceRefresh) {
		if (this.responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
			ContentResolver rssResolver = getContentResolver();
			boolean needRefresh = false;
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);
			Uri uri = rssResolver.insert(FeedContract.FeedTable.CONTENT_URI, values);
			// The current time is formatted and then parsed back, so both dates in the comparison
			// go through the same DateUtils format.
			String formattedDate = DateUtils.now();
			Cursor c = rssResolver.query(uri, null, null, null, null);
			// If the row cannot be read, needRefresh stays false and channelId keeps its previous
			// value.
			if (c != null && c.moveToFirst()) {
				channelId = ContentUris.parseId(uri);
				if (forceRefresh) {
					needRefresh = true;
				} else {
					String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
					if (lastUpdate == null || lastUpdate.equals("")) {
						needRefresh = true;
					} else {
						Date date = DateUtils.parseDate(lastUpdate);
						if (date == null) {
							needRefresh = true;
						} else {
							// Refresh when the last update is more than 5 minutes old
							Calendar c2 = Calendar.getInstance();
							c2.setTime(date);
							c2.add(Calendar.MINUTE, 5);
							Date nextUpdate = c2.getTime();
							Date currentTime = DateUtils.parseDate(formattedDate);
							// The default of -1 means that a date which fails to parse counts as
							// stale. For example, a last update at 10:00 gives 10:05; at 10:07
							// compareTo is negative and a refresh runs, while at 10:03 it is
							// positive and nothing happens.
							int compare = -1;
							if (nextUpdate != null && currentTime != null) {
								compare = nextUpdate.compareTo(currentTime);
							}
							if (compare < 0) {
								needRefresh = true;
							}
						}
					}
				}
			}
			if (c != null) {
				c.close();
			}
			if (needRefresh) {
				if (!forceRefresh && refreshList != null) {
					refreshList.setRefreshing();
				}
				// The receiver is registered before the service starts so that the completion
				// broadcast cannot be missed, and its non-null value blocks any further refresh.
				IntentFilter filter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new RSSResponseReceiver();
				this.registerReceiver(responseReceiver, filter);
				
				// Clear the channel's last update while the feed is refreshed
				ContentValues lastUpdateValues = new ContentValues();
				lastUpdateValues.put("last_update", "");
				rssResolver.update(FeedContract.FeedTable.CONTENT_URI, lastUpdateValues, "_id=?", new String[] { "" + channelId });
				
				// The service receives the URL, the channel id and both feature flags as extras.
				Intent intent = new Intent(this, RssService.class);
				intent.putExtra("URL", feedUrl);
				intent.putExtra("CHANNEL_ID", channelId);
				intent.putExtra("MEDIA_SUPPORT", mediaSupport);
				intent.putExtra("YOU_TUBE_FEED", youTubeFeed);
				this.startService(intent);
			} else {
				this.unregisterResponseReceiver();
			}
		}
	}

	/**
	 * Falls back from content to description to summary, skipping null or empty values, and
	 * returns "" when summary is null. For example, content "" and description null with summary
	 * "abc" returns "abc".
	 */
	private static String getItemContent(Cursor c) {
		String result;
		result = c.getString(c.getColumnIndexOrThrow("content"));
		if (result == null || result.equals("")) {
			result = c.getString(c.getColumnIndexOrThrow("description"));
		}
		if (result == null || result.equals("")) {
			result = c.getString(c.getColumnIndexOrThrow("summary"));
			if (result == null) {
				result = "";
			}
		}
		return result;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = null;
		// Cursor row for this tap; see the offset note in onCreate.
		int itemPosition = position + positionOffset;
		if (itemPosition >= 0) {
			cursor.moveToPosition(itemPosition);
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			// The video id comes from the v parameter of link, not from media_link. A link
			// "…watch?v=abc" yields "vnd.youtube:abc". When no activity handles that scheme, the
			// plain link is opened instead. Without a v parameter, media_link is opened, or link
			// if media_link is empty.
			if (youTubeFeed) {
				String url = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
				if (url == null || url.equals("")) {
					url = link;
				}
				Uri youtubeUri = Uri.parse(link);
				String videoId = youtubeUri.getQueryParameter("v");
				if (videoId != null) {
					i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
					i.putExtra("VIDEO_ID", videoId);
					PackageManager pm = getPackageManager();
					List<ResolveInfo> resolveItems = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			        if (resolveItems.size() == 0) {
			        	i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			        }
				} else {
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				} 
			} else {
				switch (displayMode) {
					case SHOW_RSS_CONTENT:
						String formattedDate = "";
						// The date is copied from the row's view text, so the detail screen shows
						// the date as the list formatted it.
						if (v != null) {
							TextView entryDate = (TextView) v.findViewById(R.id.entry_date);
							formattedDate = entryDate.getText().toString();
						}
						i = new Intent(this, RSSContentActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
						i.putExtra("link", link);
						i.putExtra("description", getItemContent(cursor));
						i.putExtra("OPEN_LINK_IN_APP", false);
						i.putExtra("POSITION", itemPosition);
						i.putExtra("CHANNELID", channelId);
						if (formattedDate != null) {
							i.putExtra("FORMATTED_DATE", formattedDate);
						}
						i.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeIndex));
						break;
					case OPEN_LINK_IN_APP:
						i = new Intent(this, RSSContentActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
						i.putExtra("link", link);
						i.putExtra("description", getItemContent(cursor));
						i.putExtra("OPEN_LINK_IN_APP", true);
						i.putExtra("POSITION", itemPosition);
						i.putExtra("CHANNELID", channelId);
						i.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeIndex));
						break;
					case OPEN_LINK_IN_BROWSER:
						// Browser mode launches directly and leaves i null, so the generic start
						// below is skipped.
						try {
							UrlLauncher.openUrl(this, link);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
				}
			}
			if (i != null) {
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					// For video feeds, a missing handler is retried once with the plain link, and
					// any failure on that retry is dropped.
					if (youTubeFeed) {
						i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						try {
							startActivity(i);
						} catch (Exception e) {
							// No app can open the link; ignore
						}
					}
				}
			}
		}
		// Runs for every tap, including ignored positions.
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog id 0 is the About dialog.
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
		
		// onPrepareDialog runs on every showing, whereas onCreateDialog runs only once per id, so
		// the analytics notice is refreshed here.
		if (id == 0) {
			AboutDialogs.updateAnalyticsNotice(dialog);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.rss_list_options_menu, menu);
		ActionBarHelper.inflateMenu(inflater, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Replays a progress request that arrived before the menu existed.
		if (refreshPending) {
			showProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The menu refresh always forces a reload.
				refreshFeed(true);
				break;	
			default:
				// The item counts as unhandled only if neither the helper nor the superclass
				// handles it.
				if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
					handled = false;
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
		
		AnalyticsHelper.trackActivity(this, "RSS");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		AdManager.resetAdState();
		
		AnalyticsHelper.endSession(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (refreshList != null) {
			ListView lv = refreshList.getRefreshableView();
			listState = lv.onSaveInstanceState();
		}
		// Stores the list's own scroll state; it is applied again in onResume.
		savedState.putParcelable("listState", listState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		listState = savedState.getParcelable("listState");
		super.onRestoreInstanceState(savedState);
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        

		registerStartReceiver();
		
		if (listState != null) {
			if (refreshList != null) {
				ListView lv = refreshList.getRefreshableView();
				lv.onRestoreInstanceState(listState);
			}
			listState = null;
		}
		// Within five minutes of the last update, this does nothing.
		refreshFeed(false);
	}

	@Override
	protected void onPause() {
		// Stopping the service here can interrupt a refresh. last_update was cleared when the
		// refresh began, so the next refreshFeed sees it empty and refreshes again.
		super.onPause();
		
		if (this.startReceiver != null) {
			this.unregisterReceiver(startReceiver);
			this.startReceiver = null;
		}
		
		this.unregisterResponseReceiver();
		
		this.hideProgress();
		this.stopService(new Intent(this, RssService.class));
		AdManager.prepareInterstitial();
	}
	
	/**
	 * Shows progress only for broadcasts carrying this feed's URL.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
            	showProgress();
            }
        }
	}
	
	/**
	 * A STARTING extra of true shows progress. Otherwise the refresh is finished: progress is
	 * hidden, the list data is requeried, the receiver is dropped, and last_update is set to now,
	 * which starts the five-minute window checked by refreshFeed.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING")) {
            	showProgress();
            } else if (url != null && url.equals(feedUrl)) {
            	if (starting) {
            		showProgress();
            	} else {
					hideProgress();
					// Refresh the cursor manually
					cursor.requery();
					
            		// Clearing the receiver here lets a later refreshFeed start again.
            		unregisterResponseReceiver();
            		
            		// Update the channel.lastUpdate
            		String formattedDate = DateUtils.now();
            		ContentResolver rssResolver = getContentResolver();
            		ContentValues values = new ContentValues();
            		values.put("last_update", formattedDate);
            		rssResolver.update(FeedContract.FeedTable.CONTENT_URI, values, "_id=?", new String[] { "" + channelId });
            	}
            }
        }
	}
	
    /**
     * Replaces the refresh action with an indeterminate progress view, or defers the request until
     * the menu item exists.
     */
    protected final void showProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshPending = false;
    	} else {
    		refreshPending = true;
    	}
    }
    
    /**
     * Also clears any deferred request, so a menu created later will not show a stale spinner.
     */
    protected final void hideProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	if (refreshList != null) {
			refreshList.onRefreshComplete();
    	}
    	refreshPending = false;
    }
    
    protected final void shareItem(int position) {
		// Uses the same offset as taps, so list position 0 shares nothing.
		position += positionOffset;
		if (position >= 0) {
			cursor.moveToPosition(position);
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String shareBody = link;
			if (!shareBody.equals("")) {
				shareBody += ": ";
			}
			
	    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			// The chooser lets the user pick the target app and is titled with the share_using
			// string.
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));
		}
    }
    
	/**
	 * Decides how a tap on an item of a non-video feed opens: as content inside the app, as the
	 * link inside the app, or as the link in an external browser.
	 */
	enum DisplayMode {

		SHOW_RSS_CONTENT,
		
		OPEN_LINK_IN_APP,
		
		OPEN_LINK_IN_BROWSER
		
	}
	
}
