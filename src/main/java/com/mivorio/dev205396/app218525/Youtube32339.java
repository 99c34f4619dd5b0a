/*
 * Displays the items of one YouTube feed in a pull-to-refresh list read through a content
 * provider, and opens or shares an item when it is tapped or long-pressed. onCreate normalizes the
 * feed URL, calls refreshFeed to register the feed row and learn channelId, then queries that
 * channel's items into a managed cursor behind the list adapter. refreshFeed starts RssService
 * only when a fetch is forced or the last update is stale, and it registers a response receiver.
 * That receiver's later broadcast hides progress, requeries the cursor and stamps last_update.
 * Receivers are registered on create and resume and dropped on pause, which also stops the
 * service.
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
import java.util.List;

public class Youtube32339 extends SherlockListActivity {

	/**
	 * Static, so it is shared across instances; both receivers compare broadcast URLs against it,
	 * so it must hold the same normalized string that was sent to RssService.
	 */
	private static String feedUrl;
	
	/**
	 * Registered from onCreate and onResume and unregistered in onPause; registerStartReceiver
	 * only registers when this is null.
	 */
	private RSSStartReceiver mStartReceiver;
	/**
	 * Non-null while a fetch started by refreshFeed is awaited; refreshFeed does nothing while it
	 * is set, so only one fetch is requested at a time.
	 */
	private RSSResponseReceiver mResponseReceiver;
    private PullToRefreshListView pullRefreshList;
	/**
	 * Set once the options menu exists; until then showProgress records pendingRefresh so
	 * onCreateOptionsMenu can show the spinner later.
	 */
	private MenuItem refreshMenuItem;
	private boolean pendingRefresh;
	
	enum ItemAction {
		SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER
	}
	
	/**
	 * Selects what a tap does when the feed is not treated as a YouTube feed.
	 */
	ItemAction displayMode = ItemAction.SHOW_RSS_CONTENT;

	/**
	 * A value of -1 means not resolved yet; onCreate then asks ActionBarHelper for the theme.
	 */
	int themeId = -1;
	
	private Cursor cursor = null;

	/**
	 * Row id of this feed in the feed table, taken from the URI returned by the insert in
	 * refreshFeed; it stays -1 until that succeeds, and the item query filters on it.
	 */
	private long channelId = -1;
	
	private boolean mediaSupport = true;
	private boolean youtubeFeed = true;

	// Shift between list positions and cursor positions caused by the pull-to-refresh header
	private int headerOffset = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_list_youtube32339);

		AnalyticsHelper.startSession(this);
		
		feedUrl = getString(R.string.Youtube32339_rss_feed_url);
		pullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// The list view carries a pull-to-refresh header at position 0, so the offset becomes -1
		// and list position 1 maps to cursor row 0.
		headerOffset--;
    	// The callback forces refreshFeed, bypassing the five-minute staleness check.
    	pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshFeed(true);
			}
		});
    	
        // For YouTube, ensure API is v2
        if (youtubeFeed && feedUrl != null && !feedUrl.equals("")) {
        	Uri feedUri = Uri.parse(feedUrl);
        	if (feedUri != null) {
            	// Example: a URL containing ?v=1&alt=rss becomes ?v=2&alt=rss through the first
            	// replacement, and a later &v=1 is handled by the second. A URL without v gets v=2
            	// appended by the builder below, and the result is kept only when it is non-empty.
            	String version = feedUri.getQueryParameter("v");
            	if (version != null) {
            		if (!version.equals("2")) {
                    	feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
                    	feedUrl = feedUrl.replaceAll("&v=[^\\&]*", "&v=2");
            		}
            	} else {
            		Uri.Builder builder = feedUri.buildUpon();
            		if (builder != null) {
            			builder.appendQueryParameter("v", "2");
            			Uri tempUri = builder.build();
            			if (tempUri != null) {
            				String tempUrl =tempUri.toString(); 
            				if (tempUrl != null && !tempUrl.equals("")) {
            					feedUrl = tempUrl;
            				}
            			}
            		}
            	}
        	}
        }

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setupActionBar(ab);
			ActionBarHelper.applyTheme(themeId);
		}
		
		// Registered before refreshFeed starts the service, so a FEED_STARTING broadcast for this
		// feed's URL can already reach it.
		registerStartReceiver();

		// Must run before the item query: it inserts the feed row and sets channelId, which the
		// where clause below uses. If the inserted row cannot be read back, channelId stays -1 and
		// the query filters on channel_id = -1.
		refreshFeed(false);
		
		if (feedUrl != null && !feedUrl.equals("")) {
			ContentResolver cr = this.getContentResolver();		
			String[] columns = new String[] { "_id",
					"title", "summary",
					"description", "content",
					"link", "media_link",		
					"pubdate", "_data",
		            "thumb" };

	        String where = "channel_id = " + Long.toString(channelId);
			
	        // Releases any earlier managed cursor before replacing it, so the activity stops
	        // tracking the old one.
	        if (cursor != null) {
	        	stopManagingCursor(cursor);
	        	cursor.deactivate();
	        	cursor = null;
	        }
	        
	        cursor = cr.query(FeedContract.ItemsTable.CONTENT_URI, columns, where, null, null);
			startManagingCursor(cursor);
		
			ListView list = null;
			if (pullRefreshList != null) {
		    	list = pullRefreshList.getRefreshableView();
		    }
			if (mediaSupport || youtubeFeed) {
		        // The extra byte argument selects the FeedCursorAdapter constructor used when
		        // media or YouTube support is on.
		        setListAdapter(new FeedCursorAdapter(this, cursor, list, (byte) 0));
		    } else {
		        setListAdapter(new FeedCursorAdapter(this, cursor, list));
		    }
		}
		if (pullRefreshList != null) {
			ListView lv = pullRefreshList.getRefreshableView();
	        lv.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_color)));
	        lv.setDividerHeight(2);
			
			// Returning true consumes the long press, so sharing happens without a click being
			// delivered as well.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			    	shareItem(position);
			        return true;
			    }
			});
		}
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentLayout));

		AppInitializer.initialize(this);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Converts the list position to a cursor row; a tap on the header gives -1 and is ignored.
		int itemPosition = position + headerOffset;
		if (itemPosition >= 0) {
			cursor.moveToPosition(itemPosition);
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			Intent intent = null;
			// Other feeds follow displayMode. Both in-app modes pass the row's title, link and
			// text, plus its position and channel, to RSSContentActivity. They differ in the
			// OPEN_LINK_IN_APP flag and in whether the visible date string is passed.
			if (!youtubeFeed) {
				switch (displayMode) {
				case SHOW_RSS_CONTENT:
					String formatDate = "";
					if (v != null) {
						TextView dateTv = (TextView)v.findViewById(R.id.entry_date);
			        	formatDate = dateTv.getText().toString();
					}
					intent = new Intent(this, RSSContentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("title", cursor.getString(cursor
							.getColumnIndexOrThrow("title")));
					intent.putExtra("link", link);
					intent.putExtra("description", getEntryText(cursor));
					intent.putExtra("OPEN_LINK_IN_APP", false);
					intent.putExtra("POSITION", itemPosition);
					intent.putExtra("CHANNELID", channelId);
			        if (formatDate != null) {
			        	intent.putExtra("FORMATTED_DATE", formatDate);
			        }
					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
					break;
				case OPEN_LINK_IN_APP:
					intent = new Intent(this, RSSContentActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("title", cursor.getString(cursor
							.getColumnIndexOrThrow("title")));
					intent.putExtra("link", link);
					intent.putExtra("description", getEntryText(cursor));
					intent.putExtra("OPEN_LINK_IN_APP", true);
					intent.putExtra("POSITION", itemPosition);
					intent.putExtra("CHANNELID", channelId);
					intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
					break;
				case OPEN_LINK_IN_BROWSER:
					try {
						UrlLauncher.openUrl(this, link);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
	
				}
			} else {
				// Video mode
				String mediaLink = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
				// An empty or null media_link falls back to link.
				if (mediaLink == null || mediaLink.equals("")) {
					mediaLink = link;
				}
                // The video id comes from the v parameter of link, not of mediaLink. With an id,
                // the vnd.youtube URI is used if some activity handles it; when
                // queryIntentActivities finds none, the plain link is opened instead. Without an
                // id, mediaLink is viewed directly.
                Uri uri = Uri.parse(link);
                String videoId = uri.getQueryParameter("v");
                if (videoId != null) {           	  
                	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                	intent.putExtra("VIDEO_ID", videoId);
                	List resolveActivities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                	if (resolveActivities.size() == 0) {
                		// Not installed - just use browser
                    	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                	}
                } else {
                	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink));
                }
			}
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// For YouTube items a failed launch is retried once as a plain view of link; a
					// second failure is ignored.
					if (youtubeFeed) {
						try {
							Intent browser_intent = new Intent( Intent.ACTION_VIEW , Uri.parse(link));
							startActivity(browser_intent);
						} catch (Exception e2) {
						}
					}
				}
			}
		}
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Picks the first non-empty body in the order content, description, summary, and returns an
	 * empty string rather than null when summary is also absent.
	 */
	private static String getEntryText(Cursor c) {
		
		String entryText = c.getString(c.getColumnIndexOrThrow("content"));
		
		if (entryText == null || entryText.equals("")) {
			entryText = c.getString(c.getColumnIndexOrThrow("description"));
		}
		
		if (entryText == null || entryText.equals("")) {
			entryText = c.getString(c.getColumnIndexOrThrow("summary"));
			if (entryText == null) {
				entryText = "";
			}
		}
		
		return entryText;
	}
	
	/**
	 * A second call while already registered does nothing, so onCreate and onResume can both call
	 * it.
	 */
	private void registerStartReceiver() {
		if (mStartReceiver == null) {
			IntentFilter sFilter = new IntentFilter(
					"com.mivorio.dev205396.app218525.intent.action.FEED_STARTING");
			sFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mStartReceiver = new RSSStartReceiver();
			this.registerReceiver(mStartReceiver, sFilter);
		}
	}

	/**
	 * The feed row is inserted on every call, and the returned URI is read back to get
	 * last_update. Without force, a fetch is requested when last_update is empty, cannot be
	 * parsed, or is more than five minutes old. For example, an update at 10:00 gives an expiry of
	 * 10:05, and at 10:07 the comparison is negative, so a fetch is requested.
	 */
	public void refreshFeed(boolean force) {
		if (mResponseReceiver == null) {
			if (feedUrl != null && !feedUrl.equals("")) {
				ContentResolver cr = this.getContentResolver();		
				ContentValues values = new ContentValues();
				values.put("title", feedUrl);
				values.put("link", feedUrl);
				Uri newUri = cr.insert(FeedContract.FeedTable.CONTENT_URI, values);
		        String currentTime = DateUtils.now();
				boolean requestFeed = false;
				Cursor c = cr.query(newUri, null, null, null, null);
				if (c != null && c.moveToFirst()) {
					channelId = ContentUris.parseId(newUri);
					if (force) {
						requestFeed = true;
					} else {
						String lastUpdate = c.getString(c
								.getColumnIndexOrThrow("last_update"));
						if (lastUpdate == null || lastUpdate.equals("")) {
							requestFeed = true;
						} else {			
							Date lastUpdateDate = DateUtils.parseDate(lastUpdate);
							if (lastUpdateDate == null) {
								requestFeed = true;
							} else {
								Calendar cal = Calendar.getInstance();
								cal.setTime(lastUpdateDate);
								cal.add(Calendar.MINUTE, 5);
								Date expiryDate = cal.getTime();
								Date currentDate = DateUtils.parseDate(currentTime);
								// If either date cannot be parsed, compareTo stays -1, which also
								// requests a fetch.
								int compareTo = -1;
								if (expiryDate != null && currentDate != null) {
									compareTo = expiryDate.compareTo(currentDate);
								}
								if (compareTo < 0) {
									requestFeed = true;
								}
							}
						}
					}
				}
				if (c != null) {
					c.close();
				}
				if (requestFeed) {
			        if (!force && pullRefreshList != null) {
			        	pullRefreshList.setRefreshing();
			        }
					IntentFilter mFilter = new IntentFilter(
							"com.mivorio.dev205396.app218525.intent.action.FEED_PROCESSED");
					mFilter.addCategory(Intent.CATEGORY_DEFAULT);
					// Registered before the service starts so its completion broadcast can be
					// received; while it exists, further refreshFeed calls return at once.
					mResponseReceiver = new RSSResponseReceiver();
					this.registerReceiver(mResponseReceiver, mFilter);
					ContentValues updateVals = new ContentValues();
					// Clearing last_update marks the feed as needing a fetch until the response
					// receiver writes the completion time, so a fetch cut short by onPause is
					// repeated by the next non-forced refresh.
					updateVals.put("last_update", "");
					cr.update(FeedContract.FeedTable.CONTENT_URI, updateVals,
							"_id=?",
							new String[] { "" + channelId });
					// The service receives the normalized URL; the broadcasts that come back are
					// matched against feedUrl.
					Intent i = new Intent(this, RssService.class);
					i.putExtra("URL", feedUrl);
					i.putExtra("CHANNEL_ID", channelId);
					i.putExtra("MEDIA_SUPPORT", mediaSupport);
					i.putExtra("YOU_TUBE_FEED", youtubeFeed);
					startService(i);
				} else {
					unregisterResponseReceiver();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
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
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Applies a spinner that was requested before the menu existed.
		if (pendingRefresh) {
			showProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
		
		switch (item.getItemId()) {
		// The refresh item forces a fetch. Other items go to ActionBarHelper first and then to the
		// superclass, and the selection is reported unhandled only if both decline it.
		case R.id.refresh:
			refreshFeed(true);
			break;
		default:
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				if (!super.onOptionsItemSelected(item)) {
					handled = false;
				}
			}
			break;
		}

		return handled;
	}
	
	/**
	 * For this feed's URL, a STARTING value of true keeps the spinner. False means the fetch
	 * ended, so the list is requeried, the receiver is removed, and last_update is set to now,
	 * which starts the next five-minute window.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String channelURL = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			if (intent.getAction().equals("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING")) {
				showProgress();
			} else if (channelURL != null && channelURL.equals(feedUrl)) {
				if (starting) {
			        // Still running
					showProgress();
			    } else {
			        hideProgress();
			        cursor.requery();
			    	unregisterResponseReceiver();
					String currentTime = DateUtils.now();
					ContentResolver cr = Youtube32339.this
							.getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update",
							currentTime);
					cr.update(FeedContract.FeedTable.CONTENT_URI, values,
							"_id=?",
							new String[] { "" + channelId });
				}				
			}
		}
	}
	
	/**
	 * Does nothing when no receiver is registered; clearing the field lets refreshFeed request a
	 * new fetch.
	 */
	protected final void unregisterResponseReceiver() {
		if (mResponseReceiver != null) {
	    	Youtube32339.this.unregisterReceiver(mResponseReceiver);
	    	mResponseReceiver = null;
	    }
	}
	
	/**
	 * Shows the spinner when the broadcast's URL equals this activity's feedUrl; broadcasts for
	 * other URLs are ignored.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String channelURL = intent.getStringExtra("URL");
			if (channelURL != null && channelURL.equals(feedUrl)) {
				showProgress();
			}
		}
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
	 * Carries the list scroll state from onRestoreInstanceState to onResume, where it is applied
	 * once and then cleared.
	 */
	private Parcelable listState = null;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pullRefreshList != null) {
			// Save the position of the list for later
			listState = pullRefreshList.getRefreshableView().onSaveInstanceState();
		}
	    savedInstanceState.putParcelable("listState", listState);
	    if (listState != null) {
	    	
	    }
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Get the position of the list for later
		listState = savedInstanceState.getParcelable("listState");

		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		registerStartReceiver();
		
		if (listState != null) {
			if (pullRefreshList != null) {
				pullRefreshList.getRefreshableView().onRestoreInstanceState(listState);
			}
		    listState = null;
		}
		// On resume, refreshFeed fetches only if the feed is stale or its last fetch never
		// completed.
		refreshFeed(false);
	}
	
	@Override
	protected void onPause() {
		// Drops both receivers and stops the service, so the completion of a pending fetch is not
		// received here and last_update stays empty until a later fetch completes.
		super.onPause();
		if (mStartReceiver != null) {
			this.unregisterReceiver(mStartReceiver);
			mStartReceiver = null;
		}

		unregisterResponseReceiver();
		hideProgress();
		stopService(new Intent(this, RssService.class));
		AdManager.prepareInterstitial();
	}
	
	/**
	 * If the menu has not been created yet, the request is remembered in pendingRefresh for
	 * onCreateOptionsMenu.
	 */
	protected final void showProgress() {

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			pendingRefresh = false;
		} else {
			pendingRefresh = true;
		}		
	}
	
	/**
	 * Also clears pendingRefresh, so a hide that comes before the menu is created cancels a
	 * deferred show.
	 */
	protected final void hideProgress() {
		
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		if (pullRefreshList != null) {		
			pullRefreshList.onRefreshComplete();
		}
		pendingRefresh = false;
    }
    
	protected final void shareItem(int position) {
		position += headerOffset;
		if (position >= 0) {
			cursor.moveToPosition(position);
   	     	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        	shareIntent.setType("text/plain");
        	String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        	if (!link.equals("")) {
        		link = link + ": ";
        	}
        	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
        	startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using))); 
		}
	}
}
