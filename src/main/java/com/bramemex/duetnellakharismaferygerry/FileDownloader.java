/*
 * Downloads files on IntentService's single worker thread, one request at a time in arrival order,
 * and reports each step as a local broadcast whose action ends in the step name and whose extras
 * copy the request. Cancels skip the queue: onStartCommand records the cancel time for each url on
 * the main thread, and the worker checks it before starting and before every read. A request
 * counts as cancelled when a cancel for its url carries a timestamp at or after its own, so a
 * later request for the same url still runs.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads AudioCacheService's requests one at a time over HTTP to exactly their TO_PATH, and
 * broadcasts DOWNLOADING, PROGRESS and one final DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras. A CANCEL action cancels the requests of its url made before it.
 */
public class FileDownloader extends IntentService {

	private static final String PKG = "com.bramemex.duetnellakharismaferygerry.";
	private static final String ACTION_CANCEL = PKG + "FileDownloader.action.CANCEL";
	private static final String EXTRA_TIMESTAMP = PKG + "extra.TIMESTAMP";

	/** Cancel time by url. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super( "FileDownloader" );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// A cancel is noted at once, not queued behind the running download.
		if ( ACTION_CANCEL.equals( intent.getAction() ) ) {
			// The cancel map is written here on the main thread and read by the worker, which is
			// why it is concurrent. Entries are never removed here, and a missing timestamp reads
			// as 0.
			cancels.put( intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI ), intent.getLongExtra( EXTRA_TIMESTAMP, 0 ) );
		}
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent request ) {
		if ( ACTION_CANCEL.equals( request.getAction() ) ) {
			// The cancel was already recorded in onStartCommand, so its queued copy has nothing
			// left to do.
			return;
		}
		String url = request.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
		long time = request.getLongExtra( EXTRA_TIMESTAMP, 0 );
		File file = new File( request.getStringExtra( AudioCacheService.EXTRA_TO_PATH ) );
		// The result starts as CANCELLED, so a request cancelled before it began sends only that
		// broadcast and no DOWNLOADING.
		Intent result = result( request, "CANCELLED" );
		HttpURLConnection c = null;
		try {
			if ( !isCancelled( url, time ) ) {
				send( result( request, "DOWNLOADING" ) );
				c = (HttpURLConnection) new URL( url ).openConnection();
				c.setConnectTimeout( 15000 );
				c.setReadTimeout( 15000 );
				String accept = request.getStringExtra( PKG + "extra.ACCEPT_HEADER" );
				if ( accept != null ) {
					c.setRequestProperty( "Accept", accept );
				}
				if ( c.getResponseCode() != HttpURLConnection.HTTP_OK ) {
					throw new IOException( "HTTP " + c.getResponseCode() + " " + url );
				}
				String type = c.getContentType();
				ArrayList<String> refused = request.getStringArrayListExtra( PKG + "extra.UNACCEPTABLE_MIME_TYPES" );
				// A header such as "audio/mpeg; charset=x" is cut to "audio/mpeg" and lowercased,
				// so refused entries match only in that bare lowercase form.
				if ( type != null && refused != null && refused.contains( type.split( ";" )[0].trim().toLowerCase( Locale.ROOT ) ) ) {
					throw new IOException( "Refused content type " + type + " " + url );
				}
				// An unknown length (-1) is reported as a total of 0.
				long total = Math.max( c.getContentLength(), 0 ), done = 0, shown = 0;
				InputStream in = c.getInputStream();
				OutputStream out = new FileOutputStream( file );
				try {
					byte[] buffer = new byte[8192];
					for ( int n; !isCancelled( url, time ) && ( n = in.read( buffer ) ) > 0; ) {
						out.write( buffer, 0, n );
						done += n;
						// Progress goes out at most once per 64 KiB, which is every eighth full
						// 8192-byte read.
						if ( done - shown >= 65536 ) {
							shown = done;
							send( progress( request, done, total ) );
						}
					}
				} finally {
					out.close();
					in.close();
				}
				// A cancel that stopped the loop leaves a partial file, which is removed here; the
				// result stays CANCELLED.
				if ( isCancelled( url, time ) ) {
					file.delete();
				} else {
					// A final progress broadcast carries the end count, so listeners see it even
					// when the last chunk was below the 64 KiB step.
					send( progress( request, done, total ) );
					result = result( request, "DOWNLOADED" );
				}
			}
		} catch ( Exception e ) {
			// Any failure, including a non-200 code or a refused type, removes the file at TO_PATH
			// and sends ERROR with the exception message, which may be null.
			file.delete();
			result = result( request, "ERROR" ).putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() );
		} finally {
			if ( c != null ) {
				c.disconnect();
			}
		}
		send( result );
	}

	private boolean isCancelled( String url, long time ) {
		Long cancelTime = cancels.get( url );
		// For example, a request stamped 1000 is cancelled by a cancel stamped 1500, while a
		// request stamped 2000 is not.
		return cancelTime != null && cancelTime >= time;
	}

	private static Intent result( Intent request, String what ) {
		return new Intent( PKG + "FileDownloader.broadcast." + what ).addCategory( Intent.CATEGORY_DEFAULT ).putExtras( request );
	}

	private static Intent progress( Intent request, long done, long total ) {
		return result( request, "PROGRESS" ).putExtra( PKG + "extra.PROGRESS_BYTES", done ).putExtra( PKG + "extra.TOTAL_BYTES", total );
	}

	private void send( Intent intent ) {
		LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
	}
}
