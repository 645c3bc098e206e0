/*
 * Tests the per-screen playlist managers: the tones screen's wildcard list being expanded, saved,
 * reloaded within a day and refreshed; the songs screen opening with no manager; and the load,
 * save, expand and cancel rules both manager services follow. The services are started with
 * intents named under each manager's action prefix. A receiver collects their local broadcasts
 * into heard, and expect checks the last broadcast and the status the manager stores in shared
 * preferences. The tests rewrite the timestamp field in saved files to make a file fresh, stale or
 * broken.
 */
package com.bramemex.duetnellakharismaferygerry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One day in milliseconds, the age limit for a saved list; used to age a timestamp or to set
     * it in the future.
     */
    private static final long DAY = 86400000L;
    private final Host host = new Host();
    /**
     * Manager broadcasts in arrival order; expect clears this before each intent it sends.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Test
    public void wildcardScreenExpandsSavesReloadsAndRefreshes() throws Exception {
        ActivityController<Audio586564> c = host.launch(Audio586564.class, null);
        Audio586564 a = c.get();
        // This is the file the manager saves this screen's list to, in the app's private files.
        File file = a.getFileStreamPath("Audio586564_playlist.json");
        // First open: no file, so the wildcard is expanded into the asset files and saved.
        assertTrue(host.waitFor(() -> saved(a) && titles(a).equals("tone_a tone_b tone_c")));
        // A return within 24 hours shows the saved file (marked here while the screen is away).
        leave(c, file);
        // Renaming tone_b in the file shows, on return, whether the file was loaded or the list
        // was expanded again.
        Files.write(file.toPath(), read(file).replace("\"tone_b\"", "\"Saved B\"").getBytes());
        c.restart().resume();
        assertTrue(host.waitFor(() -> titles(a).equals("tone_a Saved B tone_c")));
        // The loaded list keeps its owner: the player's notification reopens this screen.
        AudioService player = host.service(AudioService.class);
        Notification before = shadowOf(player).getLastForegroundNotification();
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
        assertTrue(host.waitFor(() -> shadowOf(player).getLastForegroundNotification() != before));
        Notification shown = shadowOf(player).getLastForegroundNotification();
        assertEquals(Audio586564.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Refresh expands again, the spinner turning until EXPANDED.
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the work runs and collapses once it
        // is done.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.waitFor(() -> !refresh.isActionViewExpanded() && saved(a)
                && titles(a).equals("tone_a tone_b tone_c")));
        // A file saved more than 24 hours ago is expanded anew (and saved over).
        leave(c, file);
        JSONObject json = new JSONObject(read(file).replace("\"tone_b\"", "\"Saved B\""));
        // The timestamp is set one day and one minute back, so the file is stale and is replaced.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - DAY - 60000).toString().getBytes());
        c.restart().resume();
        assertTrue(host.waitFor(() -> !read(file).contains("Saved B") && titles(a).equals("tone_a tone_b tone_c")));
    }

    /** Leaves the screen and waits until the list it saves on the way out is written. */
    private void leave(ActivityController<Audio586564> c, File file) {
        // The stamp is taken before leaving, so the wait sees a new save and not the old file; it
        // is -1 while the file is missing.
        long before = stamp(file);
        c.pause().stop();
        assertTrue(host.waitFor(() -> stamp(file) != before && saved(c.get())));
    }

    private static boolean saved(Audio586564 a) {
        return Audio586564_PlaylistManager.getStatus(a) == PlaylistStatus.SAVED;
    }

    /**
     * read gives an empty string for a missing file, which fails to parse, so the result is -1.
     */
    private static long stamp(File file) {
        try {
            return new JSONObject(read(file)).getLong("timestamp");
        } catch (org.json.JSONException e) {
            return -1;
        }
    }

    @Test
    public void plainListScreenOpensWithoutTheManager() {
        ActivityController<Audio586566> c = host.launch(Audio586566.class, null);
        // A full leave-and-return cycle still writes no file for the songs screen and leaves its
        // status UNKNOWN.
        c.pause().stop().restart().resume();
        host.settle();
        assertEquals(4, ((RecyclerView) c.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.UNKNOWN, Audio586566_PlaylistManager.getStatus(c.get()));
        assertFalse(c.get().getFileStreamPath("Audio586566_playlist.json").exists());
    }

    @Test
    public void managersFollowTheLoadSaveExpandAndCancelRules() throws Exception {
        // Both managers go through the same rules. The last supplier builds, from each manager's
        // own factory, a load intent whose age check is off.
        rules(Audio586564_PlaylistManager.class, Audio586564_PlaylistManager.getActionPrefix(),
                Audio586564_PlaylistManager::setSharedPlaylist, Audio586564_PlaylistManager::getSharedPlaylist,
                () -> Audio586564_PlaylistManager.newLoadIntent(host.app, "p.json"));
        rules(Audio586566_PlaylistManager.class, Audio586566_PlaylistManager.getActionPrefix(),
                Audio586566_PlaylistManager::setSharedPlaylist, Audio586566_PlaylistManager::getSharedPlaylist,
                () -> Audio586566_PlaylistManager.createLoadIntent(host.app, "p.json"));
    }

    private void rules(Class<? extends Service> manager, String prefix, Consumer<Playlist> seed,
            Supplier<Playlist> shared, Supplier<Intent> loadAnyAge) throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        File file = host.app.getFileStreamPath("p.json");
        // This load applies the age check. The expand reads the tones resource arrays and saves to
        // p.json once done.
        Intent load = new Intent(prefix + "action.LOAD", null, host.app, manager).putExtra(EXTRA + "FILENAME", "p.json");
        Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio586564_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio586564_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio586564_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio586564_track_types)
                .putExtra(EXTRA + "FILENAME", "p.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // Save with no playlist, expand with no seed: errors, nothing written.
        seed.accept(null);
        // With no shared playlist, SAVE and EXPAND each fail with a single ERROR broadcast.
        expect(new Intent(prefix + "action.SAVE", null, host.app, manager).putExtra(EXTRA + "FILENAME", "p.json"),
                1, "ERROR", "ERROR_SAVING");
        expect(expand, 1, "ERROR", "ERROR_EXPANDING");
        assertFalse(file.exists());
        // Missing file: NOT_FOUND.
        expect(load, 1, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // Expand the seed and save it; the result keeps the seed's id and owner.
        Playlist seedList = new Playlist();
        seedList.id = "list";
        seedList.owner = "Owner";
        seed.accept(seedList);
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(seedList);
        // Expanding sends EXPANDED and then SAVED. The expanded list replaces the seed both in the
        // shared slot and in the player that held it.
        expect(expand, 2, "PLAYLIST_SAVED", "SAVED");
        assertTrue(heard.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        Playlist expanded = shared.get();
        assertEquals(3, expanded.size());
        assertTrue(player.getPlaylist() == expanded); // the player holding the seed takes the expanded list
        assertEquals("tones/tone_c.mp3", expanded.itemAt(2).uri);
        // A fresh file loads as a new list with the same tracks, id and owner.
        expect(load, 1, "PLAYLIST_LOADED", "FRESH");
        assertEquals("list", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(shared.get() != expanded && shared.get().isSamePlaylist(expanded) && "Owner".equals(shared.get().owner));
        // A time in the future is stale, unless the age check is off (the load-intent factory).
        Files.write(file.toPath(), new JSONObject(read(file)).put("timestamp", System.currentTimeMillis() + DAY)
                .toString().getBytes());
        expect(load, 1, "PLAYLIST_NOT_LOADED", "STALE");
        expect(loadAnyAge.get(), 1, "PLAYLIST_LOADED", "FRESH");
        // A broken file: ERROR_LOADING.
        Files.write(file.toPath(), "{".getBytes());
        expect(load, 1, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        // Once cancelled, the manager drops a load it handles (CANCELLED_LOADING) and hands out no list.
        seed.accept(seedList);
        expect(new Intent(prefix + "action.SAVE", null, host.app, manager).putExtra(EXTRA + "FILENAME", "p.json"),
                1, "PLAYLIST_SAVED", "SAVED");
        // CANCEL is sent without waiting. The next load is then dropped with an ERROR broadcast
        // and CANCELLED_LOADING, and the shared list stays the seed.
        host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, manager));
        expect(load, 1, "ERROR", "CANCELLED_LOADING");
        assertTrue(shared.get() == seedList);
        // Deleting the file lets the second manager's run begin from a missing file.
        file.delete();
    }

    private static final String EXTRA = "com.bramemex.duetnellakharismaferygerry.PlaylistManager.extra.";

    /** Sends the intent and waits for n broadcasts; the last is checked, with the persisted status. */
    private void expect(Intent intent, int n, String lastBroadcast, String status) {
        // Waits for at least n broadcasts, then settles and requires exactly n, so an extra late
        // broadcast fails the test.
        heard.clear();
        host.app.startService(intent);
        assertTrue(host.waitFor(() -> heard.size() >= n));
        host.settle();
        assertEquals(n, heard.size());
        Intent last = heard.get(n - 1);
        assertTrue(last.getAction(), last.getAction().endsWith(".broadcast." + lastBroadcast));
        // The broadcast's status is checked only when it carries one; the stored status is always
        // checked.
        if (last.hasExtra(EXTRA + "STATUS")) assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
        // The preferences file is named from the manager's class name, with _PlaylistManager
        // turned into .PlaylistManager.
        String prefs = intent.getComponent().getClassName().replace("_PlaylistManager", ".PlaylistManager");
        assertEquals(status, host.app.getSharedPreferences(prefs, 0).getString("STATUS", null));
    }

    /**
     * Lays the list out so that rows exist, then joins each child's title with spaces. Only rows
     * that were laid out are counted.
     */
    private static String titles(Audio586564 a) {
        RecyclerView rows = a.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            s.append(i == 0 ? "" : " ").append(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        return s.toString();
    }

    /**
     * Returns an empty string on any read failure, which makes stamp return -1.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
