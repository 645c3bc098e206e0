/*
 * Drives both playlist screens, Audio586564 and Audio586566, through the jobs a user performs:
 * launching, tapping rows, the transport buttons, seeking, the shuffle and repeat modes, setting a
 * notification sound and sharing. The parameterized runner makes one instance per screen row, with
 * that screen's expected title and share label. Each instance owns a Host and the AudioService it
 * hands out. Tests act through views, menus and dialogs, then call host.settle or host.waitFor
 * before checking the service and the screen, so asynchronous playback has caught up.
 * PlaybackRulesTest reuses the static helpers.
 */
package com.bramemex.duetnellakharismaferygerry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5 and 7-9, one test each, on both screens as a person runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * Name "{0}" labels each run by the first column, the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the screen class, its expected activity title, and the label that sharing
        // row 0 from the context menu must produce; that label differs from the bare title sent
        // when the options menu shares the playing track.
        return Arrays.asList(new Object[][] {
                {Audio586564.class, "Tones", "tone_a (Oscillator One, Tone Collection, 2023)"},
                {Audio586566.class, "Songs and Stream", "First Light (The Placeholders, Test Tones, 2021)"}});
    }

    /**
     * A launch carrying fromNotification starts no track, as the launch test shows, so tests that
     * need an idle screen launch with it.
     */
    static final Intent FROM_NOTIFICATION = new Intent().putExtra("fromNotification", true);
    private final Class<? extends Activity> screen;
    private final String screenTitle, firstLabel;
    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);

    public PlaybackJobsTest(Class<? extends Activity> screen, String screenTitle, String firstLabel) {
        this.screen = screen;
        this.screenTitle = screenTitle;
        this.firstLabel = firstLabel;
    }

    /**
     * A RecyclerView makes no view holders until it is measured and laid out, so the list is laid
     * out at a fixed 480 by 2000 first. For a row that does not fit,
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    static View row(Activity activity, int index) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Reads the model behind a row from the adapter rather than the view, so titles are compared
     * with what the playlist holds.
     */
    static AudioItem item(Activity activity, int index) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    /**
     * Joins the texts of the given views with single spaces; for example, track title, elapsed and
     * total give "No track 0:00 0:00". trim drops the trailing space.
     */
    static String text(Activity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) text.append(((TextView) activity.findViewById(id)).getText()).append(' ');
        return text.toString().trim();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks its context menu item of a group, as the framework hands it on. */
    static boolean pick(Activity activity, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, row).createContextMenu(menu);
        // Only the first item of the group is chosen. The method returns false when the row's menu
        // offers nothing in that group, as for the ringtone on a device with no phone.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return activity.onContextItemSelected(menu.getItem(i));
        }
        return false;
    }

    /**
     * The latest dialog must be a support-library AlertDialog, or the cast fails; settling
     * afterwards lets the step that the answer starts run.
     */
    static void answerDialog(Host host, boolean yes) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? DialogInterface.BUTTON_POSITIVE
                : DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
    }

    /**
     * getNextStartedActivity takes an intent off the queue, so each call needs one share done
     * first. With none, send is null and this throws.
     */
    static String shared(Activity activity) {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * True only if the service is playing the track with the row's title before host.waitFor gives
     * up.
     */
    private boolean plays(int index, Activity activity) {
        return host.waitFor(() -> service.isPlaying() && item(activity, index).title.equals(service.getTrackTitle()));
    }

    /**
     * Settling after each click lets the service and the screen finish reacting before the next
     * check.
     */
    private void tap(View view) {
        view.performClick();
        host.settle();
    }

    @Test
    public void launchStartsTheFirstOrTheAskedTrackButNotFromTheNotification() {
        Activity activity = host.launch(screen, FROM_NOTIFICATION).get();
        // A full second passes, and the notification launch has still started nothing, so the
        // screen shows no track and zero times.
        host.pass(1000);
        assertEquals(screenTitle, activity.getTitle().toString());
        assertTrue(service.isStoppedOrPreparing());
        assertEquals("No track 0:00 0:00", text(activity, R.id.track_title, R.id.time_current, R.id.time_total));
        // AutoPlayTrack names the row to start, here row 2.
        Activity asked = host.launch(screen, new Intent().putExtra("AutoPlayTrack", 2)).get();
        assertTrue(plays(2, asked));
        assertTrue(plays(2, host.launch(screen, null).get())); // a fresh launch leaves the playing track alone
        shadowOf(asked).clickMenuItem(R.id.stop);
        host.settle();
        // After a stop, a fresh launch starts the first track again.
        assertTrue(plays(0, host.launch(screen, null).get()));
    }

    @Test
    public void tappedRowPlaysWithItsControlsRowMarkAndNotification() {
        Activity activity = host.launch(screen, FROM_NOTIFICATION).get();
        tap(row(activity, 1));
        assertTrue(plays(1, activity));
        host.pass(1000);
        // Row 1 shows a total of 0:03, and one second in, the elapsed time reads 0:01.
        assertEquals(item(activity, 1).title + " 0:01 0:03", text(activity, R.id.track_title, R.id.time_current, R.id.time_total));
        assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
        assertTrue(row(activity, 1).findViewById(R.id.row_playing).isShown() && !row(activity, 0).findViewById(R.id.row_playing).isShown());
        // The foreground notification's content intent must reopen this same screen, flagged
        // fromNotification so that reopening it starts nothing.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);   // no track can be played
        tap(row(activity, 0));
        assertEquals("Unable to play " + item(activity, 0).title, text(activity, R.id.track_title));
    }

    @Test
    public void transportPausesResumesSkipsFollowsTheEndAndStops() {
        Activity activity = host.launch(screen, null).get();
        assertTrue(plays(0, activity));
        tap(activity.findViewById(R.id.pause));
        assertTrue(service.isPaused() && shown(activity, R.id.play) && !shown(activity, R.id.pause));
        tap(activity.findViewById(R.id.play));
        assertTrue(service.isPlaying() && shown(activity, R.id.pause));
        tap(activity.findViewById(R.id.next));
        assertTrue(plays(1, activity));
        tap(activity.findViewById(R.id.prev));
        assertTrue(plays(0, activity));
        // Letting a whole track's length pass plays track 0 out, and playback moves on to track 1.
        host.pass(Host.TRACK_MILLIS);
        assertTrue(plays(1, activity));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        // Stop, unlike pause, clears the track, and the screen offers play again.
        assertTrue(!service.hasTrack() && shown(activity, R.id.play) && !shown(activity, R.id.pause));
    }

    @Test
    public void seekBarDragMovesPlaybackAndTheElapsedTime() {
        Activity activity = host.launch(screen, null).get();
        assertTrue(plays(0, activity));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // All three touch events share one timestamp, and the drag ends at 60% of the bar's width.
        // On release the bar's progress goes to the service, so the two positions match and the
        // elapsed text is formatted from that value.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() * 0.6f, bar.getHeight() / 2f, 0));
        }
        host.settle();
        int progress = bar.getProgress();
        assertTrue(progress > 1000 && progress == service.getPosition());
        assertEquals(TimeFormatter.format(progress), text(activity, R.id.time_current));
        host.pass(1000);
        // A further second must add at least 1000 ms, which shows that playback went on from the
        // point it was moved to.
        assertTrue(service.getPosition() >= progress + 1000);
    }

    @Test
    public void indicatorsAndSubmenusSetTheSameModesKeptAcrossLaunches() {
        Activity activity = host.launch(screen, null).get();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle), repeat = activity.findViewById(R.id.indicator_repeat);
        // The indicators show on or off only through their color filter, so the filter seen while
        // off is kept for the comparisons below.
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        // Each click on repeat steps through current track, all tracks and off, each with its own
        // toast. The indicator is lit for both repeat modes and unlit only for off.
        for (String toast : new String[] {"Repeating the current track", "Repeating all tracks", "Repeat is off"}) {
            repeat.performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            assertEquals(toast.startsWith("Repeat is") ? off : on, repeat.getColorFilter());
        }
        // The options menu sets the same mode as the indicator, and the indicator follows it.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(on, repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // A new launch must restore both modes in the checked menu items and in the indicators, so
        // the modes outlive the activity. onPrepareOptionsMenu is called by hand to refresh the
        // checks.
        Activity again = host.launch(screen, FROM_NOTIFICATION).get();
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(on, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void notificationSoundIsSetAfterTheWriteSettingsAndStoragePrompts() throws Exception {
        // store.file later maps the content Uri set as the sound back to the file behind it.
        Host.MediaStore store = host.mediaStore();
        // Write settings is refused at first, so the flow must pass all three prompts: the
        // confirmation dialog, the write-settings screen and the storage permission.
        host.allowWriteSettings(false);
        Activity activity = host.launch(screen, FROM_NOTIFICATION).get();
        // Group 2 is the context-menu item that sets the notification sound.
        assertTrue(pick(activity, 0, 2));
        answerDialog(host, true);
        host.answerWriteSettings(activity, true);
        host.answerPermissions(activity, true);
        assertTrue(host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        // The source is the row's uri under audio/ in the assets. The copy must land in the public
        // Notifications folder under the asset's file name, byte for byte.
        String asset = "audio/" + item(activity, 0).uri;
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), new File(asset).getName());
        assertEquals(file, store.file(sound));
        assertArrayEquals(activity.getAssets().open(asset).readAllBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlayingOrTheAppName() {
        // With nothing played yet, the options menu shares the app's name.
        Activity idle = host.launch(screen, FROM_NOTIFICATION).get();
        shadowOf(idle).clickMenuItem(R.id.share);
        assertEquals("Listening to Duet Nella Kharisma Fery Gerry", shared(idle));
        Activity activity = host.launch(screen, null).get();
        // Group 4 shares the long-pressed row with its fuller label; the options menu then shares
        // the playing track by its bare title.
        assertTrue(plays(0, activity) && pick(activity, 0, 4));
        assertEquals("Listening to " + firstLabel, shared(activity));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + item(activity, 0).title, shared(activity));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // No settle or wait comes between the launch and the click, and the toast expected is the
        // one for no playing track.
        shadowOf(host.launch(screen, null).get()).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
