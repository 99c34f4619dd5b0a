/*
 * Shows one configured feed as a pull-to-refresh list whose rows come from a content provider
 * cursor filtered by the feed's channel id. refreshFeed looks up or creates the feed row, which
 * sets channelId, and applies a five-minute rule. When a load is due it registers a completion
 * receiver and then starts RssService. The receivers switch the progress indicators on and off,
 * requery the cursor and stamp the update time. onCreate must call refreshFeed before the item
 * query, and onResume/onPause pair the receiver registrations and stop the service while hidden.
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

/**
 * Displays a single RSS feed based on the given specified URL.
 */
public class Youtube31470 extends SherlockListActivity{
    // When opening entries in the RSSContentActivity, control the setting of this variable to determine what type of activity to show
    enum DisplayMode {
        SHOW_RSS_CONTENT,       // Show the default RSSContentActivity
        OPEN_LINK_IN_APP,       // Show the RSSContentActivity and open the link in the app
        OPEN_LINK_IN_BROWSER    // Open the link in the device-specific browser
    }
    /**
     * Read only in the non-YouTube branch of onListItemClick, where it picks between the content
     * screen and an external browser.
     */
    DisplayMode displayMode = DisplayMode.SHOW_RSS_CONTENT;

    /**
     * Static, so it is shared by every instance; both receivers compare a broadcast's URL extra
     * with it to ignore loads of other feeds.
     */
    private static String feedUrl;

    // Only initialize the ActionBar style once; maintain its current state for the lifetime of this activity
    int themeId = -1;

    /** Cursor over the items of the feed. */
    private Cursor cursor = null;

    /** Broadcast receivers used to listen for RSS download events. */
    private RSSStartReceiver startReceiver;
    private RSSResponseReceiver responseReceiver;

    /**
     * Stays -1 until refreshFeed reads the feed row's id; a query run with -1 builds "channel_id =
     * -1".
     */
    private long channelId = -1;
    /**
     * Passed to the service and used to pick the adapter constructor; nothing in this class
     * reassigns it or youTubeFeed.
     */
    private boolean mediaSupport = true;
    private boolean youTubeFeed = true;

    /**
     * Holds the list scroll state from a save or restore until onResume applies it once.
     */
    private Parcelable listState = null;

    // ListView position offset
    private int positionOffset = 0;

