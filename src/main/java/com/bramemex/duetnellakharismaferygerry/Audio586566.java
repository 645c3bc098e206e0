/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, drives
 * a bound AudioService for playback, and uses a bound AudioCacheService to track downloaded
 * copies. Commands go out as start-service intents, and results come back as local broadcasts that
 * AudioServiceReceiver and PlaylistManagerReceiver turn into seek bar, title, button and list
 * updates. The playlist, audioService and cacheService fields are shared by all these paths, and
 * each may be null until its service connects or the playlist manager reports a load. onStart
 * binds and registers, and onStop cancels the cache sync, unbinds and unregisters.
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
 * This activity is the click listener for the control buttons and also the adapter's row-click and
 * row-menu listener, which is why refreshPlaylistView passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio586566 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

  /*
   * Classes
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every action is dropped unless the service's playlist matches this screen's playlist, so
     * playback started from another list never moves this screen's seek bar, title or buttons.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isCurrentPlaylistPlaying()) return;

      if ("com.bramemex.duetnellakharismaferygerry.broadcast.STATE_CHANGED".equals(action)) {
        // This broadcast is sent when the state of the playback changes.
        String state = intent.getStringExtra("com.bramemex.duetnellakharismaferygerry.extra.STATE");
        intent.getIntExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYER_TYPE", 0);

        // valueOf throws for a missing or unknown state name, so the sender must always put a
        // valid PlaybackState name in the STATE extra.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // A new track is loading: the service's title is shown, the pause button replaces play,
          // and the bar and clock reset to zero while the clock blinks until Playing arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getTrackTitle());
            }
            updatePlayButtons(true);
            startTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // onStop nulls seekBar, so it is looked up again before the reset. The title is blanked
          // only when it shows real text, which leaves the no-track placeholder in place.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayButtons(false);
            startTimeBlink();
            if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            // Update seek bar with new duration
            updateSeekBar();
            updatePlayButtons(true);
            startTimeBlink();
            break;
          // Paused shows the play button again and stops the clock blinking, so the paused
          // position stays readable.
          case Paused:
            updatePlayButtons(false);
            if (blinkController != null) blinkController.stop();
            break;
          default:
            break;
        }

        // Rebind the button area of the list in case the
        // playback state of a row changed.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.bramemex.duetnellakharismaferygerry.broadcast.POSITION_CHANGED".equals(action)) {
        // The position uses the same units as the setMax(getDuration()) call in updateSeekBar, so
        // it maps straight onto the bar, and the clock text is formatted from the same value.
        if (seekBar != null) {
          int progress = intent.getIntExtra("com.bramemex.duetnellakharismaferygerry.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      } else if ("com.bramemex.duetnellakharismaferygerry.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // This broadcast is sent when the text that identifies the current
        // track changes.
        String nowPlayingText = intent.getStringExtra("com.bramemex.duetnellakharismaferygerry.extra.NOW_PLAYING_TEXT");
        // An empty or missing text falls back to the no-track string. A real text is blanked when
        // the service is Stopped and the title currently shows something other than the
        // placeholder, which matches the Stopped case above.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          }
        }
        setTrackTitleText(nowPlayingText);
      } else if ("com.bramemex.duetnellakharismaferygerry.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do for a track change.
      } else if ("com.bramemex.duetnellakharismaferygerry.broadcast.ERROR".equals(action)) {
        // The error text replaces the track title. A missing message leaves the title unchanged.
        String message = intent.getStringExtra("com.bramemex.duetnellakharismaferygerry.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitleText(message);
        }
      }
    }
  }


  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }


  /**
   * Reconciles cache records with files on disk and with the service's play state, off the main
   * thread. It returns Boolean.TRUE when any record changed, so onPostExecute knows to rebind the
   * list. The activity field must be set before execute, as startCacheSync does.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio586566 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Both preferences are read once per run, so a change takes effect on the next sync.
        boolean keepSaved = CachePrefs.isKeepSaved();
        boolean autoDownload = CachePrefs.isAutoDownload();

        if (activity.audioService != null) {
          int count;
          AudioItem current;
          // When the service is playing another list, current is AudioItem.none(). The status
          // block further down also requires isCurrentPlaylist, so no row of this list is marked
          // live in that case.
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          if (isCurrentPlaylist) {
            current = activity.audioService.getCurrentItem();
          } else {
            current = AudioItem.none();
          }
          count = activity.playlist.size();
          // isCancelled is checked on every pass, so the cancel in onStop ends the scan between
          // items.
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.itemAt(index);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.matches(current);
              if (activity.cacheService.containsItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A file counts as present only if keepSaved is on, a file name is recorded and
                // the path from getItemPath exists. With keepSaved off, every saved flag is
                // therefore cleared.
                if (cacheItem.saved) {
                  // Make sure the saved item has a physical file
                  boolean exists = keepSaved && activity.cacheService != null && cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 && new File(
                      activity.cacheService.getItemPath(url)).exists();
                  if (!exists) {
                    activity.cacheService.setItemSaved(url, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  // Make sure the downloaded item has a physical file
                  boolean exists = keepSaved && activity.cacheService != null && cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 && new File(
                      activity.cacheService.getItemPath(url)).exists();
                  // A downloaded item that still has its file is promoted to saved, and one
                  // without its file falls back to NONE. Both branches count as a change.
                  if (exists) {
                    activity.cacheService.setItemSaved(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // With auto-download on, queued items go into the download queue unless they are
                // not downloadable or come from a live source.
                if (autoDownload && status == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    activity.cacheService.enqueueDownload(item.uri);
                  }
                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)) {
                  // The item is set as Playing or Streaming, but the current playlist
                  // either isn't the current playlist, or this item isn't the current
                  // item, so stop its status.
                  if (!isCurrentPlaylist || !isCurrentItem) {
                    activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                    changed = true;
                  }
                }
              }
              // Check the play status
              if (isCurrentPlaylist && isCurrentItem) {
                // Only the service's current row gets a live state: STREAMING when the service is
                // streaming, otherwise PLAYING, and PAUSED when it is paused. A stopped service
                // leaves the row alone.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Run through the items and reset any that are set as saved or
          // downloaded, but don't have the physical file for them.
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.itemAt(index);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.containsItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.saved) {
                  // Make sure the saved item has a physical file
                  boolean exists = keepSaved && activity.cacheService != null && cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 && new File(
                      activity.cacheService.getItemPath(url)).exists();
                  if (!exists) {
                    activity.cacheService.setItemSaved(url, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  // Make sure the downloaded item has a physical file
                  boolean exists = keepSaved && activity.cacheService != null && cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 && new File(
                      activity.cacheService.getItemPath(url)).exists();
                  if (exists) {
                    activity.cacheService.setItemSaved(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }

      // The value is autoboxed to Boolean, and onPostExecute unboxes it.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread. The adapter is rebound only when something changed and the task was
     * not cancelled, so a stopped activity is not refreshed.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed.booleanValue()) {
        if (activity.playlistView != null) {
          RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }


  /*
   * Private Fields
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean firstLaunch = true;

  /**
   * Created in onCreate. All three receivers register and unregister through it, so they only hear
   * broadcasts sent through the local manager inside this process.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * -1 means unset. onCreate replaces it with the app's default color, which is also passed to
   * AppDefaults.defaultTitle for the share fallback text.
   */
  int themeColor = -1;
  /**
   * -1 means no action is waiting on a permission. pendingItemIndex holds the list index for
   * that action.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Re-read from the podcast preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;

  /**
   * These starting values are overwritten by applyThemeColors, in onCreate and again when the
   * toolbar swatch is ready. The control buttons and the shuffle and repeat icons are tinted from
   * them.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private int swatchColor;
  /**
   * bindRequested is set as soon as bindService is called, and serviceBound only once the
   * connection arrives. onStart checks both so it never issues a second bind while one is pending,
   * and onStop unbinds whenever bindRequested is set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags decide which row menu entries onPlaylistItemMenu adds and which of them
   * onContextItemSelected acts on.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Flipped on every blink tick. It holds the visibility that the next tick will apply.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();

  /**
   * The display rotation, captured at the end of onCreate.
   */
  private int rotation = -1;
  /**
   * The track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It
   * is used once, by whichever of onServiceConnected or refreshPlaylistView first runs with both a
   * playlist and a service, and is then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * True only on a fresh launch that did not come from the notification. It asks for track 0 to
   * start once the playlist and the service are both present, and is then cleared.
   */
  private boolean playFirstOnConnect;
  private Playlist playlist;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private String trackTitle;
  private SeekBar seekBar;
  /**
   * Each tick toggles the current-time view between visible and invisible, so the clock flashes
   * while blinking is running.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Holds the latest sync task. startCacheSync assigns a new task each time, and onStop cancels
   * whichever one is held.
   */
  private CacheSyncTask cacheTask;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * The service instance is taken from the LocalBinder's serviceReference, so this connection
   * expects the audio service to return that binder type.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((LocalBinder) service).serviceReference.get();

      serviceBound = true;

      // Update the seek bar
      updateSeekBar();

      // If the service is paused on this same playlist, the clock stops blinking so the paused
      // time stays readable.
      if (audioService != null) {
        if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkController != null) blinkController.stop();
        }
      }

      // Sync the playlist with the audio service, but only if
      // the audio service is running and there is a playlist.
      if (playlist != null && audioService != null) {
        // Get the playlist that the service is using
        Playlist audioPlaylist = audioService.getPlaylist();
        // A missing or empty service playlist is replaced by this one, with auto-play off and
        // start index 0. Otherwise the service's own instance is adopted, but only when its
        // content matches, so that both sides share one object and one current index.
        if (audioPlaylist == null || audioPlaylist.size() == 0) {
          // The audio service doesn't have a playlist. Give it one.
          audioService.setPlaylist(playlist);
          // Clear the start index to allow auto-advance to work
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          // The audio service has a playlist. Compare its content
          // to see if its references need to be transferred.
          if (playlist.isSamePlaylist(audioPlaylist)) {
            // Adopting the service's instance means index changes the service makes later are seen
            // by this screen's list and adapter.
            playlist = audioPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Set the adapter using the latest playlist instance
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        }

        // Play the track at the requested index
        if (autoPlayTrack >= 0) {
          // autoPlayTrack takes priority and plays regardless of the service state. Both requests
          // are then cleared so that refreshPlaylistView does not start playback a second time.
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnConnect = false;
        } else if (playFirstOnConnect) {
          // As in the auto-start after the list is built, a playing track is never interrupted.
          if (audioService.isStoppedOrPreparing() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            // For example, if the service is paused on another playlist, isSamePlaylist is false
            // and track 0 of this list starts. If it is paused on this list, it stays paused.
            playTrackAt(0);
          }
          playFirstOnConnect = false;
        }
      }

      // The shuffle and repeat icons are redrawn from the saved modes once the service is
      // available.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName serviceClass) {
      // Only serviceBound is cleared. bindRequested stays set so that onStop still calls
      // unbindService.
      serviceBound = false;
    }
  };
  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // switchCache and mergeAndDeleteCache are called before the sync starts, so the sync reads
      // the cache selected here. startCacheSync then runs only if the playlist has already
      // arrived.
      cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();

      cacheBound = true;

      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Audio586566_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName cacheServiceClass) {
      cacheBound = false;
      // The cache interface is dropped along with the connection.
      cacheInterface = null;
    }
  };

  // Play list context menu fields
  String trackInfoTitle;
  /**
   * The trackInfo strings hold the text of the track-info dialog (id 2). showTrackInfo fills them,
   * and they survive recreation through the instance state bundle.
   */
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoDescription;
  String trackInfoShoutcast;
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  /**
   * The item whose info the wait dialog (id 3) is fetching. It is non-null while a fetch is in
   * flight and is restored from the bundle in onCreate.
   */
  AudioItem pendingTrackInfoItem;
  boolean showingTrackInfo;
  /**
   * The scroll offset of the track-info text. It is saved in onSaveInstanceState and applied after
   * the dialog has been laid out.
   */
  int trackInfoScrollY;
  volatile String lastBadHtml;
  private boolean retainingInstance;
  private boolean playlistExpandable;
  /**
   * Set when a spinner is requested before the refresh menu item exists. onCreateOptionsMenu
   * starts the spinner once refreshItem has been found.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh action. It is true for expandable playlists.
   */
  private boolean refreshNeeded;
  private MenuItem refreshItem;
  private AudioCacheInterface cacheInterface;


  /*
   * Private Methods
   */
  private boolean isNewBadHtml(String html) {
    // True for any non-null value that differs from lastBadHtml. A null value always gives false,
    // so a live item with a null URI skips the remote fetch in onPrepareDialog.
    return html != null && !html.equals(lastBadHtml);
  }


  /**
   * Clears the in-flight request, then posts the dialog switch through handler so that it runs on
   * the main thread even when called from a task callback. The wait dialog (3) is removed before
   * the info dialog (2) is shown.
   */
  void showTrackInfo(AudioItem item, LoadResult shoutcastInfo) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      final AudioItem fItem = item;
      final LoadResult fResult = shoutcastInfo;

      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);

          trackInfoTitle = fItem.title;

          // Server statistics are added only when the result is not LoadResult.empty(). A
          // non-empty server description is appended under the title after one blank line.
          if (fResult != null && fResult != LoadResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (fResult.getDescription().length() > 0) {
              trackInfoTitle = fItem.title + lineSep + lineSep + fResult.getDescription();
            }
            // The online status, the current and unique listener counts, the peak, the maximum and
            // the bitrate each take a line, joined with the platform line separator.
            trackInfoShoutcast =
                getString(fResult.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                getString(R.string.metadata_current_listeners,
                    fResult.currentListeners, fResult.uniqueListeners) + lineSep +
                getString(R.string.metadata_peak_listeners, fResult.peakListeners) + lineSep +
                getString(R.string.metadata_max_listeners, fResult.maxListeners) + lineSep +
                getString(R.string.metadata_bitrate, fResult.bitrate);
          } else {
            trackInfoShoutcast = "";
          }

          // Artist, album and year are always blank on this path, so onPrepareDialog hides those
          // three sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = fItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(fItem.uri);
        }
      });
    }
  }


  /**
   * Drops the reference to the fetch and its item without cancelling the task.
   */
  void clearTrackInfoRequest() { trackInfoTask = null; pendingTrackInfoItem = null; }
  void resetTrackInfoScroll() { trackInfoScrollY = 0; }
  /**
   * Redraws the seek bar and times from the service, and restarts the one-second ticks if it is
   * playing.
   */
  void restartClock() { updateSeekBar(); }


  /**
   * Negative indices, such as RecyclerView.NO_POSITION (-1) for a row being removed, are ignored.
   */
  @Override
  public final void onPlaylistItemClick(int index) {
    if (index < 0) return;
    playTrackAt(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }


  /**
   * Every menu item uses the row index as its item id and an action code as its group id (6 info,
   * 1 ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected switches on that group
   * id.
   */
  @Override
  public final void onPlaylistItemMenu(ContextMenu menu, int index) {
    if (playlist == null) return;

    if (!playlist.isValidIndex(index)) return;

    AudioItem item = playlist.itemAt(index);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);  // Show menu item.
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry appears only when hasTelephony is true, which includes the case where no
    // TelephonyManager is available.
    if (ringtoneEnabled && hasTelephony()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone); // Groupid 1
    }
    if (notificationEnabled) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);  // Groupid 2
    }
    if (alarmEnabled) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);  // Groupid 3
    }
    if (shareEnabled) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);  // Groupid 4
    }
  }


  /**
   * Builds the share line. For example, title Song, artist A, no album and year 1999 give "Song
   * (A, 1999)", followed by a space and the URI if the item is remote. With no title the URI alone
   * is used. The result is always wrapped in the listening_to string.
   */
  private String buildTrackLabel(AudioItem item) {
    String text = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      text = item.title;
      if (hasArtist || hasAlbum || hasYear) {
        text += " (";
        if (hasArtist) {
          text += artist;
          if (hasAlbum) {
            text += ", " + album;
          }
          if (hasYear) {
            text += ", " + year;
          }
        } else if (hasAlbum) {
          text += album;
          if (hasYear) {
            text += ", " + year;
          }
        } else if (hasYear) {
          text += year;
        }
        text += ")";
      }
      if (item.isRemote()) {
        if (text.length() > 0) {
          text += " ";
        }
        text += item.uri;
      }
    } else if (item != null && item.uri != null && item.uri.length() > 0) {
      text = item.uri;
    }
    return getString(R.string.listening_to, text);
  }


  /**
   * trackTitle is updated even when the view is not found, because other code compares trackTitle
   * with the no-track string to decide whether to overwrite it.
   */
  private void setTrackTitleText(String caption) {
    trackTitle = caption;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(caption);
    }
  }


  private void setTotalTimeText(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }


  private void setCurrentTimeText(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }


  /**
   * Nothing happens until currentTimeView has been looked up, which setCurrentTimeText does on its
   * first call.
   */
  private void startTimeBlink() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }


  /**
   * Moves the playlist's index, gives the playlist to the service and sends a play intent carrying
   * TRACK_INDEX. Nothing is sent when the service is not connected or the adapter has no item at
   * that position. If the service is not bound yet, the same intent is used to bind it, and
   * onServiceConnected redraws the controls.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // Get content data to display
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }
    if (item != null && audioService != null) {
      // Assign the playlist to the service so that auto-advance can
      // call the service directly if playing from the cache.
      audioService.setPlaylist(playlist);
      // Clear the start index to allow auto-advance to work
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.TRACK_INDEX", position);
      startService(intent);

      // Nulling the cached view makes updateSeekBar take the title from the service again.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }


  /**
   * Rebuilds the player controls from the service. When the service is on this screen's playlist,
   * the bar gets the duration as its maximum and the position as its progress, and a one-second
   * tick is scheduled while playing. Otherwise the controls reset to zero and show the no-track
   * title.
   */
  private void updateSeekBar() {
    // Set up the initial state of the controls.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    // seekBar is looked up afresh on every call because onStop nulls it.
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getTrackTitle());
          }

          // Set the current time based on the seek position.
          int position = audioService.getPosition();
          String currentTime = "0:00";
          // A position of -1 means it is unknown, so the bar goes to 0 and the clock shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(currentTime);

          // Set the total duration of the track.
          int duration = audioService.getDuration();
          String totalTime = "0:00";
          if (duration != -1) {
            totalTime = TimeFormatter.format(duration);
          }
          setTotalTimeText(totalTime);

          // Update the progress bar.
          if (audioService.isPlaying()) {
            // progressRunnable posts itself again every second for as long as the service keeps
            // playing.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Watch for changes by the user.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                              boolean fromUser) {
            // Handle seek bar changes based on user input.
            if (fromUser && audioService != null) {
              // Only user drags seek the player, and only on the service's current playlist. In
              // every other case just the clock text follows the thumb.
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              // Update the current time field.
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // updatePlayButtons also requires the current playlist, and that condition already holds
        // on this branch.
        updatePlayButtons(audioService.isPlaying());
      } else {
        // There is no service, or it is on another playlist, so the controls reset and the list is
        // rebound.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        startTimeBlink();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }


  /**
   * Stops posting itself once playback ends or the service or seek bar is gone, which is how the
   * tick chain ends after onStop nulls seekBar.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) return;
      if (seekBar == null) return;

      // Update the progress bar.
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };


  /**
   * Compares the two lists with isSamePlaylist rather than by object identity, so a reloaded copy
   * of the same list still counts as current.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }


  /**
   * Pause is shown only when playing on this screen's playlist. In every other case play is shown
   * and pause is hidden, so exactly one of the two is visible whenever both views exist.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean hide = isPlaying && isCurrentPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (hide) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (hide) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  /**
   * Returns "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }


  /**
   * Maps a RingtoneManager type to its display name. Any other type throws
   * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_RINGTONE or TYPE_NOTIFICATION.
   */
  private String getRingtoneTypeName(int type) {
    int id = 0;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(id);
  }


  /**
   * PHONE_TYPE_NONE, as on a device without a phone radio, means no telephony. A missing
   * TelephonyManager counts as telephony being present.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      return true;
    }

    return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }


  /**
   * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
   * and telephony when a ringtone is requested. Each failure shows a toast and returns. On
   * success, SetRingtoneService receives the item, the playlist folder and the type, and does the
   * work outside this activity.
   */
  private void setAsRingtone(int index, int type) {
    if (!isExternalStorageMounted()) {
      String typeName = getRingtoneTypeName(type);
      Toast.makeText(Audio586566.this,
          getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(Audio586566.this,
          R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem selectedItem = null;
    if (playlist.isValidIndex(index)) {
      selectedItem = playlist.itemAt(index);
    }

    if (selectedItem != null) {
      if (selectedItem.source.isLive()) {
        String typeName = getRingtoneTypeName(type);
        Toast.makeText(Audio586566.this,
            getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        return;
      }
      if (!hasTelephony()) {
        if (type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(Audio586566.this,
              R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
      }

      Intent intent = new Intent(Audio586566.this, SetRingtoneService.class);
      intent.putExtra("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.AUDIO_ITEM", selectedItem);
      intent.putExtra("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
    } else {
      Toast.makeText(Audio586566.this,
          R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Before API 23 (M) there is no runtime grant for writing system settings, so this returns true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }


  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Unlike the direct build in onCreate, withTracks is not called here. The expander playlist is
   * placed in the manager's shared slot before startService, and the track resource arrays travel
   * in the intent instead. The filled list comes back as a PLAYLIST_EXPANDED broadcast.
   */
  private void expandPlaylist() {
    // Expand the playlist in a background thread using an IntentService
    Intent expandIntent = new Intent("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio586566_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio586566/playlist_2";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.owner = getClass().getName();
    Audio586566_PlaylistManager.setSharedPlaylist(expander.build());
    expandIntent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio586566_track_files);
    expandIntent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio586566_track_titles);
    expandIntent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio586566_track_descriptions);
    expandIntent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio586566_track_types);
    expandIntent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.FILENAME",
        "Audio586566_playlist.json");
    // Asks the manager to also write Audio586566_playlist.json, the same file that
    // loadPlaylistFile reads.
    expandIntent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    // Start the expanding animation
    startRefreshSpinner();
  }


  /**
   * The intent carries only the file name, so the playlist must be placed in the shared slot
   * before the service starts.
   */
  private void savePlaylistFile() {
    // Save the playlist in a background thread using an IntentService
    Intent saveIntent = new Intent("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.action.SAVE", null,
        this, Audio586566_PlaylistManager.class);
    saveIntent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.FILENAME",
        "Audio586566_playlist.json");
    Audio586566_PlaylistManager.setSharedPlaylist(playlist);
    startService(saveIntent);
  }


  /**
   * Creates the adapter on first use and otherwise swaps its playlist. It then restores the scroll
   * position, starts a cache sync and, when the service is present, handles a pending play
   * request. Unlike onServiceConnected, autoPlayTrack here plays only if the service is stopped,
   * preparing, or paused on another list.
   */
  private void refreshPlaylistView() {
    if (playlistView == null) return;

    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_audio586566));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();
    startCacheSync();

    // Start the requested track if the service isn't already playing it.
    if (playlist != null && audioService != null) {
      boolean isCurrentPlaylist;
      if (autoPlayTrack >= 0) {
        isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStoppedOrPreparing() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (playFirstOnConnect) {
        isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStoppedOrPreparing() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrackAt(0);
        }
      } else {
        // With no pending play request it returns early and leaves playFirstOnConnect untouched.
        return;
      }
      playFirstOnConnect = false;
    }
  }


  /**
   * Called from both the cache connection and the list refreshes, so whichever of the two arrives
   * second actually runs the sync.
   */
  private void startCacheSync() {
    // Runs once both the list and the cache service are there.
    if (playlist != null && cacheService != null) {
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }


  /**
   * The saved preference wins. The playlist and service values are used only when
   * getSavedShuffleMode returns null, and SEQUENTIAL is used when neither is present.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) mode = playlist.shuffleMode;
      else if (audioService != null) mode = audioService.getShuffleMode();
      else mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }


  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) mode = playlist.repeatMode;
      else if (audioService != null) mode = audioService.getRepeatMode();
      else mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }


  /**
   * A named preferences file rather than getPreferences, so the stored modes are not tied to this
   * activity's class name.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.bramemex.duetnellakharismaferygerry.AudioActivity", MODE_PRIVATE);
  }


  /**
   * valueOf throws if the stored text is not a ShuffleMode name. setShuffleMode only ever writes
   * mode.name(), which keeps the stored value valid.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    return mode;
  }


  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    return mode;
  }


  /**
   * Hands the given playlist to the audio service, carrying over the current
   * index and player state from the playlist the service already has.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.sync();
        if (!audioPlaylist.isSameInstance(playlist)) {
          if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The playlist of the audio service isn't the same instance,
          // but it does contain the same content. Sync the indexes.
          int currentIndex = audioPlaylist.currentIndex();
          // The stored index is recomputed when it is unset or its item differs from the service's
          // current item. It is looked up first by item and then by URI, and is -1 if neither is
          // found.
          if (currentIndex == -1
              || !AudioItem.isSame(audioPlaylist.itemAt(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index that is not valid in the new list, such as -1, leaves the new list's current
          // index unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copy the audio service's state to the local playlist.
        newPlaylist.playerState = audioService.getState();
      }

      // Assign to the audio service
      audioService.setPlaylist(newPlaylist);
      // Clear the start index to allow auto-advance to work
      audioService.startIndex = 0;
    }
  }


  /**
   * LOADED and EXPANDED install the shared playlist and refresh the UI. NOT_LOADED starts an
   * expand, and ERROR stops the spinner when the expand failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The playlist has been loaded from a file, or it has
        // been expanded and then saved to a file.
        boolean keepCurrent = (audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist)));
        // keepCurrent is computed before the playlist field is replaced. It is true when the
        // service has no playlist or one matching the old list, and in that case the new instance
        // is given to the service again after the UI refresh.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio586566_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          // Get the playlist
          playlist = loadedPlaylist;
          // The modes stored in the loaded file are overridden by the current saved settings.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Update the audio service with the new playlist instance
          syncServicePlaylist(playlist);

          // Refresh the UI
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylistFile();

          if (keepCurrent) {
            audioService.setPlaylist(playlist);
            // Clear the start index to allow auto-advance to work
            audioService.startIndex = 0;
          }
          updateSeekBar();

          if (audioService != null) {
            if (isCurrentPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkController != null) blinkController.stop();
            }
          }
        }
      } else if ("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // There is no playlist file to load, so an expand is needed.
        expandPlaylist();
      } else if ("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The playlist has been expanded.
        boolean keepCurrent = (audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio586566_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          // Get the playlist
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Update the audio service with the new playlist instance
          syncServicePlaylist(playlist);

          // Refresh the UI
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (keepCurrent) {
            audioService.setPlaylist(playlist);
            // Clear the start index to allow auto-advance to work
            audioService.startIndex = 0;
          }
        }
        // Stop the refresh spinner icon.
        stopRefreshSpinner();
      } else if ("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // The playlist has been saved, but there is nothing to see here.
      } else if ("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS holds a PlaylistStatus name, and only ERROR_EXPANDING changes the UI.
        String extra = intent.getStringExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.STATUS");
        if (extra != null) {
          // If expanding failed, stop the refresh spinner so the user
          // has something to touch to try again.
          PlaylistStatus status = PlaylistStatus.valueOf(extra);
          switch (status) {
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


  /**
   * If the menu is not built yet, the request is remembered in progressWhenReady and
   * onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }


  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }


  /**
   * Scrolls to the row that saveListPosition stored, or 0 by default. It uses the activity's own
   * preferences, which are separate from the mode preferences.
   */
  private void restoreListPosition() {
    int currentIndex = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      currentIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(currentIndex);
      }
    }
  }


  /**
   * Stores the first fully visible row together with the player state and current track. commit
   * writes synchronously on the main thread.
   */
  private void saveListPosition() {
    if (layoutManager == null) return;
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    // NO_POSITION means no row is fully visible, so the list reopens at the top.
    if (index == RecyclerView.NO_POSITION) index = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.currentIndex());
        }
        editor.commit();
      }
    }
  }


  /**
   * Applies the mode to the local list and to the service's list when one exists, saves it and
   * shows the toast. The service's list is reshuffled only when its content differs from the local
   * list, so a shared instance is shuffled once.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist audioPlaylist = null;
    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    }
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !audioPlaylist.isSameContent(playlist) : true) {
          audioPlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    // Save the preference for next time
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }


  /**
   * SEQUENTIAL resets the drawable and tints it with the secondary color, while SHUFFLE keeps the
   * drawable and tints it with the primary color, so the two modes differ by color only.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }


  /**
   * Unlike shuffle, the service receives the mode through its own setRepeatMode instead of through
   * its playlist field.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    // Save the preference for next time
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }


  /**
   * OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the primary
   * color, and ALL_TRACKS the plain icon in the primary color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      int color;
      switch (mode) {
        case OFF:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }


  /**
   * The item index is stored in pendingItemIndex, which setAsRingtone later reads.
   */
  private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Opens the system settings screen with request code 50. onActivityResult then
            // re-checks canWriteSettings and resumes through setSoundWithPermission with the
            // stored code and index.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.bramemex.duetnellakharismaferygerry"));
            startActivityForResult(intent, 50);
            break;
          // The negative button, which showPermissionDialog wires to this same listener, lands
          // here and clears the pending action.
          default:
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }

  /**
   * The second step after write-settings access: the action also needs WRITE_EXTERNAL_STORAGE.
   * With that permission, codes 1, 2 and 3 run at once as ringtone, notification and alarm.
   * Without it, the permission is requested, sometimes after a rationale dialog, and
   * onRequestPermissionsResult finishes the action with pendingItemIndex.
   */
  private void setSoundWithPermission(int requestCode, final int position) {
    pendingRequestCode = requestCode;
    pendingItemIndex = position;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio586566.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
        return;
      } else {
        ActivityCompat.requestPermissions(Audio586566.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      switch (requestCode) {
        case 1:  // Ringtone
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:  // Notification sound
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:  // Alarm sound
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Only MEDIA_MOUNTED counts. Read-only media (MEDIA_MOUNTED_READ_ONLY) is treated as not
   * mounted.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }


  /**
   * Reuses one Toast, so quick taps on the mode buttons replace the message instead of queueing
   * several toasts.
   */
  private void showToast(String message) {
    if (message == null || message.length() == 0) return;

    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }


  /**
   * A primaryColorIn of -1 means the primary text color of the toolbar theme is used, and any
   * other value is used as given. The secondary color is derived from the primary through the same
   * theme, or equals it when the attribute is missing. The controls get the primary tint, and the
   * shuffle and repeat icons get the secondary one.
   */
  private void applyThemeColors(int primaryColorIn) {
    // Get the drawable for the buttons and set its tint.
    if (primaryColorIn == -1) {
      int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (attr != 0) {
        primaryColor = ThemeUtils.primaryTextColor(ThemeUtils.obtainTheme(this, attr));
      }
    } else {
      primaryColor = primaryColorIn;
    }

    // Derive the secondary color from the primary color.
    secondaryColor = primaryColor;
    int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (attr != 0) {
      secondaryColor = ThemeUtils.secondaryTextColor(ThemeUtils.obtainTheme(this, attr), primaryColor);
    }

    // Play button
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    // Pause button
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    // Track title TextView
    TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
    if (trackTitleTextView != null) {
      trackTitleTextView.setTextColor(primaryColor);
    }
    // Current time TextView
    TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(primaryColor);
    }
    // Previous button
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    // Next button
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle icon
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    // Repeat icon
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    // Total time TextView
    TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
    if (totalTimeTextView != null) {
      totalTimeTextView.setTextColor(primaryColor);
    }
  }


  /*
   * Overridden Methods
   */

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows the track info and dialog 3 is the indeterminate wait while it loads. The
    // managed dialog machinery creates each one once, and onPrepareDialog runs before every show.
    Dialog dialog;

    switch (id) {
      case 2:
        // Load the content view for the dialog
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        // Set up the dialog
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag stops onPrepareDialog from filling the view, and saves false
                // into the next instance state.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3:
        ProgressDialog pleaseWait = new ProgressDialog(this);
        dialog = pleaseWait;
        pleaseWait.setMessage(getString(R.string.getting_track_info));
        pleaseWait.setIndeterminate(true);
        pleaseWait.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the wait also cancels the fetch, and removeDialog discards the dialog so
            // that the next showDialog(3) builds it again.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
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
   * For dialog 2 this fills the info view. For dialog 3 it starts the fetch, so every
   * showDialog(3) launches a new task for pendingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    switch (dialogId) {
      case 2:
        // Skips filling the view once the dialog has been dismissed, or if its view was never
        // inflated.
        if (!showingTrackInfo || trackInfoView == null) return;
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
              ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section (artist, album, year, server statistics, description) shows its heading,
        // rule and text only when its string is non-empty, and hides all three otherwise.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so that it runs after layout, when the text height is known
              // and the saved offset can be reached.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
        break;
      case 3:
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
          // Live items query the server only when isNewBadHtml passes. Otherwise the info is shown
          // at once without server data.
          if (item.source.isLive()) {
            if (isNewBadHtml(item.uri)) {
              pendingTrackInfoItem = item;
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackLoadListener(this, item));
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, LoadResult.empty());
            }
          } else {
            pendingTrackInfoItem = item;
            TrackInfoListener taskListener = new TrackInfoCallback(this, item);
            // Assets are opened by path, prefixed with the playlist folder when one is set. For
            // example, folder music and uri a.mp3 give music/a.mp3. Other non-live items are read
            // from their URI by the stream task.
            if (item.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(taskListener);
              trackInfoTask = task;
              try {
                String uri = item.uri;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                  uri = folder + "/" + uri;
                }
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
              } catch (IOException e) {
                // openFd throws for a missing or compressed asset. The request is then dropped and
                // the basic item info is posted instead.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  // Show the basic information instead
                  handler.post(new ShowTrackRunnable(this, item));
                }
              }
            } else {
              StreamTrackInfoTask task = new StreamTrackInfoTask(taskListener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no pending item, for example after a restore that had none, an error runnable is
          // posted to the handler.
          if (handler != null) {
            handler.post(new TrackInfoErrorRunnable(this));
          }
        }
        break;
    }
  }


  /**
   * The cancel button shares okListener, so every listener passed here must treat any which value
   * other than BUTTON_POSITIVE as a refusal.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener okListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }


  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }


  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio586566_activity_title);
  }


  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }


  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override
  protected boolean isDetailActivity() {
    return false;
  }


  @Override
  protected boolean isParentReachable() {
    // Asks the shared static checker whether the parent screen can be reached under the material
    // key.
    return parentChecker.isReachable(this, "material");
  }


  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }


  /**
   * The share action is either pinned to the toolbar or removed. The refresh action exists only
   * when refreshNeeded is set, and refreshItem keeps a reference to it for the spinner.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  /**
   * Checks the submenu entries that match the current modes before each display. Any repeat mode
   * other than ONE_TRACK and ALL_TRACKS checks Off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * Codes 1 to 3 are those issued by setSoundWithPermission. A grant runs the action for
   * pendingItemIndex, and the pending state is cleared whether or not permission was granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }


  /**
   * Code 50 is the return from the write-settings screen. The result code is ignored because only
   * canWriteSettings shows whether access was given.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingItemIndex != -1) {
            setSoundWithPermission(pendingRequestCode, pendingItemIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist index set in onPlaylistItemMenu. An id of NO_POSITION goes to
    // the superclass.
    int index = item.getItemId();
    if (index == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);

    // Only some of the actions are reported for analytics
    boolean track = false;
    // Groups 1 to 4 and 6 come from onPlaylistItemMenu, groups 11 to 19 are also handled here, and
    // any other group goes to the superclass.
    switch (item.getGroupId()) {
      case 6:  // Track info.
        if (playlist == null) break;
        AudioItem selectedItem6 = playlist.itemAt(index);
        if (selectedItem6 == null) break;
        pendingTrackInfoItem = selectedItem6;
        showDialog(3);
        break;
      case 1: // ringtone.
        if (!ringtoneEnabled) {
          break;
        }
        // Sound actions need write-settings access first. setSoundWithPermission then checks the
        // storage permission.
        if (canWriteSettings()) {
          setSoundWithPermission(1, index);
        } else {
          requestWriteSettingsPermission(1, index);
        }
        break;
      case 2: // notification
        if (!notificationEnabled) {
          break;
        }
        if (canWriteSettings()) {
          setSoundWithPermission(2, index);
        } else {
          requestWriteSettingsPermission(2, index);
        }
        break;
      case 3: // alarm sound.
        if (!alarmEnabled) {
          break;
        }
        if (canWriteSettings()) {
          setSoundWithPermission(3, index);
        } else {
          requestWriteSettingsPermission(3, index);
        }
        break;
      case 4: // share
        if (!shareEnabled) {
          break;
        }
        if (playlist == null) {
          Toast.makeText(
              Audio586566.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          break;
        }
        AudioItem selectedItem4 = playlist.itemAt(index);
        if (selectedItem4 == null) {
          Toast.makeText(
              Audio586566.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          break;
        }
        // The fallback text names the app by its default title when the label is empty.
        String text = buildTrackLabel(selectedItem4);
        if (text.length() == 0) {
          String defaultAppName = AppDefaults.defaultTitle(this, themeColor);
          text = getString(R.string.listening_to, defaultAppName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        break;
      // Downloads the item and gives the cache a PendingIntent that starts AudioService's play
      // action. The intent carries the row index, playlist id, manager prefix, title, and a
      // pending load intent for Audio586566_playlist.json.
      case 11:  // Play and cache
        if (playlist == null) {
          break;
        }
        AudioItem selectedItem11 = playlist.itemAt(index);
        if (selectedItem11 == null || !selectedItem11.isDownloadable() || selectedItem11.source.isLive()) {
          break;
        }
        // Each PendingIntent gets a fresh request code, so intents for different rows that differ
        // only in extras are not matched to one another.
        int requestCode = RequestCodes.nextRequestCode();
        Playlist playlist11 = playlist;
        String title = selectedItem11.title;
        Intent playIntent = new Intent("com.bramemex.duetnellakharismaferygerry.audio.action.PLAY", null,
            this, AudioService.class);
        playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYER_TYPE", 0);
        if (playlist11 != null) {
          playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYLIST_ID", playlist11.id);
        }
        playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYLIST_MANAGER_PREFIX",
            Audio586566_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
          playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.TITLE", title);
        }
        Intent loadIntent = Audio586566_PlaylistManager.createLoadIntent(this, "Audio586566_playlist.json");
        playIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
        PendingIntent pendingIntent = PendingIntent.getService(
            this, requestCode, playIntent, 0);
        if (pendingIntent != null) {
          // When the cache service is bound it is called directly. Otherwise the same request goes
          // to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
          if (cacheService != null) {
            cacheService.download(selectedItem11.uri, false, true, pendingIntent);
          } else {
            Intent cacheIntent = new Intent("com.bramemex.duetnellakharismaferygerry.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.FROM_URI", selectedItem11.uri);
            cacheIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.AUTOPLAY", true);
            cacheIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(cacheIntent);
          }
          track = true;
        } else {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
        break;
      case 12:  // Cache now
        if (playlist == null) {
          break;
        }
        AudioItem selectedItem12 = playlist.itemAt(index);
        if (selectedItem12 == null || !selectedItem12.isDownloadable() || selectedItem12.source.isLive()) {
          break;
        }
        if (cacheService != null) {
          cacheService.enqueueDownload(selectedItem12.uri);
        } else {
          Intent downloadIntent = new Intent("com.bramemex.duetnellakharismaferygerry.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.FROM_URI", selectedItem12.uri);
          downloadIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        break;
      case 13:  // Cancel caching
        if (playlist == null || cacheService == null) {
          break;
        }
        AudioItem selectedItem13 = playlist.itemAt(index);
        if (selectedItem13 != null) {
          cacheService.cancelDownload(selectedItem13.uri);
        }
        break;
      case 14:  // Play item
      case 15:  // Play from cache
        playTrackAt(index);
        track = true;
        break;
      case 16:  // Pause
        // Pause and Stop act only when the row is the service's current item on this playlist.
        if (audioService == null || playlist == null) break;
        boolean isCurrentPlaylist16 = playlist.isSamePlaylist(audioService.getPlaylist());
        if (!isCurrentPlaylist16 || !playlist.isCurrentIndex(index)) break;
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass()));
        break;
      case 17:  // Stop
        if (audioService == null || playlist == null) break;
        boolean isCurrentPlaylist17 = playlist.isSamePlaylist(audioService.getPlaylist());
        if (!isCurrentPlaylist17 || !playlist.isCurrentIndex(index)) break;
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null,
            this, audioService.getClass()));
        break;
      // On the current row this seeks to 0 and resets the cached item size under the playlist key.
      // For other rows it only resets the size, and the list is rebound after either change.
      case 18:  // Stop and rewind
        if (audioService == null || playlist == null) break;
        boolean listChanged = false;
        boolean isCurrentPlaylist18 = playlist.isSamePlaylist(audioService.getPlaylist());
        if (isCurrentPlaylist18 && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setItemSize(playlist.getKey(index), 0);
          }
          listChanged = true;
        } else if (cacheService != null) {
          cacheService.setItemSize(playlist.getKey(index), 0);
          listChanged = true;
        }
        if (listChanged) {
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      // As with download, the cache service is called directly when bound, and a DELETE intent is
      // sent otherwise.
      case 19:  // Delete from cache
        if (playlist == null) {
          break;
        }
        AudioItem selectedItem19 = playlist.itemAt(index);
        if (selectedItem19 == null) {
          break;
        }
        if (cacheService != null) {
          cacheService.deleteItem(selectedItem19.uri);
        } else {
          Intent deleteIntent = new Intent("com.bramemex.duetnellakharismaferygerry.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.FROM_URI", selectedItem19.uri);
          startService(deleteIntent);
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    if (track) {
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }


  /**
   * The shuffle entries leave handled false, so the superclass also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      // The position is saved first, so the rebuilt list reopens at the same row through
      // restoreListPosition.
      case R.id.refresh:
        // Save the current list position
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(Audio586566.this,
            R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Uses the service's now-playing title and, for a remote item, its URI. Without a track it
      // labels the playlist's current item, and with neither it names the app.
      case R.id.share: {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getTrackTitle();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) text += " ";
            text += currentItem.uri;
          }
        } else if (playlist != null && playlist.currentIndex() != -1) {
          text = buildTrackLabel(playlist.currentItem());
        }
        if (text.length() == 0) {
          String defaultAppName = AppDefaults.defaultTitle(this, themeColor);
          text = getString(R.string.listening_to, defaultAppName);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        handled = true;
        break;
      // With no playlist, the repeat choices do nothing here and fall through to the superclass.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
    }

    return (handled || super.onOptionsItemSelected(item));
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the controls, the list and the theme, restores the dialog and title state, and
    // decides where the playlist comes from. It loads the file when the list is expandable, builds
    // it directly from resources otherwise, or waits when the manager is already busy.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio586566_activity_title);

    // Set up the custom view for the controls
    ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
    // NO_ID keeps the id declared inside the inflated layout instead of giving the view the stub's
    // id.
    if (controlsView != null) {
      controlsView.setLayoutResource(R.layout.music_controls);
      controlsView.setInflatedId(View.NO_ID);
      View controlsRoot = controlsView.inflate();
      if (controlsRoot == null) controlsView.setVisibility(View.GONE);
    }
    // Play button
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    // Pause button
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    // Previous button
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    // Next button
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    // Shuffle indicator
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    // Repeat indicator
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Set up the list view
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    // A fixed size lets RecyclerView skip re-measuring the list itself when rows change.
    playlistView.setHasFixedSize(true);
    // The layout manager has to be explicitly set
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // Make sure the theme color is set
    if (themeColor == -1) {
      themeColor = AppDefaults.defaultColor(this);
    }

    // This local shadows the field. It also becomes true when a fetch was pending, which affects
    // only the max-age choice below.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      // The key reads LastBad7Html, the same key that onSaveInstanceState writes.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) showingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      trackTitle = savedInstanceState.getString("StatusText");
      if (trackTitle != null) setTrackTitleText(trackTitle);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Track 0 is auto-started only on a fresh launch, never on recreation or when the screen is
    // opened from the notification.
    playFirstOnConnect = savedInstanceState == null && !fromNotification;

    // When the manager is already loading, its broadcast will deliver the playlist, so no load is
    // started here.
    boolean isLoading = Audio586566_PlaylistManager.isLoadingOrExpanding(this);
    if (!isLoading) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio586566_track_types,
          R.array.Audio586566_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        long maxAgeForSave = 0;
        // While track info is showing or loading, a max age of 0 is passed. Otherwise a file up to
        // one day old (86,400,000 ms) is accepted.
        if (!this.showingTrackInfo && !showingTrackInfo) {
          maxAgeForSave = 86400000L;
        }
        loadPlaylistFile(maxAgeForSave);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio586566/playlist_2";
        expander = expander.withTracks(this,
            R.array.Audio586566_track_files,
            R.array.Audio586566_track_titles,
            R.array.Audio586566_track_descriptions,
            R.array.Audio586566_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        // Non-expandable lists are built synchronously and shown at once, without going through
        // the manager.
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      // Playlist manager is loading a playlist.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio586566_track_types,
            R.array.Audio586566_track_files);
        refreshNeeded = playlistExpandable;
      }
      // Show busy animation for the menu icon
      if (Audio586566_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) rotation = display.getRotation();

    applyThemeColors(-1);
  }


  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor) {
    // A swatch of -1 means none, and only the text color is applied.
    if (swatch != -1) {
      this.swatchColor = swatch;

      // Set the background color of the controls view.
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.swatchColor);
      }
    }
    applyThemeColors(textColor);
  }


  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  /**
   * Binds the audio service once, guarded by the two flags, and binds the cache service on every
   * start. It registers any receiver that is not yet registered, then redraws the controls. The
   * START intent used for binding carries player type 0.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(Audio586566.this);

    // Create and bind to the audio playback service.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.bramemex.duetnellakharismaferygerry.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Make sure the broadcast receiver for audio actions is registered.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.bramemex.duetnellakharismaferygerry.broadcast.STATE_CHANGED");
      filter.addAction("com.bramemex.duetnellakharismaferygerry.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.bramemex.duetnellakharismaferygerry.broadcast.POSITION_CHANGED");
      filter.addAction("com.bramemex.duetnellakharismaferygerry.broadcast.TRACK_CHANGED");
      filter.addAction("com.bramemex.duetnellakharismaferygerry.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.bramemex.duetnellakharismaferygerry.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Make sure the broadcast receiver for the playlist manager is registered.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // If the service has not connected yet this shows the reset state, and onServiceConnected
    // redraws the controls later.
    updateSeekBar();
  }


  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onPause() {
    // The scroll row is saved on every pause, so coming back restores it.
    super.onPause();

    // Save list position
    saveListPosition();

    retainingInstance = false;
  }


  @Override
  public void onResume() {
    super.onResume();
  }


  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }


  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable lists, a manager status of EXPANDED reruns the expand, and SAVED reloads a
    // file up to a day old.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio586566_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // The playlist was expanded, but not saved yet.
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
      }
    }
  }


  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when it has no file to
   * load, and the receiver then starts an expand.
   */
  private void loadPlaylistFile(long maxAgeMillis) {
    // Load the playlist in a background thread using an IntentService
    Intent loadIntent = new Intent("com.bramemex.duetnellakharismaferygerry.Audio586566.PlaylistManager.action.LOAD", null,
        this, Audio586566_PlaylistManager.class);
    loadIntent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.FILENAME",
        "Audio586566_playlist.json");
    loadIntent.putExtra("com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }


  @Override
  protected void onUserLeaveHint() {
  }


  @Override
  public void onStop() {
    // Saves the list unless the manager is already saving or expanding, cancels the sync, unbinds
    // the services, unregisters the receivers and drops cached views.
    super.onStop();

    if (playlistExpandable &&
        !Audio586566_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind the connection to the audio playback service, also while the bind is pending or
    // after the service disconnected.
    if (bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unregister the audio service receivers
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister the playlist manager receiver
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are cleared so later calls find them again through findViewById.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The scroll offset is read from the live view only while the info dialog shows. Otherwise the
    // key is not written and onCreate falls back to 0.
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", trackTitle);
  }


  /**
   * Play sends the playlist's current index, or 0 with no playlist. Previous and next go to the
   * service when it is on this playlist, and otherwise only move the local index and rebind the
   * list.
   */
  @Override
  public void onClick(View v) {
    if (v == null) return;

    int viewId = v.getId();
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        // Clear the start index to allow auto-advance to work
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.TRACK_INDEX",
            playlist != null ? playlist.currentIndex() : 0);
        intent.putExtra("com.bramemex.duetnellakharismaferygerry.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass()));
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null,
            this, audioService.getClass()));
      }
    } else if (viewId == R.id.prev) {
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(Audio586566.this,
              R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(audioService.getNextAction(), null,
            this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.next(Playlist.Advance.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(Audio586566.this,
              R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // The shuffle button toggles between modes. The repeat button cycles OFF, ONE_TRACK,
      // ALL_TRACKS and back to OFF, with a toast for each change.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }


  /**
   * Cancels a running info fetch and drops the service reference. Unbinding is handled in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;
    super.onDestroy();
  }


  /**
   * Loads the banner into the same layout that onCreate used.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }
}
