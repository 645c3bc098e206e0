package com.bramemex.duetnellakharismaferygerry;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service for loading/saving a playlist and expanding its wildcards. 
//
public class Audio586564_PlaylistManager extends IntentService
{
	// Worker thread name.
	private static final String TAG = "Audio586564_PlaylistManager";
	
	
	// Actions this service can perform (via an intent).
	// - Parameters are passed as "extras" in the intent
	//
	private static final String ACTION_BASE = "com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.";
	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * these constants rather than literal strings.
	 */
	public static String getActionPrefix() {return ACTION_BASE;}
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";		// Load from file
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";		// Save to file
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";	// Expand any internal wildcards
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; // Cancel any async action to load/save/expand
	
	// Broadcasts and their extras
	public static final String BROADCAST_BASE = getActionPrefix() + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	
	private static final String EXTRA_BASE = "com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";	// In LOADED, EXPANDED and ERROR broadcasts
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";  		// In SAVE, LOAD and EXPAND intents; LOADED, NOT_LOADED, SAVED and ERROR broadcasts
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";			// In NOT_LOADED and ERROR broadcasts
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";	// In LOAD intent
	
	// Default max age of a playlist in the LOAD action. If older, don't load it.
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;	
		
	// Extras required for expand operation when generating the playlist:
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";			// Resource ID of the files-to-be-expanded's string array
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";			// Resource ID of the titles-to-use's string array
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";		// Ditto, descriptions to use
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";	// Ditto, track types to use
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Written by onStartCommand() on the main thread and read on the worker thread, hence
	 * volatile. Only onStartCommand() writes it, and once true it stays true for this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	
	// Status and status Updates
	public static final String SHARED_PREFS_FILENAME = "com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";
	/**
	 * Mirrors the value in shared prefs; the ERROR and NOT_LOADED broadcasts read this field, so
	 * it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Implementation-specific data for managing the playlist
	private volatile Playlist.FileStore loader;	// Does load/save
	private volatile Playlist.Builder expander; // Does "wildcard expansion"
	/**
	 * Static, so it outlives any one service instance and is visible to callers that never see the
	 * service.
	 */
	private static Playlist sharedPlaylist;

	// Broadcaster
	private LocalBroadcastManager broadcastManager;

	// Constructor
	public Audio586564_PlaylistManager()
	{
		super(TAG);	// Worker thread name
	}
	
