package com.bramemex.duetnellakharismaferygerry;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
		extends Service
		implements AudioCacheInterface {

	public AudioCacheService() {}

	@Override
	public IBinder onBind( Intent intent ) {
		// Return the communication channel to the service.
		return new LocalBinder<>( this );
	}

	@Override
	public boolean onUnbind( Intent intent ) {
		// All clients have unbound with unbindService()
		return true;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Get the local broadcast manager to send and receive local broadcasts.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

		// Create the notification channel for API 26
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
			NotificationChannel notificationChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
			// The channel is kept quiet: hidden on the lock screen, no badge, no lights, no
			// vibration.
			notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			notificationChannel.setShowBadge( false );
			notificationChannel.enableLights( false );
			notificationChannel.enableVibration( false );
			notificationManager.createNotificationChannel( notificationChannel );
		}

		// Start up with an empty current cache if nothing is defined.
		if ( currentCache == null || currentCache == AudioCacheMap.emptyCache ) {
			currentCache = new AudioCacheMap( DEFAULT_CACHE_SIZE, evictionListener );
		}
		// The status listener is attached here rather than in the field initializer.
		currentCache.statusListener = cacheStatusListener;

		// Wire up the downloader receiver and register:
		// We listen for:
		//		DOWNLOADED - a file has downloaded;
		//		DOWNLOADING - a file is currently downloading;
		//		PROGRESS - progress on a file that is being downloaded;
		//		CANCELLED - a download was cancelled;
		//		ERROR - a download completed with an error;
		if ( downloaderReceiver == null ) {
			IntentFilter i = new IntentFilter( "com.bramemex.duetnellakharismaferygerry.FileDownloader.broadcast.DOWNLOADED" );
			i.addAction( "com.bramemex.duetnellakharismaferygerry.FileDownloader.broadcast.DOWNLOADING" );
			i.addAction( "com.bramemex.duetnellakharismaferygerry.FileDownloader.broadcast.PROGRESS" );
			i.addAction( "com.bramemex.duetnellakharismaferygerry.FileDownloader.broadcast.CANCELLED" );
			i.addAction( "com.bramemex.duetnellakharismaferygerry.FileDownloader.broadcast.ERROR" );
			i.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) {
				localBroadcastManager.registerReceiver( downloaderReceiver, i );
			}
		}

		// Wire up the saver receiver and register:
		// We listen for:
		//		SAVED - a cache has been saved;
		//		CANCELLED - a caching saving process was cancelled;
		//		ERROR - an error occurred while saving a cache;
		if ( saverReceiver == null ) {
			IntentFilter i = new IntentFilter( "com.bramemex.duetnellakharismaferygerry.AudioCacheSaver.broadcast.SAVED" );
			i.addAction( "com.bramemex.duetnellakharismaferygerry.AudioCacheSaver.broadcast.CANCELLED" );
			i.addAction( "com.bramemex.duetnellakharismaferygerry.AudioCacheSaver.broadcast.ERROR" );
			i.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				localBroadcastManager.registerReceiver( saverReceiver, i );
				// savingFileName is set to "" only when the receiver is first created. The same
				// applies to loadingFileName below.
				savingFileName = "";
			}
		}

		// Wire up the loader receiver and register:
		// We listen for:
		//		LOADED - a cache has been loaded;
		//		FILE_NOT_FOUND - a cache file was not found;
		//		CANCELLED - a cache loading process was cancelled;
		//		ERROR - an error occurred while loading a cache;
		if ( loaderReceiver == null ) {
			IntentFilter i = new IntentFilter( "com.bramemex.duetnellakharismaferygerry.AudioCacheLoader.broadcast.LOADED" );
			i.addAction( "com.bramemex.duetnellakharismaferygerry.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			i.addAction( "com.bramemex.duetnellakharismaferygerry.AudioCacheLoader.broadcast.CANCELLED" );
			i.addAction( "com.bramemex.duetnellakharismaferygerry.AudioCacheLoader.broadcast.ERROR" );
			i.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {
				localBroadcastManager.registerReceiver( loaderReceiver, i );
				loadingFileName = "";
			}
		}

		// Wire up the updater receiver and register:
		// We listen for:
		//		SAVED - a cache entry has been updated;
		//		CANCELLED - a cache update has been cancelled;
		//		ERROR - an error occurred while updating a cache;
		if ( updaterReceiver == null ) {
			IntentFilter i = new IntentFilter( "com.bramemex.duetnellakharismaferygerry.AudioCacheUpdater.broadcast.SAVED" );
			i.addAction( "com.bramemex.duetnellakharismaferygerry.AudioCacheUpdater.broadcast.CANCELLED" );
			i.addAction( "com.bramemex.duetnellakharismaferygerry.AudioCacheUpdater.broadcast.ERROR" );
			i.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null ) {
				localBroadcastManager.registerReceiver( updaterReceiver, i );
			}
		}
	};

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		// With START_NOT_STICKY, the system never restarts this service with a null intent.
		// Callers must always set an action, because it is read without a null check.
		String action = intent.getAction();

		if ( action.equals( ACTION_START ) ) {
			// Service has been started
		} else if ( action.equals( ACTION_SAVE_CACHE ) ) {
			// Save the indicated cache.
			String cacheFileName = intent.getStringExtra( EXTRA_FILENAME );
			// If the caller just indicates to save the current cache, get it's name:
			if ( ( cacheFileName == null || cacheFileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 ) {
				cacheFileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra( EXTRA_ONLY_IF_CHANGED, false );
			// With ONLY_IF_CHANGED, the save is skipped when no status changed since the last
			// confirmed save.
			if ( !onlyIfChanged || hasUnsavedChanges() ) {
				saveCache( cacheFileName );
			}
		} else if ( action.equals( ACTION_LOAD_CACHE ) ) {
			String cacheFileName = intent.getStringExtra( EXTRA_FILENAME );
			// If the caller just indicates to load the current cache, get it's name:
			if ( ( cacheFileName == null || cacheFileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 ) {
				cacheFileName = currentFileName;
			}
			loadCache( cacheFileName );
		} else if ( action.equals( ACTION_SET_ITEM ) ) {
		} else if ( action.equals( ACTION_DOWNLOAD ) ) {

			String fileUrl = intent.getStringExtra( EXTRA_FROM_URI );
			boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, false );
			boolean autoplay = intent.getBooleanExtra( EXTRA_AUTOPLAY, false );
			PendingIntent autoplayIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
			download( fileUrl, overwrite, autoplay, autoplayIntent );

		} else if ( action.equals( ACTION_DELETE ) ) {
			String fileUrl = intent.getStringExtra( EXTRA_FROM_URI );
			deleteItem( fileUrl );
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}


	@Override
	public void onTaskRemoved( Intent intent ) {

		super.onTaskRemoved( intent );
	}

	@Override
	public void onDestroy() {

		// The receivers are unregistered before the final save is started. The result of that save
		// is therefore never handled by this service.
		if ( downloaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if ( saverReceiver != null ) {
			localBroadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFileName = "";
		}
		if ( loaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFileName = "";
		}
		if ( updaterReceiver != null ) {
			localBroadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		// The save runs asynchronously, and the saver finds the map through the static table,
		// which outlives this service.
		saveIfChanged();

		// Listeners are detached so the map no longer calls back into a destroyed service.
		if ( currentCache != null ) {
			currentCache.statusListener = null;
			currentCache.evictionListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}



	private void startForegroundNotification( Notification notification ) {
		// Each call counts one active download. The receivers count it back down when a
		// DOWNLOADED, CANCELLED or ERROR result arrives for the URL.
		++activeDownloads;
		startForeground( R.id.audio_download_notification, notification );
	}

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	};

	/**
	 * The table is static, so it is shared by every instance and outlives the service. A null map
	 * removes the entry, and an empty name is ignored.
	 */
	public static void putCache( String fileName, AudioCacheMap cache ) {
		if ( fileName != null && fileName.length() > 0 ) {
			if ( caches == null ) {
				caches = new ConcurrentHashMap<>();
			}
			if ( caches != null ) {
				if ( cache != null ) {
					caches.put( fileName, cache );
				} else {
					caches.remove( fileName );
				}
			}
		}
	}

	public static AudioCacheMap getCache( String fileName ) {
		return ( fileName != null && fileName.length() > 0 && caches != null ? caches.get( fileName ) : null );
	}

	private static final String NOTFOUND_MARKER_PREFIX = "notfound_";

	private static void markNotFound( Context context, String fileName ) {
		if ( fileName != null && fileName.length() > 0 ) {
			SharedPreferences p = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if ( p != null ) {
				SharedPreferences.Editor editor = p.edit();
				if ( editor != null ) {
					// apply() writes asynchronously, but later reads in this process already see
					// the value.
					editor.putBoolean( NOTFOUND_MARKER_PREFIX + fileName, true );
					editor.apply();
				}
			}
		}
	}

	private static boolean isMarkedNotFound( Context context, String fileName ) {
		boolean notFound = false;
		if ( fileName != null && fileName.length() > 0 ) {
			SharedPreferences p = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if ( p != null ) {
				notFound = p.getBoolean( NOTFOUND_MARKER_PREFIX + fileName, false );
			}
		}
		return notFound;
	}

	/**
	 * Starts the saving of the indicated cache map to the named file,
	 * unless that file is already being saved. Nothing happens if the
	 * name is empty or the map is null.
	 */
	private void startSaver( String fileName, AudioCacheMap cache ) {

		// A second save of the name already being saved is skipped. savingFileName may still be
		// null before onCreate; equals handles that.
		if ( fileName != null && fileName.length() > 0 && cache != null && !fileName.equals( savingFileName ) ) {

			Intent i = new Intent( this, AudioCacheSaver.class );

			// Put the cache into the list of caches:
			putCache( fileName, cache );

			// Set the intent extra parameters:
			i.putExtra( EXTRA_FILENAME, fileName );

			savingFileName = fileName;
			saveStartTime = System.currentTimeMillis();
			// On API 26 and later, a service started this way must call startForeground soon after
			// it starts.
			ContextCompat.startForegroundService( this, i );
		}
	}

	private void saveCache( String cacheFileName ) {
		startSaver( cacheFileName, currentCache );
	}

	void loadCache( String cacheFileName ) {

		if ( cacheFileName != null && cacheFileName.length() > 0 ) {

			if ( !cacheFileName.equals( loadingFileName ) ) {

				Intent i = new Intent( this, AudioCacheLoader.class );

				i.putExtra( EXTRA_FILENAME, cacheFileName );

				loadingFileName = cacheFileName;
				startService( i );

				// The queued load is now running, so it must not be started again after the
				// current save.
				if ( cacheFileName.equals( nextFileName ) ) {
					nextFileName = "";
				}
			}
		}
	}

	private void selectCache( String cacheFileName, boolean merge ) {

		// Only the static table is consulted, so a map stored under this name by another instance
		// is reused.
		AudioCacheMap cache = getCache( cacheFileName );
		if ( cache == null ) {

			// Create a new, empty cache, unless the current one is to be merged into the named one:
			currentCache = merge && currentCache != null ? currentCache : new AudioCacheMap( DEFAULT_CACHE_SIZE, evictionListener );
			currentCache.statusListener = cacheStatusListener;

			// Add the new, empty cache to the list of caches:
			putCache( cacheFileName, currentCache );

			// Load the cache from the named file:
			loadCache( cacheFileName );

		} else {

			// The map may have been stored with another instance's listeners, so they are
			// re-attached here.
			cache.evictionListener = evictionListener;
			cache.statusListener = cacheStatusListener;

			// Merge with the current cache, if requested:
			if ( merge && currentCache != null && cache != currentCache ) {
				cache.merge( currentCache );
			}

			// This is where the service will currently operate.
			currentCache = cache;
		}


		// The name is switched in both branches, even while the new map is still loading.
		currentFileName = cacheFileName;
	}

	void broadcastLoaded( String fileName ) {
		Intent i = new Intent();
		i.setAction( BROADCAST_LOADED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FILENAME, fileName );
		localBroadcastManager.sendBroadcast( i );
	}

	void broadcastCancelled( String fileName ) {
		Intent i = new Intent();
		i.setAction( BROADCAST_CANCELLED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FILENAME, fileName );
		localBroadcastManager.sendBroadcast( i );
	}

	/**
	 * Broadcast that an error occurred, with an empty file extra.
	 */
	void broadcastError() {
		Intent i = new Intent();
		i.setAction( BROADCAST_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FILE, "" );
		localBroadcastManager.sendBroadcast( i );
	}

	void broadcastDownloaded( String fromUri, String toPath ) {
		Intent i = new Intent();
		i.setAction( BROADCAST_DOWNLOADED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FROM_URI, fromUri );
		i.putExtra( EXTRA_TO_PATH, toPath );
		localBroadcastManager.sendBroadcast( i );
	}

	private void broadcastAlreadyInCache( String fromUri, String toPath ) {
		Intent i = new Intent();
		i.setAction( BROADCAST_ALREADY_IN_CACHE );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FROM_URI, fromUri );
		i.putExtra( EXTRA_TO_PATH, toPath );
		localBroadcastManager.sendBroadcast( i );
	}

	void broadcastDeleted( String fromUri, String toPath ) {
		Intent i = new Intent();
		i.setAction( BROADCAST_DELETED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FROM_URI, fromUri );
		i.putExtra( EXTRA_TO_PATH, toPath );
		localBroadcastManager.sendBroadcast( i );
	}

	void broadcastErrorMessage( String fromUri, String message ) {
		Intent i = new Intent();
		i.setAction( BROADCAST_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_ERROR_MESSAGE, message );
		i.putExtra( EXTRA_FILE, fromUri );
		localBroadcastManager.sendBroadcast( i );
	}

	private boolean hasUnsavedChanges() {
		// Both times start at 0, so a new service has no unsaved changes until the first status
		// change. Every status change sets lastChangeTime.
		return ( lastChangeTime > lastSaveTime );
	}

	private void saveIfChanged() {
		if ( hasUnsavedChanges() ) {
			startSaver( currentFileName, currentCache ); // async
		}
	}

	private void saveCurrentCache() {
		putCache( currentFileName, currentCache );
		saveCache( currentFileName ); // async
	}

	public void switchCache( String cacheFileName ) {
		// cacheFileName must not be null; an empty name is ignored.
		if ( cacheFileName.length() > 0 ) {
			if ( currentCache != null ) {
				// An exact same name is a no-op:
				if ( cacheFileName.equals( currentFileName ) ) {
					return;
				}
				// If the current name is legitimate, save the current cache and select the new one without merging:
				if ( currentFileName != null && currentFileName.length() > 0 ) {
					// Save the current cache that we are switching from:
					saveCurrentCache();
					// Set the cache to be used:
					selectCache( cacheFileName, false );
				} else {
					// If the current name is not known, merge the current cache into the newly named one.
					selectCache( cacheFileName, true );
				}
			} else {
				// If there is no current cache at all, simply "set with no-merge"
				selectCache( cacheFileName, false );
			}
		}
	}

	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
		@Override
		public void onEvicted( String key, String path, boolean deleted ) {
			// When deleted is false, the evicted file could not be removed, and this is reported as
			// an error message.
			if ( deleted ) {
				broadcastDeleted( key, path );
			} else {
				broadcastErrorMessage( key, getString( R.string.unable_to_delete_file, path ) );
			}
		}
	};

	private AudioCacheInterface.CacheStatusListener cacheStatusListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged( String key, final CacheItem.Status status ) {
			// Any status change marks the cache as changed. This feeds hasUnsavedChanges and the
			// save that runs when the last active download finishes.
			lastChangeTime = System.currentTimeMillis();
			// Broadcast the status change:
			Intent i = new Intent();
			i.setAction( BROADCAST_STATUS_CHANGE );
			i.addCategory( Intent.CATEGORY_DEFAULT );
			i.putExtra( EXTRA_STATUS, status.name() );
			i.putExtra( EXTRA_FILE, key );
			localBroadcastManager.sendBroadcast( i );
			if ( listener != null ) {
				listener.onStatusChanged( key, status );
			}
		}
	};


	/**
	 *
	 * Starts the download of a file into the current cache.
	 *
	 * @param fileUrl
	 * @return true if the file is already pending, already in the cache, or has been
	 * queued for download; false otherwise.
	 *
	 * Note that we do not wait for a download to complete, it will be started in a
	 * service and needs to be monitored with the download broadcasts.
	 *
	 */
	public boolean download( final String fileUrl, boolean forceRedownload, boolean autoplay, PendingIntent autoplayIntent) {

		// If we already consider this url pending, we have a no-op
		if ( isPending( fileUrl ) ) {
			return true;
		}

		// If we have no cache, return false (critical error):
		if ( currentCache == null ) {
			return false;
		}

		// Validate url:
		if ( fileUrl == null || fileUrl.length() <= 0 ) {
			return false;
		}

		// If that file is already in the cache, just post that back as a result:
		if ( !forceRedownload && currentCache.isSaved( fileUrl ) ) {
			final String toPath = currentCache.getPath( fileUrl );
			File f = new File( toPath );
			if ( f.exists() ) {
				currentCache.setStatus( fileUrl, CacheItem.Status.READY );
				broadcastAlreadyInCache( fileUrl, toPath );
				return true;
			}
		}

		// If downloaded files are prohibited, we return false here without ever
		// attempting to actually download.
		if ( !CachePrefs.isEnabled() ) {
			return false;
		}

		// Update status of the url to show it is queued.
		currentCache.setStatus( fileUrl, CacheItem.Status.QUEUED );

		// Make sure the cache directory exists:
		new File( currentCache.getDirectory() ).mkdirs();

		// Find a path for the file to be downloaded:
		String toPath = currentCache.getDownloadPath( fileUrl );
		// The download path is recorded in the cache before dispatch, and the TO_PATH extra is
		// read back from it.
		currentCache.setPath( fileUrl, toPath );

		// Create an intent to get the file from the provided URL
		// Dispatch it to queue up a caching task:
		Intent i = new Intent( this, FileDownloader.class );
		i.putExtra( EXTRA_FROM_URI, fileUrl );
		i.putExtra( EXTRA_TO_PATH, currentCache.getPath( fileUrl ) );
		// The downloader accepts only audio types and refuses text/html responses.
		i.putExtra( "com.bramemex.duetnellakharismaferygerry.extra.ACCEPT_HEADER", "audio/*" );
		i.putExtra( EXTRA_AUTOPLAY, autoplay );
		// The receivers compare this name with currentFileName to decide whether a result belongs
		// to the current cache.
		i.putExtra( "com.bramemex.duetnellakharismaferygerry.extra.AUDIO_CACHE_FILENAME", currentFileName );
		i.putExtra( "com.bramemex.duetnellakharismaferygerry.extra.TIMESTAMP", System.currentTimeMillis() );
		if ( autoplayIntent != null ) {
			i.putExtra( EXTRA_AUTOPLAY_INTENT, autoplayIntent );
		}
		i.putExtra( EXTRA_OVERWRITE, false );
		ArrayList<String> unacceptable = new ArrayList<>();
		unacceptable.add( "text/html" );
		i.putStringArrayListExtra( "com.bramemex.duetnellakharismaferygerry.extra.UNACCEPTABLE_MIME_TYPES", unacceptable );
		// Post a foreground service notification to indicate we are downloading.
		startForegroundNotification( getNotificationBuilder().setContentText( "" ).build() );
		startService( i );
		// The URL is marked pending only after the download is dispatched. An early return above
		// leaves it unmarked.
		addPendingUrl( fileUrl );

		return true;
	}

	/**
	 *
	 * Cancels a file download that is queued or downloading.
	 *
	 * @param fileUrl
	 */
	public void cancelDownload( String fileUrl ) {

		// Only QUEUED and DOWNLOADING items are cancelled; other statuses are ignored.
		if ( currentCache != null && fileUrl != null && fileUrl.length() > 0 ) {

			CacheItem.Status status = currentCache.getStatus( fileUrl );

			// Cancel if downloading or queued:
			if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ) {
				Intent i = new Intent( "com.bramemex.duetnellakharismaferygerry.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class );
				i.putExtra( EXTRA_FROM_URI, fileUrl );
				i.putExtra( "com.bramemex.duetnellakharismaferygerry.extra.TIMESTAMP", System.currentTimeMillis() );
				i.putExtra( "com.bramemex.duetnellakharismaferygerry.extra.AUDIO_CACHE_FILENAME", currentFileName );
				startService( i );

				// No update on the cache at this time, we wait for the downloader to
				// report the cancel.

			}
		}
	}

	/**
	 *
	 * Deletes the indicated file from the cache.
	 *
	 * @param fileUrl
	 * @return true if the file is saved in the current cache and its deletion was handled.
	 */
	public boolean deleteItem( final String fileUrl ) {

		// If there is no current cache, there is nothing to delete.
		if ( currentCache == null ) {
			return false;
		}

		// Validate url:
		if ( fileUrl == null || fileUrl.length() <= 0 ) {
			return false;
		}

		// If downloaded files are prohibited, there is nothing to delete.
		if ( !CachePrefs.isEnabled() ) {
			return false;
		}

		// If it is not saved in the cache, there is nothing to delete:
		if ( !currentCache.isSaved( fileUrl ) ) {
			return false;
		}

		final String path = currentCache.getPath( fileUrl );
		if ( path != null && path.length() > 0 ) {
			File f = new File( path );
			if ( f.exists() ) {
				// Now schedule a task to delete the file:
				new FileDeleter( new FileDeleter.DeleteResultListener() {
					@Override
					public void onDeleteResult( boolean result ) {
						if ( result ) {
							// Wipe out the item in the current cache.
							currentCache.setSaved( fileUrl, false );
							currentCache.setStatus( fileUrl, CacheItem.Status.READY );
							broadcastDeleted( fileUrl, path );
						} else {
							broadcastErrorMessage( fileUrl, getString( R.string.unable_to_delete_file, path ) );
						}
					}
				} ).execute( path );
			}
			// If the file does not exist, but it is marked as saved, reset the indicator.
			else {
				// The flag is reset without a broadcast.
				currentCache.setSaved( fileUrl, false );
				currentCache.setStatus( fileUrl, CacheItem.Status.READY );
			}
		}

		return true;
	}

	/**
	 * Set the size of the item, in bytes.
	 * @param fileUrl
	 * @param size
	 */
	public void setItemSize( String fileUrl, int size ) {
		if ( currentCache != null ) {
			currentCache.setSize( fileUrl, size );
		}
	}

	/**
	 * Set the size and status of the item.
	 * @param fileUrl
	 * @param size
	 * @param status
	 */
	public void setItemSizeAndStatus( String fileUrl, int size, CacheItem.Status status ) {
		if ( currentCache != null ) {
			currentCache.setSizeAndStatus( fileUrl, size, status );
		}
	}

	/**
	 * Set the status of the item:
	 * @param fileUrl
	 * @param status
	 */
	public void setItemStatus( String fileUrl, CacheItem.Status status ) {
		if ( currentCache != null ) {
			currentCache.setStatus( fileUrl, status );
		}
	}

	public void setItemSaved( String fileUrl, boolean savedFlag ) {
		if ( currentCache != null ) {
			currentCache.setSaved( fileUrl, savedFlag );
		}
	}


	public String getCacheDirectory() {
		if ( currentCache != null ) {
			return currentCache.getDirectory();
		}
		return "";
	}

	public boolean enqueueDownload( String fileUrl ) {
		return download( fileUrl, false, false, null );
	}

	/**
	 *
	 * @param fileUrl the file being asked about
	 * @return true if the file is in the cache, false if not or if there is no current cache
	 *
	 */
	public boolean containsItem( String fileUrl ) {
		if ( currentCache != null ) {
			return currentCache.contains( fileUrl );
		}
		return false;
	}

	public CacheItem getItem( String fileUrl ) {
		if ( currentCache != null ) {
			return currentCache.getItem( fileUrl );
		}
		// Without a current cache, an empty item is returned instead of null.
		return CacheItem.empty();
	}

	public boolean isItemSaved( String fileUrl ) {
		if ( currentCache != null ) {
			return currentCache.isSaved( fileUrl );
		}
		return false;
	}

	public String getItemPath( String fileUrl ) {
		if ( currentCache != null ) {
			return currentCache.getPath( fileUrl );
		}
		return "";
	}

	public String getItemName( String fileUrl ) {
		if ( currentCache != null ) {
			return currentCache.getName( fileUrl );
		}
		return "";
	}

	/**
	 *
	 * Loads the named cache file so that it can be merged with the
	 * current cache and then deleted. Files previously marked as not
	 * found, and the current cache file, are skipped.
	 *
	 * @param oldFileName
	 */
	public void mergeAndDeleteCache( String oldFileName ) {

		// Do not ever delete and attempt a merge for the current cache:
		if ( oldFileName.length() > 0 && !isMarkedNotFound( this, oldFileName ) && !oldFileName.equals( currentFileName ) ) {

			Intent i = new Intent( this, AudioCacheLoader.class );

			i.putExtra( EXTRA_FILENAME, oldFileName );
			// This flag sends the loader's LOADED result to the merge branch of
			// AudioCacheLoaderReceiver.
			i.putExtra( "com.bramemex.duetnellakharismaferygerry.extra.MERGE_AND_DELETE", true );

			startService( i );
		}
	}


	private void addPendingUrl( String fileUrl ) {
		if ( pendingUrls == null ) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add( fileUrl );
	}

	boolean isPending( String fileUrl ) {
		return ( pendingUrls != null && fileUrl != null && pendingUrls.contains( fileUrl ) );
	};


	// This receiver listens for results of the cache updater, so we can update statuses as we go.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive( Context context, Intent intent ) {

			String action = intent.getAction();

			if ( "com.bramemex.duetnellakharismaferygerry.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {

				String key = intent.getStringExtra( "com.bramemex.duetnellakharismaferygerry.extra.KEY" );
				if ( key != null && key.length() > 0 ) {

					String path = intent.getStringExtra( "com.bramemex.duetnellakharismaferygerry.extra.PATH" );

					// Dispatch autoplay request, even if this file is not the one we want it for:
					boolean autoplay = intent.getBooleanExtra( EXTRA_AUTOPLAY, false );
					// The autoplay intent fires before the pending check, so it is sent even for
					// keys this service no longer tracks. A cancelled PendingIntent is ignored.
					if ( autoplay ) {
						PendingIntent autoplayIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
						if ( autoplayIntent != null ) {
							try {
								autoplayIntent.send();
							} catch ( PendingIntent.CanceledException ex ) {
							}
						}
					}

					// If the key is still pending, finish it and count down the active downloads.
					if ( isPending( key ) ) {

						if ( pendingUrls != null ) {
							pendingUrls.remove( key );
							// An empty set is replaced by null; addPendingUrl creates a new one
							// when needed.
							if ( pendingUrls.isEmpty() ) {
								pendingUrls = null;
							}
						}

						// Broadcast that it is done:
						broadcastDownloaded( key, path );

						// Decrement the number of active downloads.
						--activeDownloads;

						// If there are no active downloads now then we can save the cache and leave the foreground.
						if ( activeDownloads <= 0 ) {
							// If a save is needed, do so now:
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					} else {

						// The file is not pending at all, so just broadcast that it has been downloaded:
						broadcastDownloaded( key, path );

					}
				}

			} else if ( "com.bramemex.duetnellakharismaferygerry.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {

				String key = intent.getStringExtra( "com.bramemex.duetnellakharismaferygerry.extra.KEY" );
				if ( key != null && key.length() > 0 ) {

					// We only care about cancels if we know about the file:
					if ( isPending( key ) ) {

						if ( pendingUrls != null ) {
							pendingUrls.remove( key );
							if ( pendingUrls.isEmpty() ) {
								pendingUrls = null;
							}
						}
						--activeDownloads;

						if ( activeDownloads <= 0 ) {
							// If a save is needed, do so now:
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}

			} else if ( "com.bramemex.duetnellakharismaferygerry.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {

				String key = intent.getStringExtra( "com.bramemex.duetnellakharismaferygerry.extra.KEY" );
				if ( key != null && key.length() > 0 ) {

					// We only care about errors if we know about the file:
					if ( isPending( key ) ) {

						if ( pendingUrls != null ) {
							pendingUrls.remove( key );
							if ( pendingUrls.isEmpty() ) {
								pendingUrls = null;
							}
						}
						--activeDownloads;

						if ( activeDownloads <= 0 ) {
							// If a save is needed, do so now:
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	};

	// This receiver listens for file download lifecycle updates.
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
		}

		@Override
		// Results can also arrive for files that belong to another cache file than the current one.
		public void onReceive( Context context, Intent intent ) {

			String action = intent.getAction();

			String cacheFileName = intent.getStringExtra( "com.bramemex.duetnellakharismaferygerry.extra.AUDIO_CACHE_FILENAME" );
			boolean matched = ( cacheFileName != null && cacheFileName.equals( currentFileName ) );

			if ( "com.bramemex.duetnellakharismaferygerry.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {

				String url = intent.getStringExtra( EXTRA_FROM_URI );
				if ( url != null && url.length() > 0 ) {
					if ( matched || currentCache.contains( url ) ) {
						// Extract the target path from the intent:
						String path = intent.getStringExtra( EXTRA_TO_PATH );

						// Update status of the url to show it is downloading.
						currentCache.setStatus( url, CacheItem.Status.DOWNLOADING );
						// The DOWNLOADING broadcast marks the URL pending again. Adding to the set
						// a second time has no effect.
						addPendingUrl( url );

						// Broadcast it is downloading:
						Intent i = new Intent();
						i.setAction( BROADCAST_DOWNLOADING );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						i.putExtra( EXTRA_FROM_URI, url );
						i.putExtra( EXTRA_TO_PATH, path );
						localBroadcastManager.sendBroadcast( i );

					}
				}

			}


			if ( "com.bramemex.duetnellakharismaferygerry.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {

				String key = intent.getStringExtra( EXTRA_FROM_URI );
				if ( key != null && key.length() > 0 ) {

					if ( matched || currentCache.contains( key ) ) {

						// Extract the to-path from the intent:
						String path = intent.getStringExtra( EXTRA_TO_PATH );

						// Update the cache, it is now saved at the indicated path:
						currentCache.setSaved( key, true );
						currentCache.setStatus( key, CacheItem.Status.DOWNLOADED );

						// Dispatch autoplay request, even if this file is not the one we want it for:
						boolean autoplay = intent.getBooleanExtra( EXTRA_AUTOPLAY, false );
						if ( autoplay ) {
							PendingIntent autoplayIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
							if ( autoplayIntent != null ) {
								try {
									autoplayIntent.send();
								} catch ( PendingIntent.CanceledException ex ) {
								}
							}
						}

						// Whether this download is counted among the active downloads:
						boolean pending = ( matched || isPending( key ) );

						// Now remove it from the pending list:
						if ( pendingUrls != null ) {
							pendingUrls.remove( key );
							if ( pendingUrls.isEmpty() ) {
								pendingUrls = null;
							}
						}

						// Notify that the item has been downloaded:
						broadcastDownloaded( key, path );

						// activeDownloads is clamped at 0 so it never stays negative. Once no
						// downloads are left, the cache is saved if changed and the foreground
						// notification is removed.
						if ( pending ) {

							// Now decrement the active downloads.
							--activeDownloads;

							// If there are no active downloads, then we can save the cache and leave the foreground.
							if ( activeDownloads <= 0 ) {
								// If a save is needed, do so now:
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}

						}

					}

					// The download was requested for another cache file, so record it there:
					if ( !matched ) {

						// Extract the resulting name from the intent:
						String toPath = intent.getStringExtra( EXTRA_TO_PATH );

						// Require values:
						if ( cacheFileName == null || cacheFileName.length() <= 0 ) return;
						if ( key == null || key.length() <= 0 ) return;
						if ( toPath == null || toPath.length() <= 0 ) return;

						// Dispatch an updater to mark the file as downloaded in its cache file:
						Intent i = new Intent( "com.bramemex.duetnellakharismaferygerry.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
						if ( intent != null ) {
							// The downloader's extras are copied first, so the autoplay flag and
							// autoplay intent travel on to the updater. The three puts that follow
							// then override any same-named keys with checked, non-empty values.
							i.putExtras( intent.getExtras() );
						}
						i.putExtra( "com.bramemex.duetnellakharismaferygerry.extra.AUDIO_CACHE_FILENAME", cacheFileName );
						i.putExtra( "com.bramemex.duetnellakharismaferygerry.extra.KEY", key );
						i.putExtra( "com.bramemex.duetnellakharismaferygerry.extra.PATH", toPath );
						ContextCompat.startForegroundService( AudioCacheService.this, i );
					}
				}

			} else if ( "com.bramemex.duetnellakharismaferygerry.FileDownloader.broadcast.PROGRESS".equals( action ) ) {

				String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( matched || currentCache.contains( fromUri ) ) {
						long current = intent.getLongExtra( "com.bramemex.duetnellakharismaferygerry.extra.PROGRESS_BYTES", 0 );
						long total = intent.getLongExtra( "com.bramemex.duetnellakharismaferygerry.extra.TOTAL_BYTES", 0 );
						String toPath = intent.getStringExtra( EXTRA_TO_PATH );
						if ( toPath == null ) {
							toPath = "";
						} else {
							// Extract just the filename portion, use the final portion of the file path
							int pos = toPath.lastIndexOf('/');
							if ( pos < 0 ) {
								pos = toPath.lastIndexOf( '\\' );
							}
							if ( pos >= 0 ) {
								toPath = toPath.substring( pos + 1 );
							}
						}
						// The builder is shared, so the text and progress set here carry over into
						// the next notification built from it. The byte counts are narrowed to int
						// for setProgress.
						Notification n = getNotificationBuilder()
								.setContentText( toPath )
								.setProgress( (int) ( total ), (int) ( current ), false )
								.build();
						notificationManager.notify( R.id.audio_download_notification, n );
					}
				}
			}

			// Handle the case of a cancelled file download:
			else if ( "com.bramemex.duetnellakharismaferygerry.FileDownloader.broadcast.CANCELLED".equals( action ) ) {

				String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( matched || currentCache.contains( fromUri ) ) {

						// Update the item's status
						currentCache.setStatus( fromUri, CacheItem.Status.CANCELLED );

						if ( matched || isPending( fromUri ) ) {

							if ( pendingUrls != null ) {
								pendingUrls.remove( fromUri );
								if ( pendingUrls.isEmpty() ) {
									pendingUrls = null;
								}
							}
							--activeDownloads;

							// If there are no active downloads, then we can save the cache and leave the foreground.
							if ( activeDownloads <= 0 ) {
								// If a save is needed, do so now:
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
				}
			}

			// Handle the case of an error on a file that was downloading:
			else if ( "com.bramemex.duetnellakharismaferygerry.FileDownloader.broadcast.ERROR".equals( action ) ) {

				String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( matched || currentCache.contains( fromUri ) ) {

						currentCache.setStatus( fromUri, CacheItem.Status.ERROR );

						String message = intent.getStringExtra( EXTRA_ERROR_MESSAGE );
						if ( message != null && message.length() > 0 ) {
							// Broadcast the error, with its message and the file:
							Intent i = new Intent();
							i.setAction( BROADCAST_ERROR );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							i.putExtra( EXTRA_ERROR_MESSAGE, message );
							i.putExtra( EXTRA_FILE, fromUri );
							localBroadcastManager.sendBroadcast( i );
						} else {
							// Broadcast a general error:
							broadcastError();
						}

						if ( matched || isPending( fromUri ) ) {

							if ( pendingUrls != null ) {
								pendingUrls.remove( fromUri );
								if ( pendingUrls.isEmpty() ) {
									pendingUrls = null;
								}
							}
							--activeDownloads;

							// If there are no active downloads, then we can save the cache and leave the foreground.
							if ( activeDownloads <= 0 ) {
								// If a save is needed, do so now:
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
				}
			}
		}
	};


	// This receiver listens for results of the cache saver.
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive( Context context, Intent intent ) {

			String action = intent.getAction();

			if ( "com.bramemex.duetnellakharismaferygerry.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {

				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				// Results are matched to savingFileName by name, so a result for any other name is
				// ignored. Only changes made before the save started count as saved: one made while
				// it ran, even in its first millisecond, may have missed the file.
				if ( fileName != null && fileName.equals( savingFileName ) ) {
					lastSaveTime = saveStartTime - 1;
					// Broadcast that the cache has been saved:
					Intent i = new Intent();
					i.setAction( BROADCAST_SAVED );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					i.putExtra( EXTRA_FILENAME, fileName );
					localBroadcastManager.sendBroadcast( i );
					savingFileName = "";
					// A queued load waits for the running save to end, whether it succeeded, was
					// cancelled or failed.
					if ( nextFileName != null && nextFileName.length() > 0 ) {
						// Start loading the queued cache load request:
						loadCache( nextFileName );
						nextFileName = "";
					}
				}

			} else if ( "com.bramemex.duetnellakharismaferygerry.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {

				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				if ( fileName != null && fileName.equals( savingFileName ) ) {
					broadcastCancelled( fileName );
					savingFileName = "";
					if ( nextFileName != null && nextFileName.length() > 0 ) {
						// Start loading the queued cache load request:
						loadCache( nextFileName );
						nextFileName = "";
					}
				}

			} else if ( "com.bramemex.duetnellakharismaferygerry.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {

				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				// We only have a need to do this if the saving filename is the one tied to this intent.
				if ( fileName != null && fileName.equals( savingFileName ) ) {
					broadcastError();
					savingFileName = "";
					if ( nextFileName != null && nextFileName.length() > 0 ) {
						// Start loading the queued cache load request:
						loadCache( nextFileName );
						nextFileName = "";
					}
				}
			}
		}
	}

	// This receiver listens for results of the cache loader, including merge-and-delete loads.
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive( Context context, Intent intent ) {

			String action = intent.getAction();

			if ( "com.bramemex.duetnellakharismaferygerry.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {

				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				if ( fileName != null && fileName.length() > 0 ) {
					boolean mergeAndDelete = intent.getBooleanExtra( "com.bramemex.duetnellakharismaferygerry.extra.MERGE_AND_DELETE", false );

					if ( mergeAndDelete ) {
						// Merge the current cache into the loaded one, then delete the loaded file
						boolean merged = false;
						AudioCacheService s = AudioCacheService.this;
						// This is checked again because the loaded name may have become the
						// current one while it was loading. The current cache file is never merged
						// and deleted.
						if ( fileName.length() > 0 && !fileName.equals( s.currentFileName ) ) {

							// Find the loaded cache:
							AudioCacheMap loadedCache = getCache( fileName );
							if ( loadedCache != null ) {

								loadedCache.evictionListener = s.evictionListener;
								loadedCache.statusListener = s.cacheStatusListener;

								// The current cache is merged into the loaded map, and the loaded
								// map then becomes the current one. It is re-stored under the
								// current name; putCache ignores an empty current name.
								if ( loadedCache != s.currentCache && s.currentCache != null ) {
									loadedCache.merge( s.currentCache );
								}

								// This is where the service will currently operate.
								s.currentCache = loadedCache;

								// Store the merged cache under the current file name:
								putCache( s.currentFileName, s.currentCache );

								// Now delete the indicated file from the files directory:
								File toDeleteFile = s.getFileStreamPath( fileName );
								String path = toDeleteFile.getAbsolutePath();
								if ( toDeleteFile.exists() ) {
									new FileDeleter( new FileDeleter.DeleteResultListener() {
										@Override
										public void onDeleteResult( boolean result ) {
										}
									} ).execute( path );
								}

								// We mark that the file is "not found" so that it is skipped next time around.
								markNotFound( s, fileName );

								// Remove the merged cache from the list of caches:
								putCache( fileName, null );

								merged = true;
							}
						}
						if ( merged ) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( fileName );
						}

					} else if ( fileName.equals( currentFileName ) ) {

						// Select the loaded cache, merging the current one into it:
						selectCache( fileName, true );

						// A queued load of this file is no longer needed:
						if ( fileName.equals( nextFileName ) ) {
							nextFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded( fileName );
						loadingFileName = "";
					}
				}

			} else if ( "com.bramemex.duetnellakharismaferygerry.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {

				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				if ( fileName != null && fileName.equals( loadingFileName ) ) {
					// Only the load being tracked is reported, and clearing the name allows it to
					// be requested again.
					broadcastCancelled( fileName );
					loadingFileName = "";
				}

			} else if ( "com.bramemex.duetnellakharismaferygerry.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {

				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				boolean mergeAndDelete = intent.getBooleanExtra( "com.bramemex.duetnellakharismaferygerry.extra.MERGE_AND_DELETE", false );

				// For merge-and-delete loads, a missing file is recorded and nothing is broadcast.
				// markNotFound ignores a null or empty name.
				if ( mergeAndDelete ) {

					// We mark that the file is "not found" so that it is skipped next time around.
					markNotFound( AudioCacheService.this, fileName );

				} else if ( fileName != null && fileName.equals( loadingFileName ) ) {

					// In this instance, we return an error event
					broadcastError();
					loadingFileName = "";
				}


			} else if ( "com.bramemex.duetnellakharismaferygerry.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {

				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				boolean mergeAndDelete = intent.getBooleanExtra( "com.bramemex.duetnellakharismaferygerry.extra.MERGE_AND_DELETE", false );

				// We only have a need to do this if the loading filename is the one tied to this intent.
				if ( !mergeAndDelete && fileName != null && fileName.equals( loadingFileName ) ) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	// Constants
	public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	private static final int DEFAULT_CACHE_SIZE = 1024;

	// Public Constants

	// Broadcasted Actions:
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.bramemex.duetnellakharismaferygerry.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.bramemex.duetnellakharismaferygerry.AudioCache.broadcast.DELETED"; // a file has been deleted
	public static final String BROADCAST_DOWNLOADED = "com.bramemex.duetnellakharismaferygerry.AudioCache.broadcast.DOWNLOADED"; // a file has been downloaded
	public static final String BROADCAST_DOWNLOADING = "com.bramemex.duetnellakharismaferygerry.AudioCache.broadcast.DOWNLOADING"; // a file is being downloaded

	public static final String BROADCAST_LOADED = "com.bramemex.duetnellakharismaferygerry.AudioCache.broadcast.LOADED"; // a cache has finished loading from file
	public static final String BROADCAST_SAVED = "com.bramemex.duetnellakharismaferygerry.AudioCache.broadcast.SAVED"; // a cache has finished saving to file

	public static final String BROADCAST_CANCELLED = "com.bramemex.duetnellakharismaferygerry.AudioCache.broadcast.CANCELLED"; // a load or save was cancelled
	public static final String BROADCAST_ERROR = "com.bramemex.duetnellakharismaferygerry.AudioCache.broadcast.ERROR"; // an error has occurred

	public static final String BROADCAST_STATUS_CHANGE = "com.bramemex.duetnellakharismaferygerry.AudioCache.broadcast.STATUS_CHANGE"; // a status-change event has occurred
	public static final String EXTRA_STATUS = "com.bramemex.duetnellakharismaferygerry.extra.STATUS";

	public static final String ACTION_START = "com.bramemex.duetnellakharismaferygerry.AudioCache.action.START";

	// Actions consumed:
	public static final String ACTION_DELETE = "com.bramemex.duetnellakharismaferygerry.AudioCache.action.DELETE";
	public static final String ACTION_DOWNLOAD = "com.bramemex.duetnellakharismaferygerry.AudioCache.action.DOWNLOAD";

	public static final String ACTION_LOAD_CACHE = "com.bramemex.duetnellakharismaferygerry.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.bramemex.duetnellakharismaferygerry.AudioCache.action.SAVE_CACHE";

	public static final String ACTION_SET_ITEM = "com.bramemex.duetnellakharismaferygerry.AudioCache.action.SET_ITEM";

	// Intent Extras Tags
	public static final String EXTRA_AUTOPLAY = "com.bramemex.duetnellakharismaferygerry.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.bramemex.duetnellakharismaferygerry.extra.AUTOPLAY_INTENT";

	public static final String EXTRA_FILENAME = "com.bramemex.duetnellakharismaferygerry.extra.FILENAME"; // the filename of a cache

	public static final String EXTRA_FILE = "com.bramemex.duetnellakharismaferygerry.extra.FILE"; // a file

	public static final String EXTRA_FROM_URI = "com.bramemex.duetnellakharismaferygerry.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.bramemex.duetnellakharismaferygerry.extra.TO_PATH";

	public static final String EXTRA_OVERWRITE = "com.bramemex.duetnellakharismaferygerry.extra.OVERWRITE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.bramemex.duetnellakharismaferygerry.extra.ONLY_IF_CHANGED";

	public static final String EXTRA_ERROR_MESSAGE = "com.bramemex.duetnellakharismaferygerry.extra.ERROR_MESSAGE";

	private Set<String> pendingUrls;
	private int activeDownloads;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * The filename that is being saved, or empty if not saving a file.
	 * When the saver is finished, and if there is a nextFileName,
	 * then loading begins on that.
	 * There is no queue. Just one pending next name.
	 */
	private String savingFileName;

	/**
	 * The filename that is being loaded, or empty if not loading a file.
	 */
	private String loadingFileName;


	/**
	 * This is the name of the current cache file, or empty if none is selected.
	 */
	private String currentFileName = "";

	/**
	 * This is the name of the cache file that is queued for being
	 * loaded once the current save has finished.
	 */
	private String nextFileName = "";

	/**
	 * The cache the service currently operates on.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap( DEFAULT_CACHE_SIZE, evictionListener );
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private NotificationCompat.Builder getNotificationBuilder() {
		// The builder is built once per service instance and reused for every download
		// notification.
		if ( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), NOTIFICATION_CHANNEL_ID )
					.setContentTitle( getString( R.string.status_downloading ) )
					.setCategory( NotificationCompat.CATEGORY_SERVICE )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true )
					.setOngoing( true )
					.setShowWhen( false );
		}
		return notificationBuilder;
	}

	// Used to send and receive local broadcasts
	LocalBroadcastManager localBroadcastManager;

	private CacheStatusListener listener;

	private static Map<String, AudioCacheMap> caches;

}
