/*
 * Holds only the status callback type; AudioCacheMap.setStatus calls it after each change, outside
 * the map's lock.
 */
package com.bramemex.duetnellakharismaferygerry;

/**
 * The cache service's interface: AudioCacheService implements it, and the map reports status
 * changes through its listener.
 */
interface AudioCacheInterface {

	interface CacheStatusListener {
		void onStatusChanged( String key, CacheItem.Status status );
	}
}
