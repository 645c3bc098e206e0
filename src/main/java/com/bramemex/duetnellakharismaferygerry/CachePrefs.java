/*
 * Holds the cache switches as mutable statics that the getters read directly, so a value set
 * anywhere in the process applies from the next call; all three default to true.
 */
package com.bramemex.duetnellakharismaferygerry;

/**
 * The cache preferences: plain statics the app may set, with defaults that keep the cache working.
 */
final class CachePrefs {

	static boolean enabled = true;
	static boolean keepSaved = true;
	static boolean autoDownload = true;

	/** Whether files may be downloaded into and deleted from the cache. */
	static boolean isEnabled() {
		return enabled;
	}

	/** Whether downloaded files are kept; when false every saved file counts as missing. */
	static boolean isKeepSaved() {
		return keepSaved;
	}

	/** Whether queued downloads are resumed by the cache sync. */
	static boolean isAutoDownload() {
		return autoDownload;
	}
}
