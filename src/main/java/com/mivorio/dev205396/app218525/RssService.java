/*
 * Downloads the feed at the URL given in the intent extras, picks feed element handlers from the
 * first bytes of the body, and streams the parse into a ChannelStore tied to the channel id. Each
 * handled intent broadcasts FEED_STARTING before the fetch, and FEED_PROCESSED once the static
 * count of active requests drops back to zero. Failures become short toasts, posted through a
 * weakly held Handler made in onCreate. The parser in use is kept in a static field so that
 * onDestroy can cancel it. When the Flickr flag is set, type detection is skipped and only an RSS
 * handler that keeps media is used.
 */
package com.mivorio.dev205396.app218525;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.xmlfeed.parser.FeedParseException;
import com.xmlfeed.parser.StreamingFeedParser;
import com.xmlfeed.parser.handler.ElementHandler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class RssService extends IntentService {
	/**
	 * Static, so it is shared by every instance: it is set just before each parse, cleared after
	 * the intent is handled, and cancelled in onDestroy.
	 */
	private static StreamingFeedParser<ChannelStore> currentLoader = null;
	/**
	 * Raised before the fetch and lowered after it; FEED_PROCESSED is broadcast only when it
	 * returns to zero.
	 */
	private static int activeRequests = 0;
	private long m_ChannelId = -1;
	private String m_Url = "";
	/**
	 * Filled in onCreate; until then, or once the Handler is collected, showToast does nothing.
	 */
	private WeakReference<Handler> handlerRef = null;

	private ChannelStore channelStore = null;
	private FeedParser feedParser = new FeedParser();

	public RssService() {
		super("RssService");
	}

	/**
	 * Carries the message to the Handler's thread, because the toast is shown from there and not
	 * from the worker thread.
	 */
	private final class ToastRunnable implements Runnable {
		String mText;

		public ToastRunnable(String text) {
			mText = text;
		}

		public final void run() {
			Toast.makeText(RssService.this, mText, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void showToast(String text) {
		if (handlerRef != null) {
			Handler handler = handlerRef.get();
			if (handler != null) {
				handler.post(new ToastRunnable(text));
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no extras, nothing is fetched and neither broadcast is sent.
		Bundle extras = intent.getExtras();
		// m_Url is a field that outlives one intent, so it is reset here for each one.
		m_Url = "";
		String action = null;
		if (extras != null) {

			// getLong returns 0 when CHANNEL_ID is absent.
			m_ChannelId = extras.getLong("CHANNEL_ID");
			m_Url = extras.getString("URL");
			boolean bKeepMedia = extras.getBoolean("MEDIA_SUPPORT");
			boolean bFlickr = extras
					.getBoolean("FLICKR_ACTIVITY", false);
			boolean bYouTubeFeed = extras.getBoolean("YOU_TUBE_FEED",
					false);

			// YouTube feeds never keep media, whatever MEDIA_SUPPORT says.
			if (bYouTubeFeed) {
				bKeepMedia = false;
			}
			Intent intentToSend;
			intentToSend = new Intent();
			action = "com.mivorio.dev205396.app218525.intent.action.FEED_STARTING";


			intentToSend.setAction(action);
			intentToSend
					.addCategory("android.intent.category.DEFAULT");

			intentToSend.putExtra("URL", m_Url);
			intentToSend.putExtra("STARTING", true);
			sendBroadcast(intentToSend);

			activeRequests++;
			StreamingFeedParser<ChannelStore> previousLoader = currentLoader;
			if (!bFlickr) {
				channelStore = new ChannelStore(getContentResolver(),
						m_ChannelId);
				
				// This is a process-wide system property; the request parameter a few lines below
				// sets the same agent on this client.
				System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.mivorio.dev205396.app218525)");
	
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams params = httpclient.getParams();
	
				try {
					HttpGet request = new HttpGet(m_Url);
					// 10000 ms gives a 10 second socket timeout. With redirects turned off, a
					// redirect response is returned as is and its body goes to the parser.
					params.setParameter("http.socket.timeout", new Integer(10000));
					params.setParameter("http.useragent", "Mozilla/5.0 (com.mivorio.dev205396.app218525)");
					HttpClientParams.setRedirecting(params, false);
	
					HttpResponse response = httpclient.execute(request);
					InputStream inStream;
					HttpEntity entity = response.getEntity();
					inStream = entity.getContent();
					Header contentEncoding = response
							.getFirstHeader("Content-Encoding");
					// The body is decompressed only for a gzip Content-Encoding; any other
					// encoding is passed on unchanged.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						inStream = new GZIPInputStream(inStream);
					}
					// get data to work out type of feed
					byte[] buffer = new byte[1024];
					PushbackInputStream input = null;
					try {
						SkippingInputStream inSkip = new SkippingInputStream(
								inStream
								);
						// A pushback capacity of 1024 matches the sniff buffer, so the whole
						// prefix that was read can be pushed back.
						input = new PushbackInputStream(inSkip, 1024);
						int count = 0;
						int read;
						// Keeps reading until 1024 bytes are in or read returns 0 or less; for
						// example, a 300-byte body leaves count at 300 and the rest of the buffer
						// at zero.
						while (count < buffer.length && (read = input.read(buffer, count, buffer.length - count)) > 0) {
							count += read;
						}
						String strXML = new String(buffer);
						// The feed type is guessed from the first 1024 bytes (fewer if the body is
						// shorter). Several markers can match, and then handlers for each type are
						// registered.
						boolean bRssRdf = strXML.contains("<rdf:RDF");
						boolean bAtom = strXML.contains("<feed");
						boolean bRss2 = strXML.contains("<rss");
						
						// Only the count bytes actually read are pushed back, so the parser starts
						// at the first byte of the body.
						input.unread(buffer, 0, count);

						// A prefix with none of the three markers leaves this list empty.
						ArrayList<ElementHandler> handlers = new ArrayList<ElementHandler>();
						if (bRssRdf) {
							feedParser.addHandler(handlers, new FeedParser.RdfChannelHandler(), bKeepMedia, bYouTubeFeed);
							feedParser.addHandler(handlers, new FeedParser.RdfItemHandler(), bKeepMedia, bYouTubeFeed);
						}
						if (bRss2) {
							feedParser.addHandler(handlers, new FeedParser.RssHandler(false), bKeepMedia, bYouTubeFeed);
						}
						if (bAtom) {
							feedParser.addHandler(handlers, new FeedParser.AtomHandler(), bKeepMedia, bYouTubeFeed);
						}

						// It is stored in the static field before parse starts, so that onDestroy
						// can cancel a parse that is still running.
						currentLoader = new StreamingFeedParser<ChannelStore>(handlers.toArray(new ElementHandler[handlers.size()]));

						currentLoader.parse(input, channelStore);
					} catch (FeedParseException e) {
						showToast("Error parsing XML");
					} catch (Exception ex) {
						showToast("Error parsing XML");
					} finally {
						// Closing the pushback stream closes the streams under it, so the second
						// close acts on a stream that is already closed.
						if (input != null) {
							input.close();
						}
						inStream.close();
					}

				} catch (UnknownHostException e) {
					showToast("Unable to resolve host, your data connection appears to be unavailable.");
				} catch (IOException ex) {
					showToast(ex.getMessage());
				} catch (IllegalArgumentException e2) {
					// The HttpGet constructor throws IllegalArgumentException when the URL string
					// is not a valid URI.
					showToast(e2.getMessage());
				} catch (IllegalStateException ex) {
					showToast("Invalid URL unable to process data.");
				}
				// Runs after the try, whether it succeeded or one of the listed exceptions was
				// caught.
				httpclient.getConnectionManager().shutdown();
			} else {
				// Same fetch as above, but with a shorter agent, no http.useragent parameter and
				// no sniffing of the prefix.
				channelStore = new ChannelStore(getContentResolver(),
						m_ChannelId);

				System.setProperty("httpclient.useragent", "com.mivorio.dev205396.app218525");

				HttpClient httpclient = new DefaultHttpClient();
				HttpParams params = httpclient.getParams();

				try {
					HttpGet request = new HttpGet(m_Url);
					params.setParameter("http.socket.timeout", new Integer(10000));
					HttpClientParams.setRedirecting(params, false);

					HttpResponse response = httpclient.execute(request);
					InputStream inStream;
					HttpEntity entity = response.getEntity();
					inStream = entity.getContent();
					Header contentEncoding = response
							.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						inStream = new GZIPInputStream(inStream);
					}
					PushbackInputStream input = null;
					try {
						input = new PushbackInputStream(inStream, 1024);

						// Flickr feeds are always parsed as RSS with media support
						ArrayList<ElementHandler> handlers = new ArrayList<ElementHandler>();
						feedParser.addHandler(handlers, new FeedParser.RssHandler(true), true, false);

						currentLoader = new StreamingFeedParser<ChannelStore>(handlers.toArray(new ElementHandler[handlers.size()]));

						currentLoader.parse(input, channelStore);
					} catch (FeedParseException e) {
						showToast("Error parsing XML");
					} catch (Exception ex) {
						showToast("Error parsing XML");
					} finally {
						if (input != null) {
							input.close();
						}
						inStream.close();
					}

				} catch (UnknownHostException e) {
					showToast("Unable to resolve host, your data connection appears to be unavailable.");
				} catch (IOException ex) {
					showToast(ex.getMessage());
				} catch (IllegalArgumentException e2) {
					showToast(e2.getMessage());
				} catch (IllegalStateException ex) {
					showToast("Invalid URL unable to process data.");
				}
				httpclient.getConnectionManager().shutdown();
			}

			// FEED_PROCESSED carries the same URL, with STARTING set to false.
			activeRequests--;
			if (activeRequests == 0) {
				intentToSend = new Intent();
				action = "com.mivorio.dev205396.app218525.intent.action.FEED_PROCESSED";
				intentToSend.setAction(action);
				intentToSend.addCategory("android.intent.category.DEFAULT");
				intentToSend.putExtra("URL", m_Url);
				intentToSend.putExtra("STARTING", false);
				sendBroadcast(intentToSend);
			}

			// Clearing the static field stops onDestroy from cancelling a parser that has already
			// finished.
			if (currentLoader != null) {
				currentLoader = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		// onDestroy runs on the main thread, so this cancel can reach a parse still running on the
		// worker thread.
		if (currentLoader != null) {
			currentLoader.cancel();
			currentLoader = null;
		}
		super.onDestroy();
	}

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// A Handler created here is bound to the looper of the thread that calls onCreate, so
		// posted toasts run on that thread.
		handlerRef = new WeakReference<Handler>(new Handler());
	}

	static final class SkippingInputStream extends FilterInputStream {
		public SkippingInputStream(InputStream in) {
			super(in);
		}

		/**
		 * Loops until m bytes are passed or the content ends. If the inner skip returns 0, one
		 * byte is read instead and counted. For example, with m = 100 and a first skip of 0, one
		 * byte is read, tot becomes 1, and the next skip asks for 99. A result below m means the
		 * end was reached.
		 */
		public final long skip(long m) throws IOException {
			long tot = 0L;
			do {
				if (tot >= m) {
					break;
				}
				// the underlying skip may return 0 before the end of the
				// stream, so skip at least one byte by reading it
				long skipped = in.skip(m - tot);
				if (skipped == 0L) {
					skipped = 1L;
					if (read() < 0) { // end of content reached, break
						break;
					}
				}
				tot += skipped;
			} while (true);
			return tot; // return total number of bytes skipped
		}
	}

}
