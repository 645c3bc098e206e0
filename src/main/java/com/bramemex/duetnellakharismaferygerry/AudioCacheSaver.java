/*
 * Persists a map that is already in AudioCacheService's table. It never loads or builds one, so a
 * name with no map is reported as ERROR without touching the file. As an IntentService it saves
 * requests one at a time on its worker thread, running as a foreground service while doing so, and
 * the result goes out as a local broadcast whose action ends in SAVED or ERROR.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService put in its table under EXTRA_FILENAME to the app's file of that
 * name, then broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super( "AudioCacheSaver" );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Started with startForegroundService: every start must reach startForeground.
		startForeground( 0x5a7e, new NotificationCompat.Builder( this, AudioCacheService.NOTIFICATION_CHANNEL_ID )
				.setSmallIcon( android.R.drawable.ic_menu_save ).build() );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent request ) {
		String name = request.getStringExtra( AudioCacheService.EXTRA_FILENAME );
		AudioCacheMap map = AudioCacheService.getCache( name );
		String result = "ERROR";
		try {
			// getCache returns null when no map is published under that name.
			if ( map != null ) {
				save( this, name, map );
				result = "SAVED";
			}
		} catch ( Exception e ) {
			// reported as ERROR
		}
		LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( "com.bramemex.duetnellakharismaferygerry.AudioCacheSaver.broadcast." + result )
				.addCategory( Intent.CATEGORY_DEFAULT ).putExtras( request ) );
	}

	/** Writes map to the app's private file name (format: AudioCacheMap.write). */
	static void save( Context context, String name, AudioCacheMap map ) throws IOException {
		// MODE_PRIVATE replaces any earlier file of that name with one only this app can read.
		DataOutputStream out = new DataOutputStream( new BufferedOutputStream( context.openFileOutput( name, Context.MODE_PRIVATE ) ) );
		try {
			map.write( out );
		} finally {
			// Closing flushes the buffer; an exception thrown here still reaches onHandleIntent
			// and becomes ERROR.
			out.close();
		}
	}
}