    private PullToRefreshListView pullRefreshList;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rss_list_youtube31470);

        AnalyticsHelper.startSession(this);

        // Set the feed URL based on the resource id
        feedUrl = getString(R.string.Youtube31470_rss_feed_url);

        pullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Makes the offset -1, so list position 3 maps to cursor row 2 and position 0 maps to -1,
        // which the click and share handlers skip.
        positionOffset--;
        // A pull gesture passes true, so the load runs even inside the five-minute window.
        pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Do work to refresh the list here.
                refreshFeed(true);
            }
        });

        // Force the YouTube feed URL to use the v=2 parameter
        if( youTubeFeed && feedUrl != null && !feedUrl.equals("") ) {
            Uri uri = Uri.parse(feedUrl);
            if( uri != null ) {
                String v = uri.getQueryParameter("v");
                if( v != null ) {
                    if( !v.equals("2") ) {
                        // The v parameter exists but isn't equal to 2 so force it to 2
                        feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
                        feedUrl = feedUrl.replaceAll("&v=[^\\&]*", "&v=2");
                    }
                    // Otherwise, the v parameter exists and is equal to 2, so nothing to do
                } else {
                    // The URL is missing the v parameter, so append v=2
                    Uri.Builder b = uri.buildUpon();
                    if( b != null ) {
                        // The builder adds the "?" or "&" separator itself, so "feed" becomes
                        // "feed?v=2" and "feed?alt=rss" becomes "feed?alt=rss&v=2".
                        b.appendQueryParameter("v", "2");
                        uri = b.build();
                        if( uri != null ) {
                            String s = uri.toString();
                            if( s != null && !s.equals("") ) {
                                feedUrl = s;
                            }
                        }
                    }
                }
            }
        }

        // Resolve the theme only once
        if( themeId == -1 ) {
            // Lookup the theme for this app
            themeId = ActionBarHelper.getThemeId(this);
        }
        final ActionBar bar = getSupportActionBar();
        if( bar != null ) {
            // Setup the ActionBar for this feed
            ActionBarHelper.setupActionBar( bar );
            // Apply the theme colors
            ActionBarHelper.applyTheme( themeId );
        }

        // Start listening for when the RSS feed starts
        registerStartReceiver();

        // Has to run before the query below because it sets channelId from the feed row; it sees
        // the already normalised URL, so the stored feed title and link carry v=2.
        refreshFeed(false);

        // Load data from the backing cursor and display it inside the ListView
        if( feedUrl != null && !feedUrl.equals("") ) {
            final ContentResolver resolver = getContentResolver();

            final String[] projection =
                    {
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

            // The id is concatenated into the selection, so no selection arguments are passed to
            // the query.
            final String whereClause = "channel_id = " + Long.toString( channelId );

            // The activity will handle closing the cursor
            if( cursor != null ) {
                // Releases any earlier cursor before replacing it, so the activity never manages
                // two cursors at once.
                stopManagingCursor(cursor);
                cursor.deactivate();
                cursor = null;
            }
            cursor = resolver.query(FeedContract.ItemsTable.CONTENT_URI, projection, whereClause, null, null);

            startManagingCursor(cursor);

            ListView listView = null;
            if (pullRefreshList != null) {
                listView = pullRefreshList.getRefreshableView();
            }
            FeedCursorAdapter adapter;
            // With both flags at their initial true values, the constructor with the extra byte
            // argument is the one used.
            if (!mediaSupport && !youTubeFeed)
                adapter = new FeedCursorAdapter(this, cursor, listView);
            else
                adapter = new FeedCursorAdapter(this, cursor, listView, (byte) 0);
            setListAdapter(adapter);
        }

        // Add a line separator between list items
        if (pullRefreshList != null) {
            ListView listView = pullRefreshList.getRefreshableView();
            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_color)));
            // Divider height is in pixels.
            listView.setDividerHeight(2);

            // Share when a list item is long-pressed
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The raw list position is passed; shareEntry applies positionOffset itself.
                    shareEntry(position);
                    return true;
                }

            });
        }

        AdManager.showBanner( this, (LinearLayout) findViewById(R.id.contentLayout) );

        // Initialization after the main view is displayed
        AppInitializer.initialize(this);
    }

    /**
     * Stops listening for the end of the RSS load
     */
    protected final void stopResponseReceiver() {
        if( this.responseReceiver != null ) {
            // Nulling the field lets refreshFeed start another load, since its guard needs
            // responseReceiver to be null.
            unregisterReceiver(this.responseReceiver);
            this.responseReceiver = null;
        }
    }

    /**
     * Register for the RSS load start broadcast.
     */
    private void registerStartReceiver() {
        // The guard stops a double registration, since both onCreate and onResume call this;
        // onPause unregisters the receiver and nulls the field.
        if( startReceiver == null ) {
            final IntentFilter startFilter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    /**
     * Starts loading the feed if it is due for an update or a refresh is forced.
     * @param forceRefresh true to force a refresh
     */
    public final void refreshFeed( boolean forceRefresh )
    {
        // Load data from the feed if it hasn't been loaded in the last 5 minutes
        if( responseReceiver == null && feedUrl != null && !feedUrl.equals("") ) {
            // Because the guard needs responseReceiver to be null, only one load runs at a time;
            // calls made while a load is in flight do nothing.
            final ContentResolver resolver = getContentResolver();

            // Check if the record exists in the feed table
            final ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);

            // Insert or lookup a feed
            Uri uri = resolver.insert(FeedContract.FeedTable.CONTENT_URI, values);

            boolean refresh = false;
            final String currentTime = DateUtils.now();
            // The query uses the URI returned by the insert, and channelId is parsed from that
            // URI's trailing id. If the cursor is null or empty, refresh stays false and nothing
            // is started.
            final Cursor c = resolver.query(uri, null, null, null, null);

            if( c != null && c.moveToFirst() ) {
                channelId = ContentUris.parseId( uri );

                // True means the user forced the refresh, and
                // the header call below is made only for automatic loads.
                if( forceRefresh ) {
                    // Force a refresh when explicitly requested
                    refresh = true;
                } else {
                    // Check to see if the last update time was long enough ago to trigger an update
                    final String lastUpdated = c.getString(c.getColumnIndexOrThrow("last_update"));

                    // A missing or empty timestamp counts as due; this is how a load cut short by
                    // onPause, which left the field cleared, is retried.
                    if (lastUpdated == null || lastUpdated.equals(""))
                        refresh = true;
                    else {
                        // Refresh if more than 5 minutes have passed since the last update
                        final Date lastUpdatedDate = DateUtils.parseDate(lastUpdated);
                        if (lastUpdatedDate == null)
                            refresh = true;
                        else {
                            final Calendar calLast = Calendar.getInstance();
                            calLast.setTime(lastUpdatedDate);
                            // Example: last update 10:00 gives a due time of 10:05. At 10:07,
                            // compareTo is negative and the feed reloads; at 10:03 or exactly
                            // 10:05, it does not.
                            calLast.add(Calendar.MINUTE, 5);
                            Date updateDate = calLast.getTime();
                            final Date currentDate = DateUtils.parseDate(currentTime);

                            // A timestamp that fails to parse counts as due rather than blocking
                            // updates.
                            if (updateDate == null || currentDate == null)
                                refresh = true;
                            else {
                                final int result = updateDate.compareTo(currentDate);
                                refresh = (result < 0);
                            }
                        }
                    }
                }
            }
            if (c != null)
                c.close();

            if( refresh ) {
                if( !forceRefresh && pullRefreshList != null ) {
                    // While the feed loads, show a spinner in the header
                    pullRefreshList.setRefreshing();
                }

                // The completion receiver is registered before the service starts so that the
                // processed broadcast cannot arrive unheard.
                final IntentFilter filter = new IntentFilter( "com.mivorio.dev205396.app218525.intent.action.FEED_PROCESSED" );
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, filter);

                // Clear the last update time
                final ContentValues cv = new ContentValues();
                // Clearing the stamp first means an interrupted load leaves the feed due, and the
                // next refreshFeed(false) retries it.
                cv.put("last_update", "");
                resolver.update(FeedContract.FeedTable.CONTENT_URI, cv, "_id=?", new String[]{"" + channelId});

                final Intent rss = new Intent( this, RssService.class );
                // These extra keys make up the service's input; the URL extra also comes back in
                // broadcasts and is matched against feedUrl.
                rss.putExtra("URL", feedUrl);
                rss.putExtra("CHANNEL_ID", channelId);
                rss.putExtra("MEDIA_SUPPORT", mediaSupport);
                rss.putExtra("YOU_TUBE_FEED", youTubeFeed);
                startService(rss);
            } else {
                stopResponseReceiver();
            }
        }
    }

    /**
     * Broad cast receiver that contains the start load event.  Shows the progress item.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Start broadcasts for other feed URLs, or without a URL extra, are ignored.
            final String url = intent.getStringExtra("URL");
            // Show the progress circle for the action bar instead
            if (url != null && url.equals(feedUrl)) {
                showProgress();
            }
        }
    }

    /**
     * Broadcast receiver that populates the list with data from the loaded RSS feed.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String url = intent.getStringExtra("URL");
            final boolean starting = intent.getBooleanExtra("STARTING", false);

            // The action check comes before the URL check, so a starting action shows progress
            // whatever URL it carries.
            if( intent.getAction().equals( "com.mivorio.dev205396.app218525.intent.action.FEED_STARTING") ) {
                // Show the progress circle for the action bar instead
                Youtube31470.this.showProgress();
            } else if (url != null && url.equals(feedUrl)) {
                // A processed broadcast with STARTING true only shows progress; any other
                // processed broadcast for this feed is handled as completion.
                if( starting ) {
                    Youtube31470.this.showProgress();
                } else {
                    Youtube31470.this.hideProgress();

                    // Refresh the backing cursor
                    Youtube31470.this.cursor.requery();

                    // Stop listening for the end of the load
                    Youtube31470.this.stopResponseReceiver();

                    // Set the last updated time
                    String currentTime = DateUtils.now();
                    ContentResolver resolver = getContentResolver();
                    ContentValues cv = new ContentValues();
                    // The stamp is taken at completion, so the five-minute window counts from when
                    // the load finished.
                    cv.put("last_update", currentTime);
                    resolver.update(FeedContract.FeedTable.CONTENT_URI, cv, "_id=?", new String[]{"" + channelId});
                }
            }
        }
    }

    /**
     * Returns a non-null string of the RSS body of the current cursor.
     * @param c The cursor to get the entry body from.
     * @return The non-null string of the RSS body.
     */
    private static String getEntryBody( Cursor c ) {
        // Content is the preferred field, then description, then summary
        String body = c.getString(c.getColumnIndexOrThrow("content"));
        // Each fallback triggers on null or empty. Example: content "" and description null fall
        // through to summary "x", which is returned. Only a null summary at the end becomes "".
        if( body == null || body.equals("") ) {
            body = c.getString(c.getColumnIndexOrThrow("description"));
        }
        if( body == null || body.equals("") ) {
            body = c.getString(c.getColumnIndexOrThrow("summary"));
            if( body == null ) {
                body = "";
            }
        }
        return body;
    }

    /**
     * Called when the user clicks on one of the list entries.
     * Opens the entry depending on the feed type and display mode.
     * @param l The ListView where the click happened.
     * @param v The view that was clicked within the ListView.
     * @param position The position of the view in the list.
     * @param id The row ID of the item to activate.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id ) {
        Intent intent = null;

        // Subtracts the list offset, so the first position yields -1 and opens nothing, though the
        // superclass is still notified.
        final int entryPosition = position + positionOffset;

        if( entryPosition >= 0 ) {

            final Cursor c = this.cursor;
            // Reads from the activity's cursor rather than the adapter, so positions must line up
            // with cursor rows after the offset.
            c.moveToPosition( entryPosition );

            final String link = c.getString(c.getColumnIndexOrThrow("link"));

            if (youTubeFeed) {
                // Launch the YouTube app for media entries
                String mediaLink = link;
                String mediaLinkField = c.getString(c.getColumnIndexOrThrow("media_link"));
                if (mediaLinkField != null && !mediaLinkField.equals("")) {
                    mediaLink = mediaLinkField;
                }

                // Extract the video ID from the link's v parameter
                String videoId = Uri.parse(link).getQueryParameter("v");
                if (videoId != null) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                    intent.putExtra("VIDEO_ID", videoId);
                    // Verify it resolves
                    List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    boolean isIntentSafe = activities.size() > 0;
                    if (!isIntentSafe) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    }
                } else {
                    // With no "v" parameter, a non-empty media_link is preferred over link.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink));
                }
            } else {
                // Intent depends on the display mode
                switch (displayMode) {
                    case SHOW_RSS_CONTENT: {
                        String formattedDate = "";
                        if (v != null) {
                            // The date is read from the row view's visible text, so the content
                            // screen shows the date exactly as the list formatted it.
                            formattedDate = ((TextView) v.findViewById(R.id.entry_date)).getText().toString();
                        }

                        // Open the content activity to display the RSS entry
                        intent = new Intent(this, RSSContentActivity.class);
                        // Clearing the top reuses an RSSContentActivity already on the back stack
                        // instead of stacking another.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("title", c.getString(c.getColumnIndexOrThrow("title")));
                        intent.putExtra("link", link);
                        intent.putExtra("description", getEntryBody(c));
                        intent.putExtra("OPEN_LINK_IN_APP", false);
                        intent.putExtra("POSITION", entryPosition);
                        intent.putExtra("CHANNELID", channelId);
                        if (formattedDate != null) {
                            intent.putExtra("FORMATTED_DATE", formattedDate);
                        }

                        // Setup activity title
                        intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
                        break;
                    }
                    case OPEN_LINK_IN_APP: {
                        // Open the content activity to display the RSS link
                        intent = new Intent(this, RSSContentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("title", c.getString(c.getColumnIndexOrThrow("title")));
                        intent.putExtra("link", link);
                        intent.putExtra("description", getEntryBody(c));
                        // Differs from the previous case in this flag and in omitting
                        // FORMATTED_DATE.
                        intent.putExtra("OPEN_LINK_IN_APP", true);
                        intent.putExtra("POSITION", entryPosition);
                        intent.putExtra("CHANNELID", channelId);

                        // Setup activity title
                        intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
                        break;
                    }
                    case OPEN_LINK_IN_BROWSER:
                        // Launch a browser intent
                        try {
                            // Leaves intent null, so the common launch block below is skipped; a
                            // launch failure only shows a toast.
                            UrlLauncher.openUrl(this, link);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(this, "Error loading URL", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }

            if( intent != null ) {
                try {
                    startActivity( intent );
                } catch( android.content.ActivityNotFoundException e  ) {
                    // Fall back to opening the link directly
                    if( youTubeFeed ) {
                        // Only YouTube-feed clicks retry with the plain link; for other modes a
                        // failed launch is dropped, and any failure of the retry is also
                        // swallowed.
                        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        try {
                            startActivity( fallbackIntent );
                        } catch( Exception e2 ) {
                        }
                    }
                }
            }
        }

        super.onListItemClick(l, v, position, id);
    }


    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch(id) {
        case 0: {
            // Id 0 is the about dialog; other ids go to the superclass.
            dialog = AboutDialogs.createAboutDialog(this);
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 0: {
            // Runs each time the dialog is shown, so the analytics notice is refreshed even for a
            // cached dialog.
            AboutDialogs.updateAnalyticsNotice( dialog );
            break;
        }
        }
    }

    private MenuItem refreshItem;
    /**
     * Set when showProgress runs before the menu exists; onCreateOptionsMenu checks it and shows
     * the progress view then.
     */
    private boolean refreshPending;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);

        // Add dynamic ActionBar menu items
        ActionBarHelper.inflateMenu(inflater, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // If a refresh event occurred before the menu was created, show the progress bar
        if (refreshPending)
            showProgress();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        switch(item.getItemId()) {
            case R.id.refresh: {
                // The menu button forces a load, the same as a pull gesture, and bypasses the
                // five-minute rule.
                refreshFeed(true);
                break;
            }

            default: {
                // Try one of the dynamically added ActionBar options
                if( !ActionBarHelper.handleMenuItem(this, item) ) {
                    // No local ActionBar option was handled, fallback to super
                    retValue = super.onOptionsItemSelected(item);
                }
            }
        }

        return retValue;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Show the interstitial
        AdManager.showInterstitial( this );

        getSupportActionBar();
        AnalyticsHelper.trackActivity( this, "RSS" );
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Reset the ad state
        AdManager.resetAdState();

        AnalyticsHelper.endSession(this);
    }

    @Override
    public void onSaveInstanceState( final Bundle outState ) {
        super.onSaveInstanceState( outState );

        // Save the state of the listview
        if( pullRefreshList != null ) {
            ListView listView = pullRefreshList.getRefreshableView();
            // Captured into the field and then into the bundle, so the state survives both
            // in-memory use and recreation.
            listState = listView.onSaveInstanceState();
        }

        // Save the saved list state.
        outState.putParcelable("listState", listState);
    }

    @Override
    protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
        // Restore the state of the listview
        listState = savedInstanceState.getParcelable( "listState" );

        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Undoes the unregistration done in onPause.
        registerStartReceiver();

        // ListView state restoring.
        if (listState != null ) {
            if( pullRefreshList != null ) {
                ListView listView = pullRefreshList.getRefreshableView();
                listView.onRestoreInstanceState( listState );
            }

            // Clearing the state means a later resume without a new save keeps the user's current
            // scroll.
            listState = null;
        }

        // Reload the feed if it is due for an update
        refreshFeed(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop listening for the start event while the screen isn't available
        if( startReceiver != null ) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        // Stop listening for the end event while the screen isn't available
        stopResponseReceiver();

        // Hide the progress circle while the screen isn't available
        hideProgress();

        // Force loading to stop when the activity isn't in focus
        Intent stopRssIntent = new Intent(this, RssService.class);
        // Stopping the service cuts off any load in progress; the cleared last_update makes the
        // next resume reload the feed.
        stopService(stopRssIntent);

        AdManager.prepareInterstitial();
    }

    /**
     * Displays the progress circle in the action bar.
     */
    protected final void showProgress() {
        // Show the indeterminant progress
        if( refreshItem != null ) {
            // Replaces the refresh button with an indeterminate progress view until hideProgress
            // passes null.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);

            refreshPending = false;
        } else {
            // The menu is created after onCreate, so a start event can arrive before refreshItem
            // exists; the flag defers the display.
            refreshPending = true;
        }
    }

    /**
     * Hides the progress circle and restores the refresh button.
     */
    protected final void hideProgress() {
        // Remove the indeterminant progress
        if( refreshItem != null ) {
            refreshItem.setActionView(null);
        }

        // Release the pull down refresh header if it was being shown
        if (pullRefreshList != null) {
            pullRefreshList.onRefreshComplete();
        }

        // No refresh can be pending now
        refreshPending = false;
    }

    /**
     * Presents a dialog to share the specified entry.
     * @param position The list position of the feed entry to share.
     */
    protected final void shareEntry( int position ) {
        // Uses the same -1 offset as clicks, so a long press at position 0 shares nothing.
        position += positionOffset;
        if( position >= 0 ) {
            final Cursor c = this.cursor;
            c.moveToPosition( position );

            // Share the entry's link as plain text
            Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String link = c.getString( c.getColumnIndexOrThrow( "link") );
            // Append a separator after a non-empty link
            if( !link.equals("") ) {
                link += ": ";
            }
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link );
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
        }
    }
}
