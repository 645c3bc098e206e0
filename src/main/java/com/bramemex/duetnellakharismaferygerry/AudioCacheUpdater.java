/*
 * Records a finished download in the cache index and persists it. The live map from
 * AudioCacheService's table is preferred, so screens sharing it see the change at once. Otherwise
 * the index file is loaded into a private map that is only saved back, not published. Loading and
 * saving reuse AudioCacheLoader.load and AudioCacheSaver.save, so all three services agree on one
 * file format.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Marks KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME (the map in AudioCacheService's
 * table, else the one in its file), saves that file, and broadcasts SAVED or ERROR with the
 * request's extras (AUTOPLAY and AUTOPLAY_INTENT too).
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PKG = "com.bramemex.duetnellakharismaferygerry.";

	public AudioCacheUpdater() {
		super( "AudioCacheUpdater" );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Started with startForegroundService: every start must reach startForeground.
		startForeground( 0x5a7f, new NotificationCompat.Builder( this, AudioCacheService.NOTIFICATION_CHANNEL_ID )
				.setSmallIcon( android.R.drawable.stat_sys_download_done ).build() );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent request ) {
		String name = request.getStringExtra( PKG + "extra.AUDIO_CACHE_FILENAME" );
		String key = request.getStringExtra( PKG + "extra.KEY" );
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCache( name );
			if ( map == null ) {
				// A missing index file throws here, and the request ends as ERROR with nothing
				// written.
				map = AudioCacheLoader.load( this, name );
			}
			map.setPath( key, request.getStringExtra( PKG + "extra.PATH" ) );
			map.setSaved( key, true );
			// Status is set last because setStatus alone notifies statusListener; by then the
			// entry already holds its path and saved flag.
			map.setStatus( key, CacheItem.Status.DOWNLOADED );
			AudioCacheSaver.save( this, name, map );
		} catch ( Exception e ) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( PKG + "AudioCacheUpdater.broadcast." + result )
				.addCategory( Intent.CATEGORY_DEFAULT ).putExtras( request ) );
	}
}
