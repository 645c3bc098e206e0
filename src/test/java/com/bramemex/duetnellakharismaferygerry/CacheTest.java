/*
 * Robolectric tests of the audio cache. Before each test, a local stub server is started on port
 * 8765 and the static cache table is cleared. Screens and services are then driven through Host,
 * whose waitFor runs services, loopers and AsyncTasks until the asserted state is reached. The
 * tests cover the screens' context-menu picks, playback from a saved copy, merging and persisting
 * the index across a restart, eviction in AudioCacheMap, and how the downloader handles bad or
 * cancelled downloads.
 */
package com.bramemex.duetnellakharismaferygerry;

import static com.bramemex.duetnellakharismaferygerry.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * URL must match the server's port and file, since the downloaded copy is compared with
     * remote's length. INDEX is the index name the service switches to.
     */
    static final String URL = "http://localhost:8765/remote.mp3", INDEX = "audio_cache.dat";
    final File remote = new File("stubs/server/remote.mp3");
    final stubs.StreamServer server = new stubs.StreamServer(8765, remote);
    /**
     * JUnit creates a new test instance for every test, so Host's constructor resets broadcasts,
     * the AsyncTask executor and the service binders each time.
     */
    final Host host = new Host();

    @Before
    public void start() throws Exception {
        AudioCacheService.putCache(INDEX, null); // the table is static: start as a new process does
        server.start();
    }

    @After
    public void stop() {
        // Stopping the server frees the port for the next test's server.
        server.stop();
    }

    /** A pick of a row's context-menu group, as the framework hands it on. */
    static RoboMenuItem row(int group, int index) {
        // The index becomes the item id, and the group is set separately, as the framework does
        // for a row's context-menu group.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void downloadsAndPlaysTheRemoteRowThenSyncsAndDeletesIt() {
        // The other screen's list plays first; a tap here gives the player this screen's list.
        Audio586564 tones = host.launch(Audio586564.class, null).get();
        // The other screen's play button starts the player first, so the later tap must switch the
        // player's list.
        tones.findViewById(R.id.play).performClick();
        AudioService player = host.service(AudioService.class);
        assertTrue(host.waitFor(() -> player.isPlaying()));
        ActivityController<Audio586566> screen = host.launch(Audio586566.class, null);
        Audio586566 songs = screen.get();
        PlaybackJobsTest.row(songs, 0).performClick();
        AudioCacheService cache = host.service(AudioCacheService.class);
        TextView title = songs.findViewById(R.id.track_title);
        // Row 2 is the one backed by URL, as the later checks on URL show.
        songs.onContextItemSelected(row(11, 2));
        // All three are awaited together because the download, the switch of playback and the
        // title update complete on different threads.
        assertTrue(host.waitFor(() -> cache.isItemSaved(URL) && player.isPlaying()
                && "Remote Song".equals(title.getText().toString())));
        File file = new File(cache.getItemPath(URL));
        // The copy lands in the app's cache dir under audio_cache, and an equal length shows the
        // download finished.
        assertEquals(new File(songs.getCacheDir(), "audio_cache"), file.getParentFile());
        assertEquals(remote.length(), file.length());
        // A file deleted by hand: reopening the screen has the sync clear its saved flag.
        assertTrue(file.delete());
        // Taking the screen through pause, stop, start and resume is how a reopening is simulated
        // here.
        screen.pause().stop().start().resume();
        assertTrue(host.waitFor(() -> !cache.isItemSaved(URL)));
        songs.onContextItemSelected(row(12, 2));
        assertTrue(host.waitFor(() -> cache.isItemSaved(URL) && file.exists()));
        songs.onContextItemSelected(row(12, 2)); // already saved: no download keeps the service in the foreground
        host.settle();
        // Checks that the repeated pick let the service leave the foreground, given nothing was
        // downloaded.
        assertTrue(shadowOf(cache).isForegroundStopped());
        songs.onContextItemSelected(row(19, 2));
        // This pick removes both the saved flag and the file.
        assertTrue(host.waitFor(() -> !cache.isItemSaved(URL) && !file.exists()));
    }

    @Test
    public void aDownloadedRowPlaysFromItsFile() {
        List<DataSource> sources = new ArrayList<>();
        // Records every data source MediaPlayer is given, so the last one shows where playback
        // read from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 10);
        });
        ActivityController<Audio586566> screen = host.launch(Audio586566.class, null);
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);
        screen.get().onContextItemSelected(row(12, 2));
        assertTrue(host.waitFor(() -> cache.isItemSaved(URL)));
        PlaybackJobsTest.row(screen.get(), 2).performClick();
        assertTrue(host.waitFor(() -> player.isPlaying() && "Remote Song".equals(player.getTrackTitle())));
        // Playback used the saved file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cache.getItemPath(URL)), sources.get(sources.size() - 1));
        screen.pause().stop().start().resume(); // the screen's sync marks the playing row
        assertTrue(host.waitFor(() -> cache.getItem(URL).status == PLAYING));
    }

    @Test
    public void indexMergesTheOldFileUnderTheSessionAndSurvivesARestart() throws Exception {
        String old = "Audio586566_cache.dat", kept = "http://localhost:8765/kept.mp3";
        // Capacity 8 with no eviction listener.
        AudioCacheMap oldMap = new AudioCacheMap(8, null);
        oldMap.setStatus(URL, ERROR);
        oldMap.setPath(kept, "/music/kept.mp3");
        oldMap.setSaved(kept, true);
        oldMap.setSizeAndStatus(kept, 7, DOWNLOADED);
        // Written under the old name in the app's files dir, where getFileStreamPath finds it.
        AudioCacheSaver.save(host.app, old, oldMap);
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemStatus(URL, QUEUED); // before any index is named
        cache.switchCache(INDEX);
        cache.mergeAndDeleteCache(old);
        File oldFile = host.app.getFileStreamPath(old);
        assertTrue(host.waitFor(() -> cache.isItemSaved(kept) && !oldFile.exists()));
        // The status set during the session wins over the ERROR from the merged file.
        assertEquals(QUEUED, cache.getItem(URL).status);
        // Marked not found: a later merge of that name is skipped.
        cache.mergeAndDeleteCache(old);
        // The skipped merge queued no service start.
        assertNull(shadowOf(host.app).peekNextStartedService());

        cache.onDestroy(); // saves the changed index
        assertTrue(host.waitFor(() -> host.app.getFileStreamPath(INDEX).length() > 0));
        // Clearing the static table forces the restarted service to load the index from its file.
        AudioCacheService.putCache(INDEX, null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.switchCache(INDEX);
        assertTrue(host.waitFor(() -> restarted.getItem(kept).saved));
        CacheItem item = restarted.getItem(kept);
        assertEquals(QUEUED, restarted.getItem(URL).status);
        assertEquals(DOWNLOADED, item.status);
        assertEquals(7, item.size);
        assertEquals("kept.mp3", restarted.getItemName(kept));
        assertEquals("/music/kept.mp3", restarted.getItemPath(kept));
        // A change made while a save runs, after the file is written, is still saved on leaving.
        restarted.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        host.dispatch();
        // Reads AudioCacheSaver's worker looper by reflection and spins until it is idle, so the
        // change below lands after the save has run.
        Looper saver = ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper");
        while (!shadowOf(saver).isIdle()) Thread.yield();
        restarted.setItemStatus(URL, DOWNLOADED);
        host.settle();
        restarted.onDestroy();
        host.settle();
        // Loads the file directly, proving the later change reached the disk.
        assertEquals(DOWNLOADED, AudioCacheLoader.load(host.app, INDEX).getItem(URL).status);
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> evicted = new ArrayList<>();
        // Capacity 2; the listener records each evicted key with whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> evicted.add(key + " " + deleted));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("evict", ".mp3", host.app.getCacheDir());
        }
        map.setPath("a", files[0].getPath());
        map.setPath("b", files[1].getPath());
        // Reading a makes it the most recently used, so b is the eldest when c arrives.
        map.getItem("a");
        map.setPath("c", files[2].getPath());
        // Exactly one eviction took place, b's, and it deleted the file.
        assertEquals("[b true]", evicted.toString());
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.contains("a") && !map.contains("b"));
    }

    @Test
    public void downloaderRefusesHtmlAndHttpErrorsAndStopsWhenCancelled() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCache(INDEX);
        String html = "http://localhost:8765/7.html", missing = "http://localhost:8765/none.mp3";
        // The three URLs are an HTML page, a missing file and a stream that stays DOWNLOADING
        // until it is cancelled.
        String live = "http://localhost:8765/live";
        for (String url : new String[] {html, missing, live}) {
            // Started through the application, so Host.dispatch delivers the intents to the same
            // cache instance.
            host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app,
                    AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        }
        assertTrue(host.waitFor(() -> cache.getItem(html).status == ERROR
                && cache.getItem(missing).status == ERROR && cache.getItem(live).status == DOWNLOADING));
        // Failed downloads leave no partial file behind.
        assertFalse(new File(cache.getItemPath(html)).exists() || new File(cache.getItemPath(missing)).exists());
        cache.cancelDownload(live);
        assertTrue(host.waitFor(() -> cache.getItem(live).status == CANCELLED));
        // A cancel clears the file, the saved flag and the pending entry.
        assertFalse(new File(cache.getItemPath(live)).exists() || cache.isItemSaved(live) || cache.isPending(live));
    }
}
