/*
 * Shows the items of one configured YouTube RSS feed in a pull-to-refresh list, opens or shares an
 * item on tap or long press, and drives a background feed service. onCreate forces the feed URL to
 * API version 2, asks requestFeed to register the feed row and maybe start the service, then
 * queries that channel's items for the list adapter. requestFeed runs a fetch only when forced or
 * when the feed's stored last_update is missing, unparsable or over five minutes old. While a
 * fetch runs, responseReceiver is non-null. Two broadcast receivers show progress and, when the
 * service reports it is done, reload the cursor and store the finish time. onPause tears the
 * receivers and service down, and onResume builds them again.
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

public class Youtube31671 extends SherlockListActivity {

    /**
     * Picks how a tap opens an item when the feed is not treated as YouTube; the default shows the
     * item's content in RSSContentActivity.
     */
    DisplayMode displayMode = DisplayMode.SHOW_RSS_CONTENT;
    /**
     * -1 means not resolved yet; onCreate then asks ActionBarHelper for the theme id. The id is
     * also passed when the content screen's title is looked up.
     */
    int themeId = -1;

    /**
     * Non-null exactly while a fetch started by requestFeed is awaiting its finished broadcast;
     * requestFeed does nothing while it is set, so fetches never overlap.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    /**
     * Items of the current channel; the adapter, the click handler and shareItem all read it by
     * position, and the response receiver requeries it.
     */
    private Cursor cursor = null;
    /**
     * Feed row id from the content provider; stays -1 until requestFeed finds the inserted feed
     * row, and scopes the item query and last_update writes.
     */
    private long channelId = -1;
    /**
     * Static, so it is shared by every instance; both receivers compare broadcast URLs against it
     * to ignore other feeds.
     */
    private static String feedUrl;

    /**
     * Remembers a showProgress call that came before the options menu existed, so
     * onCreateOptionsMenu can apply it later.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    private boolean mediaSupport = true;
    private boolean youtubeFeed = true;
    private PullToRefreshListView refreshList;

    private Parcelable listState = null;
    /**
     * Added to a list position to get a cursor position; onCreate lowers it to -1.
     */
    private int positionOffset = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_list_youtube31671);

        AnalyticsHelper.startSession(this);
        feedUrl = (this.getString(R.string.Youtube31671_rss_feed_url));

        refreshList = (PullToRefreshListView) this.findViewById(R.id.pull_refresh_list);
        // list positions are shifted by one relative to the cursor
        positionOffset--;
        // Pulling the list forces a fetch, skipping the five-minute freshness check.
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            public final void onRefresh() {
                requestFeed(true);
            }
        });

        // ensure youtube uri has API version 2
        if (youtubeFeed && feedUrl != null && !feedUrl.equals("")) {
            // Makes the feed ask for API version 2. For example, "...?v=1&alt=rss" becomes
            // "...?v=2&alt=rss", and a URL with no v parameter gets "v=2" appended.
            Uri feedUri = Uri.parse(feedUrl);
            if (feedUri != null) {
                String apiVersion = feedUri.getQueryParameter("v");
                if (apiVersion != null) {
                    if (!apiVersion.equals("2")) {
                        // Each pattern replaces the value up to the next '&', whether v is the
                        // first parameter or a later one.
                        feedUrl = feedUrl.replaceAll("\\?v=[^\\&]*", "?v=2");
                        feedUrl = feedUrl.replaceAll("&v=[^\\&]*", "&v=2");
                    }
                } else {
                    Uri.Builder builder = feedUri.buildUpon();
                    if (builder != null) {
                        builder.appendQueryParameter("v", "2");
                        Uri modifiedUri = builder.build();
                        if (modifiedUri != null) {
                            String newFeedUrl = modifiedUri.toString();
                            if (newFeedUrl != null && !newFeedUrl.equals("")) {
                                feedUrl = newFeedUrl;
                            }
                        }
                    }
                }
            }
        }

        // onCreate may run again for a new instance, so the theme is resolved only while it still
        // has the sentinel.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar sherlockActionBar = getSupportActionBar();
        if (sherlockActionBar != null) {
            ActionBarHelper.setupActionBar(sherlockActionBar);
            ActionBarHelper.applyTheme(themeId);
        }

        // requestFeed must run before the item query below, because it sets channelId. If the feed
        // row cannot be read, channelId stays -1 and the query matches channel_id = -1.
        registerStartReceiver();
        requestFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            ContentResolver resolver = getContentResolver();
            String[] projection = {"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb"};
            String selection = "channel_id = " + Long.toString(channelId);

            // Releases any earlier cursor before replacing it, so the activity does not keep
            // managing a stale one.
            if (cursor != null) {
                stopManagingCursor(cursor);
                cursor.deactivate();
                cursor = null;
            }
            cursor = resolver.query(FeedContract.ItemsTable.CONTENT_URI, projection, selection, null, null);
            startManagingCursor(cursor);

            ListView listView = null;
            if (refreshList != null) {
                listView = refreshList.getRefreshableView();
            }

            // With media or YouTube support the four-argument adapter constructor is used;
            // otherwise the three-argument one.
            if (mediaSupport || youtubeFeed) {
                setListAdapter(new FeedCursorAdapter(this, cursor, listView, (byte) 0));
            } else {
                setListAdapter(new FeedCursorAdapter(this, cursor, listView));
            }
        }

        if (refreshList != null) {
            ListView listView = refreshList.getRefreshableView();

            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_color)));
            listView.setDividerHeight(2);

            // A long press shares the item instead of opening it; returning true consumes the
            // event so no click follows.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    shareItem(position);
                    return true;
                }
            });
        }

        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        AdManager.showBanner(this, contentLayout);

        AppInitializer.initialize(this);
    }

    /**
     * Safe to call repeatedly: it unregisters only when a receiver is held and then clears the
     * field, which also reopens requestFeed.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Registers at most once; the null check stops double registration when onResume follows
     * onCreate.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    /**
     * Inserts the feed row by URL, reads back its last_update, and decides whether to fetch. For
     * example, with a last update at 10:00 the limit is 10:05: at 10:07 the comparison is negative
     * and a fetch starts, while at 10:03 it does not. If either date fails to parse, compare stays
     * -1 and a fetch starts. forceRefresh skips this check.
     */
    public final void requestFeed(boolean forceRefresh) {
        if (responseReceiver == null) {
            if (feedUrl != null && !feedUrl.equals("")) {
                boolean start = false;
                ContentResolver resolver = getContentResolver();

                ContentValues values = new ContentValues();
                values.put("title", feedUrl);
                values.put("link", feedUrl);

                Uri feedUri = resolver.insert(FeedContract.FeedTable.CONTENT_URI, values);
                String currentDateString = DateUtils.now();

                Cursor cursor = resolver.query(feedUri, null, null, null, null);
                // channelId is set only when the inserted row can be read back, so a failed insert
                // leaves the previous id.
                if (cursor != null && cursor.moveToFirst()) {
                    channelId = ContentUris.parseId(feedUri);
                    if (forceRefresh) {
                        start = true;
                    } else {
                        String lastUpdateString = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                        if (lastUpdateString == null || lastUpdateString.equals("")) {
                            start = true;
                        } else {
                            Date lastUpdate = DateUtils.parseDate(lastUpdateString);
                            if (lastUpdate == null) {
                                start = true;
                            } else {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(lastUpdate);
                                cal.add(Calendar.MINUTE, 5);
                                Date fiveMinsAfterLastUpdate = cal.getTime();
                                Date currentDate = DateUtils.parseDate(currentDateString);
                                int compare = -1;
                                if (fiveMinsAfterLastUpdate != null && currentDate != null) {
                                    compare = fiveMinsAfterLastUpdate.compareTo(currentDate);
                                }
                                if (compare < 0) {
                                    start = true;
                                }
                            }
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (start) {
                    if (!forceRefresh && refreshList != null) {
                        refreshList.setRefreshing();
                    }
                    IntentFilter filter = new IntentFilter("com.mivorio.dev205396.app218525.intent.action.FEED_PROCESSED");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    // The receiver is registered before the service starts, so the finished
                    // broadcast cannot arrive unheard.
                    responseReceiver = new RSSResponseReceiver();
                    registerReceiver(responseReceiver, filter);

                    // Clears last_update before the fetch. If the fetch is cut short, for example
                    // by onPause stopping the service, the next requestFeed sees an empty value
                    // and starts again.
                    ContentValues value = new ContentValues();
                    value.put("last_update", "");
                    resolver.update(FeedContract.FeedTable.CONTENT_URI, value, "_id=?", new String[]{"" + channelId});

                    // The service receives the URL, the channel id and the two feature flags as
                    // extras; the broadcasts it sends back are matched by URL.
                    Intent intent = new Intent(this, RssService.class);
                    intent.putExtra("URL", feedUrl);
                    intent.putExtra("CHANNEL_ID", channelId);
                    intent.putExtra("MEDIA_SUPPORT", mediaSupport);
                    intent.putExtra("YOU_TUBE_FEED", youtubeFeed);
                    startService(intent);
                } else {
                    unregisterResponseReceiver();
                }
            }
        }
    }

    /**
     * Picks the richest non-empty text. Content is used first, then description, then summary, and
     * null becomes "". For example, an empty content with description "x" gives "x".
     */
    private static String getEntryText(Cursor cursor) {
        String text = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (text == null || text.equals("")) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        if (text == null || text.equals("")) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (text == null) {
                text = "";
            }
        }
        return text;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent newIntent = null;
        // cursor positions are offset from list positions
        int cursorPosition = position + positionOffset;

        if (cursorPosition >= 0) {
            String formattedDate;
            Cursor c = cursor;
            c.moveToPosition(cursorPosition);
            String link = c.getString(c.getColumnIndexOrThrow("link"));

            // For a YouTube feed, a link such as ".../watch?v=abc" yields video id "abc" and a
            // "vnd.youtube:abc" intent. If no activity can handle that, the plain link is used. A
            // link with no v parameter opens media_link, or the link when media_link is empty.
            if (youtubeFeed) {
                String mediaUrl = c.getString(c.getColumnIndexOrThrow("media_link"));
                if (mediaUrl == null || mediaUrl.equals("")) {
                    mediaUrl = link;
                }
                Uri linkUri = Uri.parse(link);
                String videoId = linkUri.getQueryParameter("v");
                if (videoId != null) {
                    // try to build youtube-specific intent first
                    newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                    newIntent.putExtra("VIDEO_ID", videoId);
                    List<ResolveInfo> appList = getPackageManager()
                            .queryIntentActivities(newIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (appList.size() == 0) {
                        newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    }
                } else {
                    newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl));
                }
            } else {
                switch (displayMode) {
                    case SHOW_RSS_CONTENT: {
                        // Only this mode passes the date shown in the tapped row; the title, link
                        // and text come from the cursor row.
                        formattedDate = "";
                        if (v != null) {
                            formattedDate = ((TextView) v.findViewById(R.id.entry_date)).getText().toString();
                        }
                        newIntent = new Intent(this, RSSContentActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newIntent.putExtra("title", c.getString(c.getColumnIndexOrThrow("title")));
                        newIntent.putExtra("link", link);
                        newIntent.putExtra("description", getEntryText(c));
                        newIntent.putExtra("OPEN_LINK_IN_APP", false);
                        newIntent.putExtra("POSITION", cursorPosition);
                        newIntent.putExtra("CHANNELID", channelId);
                        if (formattedDate != null) {
                            newIntent.putExtra("FORMATTED_DATE", formattedDate);
                        }
                        newIntent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
                        break;
                    }
                    case OPEN_LINK_IN_APP: {
                        newIntent = new Intent(this, RSSContentActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newIntent.putExtra("title", c.getString(c.getColumnIndexOrThrow("title")));
                        newIntent.putExtra("link", link);
                        newIntent.putExtra("description", getEntryText(c));
                        newIntent.putExtra("OPEN_LINK_IN_APP", true);
                        newIntent.putExtra("POSITION", cursorPosition);
                        newIntent.putExtra("CHANNELID", channelId);
                        newIntent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActionBarHelper.getActivityTitle(this, themeId));
                        break;
                    }
                    // The browser is launched directly here and newIntent stays null, so the
                    // generic start below is skipped.
                    case OPEN_LINK_IN_BROWSER: {
                        try {
                            UrlLauncher.openUrl(this, link);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(this, "Error loading URL",
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }

            // If the chosen activity is missing and the feed is YouTube, the plain link is tried
            // once more; a failure there is swallowed.
            if (newIntent != null) {
                try {
                    startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    if (youtubeFeed) {
                        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        try {
                            startActivity(fallbackIntent);
                        } catch (Exception e2) {
                            // Ignore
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
        switch (id) {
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
        // Runs on every display of the dialog, so the analytics notice is brought up to date each
        // time, not only when the dialog is first created.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 0:
                AboutDialogs.updateAnalyticsNotice(dialog);
                break;
            default:
                break;

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        ActionBarHelper.inflateMenu(inflater, menu);
        // The refresh item exists only from here on; a progress request that arrived earlier is
        // applied now.
        refreshItem = menu.findItem(R.id.refresh);
        if (progressPending) {
            showProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The refresh action always forces a fetch. Other items go first to ActionBarHelper,
            // then to the default handling.
            case R.id.refresh:
                requestFeed(true);
                handled = true;
                break;
            default:
                handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ad and analytics calls are paired with onStop, which resets the ad state and ends the
        // analytics session started in onCreate.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the live scroll state of the inner list. The stored value is used only if the list
        // view is missing.
        if (refreshList != null) {
            listState = refreshList.getRefreshableView().onSaveInstanceState();
        }
        outState.putParcelable("listState", listState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Only stores the state here; onResume applies it once the list exists and then clears it,
        // so it is applied only once.
        listState = state.getParcelable("listState");
        super.onRestoreInstanceState(state);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Undoes onPause. The start receiver comes back, and a fetch resumes if the data is stale
        // or a cut-off fetch left last_update empty.
        registerStartReceiver();
        if (listState != null) {
            if (refreshList != null) {
                refreshList.getRefreshableView().onRestoreInstanceState(listState);
            }
            listState = null;
        }
        requestFeed(false);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are dropped while paused, and the service is stopped so it cannot report to an
        // activity that is not listening.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideProgress();
        stopService(new Intent(this, RssService.class));
        AdManager.prepareInterstitial();
    }

    /**
     * Shows the progress view in the refresh item, or defers it through progressPending when the
     * menu is not built yet.
     */
    protected final void showProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the action view, calls the list's onRefreshComplete(), and cancels any deferred progress request.
     */
    protected final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        if (refreshList != null) {
            refreshList.onRefreshComplete();
        }
        progressPending = false;
    }


    /**
     * Maps the list position the same way as a tap, then offers the item's link through the system
     * share chooser.
     */
    protected final void shareItem(int position) {
        // cursor positions are offset from list positions
        position += positionOffset;
        if (position >= 0) {
            Cursor c = cursor;
            c.moveToPosition(position);
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String shareText = c.getString(c.getColumnIndexOrThrow("link"));
            if (!shareText.equals("")) {
                shareText += ": ";
            }
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
        }
    }

    /**
     * Chooses what onListItemClick does with a tapped item when youtubeFeed is false.
     */
    enum DisplayMode {
        SHOW_RSS_CONTENT,
        OPEN_LINK_IN_APP,
        OPEN_LINK_IN_BROWSER
    }


    /**
     * Shows progress when the service announces a fetch for this activity's feed URL;
     * announcements for other URLs are ignored.
     */
    public class RSSStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");

            if (url != null) {
                if (url.equals(feedUrl)) {
                    showProgress();
                }
            }
        }
    }


    /**
     * Handles the service's reports. A starting report, or a report with STARTING true, shows
     * progress. A finished report for this feed hides progress, reloads the items, frees
     * requestFeed and stamps last_update with the current time, so fetches within the next five
     * minutes are skipped.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean progress = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.mivorio.dev205396.app218525.intent.action.FEED_STARTING")) {
                showProgress();
            } else {
                if (url != null) {
                    if (url.equals(feedUrl)) {

                        if (progress) {
                            showProgress();
                        } else {
                            hideProgress();
                            cursor.requery();
                            // Unregistering here makes responseReceiver null again, so the next
                            // requestFeed call can start a new fetch.
                            unregisterResponseReceiver();

                            String currentDateString = DateUtils.now();
                            ContentResolver resolver = getContentResolver();
                            ContentValues value = new ContentValues();
                            value.put("last_update", currentDateString);
                            resolver.update(FeedContract.FeedTable.CONTENT_URI, value, "_id=?", new String[]{"" + channelId});
                        }
                    }
                }
            }
        }
    }
}
