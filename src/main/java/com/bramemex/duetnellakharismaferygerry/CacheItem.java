/*
 * Records the state of one cached url: a Status running from queued through playback to error,
 * whether its file is saved, its size in bytes and where the file lives. setPath keeps path and
 * fileName in step.
 */
package com.bramemex.duetnellakharismaferygerry;

import java.io.File;

/**
 * One entry of the audio cache index (AudioCacheMap keys it by url).
 */
class CacheItem {

	enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	private static final CacheItem EMPTY = new CacheItem();

	Status status = Status.NONE;
	/** True when the file has been downloaded and is kept at path. */
	boolean saved;
	/** Size in bytes. */
	int size;
	/** Absolute path of the local file, and its last part. */
	String path = "";
	String fileName = "";

	/** The shared placeholder for an unknown url; never changed. */
	static CacheItem empty() {
		return EMPTY;
	}

	void setPath( String path ) {
		this.path = path;
		// For example, "/files/cache/a.mp3" gives the fileName "a.mp3".
		fileName = new File( path ).getName();
	}
}
