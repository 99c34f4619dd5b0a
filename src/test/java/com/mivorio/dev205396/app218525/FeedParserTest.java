/*
 * Each test writes a feed body into a temporary folder served by FeedServer on port 8181 and
 * inserts a channel row. It then runs RssService.onHandleIntent directly on the test thread and
 * reads back the items stored for that channel. Dates are expected as "yyyy-MM-dd HH:mm:ss"
 * strings in UTC, whatever offset the feed used. The assertions cover field mapping, the media
 * flag, the channel title and the dropping of repeated links.
 */
package com.mivorio.dev205396.app218525;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.servers.FeedServer;

/** RSS 2.0, RSS 1.0 (RDF) and Atom documents fetched by RssService into the items table. */
@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    /**
     * Five items: Knots with full media, Reefing with only a guid, Draft with a non-permalink
     * guid, Log with neither, and a second item that repeats the Knots link. Only four rows come
     * out, because the repeat is dropped.
     */
    private static final String RSS = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\""
            + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\""
            + " xmlns:feedburner=\"http://rssnamespace.org/feedburner/ext/1.0\"><channel><title>Boats</title>"
            + "<feedburner:info uri=\"boats\"/>"
            + "<item><title>Knots</title><link>http://example.com/knots</link><description>Three knots</description>"
            + "<content:encoded>&lt;p&gt;Full&lt;/p&gt;</content:encoded><pubDate>Fri, 14 Feb 2014 18:30:00 GMT</pubDate>"
            + "<enclosure url=\"http://example.com/knots.mp4\" type=\"video/mp4\"/>"
            + "<media:thumbnail url=\"http://example.com/knots.png\"/></item>"
            + "<item><title>Reefing</title><guid>http://example.com/reefing</guid>"
            + "<pubDate>Wed, 12 Feb 2014 10:00:00 +0100</pubDate></item>"
            + "<item><title>Draft</title><guid isPermaLink=\"false\">tag:1</guid></item><item><title>Log</title></item>"
            + "<item><title>Knots</title><link>http://example.com/knots</link></item>"
            + "</channel></rss>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Set by every fetch to the channel it just inserted. The RDF test uses it to read that
     * channel's row back.
     */
    private long channelId;

    @Before
    public void start() throws Exception {
        server = FeedServer.start(8181, folder.getRoot().toPath());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Serves body as feed name, lets RssService fetch it, and returns the channel's items in the list's order. */
    private List<ContentValues> fetch(String name, String body, boolean mediaSupport) throws Exception {
        // The file is named after the channel_id that the URL carries.
        Files.writeString(folder.getRoot().toPath().resolve(name + ".xml"), body);
        String url = "http://127.0.0.1:8181/feeds/videos.xml?channel_id=" + name;
        ContentValues feed = new ContentValues();
        feed.put("title", url);
        feed.put("link", url);
        // Each fetch inserts a new channel row, so items are always read back for that fetch's
        // channel only.
        channelId = ContentUris.parseId(resolver.insert(FeedContract.FeedTable.CONTENT_URI, feed));
        Intent intent = new Intent().putExtra("URL", url).putExtra("CHANNEL_ID", channelId)
                .putExtra("MEDIA_SUPPORT", mediaSupport).putExtra("YOU_TUBE_FEED", false);
        RssService service = Robolectric.buildService(RssService.class, intent).create().get();
        // Calling onHandleIntent directly means parsing and inserts finish before the query below
        // runs.
        service.onHandleIntent(intent);
        List<ContentValues> items = new ArrayList<ContentValues>();
        // No sort order is passed, so the rows come in the provider's default order, which these
        // tests expect to be newest first.
        Cursor c = resolver.query(FeedContract.ItemsTable.CONTENT_URI, null, "channel_id = ?",
                new String[] { String.valueOf(channelId) }, null);
        while (c.moveToNext()) {
            ContentValues item = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, item);
            items.add(item);
        }
        c.close();
        return items;
    }

    @Test
    public void rss2ItemsWithTheirMediaNewestFirst() throws Exception {
        List<ContentValues> items = fetch("boats", RSS, true);
        // the feedburner element also registers the Atom handler, which must add nothing
        assertEquals(4, items.size());
        // Knots comes first because it has the latest pubDate. Reefing follows, and the undated
        // items come after both.
        ContentValues knots = items.get(0);
        assertEquals("http://example.com/knots", knots.getAsString("link"));
        assertEquals("Three knots", knots.getAsString("description"));
        // The escaped entities in content:encoded are stored decoded, as markup.
        assertEquals("<p>Full</p>", knots.getAsString("content"));
        assertEquals("2014-02-14 18:30:00", knots.getAsString("pubdate"));
        assertEquals("http://example.com/knots.mp4", knots.getAsString("media_link"));
        assertEquals("http://example.com/knots.png", knots.getAsString("thumb"));
        assertEquals("http://example.com/reefing", items.get(1).getAsString("link"));
        // The +0100 offset moves 10:00 back to 09:00, so dates are stored in UTC.
        assertEquals("2014-02-12 09:00:00", items.get(1).getAsString("pubdate"));
        // Draft's guid is marked as not a permalink, so it is not used as the link, which is
        // stored as an empty string rather than null.
        assertEquals("", items.get(2).getAsString("link"));
        // a second item without a link is kept too
        assertEquals("Log", items.get(3).getAsString("title"));
    }

    @Test
    public void withoutMediaSupportNoMediaIsKept() throws Exception {
        // Without media support, both media columns stay null rather than empty.
        ContentValues knots = fetch("boats", RSS, false).get(0);
        assertNull(knots.getAsString("media_link"));
        assertNull(knots.getAsString("thumb"));
    }

    @Test
    public void rdfItemsAndTheChannelTitle() throws Exception {
        // The item has no link element, so its link is expected from rdf:about. The dc:date ends
        // in Z and is stored unchanged.
        List<ContentValues> items = fetch("garden", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel rdf:about=\"http://example.com/\"><title>Garden</title><link>http://example.com/</link></channel>"
                + "<item rdf:about=\"http://example.com/seeds\"><title>Saving seeds</title><description>Dry them</description>"
                + "<dc:date>2014-02-10T08:00:00Z</dc:date></item></rdf:RDF>", false);
        assertEquals(1, items.size());
        assertEquals("Saving seeds", items.get(0).getAsString("title"));
        assertEquals("http://example.com/seeds", items.get(0).getAsString("link"));
        assertEquals("Dry them", items.get(0).getAsString("description"));
        assertEquals("2014-02-10 08:00:00", items.get(0).getAsString("pubdate"));
        // The channel row was inserted with the URL as its title. After the fetch it holds the
        // feed's own title.
        Cursor feed = resolver.query(ContentUris.withAppendedId(FeedContract.FeedTable.CONTENT_URI, channelId), null, null, null, null);
        feed.moveToFirst();
        assertEquals("Garden", feed.getString(feed.getColumnIndexOrThrow("title")));
        feed.close();
    }

    @Test
    public void atomEntryTakesTheHtmlLinkAndFallsBackToUpdated() throws Exception {
        // Of the two alternate links, the text/html one wins even though the PDF link comes first.
        // The enclosure link becomes media_link. With no published date, updated is used: 21:00 at
        // +01:00 becomes 20:00.
        List<ContentValues> items = fetch("sky", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Sky</title>"
                + "<entry><title>Moon</title><link rel=\"alternate\" type=\"application/pdf\" href=\"http://example.com/moon.pdf\"/>"
                + "<link rel=\"alternate\" type=\"text/html\" href=\"http://example.com/moon\"/>"
                + "<link rel=\"enclosure\" href=\"http://example.com/moon.jpg\"/><updated>2014-02-09T21:00:00+01:00</updated>"
                + "<summary>Full moon</summary><content type=\"html\">&lt;b&gt;Moon&lt;/b&gt;</content></entry></feed>", true);
        assertEquals(1, items.size());
        ContentValues moon = items.get(0);
        assertEquals("http://example.com/moon", moon.getAsString("link"));
        assertEquals("http://example.com/moon.jpg", moon.getAsString("media_link"));
        assertEquals("2014-02-09 20:00:00", moon.getAsString("pubdate"));
        assertEquals("Full moon", moon.getAsString("summary"));
        assertEquals("<b>Moon</b>", moon.getAsString("content"));
    }

    @Test
    public void anItemAlreadyStoredIsNotStoredAgain() throws Exception {
        // items without a link have nothing to be recognised by, so only linked ones here
        String linked = RSS.replaceAll("<item><title>(Draft|Log)</title>.*?</item>", "");
        // With Draft and Log removed, three items remain, two of them sharing the Knots link, so
        // two rows are stored. The same holds on a repeat fetch.
        assertEquals(2, fetch("boats", linked, true).size());
        assertEquals(2, fetch("boats", linked, true).size());
        List<ContentValues> items = fetch("boats", linked.replace("</channel>",
                "<item><title>Sails</title><link>http://example.com/sails</link><pubDate>Sat, 15 Feb 2014 09:00:00 GMT</pubDate>"
                + "</item></channel>"), true);
        // Adding Sails raises the count to three. Sails lists first because its pubDate is the
        // newest.
        assertEquals(3, items.size());
        assertEquals("Sails", items.get(0).getAsString("title"));
    }
}
