/*
 * Runs on IntentService's single worker thread, so load requests are handled one at a time in
 * arrival order. Each request names an index file; load parses it into a fresh AudioCacheMap and
 * putCache publishes it under that name. A local broadcast whose action ends in the result then
 * reports the outcome. Because the request's extras are copied onto the broadcast, a receiver can
 * tell which file and request it answers.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file EXTRA_FILENAME into a new map, puts it in AudioCacheService's table, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE too).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super( "AudioCacheLoader" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Downloads go to the app's cache folder from now on.
		AudioCacheMap.folder = new File( getCacheDir(), "audio_cache" ).getPath();
	}

	@Override
	protected void onHandleIntent( Intent request ) {
		String name = request.getStringExtra( AudioCacheService.EXTRA_FILENAME );
		String result = "LOADED";
		try {
			AudioCacheService.putCache( name, load( this, name ) );
		} catch ( FileNotFoundException e ) {
			result = "FILE_NOT_FOUND";
		} catch ( Exception e ) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( "com.bramemex.duetnellakharismaferygerry.AudioCacheLoader.broadcast." + result )
				.addCategory( Intent.CATEGORY_DEFAULT ).putExtras( request ) );
	}

	/** Reads the app's private file name into a new map (format: AudioCacheMap.write). */
	static AudioCacheMap load( Context context, String name ) throws IOException {
		DataInputStream in = new DataInputStream( new BufferedInputStream( context.openFileInput( name ) ) );
		try {
			// The map starts with no eviction listener; its read may still evict if the file holds
			// more entries than the default size.
			AudioCacheMap map = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
			map.read( in );
			return map;
		} finally {
			in.close();
		}
	}
}
