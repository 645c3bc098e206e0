/*
 * Owns the single MediaPlayer and the current Playlist, and is the only place playback state
 * changes. Commands arrive as start intents through onStartCommand or as direct calls from bound
 * screens. Every state change goes through setState, which updates the foreground notification and
 * broadcasts STATE_CHANGED. A PLAY for an unknown list waits in pendingId until a playlist manager
 * calls onPlaylistLoaded, and onPlaylistExpanded swaps in expanded lists; both post to the main
 * thread and reach the service through the static instance.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it (LocalBinder) and send it
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports through local broadcasts and runs in
 * the foreground while playing.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.bramemex.duetnellakharismaferygerry.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' static calls reach. */
    private static AudioService instance;

    /** The track played once the list a PLAY named arrives (see setAutoPlay). */
    public int startIndex;
    /** True while a PLAY waits for its list (pendingId) from the playlist manager. */
    private boolean autoPlay;
    private String pendingId;

    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
    private Playlist playlist;
    private AudioItem item;
    private String title = "";
    private MediaPlayer player;
    /** The track plays by its URL, not from a downloaded copy. */
    private boolean streaming;
    /**
     * setState mirrors this into playlist.playerState.
     */
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Actions are matched in this order. PREVIOUS and NEXT are ignored while no list is held,
        // and unknown actions do nothing.
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause applies only while playing; a pause during Preparing or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
            // stopSelf ends the started state; a screen that is still bound keeps the service
            // alive until it unbinds.
            stopSelf();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            playlist.previous();
            play(playlist.currentIndex());
        } else if (playlist != null && getNextAction().equals(action)) {
            playlist.next(Playlist.Advance.MANUAL);
            play(playlist.currentIndex());
        }
        // The service is not recreated after the system kills it, so playback does not resume by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        stopForeground(true);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * A PLAY naming a list this service does not hold (the download path) has the list's manager
     * load it; onPlaylistLoaded then plays the track.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // For example, while holding list a, a PLAY for list b at index 3 stores b and 3 and sends
        // the load intent; onPlaylistLoaded for b later plays index 3. A PLAY without an id, or
        // for list a, plays at once.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            pendingId = id;
            startIndex = index;
            autoPlay = true;
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            try {
                // Without a load intent autoPlay stays set, and the play happens only if some
                // manager loads that list anyway.
                if (load != null) load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent will never deliver the list, so the wait is dropped.
                autoPlay = false;
            }
        } else {
            autoPlay = false;
            playAt(index);
        }
    }

    /** Resumes when the track at index is the paused one, else starts it (index 0 if invalid). */
    private void playAt(int index) {
        if (playlist == null) return;
        // Unlike play, which stops on an invalid index, this falls back to index 0.
        if (!playlist.isValidIndex(index)) index = 0;
        // Only a prepared track can be resumed. While Preparing, hasTrack is false, so the track
        // is prepared again from the start; if it is already playing, only the current index is
        // updated.
        if (hasTrack() && AudioItem.isSame(item, playlist.itemAt(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            play(index);
        }
    }

    /** Prepares the track at index from the start; an invalid index stops. */
    private void play(int index) {
        // The old player is released first, so only one MediaPlayer exists at a time.
        release();
        AudioItem next = playlist.itemAt(index);
        // item and title keep the last track's values after this stop.
        if (next == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        item = next;
        // An empty or missing title falls back to the uri, for example a.mp3.
        title = next.title != null && next.title.length() > 0 ? next.title : next.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set before the source is opened, so screens learn of the new track even if
        // opening fails and fail() follows.
        setState(PlaybackState.Preparing);
        send(broadcast("TRACK_CHANGED"));
        send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
        try {
            if (next.isAsset()) {
                // Asset uris are relative to the playlist folder; for example, folder music and
                // uri a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + next.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns; the player does not use
                    // it afterwards.
                    fd.close();
                }
            } else {
                String saved = savedCopy(next.uri);
                // A saved copy plays from disk; only without one does the track play from its web
                // address, and only then does isStreaming report true.
                streaming = saved == null;
                player.setDataSource(streaming ? next.uri : saved);
            }
            // Preparation runs asynchronously: onPrepared then starts playback, or onError reports
            // the failure.
            player.prepareAsync();
        } catch (Exception e) {
            // setDataSource and prepareAsync also throw unchecked exceptions for a bad source.
            fail();
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    /** Stops, then reports (in this order, so the screens' Stopped handler keeps the message). */
    private void fail() {
        stop();
        send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + title));
    }

    private void release() {
        // streaming resets with every release, so it only ever describes the player currently
        // open.
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        // Playing puts the service in the foreground with its notification. Paused leaves the
        // foreground but keeps the notification, Stopped removes it, and Preparing changes
        // neither.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(newState == PlaybackState.Stopped);
        }
        // PLAYER_TYPE always carries PlayerType.STREAM's ordinal, whatever the track's source.
        send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    /** Shows the now-playing text; a tap opens the playlist's screen with fromNotification. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setOngoing(true);
        if (playlist != null && playlist.owner != null) {
            // owner is an activity class name; with SINGLE_TOP, a screen already on top receives
            // the intent instead of a new one being stacked.
            Intent open = new Intent().setClassName(this, playlist.owner)
                    .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request
            // code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private static Intent broadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Advances by the list's repeat mode and shuffle order; past the end (repeat off) it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        playlist.next(Playlist.Advance.AUTOMATIC);
        play(playlist.currentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next track.
        return true;
    }

    /** Called by the playlist managers on their worker threads: a list has been loaded. */
    static void onPlaylistLoaded(final Playlist list) {
        // Posting to the main looper keeps all playlist and player changes on the thread that runs
        // onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A list that arrives after the service is gone is dropped.
                if (service == null || list == null) return;
                if (service.autoPlay && list.id != null && list.id.equals(service.pendingId)) {
                    service.autoPlay = false;
                    service.playlist = list;
                    service.playAt(service.startIndex);
                } else if (service.playlist == null) {
                    service.playlist = list;
                }
            }
        });
    }

    /**
     * Called by the managers with a list just expanded: it replaces the list of that id this
     * service holds, with its modes and the playing track's place, and the title is re-announced.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist != null && TextUtils.equals(service.playlist.id, expanded.id)) {
                    // The expanded copy inherits the user's shuffle and repeat choice and the
                    // current state, so playback continues as before.
                    expanded.shuffleMode = service.playlist.shuffleMode;
                    expanded.repeatMode = service.playlist.repeatMode;
                    expanded.playerState = service.state;
                    service.playlist = expanded;
                    if (service.hasTrack()) {
                        // The playing track is found again by uri and title, since expanding the
                        // list can move its index.
                        expanded.setCurrentIndex(expanded.indexOf(service.item));
                        service.send(broadcast("NOW_PLAYING_TEXT_CHANGED")
                                .putExtra(EXTRA + "NOW_PLAYING_TEXT", service.title));
                    }
                }
            }
        });
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist list) {
        playlist = list;
    }

    /** false cancels a play that waits for its list to load. */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return item;
    }

    /** The now-playing text. */
    String getTrackTitle() {
        return title;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** No track playing or paused yet. */
    boolean isStoppedOrPreparing() {
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    }

    /** A prepared track: position and duration are valid. */
    boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track comes from the network (a remote file or a live stream), not from the app or the cache. */
    boolean isStreaming() {
        return streaming;
    }

    /** The downloaded copy of a remote track that the screens' cache index holds as saved, or null. */
    static String savedCopy(String uri) {
        // Looks only at the map published under audio_cache.dat; while none is loaded, every
        // remote track plays from its web address.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String saved = cache != null && cache.isSaved(uri) ? cache.getPath(uri) : null;
        // A path recorded as saved still falls back to the web address when its file is gone, for
        // example after the cache directory was cleared.
        return saved != null && new File(saved).isFile() ? saved : null;
    }

    int getDuration() {
        // -1 means there is no prepared track; the player is not asked while Preparing or Stopped.
        return hasTrack() ? player.getDuration() : -1;
    }

    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int ms) {
        if (!hasTrack()) return;
        player.seekTo(ms);
        // The broadcast carries the requested position, not one read back from the player.
        send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a list, the defaults are sequential order and no repeat, and setRepeatMode is
        // then ignored.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }
}