	// newLoadIntent()
	// Builds a LOAD intent for the given file, with no max age.
	//
	static Intent newLoadIntent(Context c, String filename)
	{
		// An explicit component intent, so only this service receives it.
		Intent i = new Intent(ACTION_LOAD, null, c, Audio586564_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 means the playlist is never too old.
		return i;
	}
	
	// loadPlaylist()
	// Load a playlist from a file, unless it's older than the given max age (when that is > 0).
	//	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.FileStore();
		
		if(this.loader != null)
		{
			try
			{	
				// Taken before load() so the time the load takes does not count towards the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);								
				
				// On cancel the status is left as it was, on failure it is ERROR_LOADING, and null is
				// returned.
				if(!loader.isCancelled() && !loader.hasError())
				{					
					long diff = now - this.loader.timestamp;
					// The age check runs only when the limit is > 0. A negative diff, meaning the
					// file time is after now, also counts as stale. Example: limit 86,400,000 (one
					// day), file 25 h old, diff 90,000,000, so STALE.
					if(maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis))
					{
						// Playlist is too old. Don't load it.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// AudioService receives the playlist here, before the caller checks for
						// cancellation.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		
						// Set for service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) 
			{
				// This handler must stay above the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);	
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		
		return playlist;
	}
	
	// Get status from shared prefs, isntead of member variable, so it's convenient to use in components that
	// don't have access to the service instance.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		String key;
		
		// Same file and key as putStatus(), so any component with a context can read the status.
		SharedPreferences s = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if(s != null)
		{
			key = STATUS_KEY;		
			
			if(s.contains(key))
			{
				// valueOf() throws IllegalArgumentException for a stored name that is no longer an
				// enum constant, so renaming constants breaks stored values.
				status = PlaylistStatus.valueOf(s.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}	
		return status;
	}
	
	// setSharedPlaylist()
	// Used to set a place for the caller to get a playlist outside of a callback
	//
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	
	private void savePlaylist(Playlist playlist, String filename)
	{
	    boolean error = false;

	    // A null or empty name, or no playlist, ends in ERROR_SAVING and an error broadcast.
	    if(playlist == null || filename == null || filename.equals(""))
	    {
	    	error = true;
	    }
	    else
	    {
	    	// Update status to Saving
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	loader = new Playlist.FileStore(playlist);
	    	if(loader == null)
	    	{
	    		return;
	    	}
	    	try 
	    	{
				// SAVED and the saved broadcast follow only if save() returns without throwing.
				this.loader.save(this, filename);
				
				// If we get here, everything worked fine
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
			} 
	    	catch (IOException e) 
	    	{
				e.printStackTrace();
				error = true;
			}
	    }
	    
	    if(error)
	    {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    }
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field is set first, then the prefs. commit() writes synchronously, so getStatus()
		// sees the new value once this returns.
		putStatus(STATUS_KEY, status);		
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
    	Intent in = new Intent();
    	in.setAction(BROADCAST_PLAYLIST_SAVED);
    	in.addCategory(Intent.CATEGORY_DEFAULT);
    	in.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(in);		
	}
	
    private void putStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null)
		{		
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null)
			{				
				editor.putString(key, status.name());
				editor.commit();
			}	
		}	    		
    }
			
	private void broadcastError(String filename, String playlistID)
	{
    	Intent in = new Intent();
    	in.setAction(BROADCAST_ERROR);
    	in.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends whatever status was set last, so callers set the error status before calling this.
    	in.putExtra(EXTRA_STATUS, this.status.name());
    	if(filename != null)
    	{
    		in.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistID != null)
    	{
    		in.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	}
		
		this.broadcastManager.sendBroadcast(in);		
	}
	
	// getSharedPlaylist()
	// Returns the playlist last loaded, expanded or set by the caller.
	//
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	// isExpanding()
	// Useful when we want to know if expanding has already started or not,
	// and do something based on that.
	//
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
		
	}
	
	// isLoadingOrExpanding()
	// Useful when we just want to know if anything with the playlist is doing on.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
	}

	// isSavingOrExpanding()
	// Useful when we want to know if the playlist is being saved or expanded.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}
		
