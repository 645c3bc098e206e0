/*
 * Runs the screen that lists audio tracks in a RecyclerView and plays them through a bound
 * AudioService, while a bound AudioCacheService tracks download and cache state for the same
 * tracks. onCreate builds the views and then gets the playlist one of two ways: it builds it at
 * once from resource arrays, or it asks Audio586564_PlaylistManager to load or expand it. The
 * manager returns the list through its static shared playlist and a local broadcast that
 * PlaylistManagerReceiver handles. onStart binds both services and registers the receivers, and
 * onStop releases them, so service state reaches the screen only between those calls. When the
 * screen and the service hold the same list, they can end up sharing one Playlist object, and
 * shuffle and repeat choices are kept in SharedPreferences. Context menu actions pass through
 * dialogs, the system write-settings screen and the storage permission before SetRingtoneService
 * starts, and background lookup tasks fill the track info dialog.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as both adapter callbacks, which is
 * why refreshAdapter passes this to PlaylistAdapter three times. CacheSyncTask reads playlist,
 * audioService and cacheService from its background thread, while the main thread can replace them
 * in the connection and broadcast callbacks.
 */
public class Audio586564 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog. Showing
     * DIALOG_GETTING_TRACK_INFO starts a lookup in onPrepareDialog, and the lookup's result
     * replaces it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Codes 1 to 3
     * are taken by the ringtone, notification and alarm requests, so this code stays clear of
     * them.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. bindPending is
     * set whenever bindService is called for the player and is cleared only in onStop, which
     * unbinds when it is set. onStart skips binding while either flag is set.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * True after a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshAdapter first sees both a playlist and the service tries to
     * start playback and clears this flag.
     */
    private boolean autoStart;
    /**
     * Gates for the context menu entries and their handlers; all start true in the constructor.
     * When the menu is built, allowRingtone is further limited by hasPhoneRadio.
     */
    private boolean allowRingtone;
    private boolean allowNotification;
    private boolean allowAlarm;
    private boolean allowShare;
    /**
     * When true, the share action is pinned to the toolbar; otherwise it is removed from the
     * options menu.
     */
    private boolean showShareAction;
    private boolean retainingInstance;
    /**
     * Last text passed to setTitleText, kept even when no title view exists yet. It is saved with
     * the instance state and compared with the no_track string to decide whether a service title
     * or a stop may replace it.
     */
    private String statusText;
    /**
     * This screen's list. onServiceConnected can replace it with the service's own instance, and
     * PlaylistManagerReceiver with the manager's shared list, so the adapter and the service may
     * hold the very same object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Both are taken from the binder in the connection callbacks. audioService is cleared only in
     * onDestroy, so callers check it for null throughout.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * onStart creates and registers these receivers, and onStop unregisters and nulls them; the
     * null check in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this app's process. The instance is fetched in onCreate, before
     * onStart registers anything with it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheInterface cacheInterface;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The pending ringtone request: the request code (1 to 3) and the playlist index it applies
     * to, with -1 meaning none. Both are set together before a settings or permission round trip
     * and reset together when it ends or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast;
    /**
     * Tints for the control icons and time labels, set by applyThemeColors. The active color is
     * used for buttons and for a selected shuffle or repeat state, the inactive color for an
     * unselected one.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu, and only when needRefresh is
     * true. refreshSpinning records a spinner request that arrived while the item was missing, so
     * onCreateOptionsMenu can start the spinner then.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * True when the track resources describe a list that the playlist manager must expand. It
     * chooses between loading through the manager and building the list directly, and decides
     * whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * The most recent cache sync started by startCacheSync; onStop cancels it.
     */
    private CacheSyncTask syncTask;
    private boolean cacheBound;
    /**
     * Phase of the blinking current-time label, toggled by the blinker runnable.
     */
    private boolean blinkVisible;
    /**
     * Drives the blinking of the time label while playback is paused; a pause starts it and
     * resetTimeDisplay stops it.
     */
    private BlinkController blinker;
    private View trackInfoView;
    /**
     * Created with the looper of the constructing thread, which is the main thread for an
     * activity, so runnables posted from task callbacks run there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * -1 marks the color as not yet resolved; onCreate fills it once from
     * AppDefaults.defaultColor.
     */
    int defaultColor = -1;
    /**
     * Contents of the track info dialog. They are saved and restored with the instance state so
     * the dialog can be filled again after recreation; trackInfoScrollY restores the offset of its
     * scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog is up, or null when no lookup
     * runs. infoTask is the running lookup task, kept so it can be cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Holds the response text of the last bad or unexpected page from a remote lookup. It is
     * volatile so a write made in the listener callback is visible to later reads from any thread.
     * isNewBadHtml compares item uris against it.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private static boolean initialized = true;
    /**
     * One checker shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Sets the flag defaults and builds the service connections, the blink callback and the
     * progress runnable. They are built once per activity, so unbindService in onStop receives the
     * same ServiceConnection objects that bindService was given.
     */
    public Audio586564()
    {
        this.toast = null;
        // Both colors start equal; applyThemeColors at the end of onCreate replaces them.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindPending = false;
        this.allowRingtone = true;
        this.allowNotification = true;
        this.allowAlarm = true;
        this.allowShare = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.playerConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder exposes the service through serviceReference. get() can yield null,
                // and the code that follows allows for that by checking audioService.
                LocalBinder binder = (LocalBinder)service;
                audioService = (AudioService)binder.serviceReference.get();
                serviceBound = true;
                // Refreshing first shows the service's current track and position before the
                // playlist handoff below can change anything.
                Audio586564.this.refreshPlaybackUi();

                // Reconnecting to a paused service that holds this screen's list restarts the
                // blinking time label.
                if (audioService != null && Audio586564.this.isPlayingCurrentList()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }

                // Decides which list the service plays: it keeps a non-empty list of its own, or
                // it is given this screen's list when it has none.
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // isSamePlaylist() decides whether the service is already on this screen's list.
                        // When it is not, the service keeps its own list and nothing is handed
                        // over.
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // Adopting the service's instance makes this screen and the service
                            // share one Playlist object, so index changes on either side show in
                            // both. The adapter is pointed at the same object.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // The service has no list, or an empty one, so it gets this screen's list
                        // without auto-play. Playback then starts only through the auto-play
                        // branches below.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launch intent wins over the plain auto-start of
                    // track 0, which, as in the auto-start after the list is built, never interrupts
                    // a playing track. Both flags are cleared so the next reconnect after
                    // onStop/onStart does not start playback again.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStart = false;
                    }
                    else if (autoStart)
                    {
                        if (audioService.isStoppedOrPreparing()
                                || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrackAt(0);
                        }
                        autoStart = false;
                    }
                }
                // The indicators are redrawn after the handoff because getShuffleMode and
                // getRepeatMode fall back to the playlist or the service when no preference is
                // stored.
                updateShuffleIndicator(Audio586564.this.getShuffleMode());
                updateRepeatIndicator(Audio586564.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only serviceBound is cleared. audioService keeps the old reference, and
                // bindPending stays set, so onStart does not bind again while onStop still
                // unbinds.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                LocalBinder binder = (LocalBinder)service;
                // cacheBound turns true only here, so onStop unbinds the cache only after a
                // connection was made.
                cacheService = ((AudioCacheService)binder.serviceReference.get());
                cacheBound = true;
                // The cache is switched to audio_cache.dat before the file named after this screen
                // is merged in and deleted. startCacheSync runs last, so the sync reads the cache
                // after both calls.
                cacheService.switchCache("audio_cache.dat");
                cacheService.mergeAndDeleteCache("Audio586564_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                // The cache interface is dropped together with the cache binding.
                cacheInterface = null;
            }
        };

        // Each run flips currentTimeView between visible and invisible; BlinkController decides
        // how often it runs.
        blinker = new BlinkController(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    int visibility;
                    if (blinkVisible)
                    {
                        visibility = View.VISIBLE;
                    }
                    else
                    {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);

                    // The flag is flipped after it is used: starting from false, the first run
                    // hides the label and the next run shows it.
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Refreshes the seek bar and current time once, then reposts itself one second later while
        // the service reports playing. This gives a once-per-second loop that ends by itself on
        // pause or stop.
        this.progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int currentPosition = audioService.getPosition();

                        // -1 means the service has no position, which is shown as 0:00.
                        if (currentPosition != -1)
                        {
                            seekBar.setProgress(currentPosition);
                            Audio586564.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                        }
                        else
                        {
                            seekBar.setProgress(currentPosition);
                            Audio586564.this.setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            // Posting through the seek bar ties the loop to that view. Once onStop
                            // nulls seekBar, the next run does nothing and the loop ends.
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. onServiceConnected
     * plays it without checking the service state; refreshAdapter plays it only when the service
     * is stopped, preparing, or paused on another list. Both reset it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    /**
     * Yields "audio_event": the literal is lowercased and the suffix appended.
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; otherwise setRingtoneOrSound stops
     * with a toast.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isParentReachable()
    {
        return Audio586564.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio586564_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Records that state is being retained across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Selects index in this screen's list. When the adapter has an item at that index and the
     * service is known, it also gives the service this list and starts that index through a play
     * intent. With no service, only the index changes. Binding starts only when a service
     * reference exists but is not bound.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so a missing adapter or an index the
        // adapter does not hold stops here.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The action comes from the service itself and the intent names the service class, so
            // startService delivers it to the same service. The same intent is reused for
            // bindService below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling titleView makes the next refreshPlaybackUi overwrite the title with the
            // service's track title, because that method treats a missing view as a reason to set
            // the title.
            titleView = null;
            // Without a live binding, the service is bound again and the UI refresh is left to
            // onServiceConnected; with a binding, the UI refreshes at once.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws if the stored string is not a
     * RepeatMode constant. Null is returned only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A stored preference wins; otherwise the playlist's mode is used, then the service's, then
     * OFF. Because loadSavedRepeatMode supplies OFF when nothing is stored, the fallbacks apply
     * only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Shuffle mode is stored under the PLAYLIST_MODE key and defaults to SEQUENTIAL. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same order as getRepeatMode: stored preference, then this playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the repeat icon otherwise. ONE_TRACK and
     * ALL_TRACKS are tinted with activeColor, OFF with inactiveColor. Nothing happens when the
     * layout has no repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            int color;

            switch (mode)
            {
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set from colorPrimary here is replaced by the activeColor filter
                    // applied after the switch, so ALL_TRACKS ends up tinted like ONE_TRACK.
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    // OFF returns early, so the shared tint after the switch is skipped and
                    // inactiveColor stays.
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is shown and only tints it with activeColor. SEQUENTIAL also
     * resets the shuffle icon and uses inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            int color;

            switch (mode)
            {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, redraws the indicator, and stores the
     * mode under REPEAT_MODE so that getRepeatMode returns it from then on. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's list, shuffling both when the mode is
     * SHUFFLE. It then redraws the indicator and stores the mode under PLAYLIST_MODE. A null or
     * empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist svcList = null;
        if (audioService != null)
        {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null)
        {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needsShuffle = true;
                if (playlist != null)
                {
                    // The service's list is not shuffled again when isSameContent reports that it
                    // matches this screen's list, which was just shuffled above.
                    if (svcList.isSameContent(playlist))
                    {
                        needsShuffle = false;
                    }
                }
                if (needsShuffle)
                {
                    svcList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Binds the player service unless a binding exists or is pending, binds the cache service,
     * registers each of the three receivers once, and refreshes the controls. The refresh can run
     * before any service connects; it then shows the no-track state until onServiceConnected
     * refreshes again.
     */
    @Override
    public void onStart()
    {
        Intent intent;
        IntentFilter filter;

        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindPending)
        {
            this.bindPending = true;

            intent = new Intent("com.bramemex.duetnellakharismaferygerry.audio.action.START", null, this,
                    AudioService.class);
            // The START action and player type 0 travel with the bind intent, which the service
            // receives in its bind callback.
            intent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYER_TYPE", 0);

            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. cacheBound is set only when it connects, and
        // onStop unbinds only in that case.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

        // Listens for state, title, position, track and error broadcasts from the player service.
        // AudioServiceReceiver ignores them while the service plays another list.
        if (this.audioReceiver == null)
        {
            filter = new IntentFilter(
                    "com.bramemex.duetnellakharismaferygerry.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.bramemex.duetnellakharismaferygerry.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.bramemex.duetnellakharismaferygerry.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.bramemex.duetnellakharismaferygerry.broadcast.TRACK_CHANGED");
            filter.addAction("com.bramemex.duetnellakharismaferygerry.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // Receives the result broadcasts of the SetRingtoneService started by setRingtoneOrSound.
        if (this.ringtoneReceiver == null)
        {
            filter = new IntentFilter(
                    "com.bramemex.duetnellakharismaferygerry.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Receives the load, save, expand and error results of Audio586564_PlaylistManager, whose
        // work was started through loadPlaylist, expandPlaylist and savePlaylist.
        if (this.playlistReceiver == null)
        {
            filter = new IntentFilter(
                    "com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Stores the list's scroll position at every pause, so restoreListPosition can return to it
     * when the adapter is refreshed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        this.retainingInstance = false;
    }

    /**
     * When a stopped screen with a manager-built list comes back, the manager's status decides
     * what to fetch. EXPANDED starts another expansion, SAVED reloads the saved file with the
     * default age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio586564_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(Audio586564_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves a manager-built list unless the manager is busy, cancels the cache sync, and releases
     * both bindings and all three receivers. It also drops the views used by the progress loop and
     * the title, and collapses the refresh spinner. The receivers are nulled so onStart registers
     * fresh ones.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so no second request is sent during
        // that work.
        if (playlistExpandable && !Audio586564_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still pending or disconnected is released too. bindPending is cleared along with
        // the binding so the next onStart binds again.
        if (bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar ends the progress loop at its next run and makes refreshPlaybackUi look
        // the view up again. Nulling titleView makes the next refresh set the title again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Dispatches on the view id. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only while it holds this list; otherwise they move this list's
     * selection locally. The indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this list to the service first, so the track index in the intent
                // refers to this list even if the service was on another one.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // The current index of this list, or 0 when there is no list.
                intent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service holds this list, the service moves the track itself. Otherwise
            // only the selection in this list moves and the rows are redrawn; playback does not
            // start.
            if (isPlayingCurrentList())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast
                        .makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentList())
            {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.Advance.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast
                        .makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Two-state toggle: SEQUENTIAL turns into SHUFFLE and anything else into SEQUENTIAL,
            // with a toast naming the new state.
            Playlist.ShuffleMode currMode = getShuffleMode();

            if (currMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode currMode = getRepeatMode();

            switch (currMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when isPlaying is true and
     * the service holds this list, so a service playing another list leaves play visible here.
     * Both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showingPauseButton = isPlaying ? isPlayingCurrentList() : false;

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (showingPauseButton)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (showingPauseButton)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever both exist and isSamePlaylist matches the service's list to this one, whether
     * or not anything is playing; false if either is null.
     */
    private boolean isPlayingCurrentList()
    {
        return (audioService != null && playlist != null) ?
                playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear it.
     */
    private void setCurrentTimeText(String label)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(label);
        }
    }

    private void setTotalTimeText(String label)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(label);
        }
    }

    /**
     * When the service holds this list, redraws the seek bar, times, title and buttons from the
     * service. Otherwise it shows a disabled bar, 0:00 times and the no-track title. Nothing
     * happens when the layout has no seek bar.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop nulls the cached seek bar.
        this.seekBar = ((SeekBar)findViewById(R.id.seekbar));

        if (this.seekBar != null)
        {
            boolean playlistMatches = (audioService != null) ?
                    isPlayingCurrentList() : false;

            if (audioService != null && playlistMatches)
            {
                this.seekBar.setEnabled(true);

                // With no track, the bar stays enabled at zero and the times and title are left as
                // they were.
                if (audioService.hasTrack())
                {
                    // The maximum is the track duration, so progress values and the positions the
                    // service reports share one scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced when no title view is cached, no text has been set
                    // yet, or the current text is the no-track string. Otherwise an error or
                    // now-playing text set by a broadcast stays.
                    if (this.titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1)
                    {
                        this.seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    // A duration of -1 is shown as 0:00, the same as an unknown position.
                    int totalTime = audioService.getDuration();
                    String sTotalTime;
                    if (totalTime != -1)
                    {
                        sTotalTime = TimeFormatter.format(totalTime);
                    }
                    else
                    {
                        sTotalTime = "0:00";
                    }
                    setTotalTimeText(sTotalTime);

                    // Starts the once-per-second progress loop, which ends by itself when playback
                    // stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // Set on every refresh, replacing the previous listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user act. The service seeks only while it holds this
                        // list, but the time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentList())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The service is missing or on another list, so every control is reset and the
                // rows are redrawn to match.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                // Stops a pause blink that may be running and makes the time visible again.
                resetTimeDisplay();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null gives false. onPrepareDialog
     * calls it with an item uri to decide whether a remote lookup runs.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Checks whether a track can be set as ringtone, notification or alarm sound, then hands the
     * work to SetRingtoneService, whose result comes back as a broadcast to SetRingtoneReceiver.
     * Each refusal shows a long toast instead: no external storage, no list, an invalid index, a
     * live stream, or a ringtone without a phone radio.
     */
    private void setRingtoneOrSound(final int itemIndex, final int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null)
        {
            // An invalid index leaves audioItem null, which leads to the could-not-get-item toast
            // below.
            if (playlist.isValidIndex(itemIndex))
            {
                audioItem = playlist.itemAt(itemIndex);
            }
            if (audioItem != null)
            {
                if (audioItem.source.isLive())
                {
                    Toast
                            .makeText(this, getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeLabel(ringtoneType)),
                                    Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // The ringtone type is refused on devices without telephony, while
                // notification and alarm sounds are still allowed.
                if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast
                            .makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // The service is given the item, the list's folder and the ringtone type.
                Intent intent = new Intent(this,
                        SetRingtoneService.class);
                intent.putExtra("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);

                intent.putExtra(
                        "com.bramemex.duetnellakharismaferygerry.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Keeps the request code and index, then asks the user to allow writing system settings. OK
     * opens the system write-settings screen for this app, and the answer arrives in
     * onActivityResult under REQUEST_WRITE_SETTINGS. Cancel or dismissing the dialog drops the
     * pending request.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri selects this app's entry on the settings screen.
                                Uri uri = Uri.parse("package:com.bramemex.duetnellakharismaferygerry");
                                intent.setData(uri);
                                startActivityForResult(intent, Audio586564.REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio586564.this.pendingRequestCode = -1;
                                Audio586564.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio586564.this.pendingRequestCode = -1;
                        Audio586564.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Without the storage permission, the storage permission request starts. Request codes 1 to 3
     * double as permission request codes and come back in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, final int itemIndex)
    {
        // Stored first, because the permission result arrives later in onRequestPermissionsResult,
        // which takes the item index from these fields.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user sees it in a confirm
            // dialog before the permission request. OK requests the permission with the stored
            // code; Cancel or dismissing clears the pending request.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio586564.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio586564.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio586564.this.pendingRequestCode = -1;
                                        Audio586564.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio586564.this.pendingRequestCode = -1;
                                Audio586564.this.pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale is needed, so the permission is requested at once with the same
                // code, 1 to 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // request codes 1, 2, 3 map to the ringtone, notification and alarm types
            switch (requestCode)
            {
                case 1:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The permission is already held, so the request finishes here and the pending fields
            // are cleared.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Builds an OK/Cancel dialog whose two buttons share confirmHandler, which tells them apart by
     * its which argument. cancelHandler runs when the dialog is cancelled.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener confirmHandler,
            DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, confirmHandler)
                .setNegativeButton(android.R.string.cancel, confirmHandler).setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then given
     * each new message, so a quick second call replaces the first message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Builds the text shared for a track. With a title, it is the title, then the non-empty
     * artist, album and year joined by commas inside parentheses, then the uri for a remote item.
     * Without a title, it is the uri alone. For example, title T, artist A, no album and year 2001
     * give "T (A, 2001)". The result is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String trackLabel = "";

        if (item != null)
        {
            String itemTitle = item.title;
            boolean hasTitle = (itemTitle != null && itemTitle.length() > 0) ?
                    true : false;

            if (hasTitle)
            {
                trackLabel = itemTitle;
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0) ?
                        true : false;
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0) ?
                        true : false;
                boolean hasYear = (itemYear != null && itemYear.length() > 0) ?
                        true : false;

                // Parentheses appear only if at least one of the three parts is present, and each
                // later part is joined to the previous one with a comma and a space.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackLabel += " (";
                    if (hasArtist)
                    {
                        trackLabel += itemArtist;
                        if (hasAlbum)
                        {
                            trackLabel += ", " + itemAlbum;
                        }
                        if (hasYear)
                        {
                            trackLabel = trackLabel + ", " + itemYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackLabel += itemAlbum;
                        if (hasYear)
                        {
                            trackLabel = trackLabel + ", " + itemYear;
                        }
                    }
                    else if (hasYear)
                    {
                        trackLabel += itemYear;
                    }
                    trackLabel += ")";
                }

                if (item.isRemote())
                {
                    if (trackLabel.length() > 0)
                    {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            }
            else
            {
                // Without a title, only the uri is used; a null or empty uri leaves the label
                // empty.
                String trackSource = item.uri;

                if (trackSource != null && trackSource.length() > 0)
                {
                    trackLabel = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the controls, restores saved screen state and reads the launch intent's auto-play
     * choices. It then gets the playlist in one of three ways: from the manager when the list must
     * be expanded, built at once from the resource arrays otherwise, or, while the manager is
     * already working, from the result broadcast. Services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;
        boolean limitPlaylistAge;
        super.onCreate(savedInstanceState);

        // Fetched before anything else because onStart registers receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586564_activity_title);

        // The music controls are inflated from a ViewStub. With NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout instead of taking the stub's.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The transport buttons and indicators all route to onClick; any missing from the layout
        // are skipped.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in later methods, so the layout
        // must provide it.
        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));

        // Fixed size tells RecyclerView that item changes do not change its own size, so it can
        // skip a relayout of the whole view.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultColor == -1)
        {
            this.defaultColor = AppDefaults.defaultColor(this);
        }

        boolean shouldAutoStart;
        boolean getTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null)
        {
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = getTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info lookup was running, which counts as showing
            // track info for the age decision below.
            if (this.pendingItem != null)
            {
                getTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connects.
            if (this.statusText != null)
            {
                setTitleText(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }
        // Auto-start happens only on a first launch; a restored instance or a launch from the
        // notification leaves playback as it is. For example, rotating the screen supplies a saved
        // state, so there is no auto-start.
        if (savedInstanceState == null && !fromNotification)
        {
            shouldAutoStart = true;
        }
        else
        {
            shouldAutoStart = false;
        }
        this.autoStart = shouldAutoStart;

        // While the manager is neither loading nor expanding, this screen decides how to get the
        // list. Otherwise the manager's pending result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio586564_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio586564_track_types,
                    R.array.Audio586564_track_files);
            if (this.playlistExpandable)
            {
                // A manager-built list can be refreshed, so the refresh menu item is kept.
                this.needRefresh = true;
                if (!this.showingTrackInfo && !getTrackInfo)
                {
                    limitPlaylistAge = true;
                }
                else
                {
                    limitPlaylistAge = false;
                }
                // When the track info dialog is involved, the load asks for a maximum age of 0
                // instead of the default age limit.
                loadPlaylist(limitPlaylistAge ? Audio586564_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            }
            else
            {
                // A plain list is built directly from the four resource arrays with the stored
                // modes and handed to the adapter, with no round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its builder the same key.
                builder.key = "Audio586564/playlist_1";
                builder = builder.withTracks(this,
                        R.array.Audio586564_track_files,
                        R.array.Audio586564_track_titles,
                        R.array.Audio586564_track_descriptions,
                        R.array.Audio586564_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // owner records this activity's class name in the list.
                builder.owner = getClass().getName();
                this.playlist = builder.build();

                refreshAdapter();
            }
        }
        else
        {
            // Only a fresh start decides expandability here; after recreation, the saved
            // PlaylistIsExpandable and NeedRefreshAction values stay.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586564_track_types,
                        R.array.Audio586564_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // The spinner starts, or waits until the menu exists; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops it.
            if (Audio586564_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to resolve the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list, restores the
     * scroll position, starts a cache sync, and then handles the auto-play request. It is called
     * when onCreate builds the list directly and when the manager delivers a list.
     */
    private void refreshAdapter()
    {
        if (this.recyclerView == null)
        {
            return;
        }
        if (this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, this.playlist,
                    R.layout.audio_list_row_audio586564);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The scroll position is restored every time the list is set, from the value saved in
        // onPause or before a refresh.
        restoreListPosition();
        startCacheSync();

        // Auto-play runs only when both the list and the service exist; without the service, it is
        // left to onServiceConnected.
        if (playlist != null && audioService != null)
        {
            boolean playing;

            if (autoPlayTrack >= 0)
            {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());

                // The track plays only if the service is stopped or preparing, or paused on
                // another list, so a track already playing or paused on this list is not
                // interrupted.
                if (audioService.isStoppedOrPreparing() || (audioService.isPaused() && !playing))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoStart)
            {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStoppedOrPreparing() || (audioService.isPaused() && !playing))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Neither auto-play request is set, so there is nothing to clear.
                return;
            }
            // Cleared after either branch, so a later refresh does not start playback again.
            autoStart = false;
        }
    }

    /**
     * Runs CacheSyncTask once both the list and the cache service are there.
     */
    private void startCacheSync()
    {
        // Each qualifying call starts a new task, and syncTask keeps only the latest one for
        // onStop to cancel.
        if (playlist != null && cacheService != null)
        {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * The mode preferences live in a named file that any activity opening the same name shares.
     * The list position uses getPreferences, a file private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "com.bramemex.duetnellakharismaferygerry.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * list's player state and current index.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 if none was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the track info dialog state, the refresh flags and the title under the keys that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise no offset is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Sets activeColor from color, or from the toolbar theme's primary text color when color is
     * -1, derives inactiveColor from the theme's secondary text color, and tints the controls with
     * them. When color is -1 and there is no toolbar theme, activeColor keeps its previous value.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                color = ThemeUtils.primaryTextColor(
                        ThemeUtils.obtainTheme(this, id));
                this.activeColor = color;
            }
        }
        else
        {
            this.activeColor = color;
        }

        // Without a toolbar theme, inactiveColor equals activeColor, so selected and unselected
        // indicators look alike.
        this.inactiveColor = this.activeColor;

        int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            this.inactiveColor = ThemeUtils.secondaryTextColor(
                    ThemeUtils.obtainTheme(this, id),
                    this.activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(this.activeColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.activeColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator apply the active tint for a selected mode.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Inflates the options menu, pins or removes the share action, and keeps the refresh item only
     * for a manager-built list. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Fills the long-press menu for a row. The row's position is stored as every entry's item id
     * and the group id names the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm,
     * 4 share. This is how onContextItemSelected finds both. An invalid position adds nothing.
     */
    @Override
    public final void onPlaylistItemMenu(ContextMenu menu, int position)
    {
        if (this.playlist == null || !this.playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = this.playlist.itemAt(position);

        // Track info is offered only when the playlist has an item at the position; otherwise the
        // generic header is used.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.allowRingtone && hasPhoneRadio())
        {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (this.allowNotification)
        {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (this.allowAlarm)
        {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (this.allowShare)
        {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row position and the group id the action. Every handled group
     * returns true, even when a check inside stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        // An item without a row position (RecyclerView.NO_POSITION, -1) is passed to the base
        // class.
        if (itemIndex == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Track info stores the item as pendingItem and shows the progress dialog; that
            // dialog's onPrepareDialog starts the lookup.
            case 6:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.itemAt(itemIndex);
                    if (audioItem != null)
                    {
                        this.pendingItem = audioItem;
                        showDialog(Audio586564.DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Share sends a plain-text ACTION_SEND with the label from buildTrackLabel; a missing
            // item or list shows an error toast instead.
            case 4:
                if (this.allowShare)
                {
                    String trackLabel = "";

                    Intent intent = null;

                    if (this.playlist != null)
                    {
                        AudioItem item1 = this.playlist.itemAt(itemIndex);
                        if (item1 != null)
                        {
                            trackLabel = buildTrackLabel(item1);

                            if (trackLabel.length() == 0)
                            {
                                trackLabel = getString(R.string.listening_to,
                                        AppDefaults.defaultTitle(this, this.defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;
            // Ringtone, notification and alarm follow the same chain. Without write-settings
            // access, requestWriteSettings comes first and onActivityResult continues from there.
            // With access, requestRingtonePermission checks the storage permission and finally
            // calls setRingtoneOrSound. The group number doubles as the request code.
            case 1:
                if (this.allowRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                return true;
            case 2:
                if (this.allowNotification)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                return true;
            case 3:
                if (this.allowAlarm)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                return true;
            // Queues a download of a downloadable, non-live item without auto-play, either
            // directly on the bound cache service or through a DOWNLOAD intent when none is bound.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem item1 = this.playlist.itemAt(itemIndex);
                    if (item1 != null && item1.isDownloadable())
                    {
                        if (!item1.source.isLive())
                        {
                            Intent intent1;
                            if (this.cacheService == null)
                            {
                                intent1 = new Intent(
                                        "com.bramemex.duetnellakharismaferygerry.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent1.putExtra(
                                        "com.bramemex.duetnellakharismaferygerry.extra.FROM_URI",
                                        item1.uri);
                                intent1.putExtra(
                                        "com.bramemex.duetnellakharismaferygerry.extra.AUTOPLAY",
                                        false);
                                startService(intent1);
                            }
                            else
                            {
                                this.cacheService.enqueueDownload(item1.uri);
                            }
                        }
                    }
                }
                return true;
            // Both groups play the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            // Download, then play. Builds a pending play intent carrying the track index, the list
            // id, the manager's action prefix and the title, plus a nested pending intent that
            // loads the saved playlist file, and passes it to the cache service along with the
            // download.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.itemAt(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.source.isLive())
                        {
                            // Each PendingIntent gets its own request code from RequestCodes. With
                            // flags of 0, an existing matching PendingIntent is returned with its
                            // old extras, so distinct codes keep the extras of this call.
                            int requestCode = RequestCodes.nextRequestCode();

                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.bramemex.duetnellakharismaferygerry.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.TRACK_INDEX",
                                    itemIndex);
                            playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYER_TYPE",
                                    0);

                            if (playlist != null)
                            {
                                playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio586564_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio586564_PlaylistManager.newLoadIntent(this,
                                    "Audio586564_playlist.json");
                            playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent
                                            .getService(this, RequestCodes.nextRequestCode(),
                                                    loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            // The download goes straight to the bound cache service. With no
                            // binding, it goes through a DOWNLOAD intent that asks for auto-play
                            // and carries the pending play intent.
                            if (pendingIntent != null)
                            {
                                if (this.cacheService != null)
                                {
                                    this.cacheService.download(
                                            audioItem.uri, false, true,
                                            pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.bramemex.duetnellakharismaferygerry.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent
                                            .putExtra(
                                                    "com.bramemex.duetnellakharismaferygerry.extra.FROM_URI",
                                                    audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.bramemex.duetnellakharismaferygerry.extra.AUTOPLAY",
                                            true);
                                    downloadIntent
                                            .putExtra(
                                                    "com.bramemex.duetnellakharismaferygerry.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);

                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem item2 = this.playlist.itemAt(itemIndex);
                    if (item2 != null)
                    {
                        this.cacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            // Deletes the cached copy, through the bound service or through a DELETE intent when
            // none is bound.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem item2 = this.playlist.itemAt(itemIndex);
                    if (item2 != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteItem(item2.uri);
                        }
                        else
                        {
                            Intent deleteIntentNoParam = new Intent(
                                    "com.bramemex.duetnellakharismaferygerry.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntentNoParam.putExtra(
                                    "com.bramemex.duetnellakharismaferygerry.extra.FROM_URI",
                                    item2.uri);
                            startService(deleteIntentNoParam);
                        }
                    }
                }
                return true;
            // When the row is the current track of the list the service holds, playback seeks to 0
            // and, with a bound cache, the item's size is reset. For any other row, only the size
            // is reset, and only with a bound cache. The rows are redrawn when anything was done.
            case 18:
                if (this.audioService != null && this.playlist != null)
                {
                    boolean didSomething = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemIndex))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                            this.cacheService.setItemSize(this.playlist.getKey(itemIndex), 0);
                        }
                        didSomething = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setItemSize(this.playlist.getKey(itemIndex), 0);
                        didSomething = true;
                    }
                    if (didSomething)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Pause and stop act only on the row that is the current track of the list the service
            // holds; other rows do nothing.
            case 16:
                if (audioService != null && this.playlist != null)
                {
                    boolean handlePauseAction = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex));

                    if (handlePauseAction)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent actionIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(actionIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && this.playlist != null)
                {
                    boolean handleStopAction = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex));

                    if (handleStopAction)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent actionIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(actionIntent);
                    }
                }
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Below API level M, apps need no runtime grant to write settings, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Back from the write-settings screen. If access is now granted and a request is pending, the
     * chain continues with the storage permission check; if access was not granted, the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1)
                    {
                        requestRingtonePermission(this.pendingRequestCode,
                                this.pendingItemIndex);
                    }
                }
                else
                {
                    this.pendingRequestCode = -1;
                    this.pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 map to the ringtone, notification and alarm types. An empty result array
        // counts as a denial. The pending request is cleared whatever the outcome.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The item index comes from pendingItemIndex, stored before the request,
                    // because the result carries only the code.
                    setRingtoneOrSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * False only when the TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as having a radio.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        }
        return true;
    }

    /**
     * Handles the options menu. Shuffle choices leave handled false, so the base class also
     * receives them. Repeat choices change the mode only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();
        Intent intent;
        if (itemId == R.id.stop)
        {
            if (this.audioService != null)
            {
                intent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else
        {
            Playlist.RepeatMode repeatMode;

            if (itemId == R.id.shuffle_mode_on)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

            }
            else if (itemId == R.id.shuffle_mode_off)
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            }
            else if (itemId == R.id.repeat_mode_off)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                if (this.playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            else
            {
                if (itemId == R.id.repeat_mode_single)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    if (this.playlist != null)
                    {
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                }
                else if (itemId == R.id.repeat_mode_all)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    if (this.playlist != null)
                    {
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                }
                else if (itemId == R.id.refresh)
                {
                    // The scroll position is stored before expansion replaces the list, so
                    // refreshAdapter can restore it when PLAYLIST_EXPANDED arrives.
                    saveListPosition();
                    expandPlaylist();

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    handled = true;
                }
                else if (itemId == R.id.share)
                {
                    // Prefers what the service is playing: its title, unless empty or the no-track
                    // string, plus the uri for a remote item. Without a service track, the current
                    // item of this list is used; with nothing at all, the default title fills in.
                    String trackLabel = "";

                    if (this.audioService != null && this.audioService.hasTrack())
                    {
                        String nowPlaying = this.audioService.getTrackTitle();

                        if (nowPlaying != null && nowPlaying.length() > 0 &&
                                !nowPlaying.equals(getString(
                                        R.string.no_track)))
                        {
                            trackLabel = getString(R.string.listening_to, nowPlaying);
                        }

                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote())
                        {
                            if (trackLabel.length() > 0)
                            {
                                trackLabel += " ";
                            }
                            trackLabel += currentItem.uri;
                        }

                    }
                    else if (this.playlist != null && this.playlist
                            .currentIndex() != -1)
                    {
                        trackLabel = buildTrackLabel(this.playlist.currentItem());
                    }

                    if (trackLabel.length() == 0)
                    {
                        trackLabel = getString(R.string.listening_to,
                                AppDefaults.defaultTitle(this, this.defaultColor));
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                    startActivity(intent);
                    handled = true;
                }
                else if (itemId == R.id.goto_current_track)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                    handled = true;
                }
            }
        }
        if (handled)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode currMode = getShuffleMode();
                int resId = currMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem currItem = subMenu.findItem(resId);
                if (currItem != null)
                {
                    currItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode currMode = getRepeatMode();
                MenuItem currItem;
                int resId = R.id.repeat_mode_off;
                switch (currMode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                currItem = subMenu.findItem(resId);
                if (currItem != null)
                {
                    currItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the manager to load the saved playlist file, passing validMillisecs as its maximum age.
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long validMillisecs)
    {
        Intent intent = new Intent(
                "com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.action.LOAD", null,
                this, Audio586564_PlaylistManager.class);
        intent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.FILENAME",
                "Audio586564_playlist.json");
        intent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.MAX_AGE_MILLISECS",
                validMillisecs);
        startService(intent);
    }

    /**
     * Seeds the manager's shared playlist with a list built without tracks that carries this
     * screen's key, modes and owner. It then asks the manager to fill that list from the four
     * resource arrays and save it afterwards. The answer is PLAYLIST_EXPANDED or an ERROR
     * broadcast with ERROR_EXPANDING, either of which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio586564_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio586564/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        // setSharedPlaylist is called before startService, so the list is in place when the
        // request is sent.
        Audio586564_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio586564_track_files);
        intent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio586564_track_titles);
        intent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio586564_track_descriptions);
        intent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio586564_track_types);
        intent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.FILENAME",
                "Audio586564_playlist.json");
        intent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Hands the current list to the manager through the shared playlist and asks the manager to
     * write the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.action.SAVE", null,
                this, Audio586564_PlaylistManager.class);
        intent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.FILENAME",
                "Audio586564_playlist.json");
        Audio586564_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track and state when it plays the same list.
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. When the service holds no list, the new
        // one is set directly.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist currList = this.audioService.getPlaylist();
            if (currList != null)
            {
                Playlist.sync();
                // When the service's list is a different object from this screen's list, the new
                // list is attached only if isSamePlaylist matches them, and it takes over the
                // service's current track. The service's index is kept if it still points at the
                // service's current item; otherwise the new list is searched for that item, then
                // for its uri. For example, if index 4 no longer holds the playing item and that
                // item sits at index 2 of the new list, index 2 is selected.
                if (!currList.isSameInstance(this.playlist))
                {
                    if (!currList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currTrackIndex = currList.currentIndex();
                    if (currTrackIndex == -1 || !AudioItem
                            .isSame(currList.itemAt(currTrackIndex),
                                    this.audioService.getCurrentItem()))
                    {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null)
                        {
                            currTrackIndex = newPlaylist.indexOf(item);
                            if (currTrackIndex == -1)
                            {
                                currTrackIndex = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else
                        {
                            currTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(currTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currTrackIndex);
                    }
                }
                // The new list also takes the service's playback state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * With the refresh item present, its action view is expanded to show the spinner. Without it,
     * the request is remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        boolean startSpinning = true;
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startSpinning = false;
        }
        refreshSpinning = startSpinning;
    }

    /**
     * Also clears any remembered request, so a later menu build does not start the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Cancels a running track info lookup and drops the item and service references before the
     * base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onPlaylistItemClick(final int itemIndex)
    {
        if (itemIndex < 0)
        {
            return;
        }

        playTrackAt(itemIndex);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the two managed dialogs. The framework keeps a created dialog for its id until
     * removeDialog, so the progress dialog is removed after every lookup, while the track info
     * dialog and its trackInfoView are reused.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case Audio586564.DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Closing the dialog clears showingTrackInfo, so a later save does
                                // not restore it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case Audio586564.DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog; when
                // no task is set, nothing is done here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(Audio586564.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For the track info dialog it fills the view
     * from the trackInfo fields. For the progress dialog it starts the lookup for pendingItem,
     * whose result later swaps in the track info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView details;
        View label;
        View hr;
        if (id == Audio586564.DIALOG_TRACK_INFO)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                if (title != null)
                {
                    // A missing or empty title shows the track_has_no_title text.
                    String titleText = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle : getString(R.string.track_has_no_title);
                    title.setText(titleText);
                }

                // Artist, album, year, the trackInfoShoutcast text and the description each have a
                // heading, a divider line and a text view. A section shows only when its value is
                // non-empty and is hidden entirely otherwise.
                label = this.trackInfoView.findViewById(R.id.artist_heading);
                hr = this.trackInfoView.findViewById(R.id.artist_line);
                details = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (hr != null)
                    {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (details != null)
                    {
                        details.setText(this.trackInfoArtist);

                        details.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (hr != null)
                    {
                        hr.setVisibility(View.GONE);
                    }
                    if (details != null)
                    {
                        details.setVisibility(View.GONE);
                    }
                }

                label = this.trackInfoView.findViewById(R.id.album_heading);
                hr = this.trackInfoView.findViewById(R.id.album_line);
                details = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (hr != null)
                    {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (details != null)
                    {
                        details.setText(this.trackInfoAlbum);
                        details.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (hr != null)
                    {
                        hr.setVisibility(View.GONE);
                    }
                    if (details != null)
                    {
                        details.setVisibility(View.GONE);
                    }
                }

                label = this.trackInfoView.findViewById(R.id.year_heading);
                hr = this.trackInfoView.findViewById(R.id.year_line);
                details = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (hr != null)
                    {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (details != null)
                    {
                        details.setText(this.trackInfoYear);
                        details.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (hr != null)
                    {
                        hr.setVisibility(View.GONE);
                    }
                    if (details != null)
                    {
                        details.setVisibility(View.GONE);
                    }
                }

                label = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = this.trackInfoView.findViewById(R.id.shoutcast_line);
                details = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (hr != null)
                    {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (details != null)
                    {
                        details.setText(this.trackInfoShoutcast);
                        details.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (hr != null)
                    {
                        hr.setVisibility(View.GONE);
                    }
                    if (details != null)
                    {
                        details.setVisibility(View.GONE);
                    }
                }

                label = this.trackInfoView.findViewById(R.id.description_heading);
                hr = this.trackInfoView.findViewById(R.id.description_line);
                details = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (hr != null)
                    {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (details != null)
                    {
                        details.setText(this.trackInfoDescription);
                        details.setVisibility(View.VISIBLE);

                        // The scroll is posted to run after the current pass, once the new text is
                        // in place. trackInfoScrollY holds the restored offset, or 0 for fresh
                        // info.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (hr != null)
                    {
                        hr.setVisibility(View.GONE);
                    }
                    if (details != null)
                    {
                        details.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == Audio586564.DIALOG_GETTING_TRACK_INFO)
        {
            // Starts the lookup. A live item is queried remotely unless its uri equals
            // lastBadHtml, in which case the dialog shows at once with an empty result. Other
            // items use the asset task or the stream task. Every path ends in showTrackInfo or an
            // equivalent posted runnable.
            final AudioItem item = this.pendingItem;

            if (item != null)
            {
                if (item.source.isLive())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        this.pendingItem = item;

                        RemoteTrackInfoTask.LoaderListener listener = new RemoteTrackInfoTask.LoaderListener()
                        {
                            @Override
                            public void onResponse(String responseText, int responseCode)
                            {
                                // Bad or unexpected pages are remembered in lastBadHtml.
                                if (responseCode == RemoteTrackInfoTask.BAD_PAGE
                                        || responseCode == RemoteTrackInfoTask.UNEXPECTED_PAGE) lastBadHtml = responseText;   // as TrackLoadListener does
                            }

                            @Override
                            public void onLoaded(LoadResult result)
                            {
                                showTrackInfo(item, result);   // showTrackInfo treats null like LoadResult.empty()
                            }
                        };
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        this.infoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{ item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else
                {
                    this.pendingItem = item;

                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    };

                    // The listener passes an empty result for non-live items, so only their title
                    // and description fill the dialog.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                        this.infoTask = assetTrackInfoTask;
                        try
                        {
                            // The asset path joins the playlist folder and the uri with a slash
                            // unless the folder is null or empty; for example, folder music and
                            // uri a.mp3 give music/a.mp3.
                            String filename = item.uri;
                            String trackFolder = this.playlist.folder;
                            if (trackFolder != null)
                            {
                                if (!"".equals(trackFolder))
                                {
                                    filename = trackFolder + "/" + filename;
                                }
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;

                            // The dialog swap is posted, so it runs after onPrepareDialog has
                            // returned rather than inside it.
                            if (this.mainHandler != null)
                            {
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(Audio586564.DIALOG_TRACK_INFO);
                                    }
                                };
                                this.mainHandler.post(runnable);
                            }
                        }
                    }
                    else
                    {
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
                        this.infoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(new String[]{ item.uri });
                    }
                }
            }
            else if (this.mainHandler != null)
            {
                this.mainHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = getString(R.string.no_current_track);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        showingTrackInfo = true;
                        showDialog(Audio586564.DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Nothing happens until currentTimeView has been looked up once, because the visibility reset
     * needs the view.
     */
    private void resetTimeDisplay()
    {
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the lookup state and posts the dialog swap to the main thread. There the trackInfo
     * fields are filled from the item, plus the server status for a non-empty result, and the
     * track info dialog is shown.
     */
    private void showTrackInfo(final AudioItem itemInfo, final LoadResult status)
    {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result and the empty result are handled alike: only the item's title
                    // is used, with no status text.
                    if (status != null && status != LoadResult.empty())
                    {

                        String newline = System.getProperty("line.separator");

                        if (status.getDescription().length() > 0)
                        {
                            // A non-empty description is added after a blank line: title T and
                            // description D give T, two system line separators, then D.
                            trackInfoTitle = itemInfo.title + newline + newline + status.getDescription();
                        }
                        else
                        {
                            trackInfoTitle = itemInfo.title;
                        }

                        // A non-zero online field counts as online.
                        String statusLabel = getString(status.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        // Five lines: the online or offline label, current and unique listeners,
                        // peak listeners, maximum listeners, and bitrate, each built from its
                        // format string.
                        trackInfoShoutcast = statusLabel + newline + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))
                                + newline + getString(
                                R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)) + newline +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)) +
                                newline + getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = itemInfo.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemInfo.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(itemInfo.uri);
                }
            };

            this.mainHandler.post(runnable);
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted. Any other value throws.
     */
    private String ringtoneTypeLabel(int ringtoneType)
    {
        int labelId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(labelId);
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into the saved
     * state.
     */
    private void setTitleText(String text)
    {
        this.statusText = text;
        if (this.titleView == null)
        {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(text);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The text color is applied either
     * way, and -1 there means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor)
    {
        if (swatchRgb != -1)
        {
            this.toolbarColor = swatchRgb;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces this screen's list and is
     * offered to the service, a missing file triggers an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean keepCurrent = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // keepCurrent is false when no service is bound, or when the service plays a
                // different list. The list is then not forced onto the service below. This also
                // keeps audioService from being used while it is null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    keepCurrent = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager passes the list through its static shared playlist, not through the
                // intent; a null there leaves this screen unchanged.
                Playlist newList = Audio586564_PlaylistManager.getSharedPlaylist();
                if (newList != null)
                {
                    playlist = newList;

                    // The list takes the current modes before it is attached, so the service sees
                    // them too.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();
                    // When keepCurrent held before the swap, the service is also set to the new
                    // list directly.
                    if (keepCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    Audio586564.this.refreshPlaybackUi();

                    // A paused service on this list restarts the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && Audio586564.this.isPlayingCurrentList()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // With no usable saved file, the list is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same as the loaded case, except the list is not saved here, because
                // expandPlaylist asked the manager to save after expanding, and the playback UI is
                // not refreshed.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    keepCurrent = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist expandedList = Audio586564_PlaylistManager.getSharedPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (keepCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager supplied no list.
                stopRefreshSpinner();
            }
            else if ("com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.bramemex.duetnellakharismaferygerry.Audio586564.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent
                        .getStringExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws when the status name is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the player service's broadcasts into the controls, but only while the service holds
     * this screen's list; otherwise every broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentList()) {
                return;
            }

            if ("com.bramemex.duetnellakharismaferygerry.broadcast.STATE_CHANGED"
                    .equals(action))
            {
                String state = intent
                        .getStringExtra("com.bramemex.duetnellakharismaferygerry.extra.STATE");

                intent.getIntExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.PlaybackState constant. valueOf throws for any
                // other value, including null.
                AudioService.PlaybackState playerState = AudioService.PlaybackState
                        .valueOf(state);
                switch (playerState)
                {
                    // Stopped resets the bar and the time, shows play, stops the blink, and blanks
                    // the title unless it shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = ((SeekBar)findViewById(R.id.seekbar));
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        resetTimeDisplay();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Preparing shows the new track's title and the pause button and resets the
                    // bar and time; the seek bar is used only if it was already looked up.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeDisplay();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the whole control area, which also restarts the progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        resetTimeDisplay();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state broadcast, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bramemex.duetnellakharismaferygerry.broadcast.POSITION_CHANGED"
                    .equals(action))
            {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bramemex.duetnellakharismaferygerry.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.bramemex.duetnellakharismaferygerry.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                String text = intent
                        .getStringExtra("com.bramemex.duetnellakharismaferygerry.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the service is
                // stopped and the title already differs from no_track, so a title that arrives
                // after a stop leaves the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if ("com.bramemex.duetnellakharismaferygerry.broadcast.TRACK_CHANGED"
                    .equals(action))
            {
            }
            else if ("com.bramemex.duetnellakharismaferygerry.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent
                        .getStringExtra("com.bramemex.duetnellakharismaferygerry.extra.ERROR_MESSAGE");

                // An error message replaces the title; a null message leaves it as it is.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and reports
     * whether any entry changed, so onPostExecute can redraw the rows. Saved and downloaded flags
     * are checked against the files on disk. When a service is bound, playing states are moved
     * onto the service's current item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by startCacheSync before execute; the task reads the activity's list and services
         * through it.
         */
        Audio586564 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepSaved = CachePrefs.isKeepSaved();
                boolean autoDownload = CachePrefs.isAutoDownload();

                if (activity.audioService != null) {
                    boolean matchPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is not on this screen's list, AudioItem.none() is compared
                    // instead of the service's item.
                    AudioItem currItem = matchPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int len = activity.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrItem = item.matches(currItem);
                            if (activity.cacheService.containsItem(key)) {
                                boolean savedFileExists;
                                boolean fileExists;

                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A downloaded flag survives only when keepSaved is on and the
                                // cached file still exists on disk. In every other case it is
                                // cleared and the row is redrawn.
                                if (cacheItem.saved) {
                                    savedFileExists = false;
                                    if (keepSaved && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(activity.cacheService
                                            .getItemPath(key)).exists())
                                    {
                                        savedFileExists = true;
                                    }
                                    if (!savedFileExists) {
                                        activity.cacheService.setItemSaved(key, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    fileExists = false;
                                    if (keepSaved && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(activity.cacheService
                                            .getItemPath(key)).exists())
                                    {
                                        fileExists = true;
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Queued items are pushed to the cache service again only when
                                // auto-download is enabled. Streams and non-downloadable
                                // items are never queued.
                                if (autoDownload && cacheStatus == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            activity.cacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                }
                                else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                {
                                    if (!matchPlaylist || !isCurrItem) {
                                        activity.cacheService.setItemStatus(key, CacheItem.Status.STOPPED);

                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; otherwise it is left alone.
                            if (matchPlaylist && isCurrItem)
                            {
                                boolean sendStatus = false;
                                CacheItem.Status status = CacheItem.Status.NONE;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        status = CacheItem.Status.STREAMING;
                                        sendStatus = true;
                                    }
                                    else
                                    {
                                        status = CacheItem.Status.PLAYING;
                                        sendStatus = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    status = CacheItem.Status.PAUSED;
                                    sendStatus = true;
                                }

                                if (sendStatus)
                                {
                                    activity.cacheService.setItemStatus(key, status);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
                else
                {
                    // With no service, only the saved and downloaded checks run, and continue
                    // skips the changed flag for rows kept as they were.
                    int len = activity.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null)
                        {
                            String key = item.uri;

                            if (activity.cacheService.containsItem(key))
                            {
                                boolean savedFileExists;
                                boolean fileExists;

                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                if (cacheItem.saved)
                                {
                                    savedFileExists = false;
                                    if (keepSaved && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(activity.cacheService
                                            .getItemPath(key)).exists())
                                    {
                                        savedFileExists = true;
                                    }
                                    if (!savedFileExists)
                                    {
                                        activity.cacheService.setItemSaved(key, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    fileExists = false;
                                    if (keepSaved && activity.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(activity.cacheService
                                            .getItemPath(key)).exists())
                                    {
                                        fileExists = true;
                                    }
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemSaved(key, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null && activity.cacheService == null) {

            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
