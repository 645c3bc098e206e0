/*
 * Keeps per-url download records (status, saved flag, size and file path) that services and
 * screens share through AudioCacheService's table. Reads return a blank CacheItem for unknown
 * urls, while every setter creates the entry first, so writing is the only way an entry appears.
 * write and read define the on-disk index that the loader, saver and updater exchange, and merge
 * folds one map into another.
 */
package com.bramemex.duetnellakharismaferygerry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory cache index, keyed by url and kept in least recently used order. Past maxSize
 * entries the eldest is evicted: its file is deleted and evictionListener told. Synchronized,
 * because the helper services read and write maps on their own threads.
 */
class AudioCacheMap {

	interface EvictionListener {
		void onEvicted( String key, String path, boolean deleted );
	}

	/** The "no cache" sentinel. */
	static final AudioCacheMap emptyCache = new AudioCacheMap( 0, null );

	/**
	 * The download folder of a map that has none from its index file. AudioCacheLoader sets it from
	 * its Context; until then java.io.tmpdir, which Android points at the app's cache directory.
	 */
	static String folder = new File( System.getProperty( "java.io.tmpdir" ), "audio_cache" ).getPath();

	AudioCacheInterface.CacheStatusListener statusListener;
	EvictionListener evictionListener;

	private String directory;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap( final int maxSize, EvictionListener evictionListener ) {
		this.evictionListener = evictionListener;
		// The third argument turns on access order: each get, including getItem's, moves an entry
		// to the young end, so eviction hits the least recently read url. containsKey does not
		// reorder.
		items = new LinkedHashMap<String, CacheItem>( 16, 0.75f, true ) {
			@Override
			protected boolean removeEldestEntry( Map.Entry<String, CacheItem> eldest ) {
				// Runs after every put that adds a key; for example, with maxSize 3 the fourth url
				// makes the size 4 and the eldest entry is dropped.
				if ( size() <= maxSize ) {
					return false;
				}
				String path = eldest.getValue().path;
				File f = new File( path );
				// An entry with no path or a missing file is dropped silently. The listener hears
				// only of files that existed, with deleted telling whether removal worked, and it
				// runs while the map's lock is held.
				if ( path.length() > 0 && f.exists() ) {
					boolean deleted = f.delete();
					EvictionListener l = AudioCacheMap.this.evictionListener;
					if ( l != null ) {
						l.onEvicted( eldest.getKey(), path, deleted );
					}
				}
				return true;
			}
		};
	}

	synchronized String getDirectory() {
		// A directory read from an index file wins over the shared folder, so a loaded map keeps
		// its own location when folder changes.
		return directory != null ? directory : folder;
	}

	/** The file a url is downloaded to: the url's hash, then its last path segment. */
	String getDownloadPath( String url ) {
		String name = url.replaceFirst( "[?#].*", "" );
		name = name.substring( name.lastIndexOf( '/' ) + 1 ).replaceAll( "[^\\w.-]", "_" );
		return new File( getDirectory(), Integer.toHexString( url.hashCode() ) + "-" + name ).getPath();
	}

	synchronized boolean contains( String url ) {
		return items.containsKey( url );
	}

	/** The live entry, or CacheItem.empty() for an unknown url. */
	synchronized CacheItem getItem( String url ) {
		CacheItem i = items.get( url );
		return i != null ? i : CacheItem.empty();
	}

	synchronized boolean isSaved( String url ) {
		return getItem( url ).saved;
	}

	synchronized String getPath( String url ) {
		return getItem( url ).path;
	}

	synchronized String getName( String url ) {
		return getItem( url ).fileName;
	}

	synchronized CacheItem.Status getStatus( String url ) {
		return getItem( url ).status;
	}

	synchronized void setSaved( String url, boolean saved ) {
		item( url ).saved = saved;
	}

	synchronized void setPath( String url, String path ) {
		item( url ).setPath( path );
	}

	synchronized void setSize( String url, int size ) {
		item( url ).size = size;
	}

	/** Sets the status (creating the entry) and tells statusListener. */
	void setStatus( String url, CacheItem.Status status ) {
		// The listener is called after the lock is released, so its code can read this map without
		// holding this one's lock.
		synchronized ( this ) {
			item( url ).status = status;
		}
		AudioCacheInterface.CacheStatusListener l = statusListener;
		if ( l != null ) {
			l.onStatusChanged( url, status );
		}
	}

	void setSizeAndStatus( String url, int size, CacheItem.Status status ) {
		setSize( url, size );
		setStatus( url, status );
	}

	/** Takes other's entries into this map; other's entry wins. The callers drop other afterwards. */
	synchronized void merge( AudioCacheMap other ) {
		synchronized ( other ) {
			// putAll replaces entries with the same url and may trigger evictions as the map grows
			// past maxSize.
			items.putAll( other.items );
		}
	}

	/** Index file: directory, entry count, then url, status name, saved, size and path of each entry. */
	synchronized void write( DataOutputStream out ) throws IOException {
		out.writeUTF( getDirectory() );
		out.writeInt( items.size() );
		// Iteration runs from least to most recently used, and read re-inserts entries in file
		// order, so a round trip keeps the eviction order.
		for ( Map.Entry<String, CacheItem> e : items.entrySet() ) {
			CacheItem i = e.getValue();
			out.writeUTF( e.getKey() );
			out.writeUTF( i.status.name() );
			out.writeBoolean( i.saved );
			out.writeInt( i.size );
			out.writeUTF( i.path );
		}
	}

	synchronized void read( DataInputStream in ) throws IOException {
		// read adds to existing entries rather than clearing them; AudioCacheLoader calls it on a
		// new map.
		directory = in.readUTF();
		for ( int n = in.readInt(); n > 0; n-- ) {
			CacheItem i = item( in.readUTF() );
			// valueOf throws IllegalArgumentException for a name the enum does not have, which
			// fails the whole read.
			i.status = CacheItem.Status.valueOf( in.readUTF() );
			i.saved = in.readBoolean();
			i.size = in.readInt();
			i.setPath( in.readUTF() );
		}
	}

	/** The entry for url, created when absent. Called with the lock held. */
	private CacheItem item( String url ) {
		CacheItem i = items.get( url );
		if ( i == null ) {
			i = new CacheItem();
			items.put( url, i );
		}
		return i;
	}
}