	// onCreate()
	// Get the local broadcast manager.
	//
	@Override 
	public void onCreate() 
	{
		super.onCreate();
		
		// onCreate() runs before any intent is handled, so every broadcast below can rely on this
		// being set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	
	// onDestroy()
	// Clean up.
	//
	@Override
	public void onDestroy()
	{
		// If we're saving, we want to let it finish, but otherwise signal the loader
		// that we want to cancel it. 
		//
		if(status != PlaylistStatus.SAVING)
		{
			if(this.loader != null)
			{
				// Only a loader that is still pending or running is signalled. Saves are left to
				// finish.
				if(this.loader.isPending() || this.loader.isRunning())
				{
					loader.state = Playlist.FileStore.State.CANCELLED;
				}
			}
		}
		
		if(this.expander != null)
		{
			if(this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}
			
		super.onDestroy();
	}	


	// onHandleIntent() 
	// Where most of the work happens. This is where we pick up the action (load, save, etc.) and the 
	// extras, and do it.
	//
	@Override
	protected void onHandleIntent(Intent intent) 
	{

		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				
				// Do a synchronous load.
				setStatus(PlaylistStatus.LOADING);
								
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// When the extra is absent, a one-day limit applies. newLoadIntent() passes 0 to
				// turn the check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);	
				
				if(filename == null || filename.equals(""))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after the load returns, so a cancel during the load stops the LOADED
					// broadcast and the shared playlist update, even if loading finished.
					if(this.cancelled || (this.loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						// Cancelled while loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
						    	Intent in = new Intent();
						    	in.setAction(BROADCAST_PLAYLIST_LOADED);
						    	in.addCategory(Intent.CATEGORY_DEFAULT);
						    	
						    	// Set before broadcasting so receivers can call
						    	// getSharedPlaylist() straight away.
						    	sharedPlaylist = playlist;
						    		
						    	in.putExtra(EXTRA_FILENAME, filename);
						    	in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								this.broadcastManager.sendBroadcast(in);
							}
						}
						else
						{
							// Not loaded. Broadcast a failure message.
					    	Intent in = new Intent();
					    	in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	in.addCategory(Intent.CATEGORY_DEFAULT);
					    	in.putExtra(EXTRA_STATUS, this.status.name());	// Needed so we know why we didn't load
					    	in.putExtra(EXTRA_FILENAME, filename);
					    	
							this.broadcastManager.sendBroadcast(in);
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				boolean error = false;
				boolean saveAfterExpand = false;
				int filesResID = -1, titlesResID = -1, descriptionsResID = -1, trackTypesResID = -1;
				
				// Work on the playlist as it was when expanding started.
				Playlist original = sharedPlaylist;
				
				// Check for an initial playlist. If it's null, then just quit.
				//
				if(original == null)
				{
					error = true;
				}
				else
				{
					// Kept for the error broadcasts.
					String playlistID = original.id;
					
					// All four resource IDs are required. A missing extra yields 0, and
					// getStringArray() throws Resources.NotFoundException for an ID that does not
					// exist.
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// The filename may be null; "".equals(null) is false, so a null name with the
					// save flag still requests a save, and savePlaylist() then reports
					// ERROR_SAVING.
					String filename = intent.getStringExtra(EXTRA_FILENAME);	
					
					// A save after is only requested if the filename isn't empty.
					saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// First, see if we're already cancelled. 
					//
					if(this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					}
					else if(original != null)
					{
						// The string arrays to expand are resources.
						Resources resources = getResources();
						
						if(resources != null)
						{
							// Create new playlist, any tracks in the original one that aren't wildcards will be added here.
							//
							this.expander = new Playlist.Builder(original.id, original.type); 
							if(this.expander != null)
							{
								// Expand. A null playlist means an error or a cancellation.
								// 
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								this.expander.title = original.title;
								this.expander.author = original.author;
								this.expander.artist = original.artist;
								this.expander.album = original.album;
								this.expander.genre = original.genre;
								this.expander.owner = original.owner;

								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
									
					// Update status. If playlist is non-null here, it was expanded successfully. 
					if(this.expander != null && this.expander.isCancelled())
					{
						// Checked before success, so a cancelled expansion is never reported as
						// EXPANDED.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// The player takes the expanded playlist in place of the one it expands.
						//
						AudioService.onPlaylistExpanded(playlist);
	
						if(playlist != null)
						{
					    	Intent in = new Intent();
					    	in.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	in.addCategory(Intent.CATEGORY_DEFAULT);
					    	
					    	// Replaced before broadcasting so receivers get the expanded playlist.
					    	sharedPlaylist = playlist;
					    		
					    	in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							this.broadcastManager.sendBroadcast(in);
						}
						
						if(saveAfterExpand)
						{
							// Runs after the EXPANDED broadcast; the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else if(!this.cancelled)
					{
						// Set status to "expanding error"; a cancel before expanding was reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				
				if(error)
				{
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// With no original there is no id to send, so the broadcast carries only the
					// status.
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{				
				setStatus(PlaylistStatus.SAVING);
				
				// If nothing has been loaded or expanded yet, this playlist is null and the save
				// ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}
	
	// onStartCommand()
	// Reacts to a cancel right away, while the worker thread may still be busy with another intent.
	//
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if(intent != null)
		{
			final String action = intent.getAction();
			
			
			if(ACTION_CANCEL.equals(action))
			{
				// Set a flag so work still running or queued sees it was cancelled.
				this.cancelled = true;
				
				// Now signal the loader to cancel, if there is one.
				if(this.loader != null)
				{
					// Only signals the loader; the worker thread notices through isCancelled().
					loader.state = Playlist.FileStore.State.CANCELLED;
				}
				// Or the same thing with wildcard expansion
				if(this.expander != null)
				{
					this.expander.cancel();
				}
				
				// onDestroy() follows, which signals the loader and expander again unless a save
				// is in progress.
				stopSelf();
			}
		}

		// The super call also queues the CANCEL intent for the worker thread, where
		// onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);

    }
			

}
