/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents, and reports each outcome through local broadcasts. Each status
 * change is kept both in a field and in private SharedPreferences, so the static getStatus helpers
 * can report progress to any component. A single static playlist is shared: a successful load or
 * expand sets it just before broadcasting, SAVE and EXPAND read it, and setSharedPlaylist lets
 * outside code replace it. CANCEL is caught in onStartCommand on the main thread, which flags the
 * running FileStore or Builder while the worker is still busy, then stops the service.
 */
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

public class Audio586566_PlaylistManager extends IntentService
{
    /**
     * Besides prefixing every action and broadcast name, this string names the SharedPreferences
     * file that holds the status.
     */
    private final static String PLAYLIST_MANAGER = "com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager";

    private final static String ACTION_LOAD = PLAYLIST_MANAGER + ".action.LOAD";
    private final static String ACTION_SAVE = PLAYLIST_MANAGER + ".action.SAVE";
    private final static String ACTION_EXPAND = PLAYLIST_MANAGER + ".action.EXPAND";
    private final static String ACTION_CANCEL = PLAYLIST_MANAGER + ".action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT and is sent through LocalBroadcastManager, so only
     * receivers in this process see it.
     */
    protected final static String PLAYLIST_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    protected final static String PLAYLIST_SAVED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    protected final static String PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_EXPANDED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private final static String ERROR = PLAYLIST_MANAGER + ".broadcast.ERROR";

    private final static String EXTRA_FILENAME = "com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.MAX_AGE_MILLISECS";

    protected final static String EXTRA_FILES_RES_ID =
            "com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            "com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    protected final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    protected final static String EXTRA_STATUS = "com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.STATUS";
    protected final static String EXTRA_PLAYLIST_ID =
            "com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference key under which saveStatus writes and getStatus reads the status enum name.
     */
    private final static String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance. It is written by the loaded and expanded
     * broadcasts and by setSharedPlaylist, and read by SAVE and EXPAND.
     */
    private static Playlist sharedPlaylist = null;

    // This needs to be volatile due to threading.
    private volatile Playlist.FileStore loader;
    private volatile Playlist.Builder expander;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status; onDestroy and the broadcasts read it, while other
     * components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio586566_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio586566_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is running, loader is the FileStore being written, so it is not marked
        // cancelled and the save can finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.FileStore.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                // A missing or empty filename skips loading and is reported as ERROR_LOADING, with
                // the filename (possibly null) in the error broadcast.
                if (filename != null && ! "".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The expander test covers a Builder left cancelled by an earlier EXPAND on
                    // this same instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else
                    {
                        // Sent for STALE, NOT_FOUND and ERROR_LOADING alike; the broadcast's
                        // status extra tells them apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied to a local once, so a concurrent setSharedPlaylist
                // cannot swap the playlist partway through expansion.
                final Playlist oldPlaylist = sharedPlaylist;
                if (oldPlaylist != null)
                {
                    final String playlistID = oldPlaylist.id;
                    Playlist playlist = null;
                    // The four resource IDs default to 0 when absent, so callers must supply valid
                    // string-array IDs.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (! "".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (oldPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new builder keeps the old playlist's id and type and copies its
                            // metadata below. The old tracks are not copied; tracks come from the
                            // four string arrays.
                            this.expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.type);
                            if (this.expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                final Playlist.Builder builder = this.expander;
                                builder.title = oldPlaylist.title;
                                builder.author = oldPlaylist.author;
                                builder.description = oldPlaylist.description;
                                builder.artwork = oldPlaylist.artwork;
                                builder.owner = oldPlaylist.owner;

                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    }

                    // Checked before the playlist, so a build that finished after a cancel is
                    // still dropped and reported as cancelled.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService takes the expanded playlist in place of the old one. The
                        // broadcast below replaces sharedPlaylist with it too.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            broadcastPlaylistExpanded(playlist);
                        }

                        if (saveAfterExpanding)
                        {
                            // Saves the local expanded playlist. savePlaylist then moves the
                            // stored status on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    // A cancel before expanding was reported above.
                    else if (! cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // No filename check here; savePlaylist reports a null playlist or a missing
                // filename as ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs on the main thread even while onHandleIntent is busy, so
                // these flags reach a load or expand already in progress.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.FileStore.State.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued for onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Call this method to load the playlist.
     *
     * @param filename       The filename of the playlist to load.
     * @param maxAgeMilliSec If greater than zero, a stored playlist that is older than this (or dated in the
     *                       future) is treated as stale and not returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSec)
    {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel this load from the main
        // thread.
        loader = new Playlist.FileStore();
        if (loader != null)
        {
            try
            {
                // Taken before load so the time spent reading the file does not count toward the
                // playlist's age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load with no error sets no status here and returns null;
                // onHandleIntent then reports CANCELLED_LOADING.
                if (! loader.isCancelled() && ! loader.hasError())
                {

                    final long timeDiff = timeNow - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms, a timestamp 90,000,000
                    // ms old gives timeDiff over the limit, so STALE is set and null returned. A
                    // future timestamp makes timeDiff negative and is stale too. A limit of 0
                    // turns the check off.
                    if (maxAgeMilliSec > 0 && (timeDiff < 0 || timeDiff > maxAgeMilliSec))
                    {
                        // The stored playlist is too old to be used.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist; stale, missing or
                        // failed loads never reach it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            // If the file doesn't exist, we end up here.
            catch (final FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader means a CANCEL during the save marks this FileStore's state, not
            // the earlier load's.
            loader = new Playlist.FileStore(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached on a null playlist, a missing filename or an IOException; only a completed save
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        // Every status change is persisted at once so the static query helpers match the service's
        // progress.
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio586566_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a stored playlist of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so receivers calling getSharedPlaylist see the new playlist.
        sharedPlaylist = playlist;

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Only called with a non-null playlist, after onHandleIntent has checked it.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status at send time is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when a failed
        // load set no status.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so receivers calling getSharedPlaylist see the expanded playlist.
        sharedPlaylist = playlist;

        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always sent. Load errors pass the filename and expand errors the playlist
     * ID; null values are left out.
     */
    private void broadcastError(final String filename, final String playlistID)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix()
    {
        // Every action and broadcast name begins with this prefix; the extra keys use a different
        // one and do not match it.
        return PLAYLIST_MANAGER + ".";
    }

    /**
     * Takes a ContextWrapper, so it works without a running service instance; with no stored
     * status it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPref =
                context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            if (sharedPref.contains(KEY_STATUS))
            {
                // saveStatus stores enum names, so valueOf maps the stored string back to the same
                // constant.
                status = PlaylistStatus.valueOf(
                        sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setSharedPlaylist(final Playlist playlist)
    {
        // Visible to any running service instance on its next SAVE or EXPAND, since the field is
        // static.
        Audio586566_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even after the
     * service has been destroyed.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }
}
