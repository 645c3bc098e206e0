/*
 * Checks the rules under the screens: the Playlist cursor across repeat and shuffle modes, the
 * order of AudioService's local broadcasts, loading a list the service lacks through a pending
 * load intent, each screen keeping its own cursor, the blink while paused, and the refusals and
 * prompts around sounds and sharing. Each test gets a fresh Host and its AudioService. It drives
 * the service either through screen views or by starting it with PLAY and PAUSE intents named
 * under the prefix P, and reuses PlaybackJobsTest's static helpers.
 */
package com.bramemex.duetnellakharismaferygerry;

import static com.bramemex.duetnellakharismaferygerry.PlaybackJobsTest.*;
import static com.bramemex.duetnellakharismaferygerry.Playlist.Advance.*;
import static com.bramemex.duetnellakharismaferygerry.Playlist.RepeatMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The rules playback, sounds and sharing rest on; where the screens share a path, one screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * The prefix of the app's action, extra and broadcast names; every intent the service gets or
     * sends here is built from it.
     */
    private static final String P = "com.bramemex.duetnellakharismaferygerry.";
    private static final int[] TYPES = {1, 2, 4};   // RingtoneManager: ringtone, notification, alarm
    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);

    private boolean plays(String title) {
        return host.waitFor(() -> service.isPlaying() && title.equals(service.getTrackTitle()));
    }

    /**
     * An index out of range falls back to the first track, as the broadcast test shows.
     */
    private Intent play(int index) {
        return new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index);
    }

    /**
     * Opens the songs screen without starting a track, so each test chooses what plays.
     */
    private Activity songs() {
        return host.launch(Audio586566.class, FROM_NOTIFICATION).get();
    }

    /**
     * Settles first so that a write still pending would show, then checks that none of the three
     * types has a default set.
     */
    private void assertNoSoundSet() {
        host.settle();
        for (int type : TYPES) assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    /**
     * Sets the mode, advances once and returns the new index, which is -1 once the cursor has run
     * off the list.
     */
    private static int next(Playlist list, Playlist.RepeatMode mode, Playlist.Advance how) {
        list.repeatMode = mode;
        list.next(how);
        return list.currentIndex();
    }

    @Test
    public void cursorAdvancesByRepeatAndShuffleModesWithinItsBounds() {
        // Built from the Audio586566 resource arrays: four tracks, indices 0 to 3.
        Playlist list = new Playlist.PlaylistExpander(host.app).withTracks(host.app, R.array.Audio586566_track_files,
                R.array.Audio586566_track_titles, R.array.Audio586566_track_descriptions, R.array.Audio586566_track_types).build();
        // An index past the end leaves the cursor at -1 instead of clamping it; previous from -1
        // goes to the last track, 3.
        list.setCurrentIndex(4);
        assertEquals(-1, list.currentIndex());
        list.previous();
        assertEquals(3, list.currentIndex());
        // ONE_TRACK repeats only on an automatic advance. A manual next still moves on, wrapping
        // from 3 to 0.
        assertEquals(3, next(list, ONE_TRACK, AUTOMATIC));
        assertEquals(0, next(list, ONE_TRACK, MANUAL));
        list.setCurrentIndex(3);
        // From the last track, ALL_TRACKS wraps to 0 and OFF runs off to -1.
        assertEquals(0, next(list, ALL_TRACKS, AUTOMATIC));
        list.setCurrentIndex(3);
        assertEquals(-1, next(list, OFF, AUTOMATIC));
        // With shuffle on and repeat off, four advances visit every track once, and a fifth ends
        // the list at -1.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) seen.add(next(list, OFF, AUTOMATIC));
        assertEquals(Set.of(0, 1, 2, 3), seen);
        assertEquals(-1, next(list, OFF, AUTOMATIC));
    }

    @Test
    public void serviceBroadcastsEachStateAndStopsBeforeItsError() {
        // Records whichever of state, now-playing text or error message the broadcast carries,
        // checked in that order. A position change carries none of them and is logged as "at" plus
        // its seek position.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + key)) {
                        heard.add(intent.getStringExtra(P + "extra." + key));
                        return;
                    }
                }
                heard.add("at " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
            }
        }, filter);
        songs();
        host.app.startService(play(99));   // out of range: the first track
        assertTrue(plays("First Light"));
        // PAUSE followed by play(0) of the current track resumes it: the log shows Paused, then
        // Playing, with no Preparing between them.
        host.app.startService(new Intent(P + "audio.action.PAUSE", null, host.app, AudioService.class));
        host.app.startService(play(0));
        host.settle();
        service.seekTo(1000);
        // Every source now fails, so starting track 1 logs Preparing and its title, then Stopped
        // before the error message.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        host.app.startService(play(1));
        host.settle();
        assertEquals(List.of("Preparing", "First Light", "Playing", "Paused", "Playing", "at 1000",
                "Preparing", "Second Wind", "Stopped", "Unable to play Second Wind"), heard);
    }

    @Test
    public void playOfAListTheServiceLacksLoadsItThroughItsManagerFirst() {
        // The tones screen starts its first track; the songs screen then takes the service over
        // with its own list.
        host.launch(Audio586564.class, null);
        assertTrue(plays("tone_a"));
        PlaybackJobsTest.row(host.launch(Audio586566.class, null).get(), 0).performClick();
        assertTrue(plays("First Light"));
        // The PLAY intent carries the tones list's id and, as a pending intent, a load of that
        // screen's saved file. The service runs the load before it plays index 2 of the list.
        Intent load = Audio586564_PlaylistManager.newLoadIntent(host.app, "Audio586564_playlist.json");
        host.app.startService(play(2).putExtra(P + "extra.PLAYLIST_ID", "Audio586564/playlist_1").putExtra(
                P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(plays("tone_c"));
        assertEquals("Audio586564/playlist_1", service.getPlaylist().id);
    }

    @Test
    public void nextAndPreviousMoveTheScreensOwnCursorWhileAnotherListPlays() {
        // While the tones play, next three times and previous once on the songs screen move only
        // that screen's cursor, to Second Wind. The service keeps its track until play is pressed.
        host.launch(Audio586564.class, null);
        assertTrue(plays("tone_a"));
        Activity songs = songs();
        for (int id : new int[] {R.id.next, R.id.next, R.id.next, R.id.prev}) songs.findViewById(id).performClick();
        host.settle();
        assertEquals("tone_a", service.getTrackTitle());
        songs.findViewById(R.id.play).performClick();
        assertTrue(plays("Second Wind"));
    }

    @Test
    public void elapsedTimeBlinksWhileTheTonesArePaused() {
        // While paused, the tones screen toggles the elapsed time's visibility, so three
        // half-second steps must see it both visible and invisible.
        Activity tones = host.launch(Audio586564.class, null).get();
        assertTrue(plays("tone_a"));
        tones.findViewById(R.id.pause).performClick();
        host.settle();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            host.pass(500);
            seen.add(tones.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), seen);
    }

    @Test
    public void liveStreamMissingStorageAndNoPhoneAreRefusedWithTheirToasts() {
        Activity songs = songs();
        // Storage is granted here so that every refusal below comes from the track, the storage
        // state or the phone, never from a permission prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream, and group 2 asks for the notification sound.
        pick(songs, 3, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm item, group 3, is refused with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(songs, 0, 3);
        assertEquals("Unable to set the alarm sound: no shared storage is available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(songs.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(pick(songs, 0, 1));   // not offered; a pick made before the radio went still arrives
        // A menu item built by hand with group 1 stands in for the ringtone pick, and the activity
        // must still check for a phone and refuse.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        songs.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertNoSoundSet();
    }

    @Test
    public void aNoAtAnyPromptChangesNothing() {
        // Each round answers no at a different prompt: the confirmation dialog, the write-settings
        // screen, the storage rationale dialog and the permission request. None of them may set a
        // sound.
        Activity songs = songs();
        host.allowWriteSettings(false);
        pick(songs, 0, 1);
        answerDialog(host, false);
        // A no at the confirmation starts no write-settings screen.
        assertNull(shadowOf(songs).getNextStartedActivityForResult());
        pick(songs, 0, 1);
        answerDialog(host, true);
        host.answerWriteSettings(songs, false);
        assertNull(shadowOf(songs).getLastRequestedPermission());
        host.allowWriteSettings(true);
        // With write settings allowed and a rationale due, the confirmation comes before any
        // permission request, and a no there means none is asked.
        shadowOf(songs.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(songs, 0, 1);
        answerDialog(host, false);
        assertNull(shadowOf(songs).getLastRequestedPermission());
        pick(songs, 0, 1);
        answerDialog(host, true);
        host.answerPermissions(songs, false);
        assertNoSoundSet();
    }

    @Test
    public void grantedStorageSetsEachTypeInItsOwnFolder() {
        Host.MediaStore store = host.mediaStore();
        Activity songs = songs();
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        // Storage is denied before each pick so that the pick requests it, using the menu group as
        // the request code. Granting it then copies row 1's file into the folder for that type.
        for (int group = 1; group <= 3; group++) {
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            pick(songs, 1, group);
            assertEquals(group, shadowOf(songs).getLastRequestedPermission().requestCode);
            host.answerPermissions(songs, true);
            int type = TYPES[group - 1];
            assertTrue(host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(songs, type) != null));
            File file = store.file(RingtoneManager.getActualDefaultRingtoneUri(songs, type));
            assertEquals(folders[group - 1] + "/track2.mp3", file.getParentFile().getName() + "/" + file.getName());
        }
    }

    @Test
    public void shareOfARemoteItemAddsItsAddress() {
        // A remote item's share text adds its address to the title, both from the context menu and
        // for the playing track.
        Activity songs = songs();
        pick(songs, 2, 4);
        assertEquals("Listening to Remote Song http://localhost:8765/remote.mp3", shared(songs));
        row(songs, 2).performClick();
        assertTrue(plays("Remote Song"));
        shadowOf(songs).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Song http://localhost:8765/remote.mp3", shared(songs));
    }
}
