/*
 * Checks the track-info dialog that a row's context menu opens on both screens, and the two
 * readers behind it. Screen tests launch through Host, walk menu, wait dialog and info dialog with
 * trackInfo, then read the result with shown. Remote cases first start stubs.StreamServer on port
 * 8765, which stopServer shuts after each test. The last two tests feed TrackInfoTask.readTags a
 * hand-built ID3 tag and run RemoteTrackInfoTask.doInBackground against a local HttpServer.
 */
package com.bramemex.duetnellakharismaferygerry;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private stubs.StreamServer server;

    /**
     * Up to 151 attempts with 200 ms between, so a held port gets about 30 seconds to free before
     * the BindException fails the test.
     */
    private void startServer() throws Exception {
        server = new stubs.StreamServer(8765, new File("stubs/server/remote.mp3"));
        for (int tries = 0; ; tries++) {
            try {
                server.start();
                return;
            } catch (BindException e) { // another run still holds the port
                if (tries == 150) throw e;
                Thread.sleep(200);
            }
        }
    }

    /**
     * Runs after every test, failed ones included, so the port is free for the next; tests that
     * started no server skip it.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Long-presses a row, picks "Track info", sees the wait dialog and returns the info dialog. */
    private Dialog trackInfo(Activity screen, int row) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Zero specs mean UNSPECIFIED. The fixed 480x800 layout gives the list children to open
        // menus on, even before the window lays it out.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        screen.openContextMenu(rows.getChildAt(row));
        // The context menu shows as a framework AlertDialog listing its items; position 0 must be
        // Track info.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        // The info dialog comes only after the wait dialog hides, so the latest dialog afterwards
        // is the info one.
        assertTrue(host.waitFor(() -> !wait.isShowing()));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** Title, artist, album, year, stream status and description as shown ("-" = hidden). */
    private static String shown(Dialog info) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = info.findViewById(id);
            // Every field ends with |, so a hidden artist reads -| and six fields give six bars.
            text.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return text.toString();
    }

    /**
     * The info dialog is an app-compat AlertDialog, unlike the menu's. OK closes it before the
     * next row is opened.
     */
    private static void ok(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private static AudioItem item(Activity screen, int row) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Returns the adapter's own item, so a change to its uri is what the next lookup reads.
        return (AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(row);
    }

    @Test
    public void songsAssetShowsItsTagsOrFallsBackToTitleAndDescription() {
        Audio586566 songs = host.launch(Audio586566.class, null).get();
        Dialog info = trackInfo(songs, 0);
        assertEquals("First Light|The Placeholders|Test Tones|2021|-|A short tone shipped with the app|",
                shown(info));
        ok(info);
        item(songs, 1).uri = "missing.mp3"; // an asset that can't be opened
        assertEquals("Second Wind|-|-|-|-|Another short tone shipped with the app|", shown(trackInfo(songs, 1)));
    }

    @Test
    public void songsRemoteFileShowsTheTagsReadOverHttp() throws Exception {
        startServer();
        Audio586566 songs = host.launch(Audio586566.class, null).get();
        assertEquals("Remote Song|Network Band|Served Over HTTP|2020|-|A tone served by the local stream server|",
                shown(trackInfo(songs, 2)));
    }

    @Test
    public void songsLiveStreamShowsTheServerStatusAndSurvivesRotation() throws Exception {
        startServer();
        // A connected listener that has read a byte is being served, so the status page counts it
        // as one.
        try (InputStream listener = new URL("http://localhost:8765/live").openStream()) {
            listener.read();
            ActivityController<Audio586566> screen = host.launch(Audio586566.class, null);
            Dialog info = trackInfo(screen.get(), 3);
            String expected = "Live Stream\n\nremote.mp3|-|-|-|Stream is online\nListeners: 1 (1 unique)\n"
                    + "Peak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps|The live stream of the local stream server|";
            assertEquals(expected, shown(info));
            ((ScrollView) info.findViewById(R.id.scrollview)).scrollTo(0, 40);
            assertEquals(40, info.findViewById(R.id.scrollview).getScrollY());

            // Recreation must bring back a new dialog with the same text and the same 40 px
            // scroll.
            screen.recreate();
            host.settle();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertNotSame(info, restored);
            assertTrue(restored.isShowing());
            assertEquals(expected, shown(restored));
            assertEquals(40, restored.findViewById(R.id.scrollview).getScrollY());
        }
    }

    @Test
    public void tonesAssetShowsTitleAndDescriptionOrFallsBack() {
        Audio586564 tones = host.launch(Audio586564.class, null).get();
        RecyclerView rows = tones.findViewById(R.id.recycler);
        assertTrue(host.waitFor(() -> rows.getAdapter() != null)); // the manager expands the list
        String title = item(tones, 0).title;
        // this screen's code leaves the tags it reads out of the dialog
        Dialog info = trackInfo(tones, 0);
        assertEquals(title + "|-|-|-|-|Tones from the asset folder|", shown(info));
        ok(info);
        item(tones, 1).uri = "missing.mp3";
        assertEquals(item(tones, 1).title + "|-|-|-|-|Tones from the asset folder|", shown(trackInfo(tones, 1)));
    }

    @Test
    public void lookupWithoutPendingItemShowsToast() {
        Audio586566 songs = host.launch(Audio586566.class, null).get();
        songs.showDialog(3); // the wait dialog with no item to look up
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(host.waitFor(() -> !wait.isShowing()));
        assertEquals(songs.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readsId3v24FramesAndLeavesMissingOnesNull() throws Exception {
        byte[] artist = ("\3" + "Ä".repeat(100)).getBytes(UTF_8); // 201 bytes: a sync-safe size of 1,73
        // The leading zero byte marks ISO-8859-1 text, as the 3 before the artist marks UTF-8,
        // both ID3v2.4 text encodings.
        byte[] year = "\0002024".getBytes(UTF_8);
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // The size counts both 10-byte frame headers, the two bodies and 10 bytes of padding: 20 +
        // 201 + 5 + 10 = 236.
        int size = 20 + artist.length + year.length + 10;
        // The header size is sync-safe at seven bits a byte, so 236 is written as 1 and 108.
        tag.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 127)});
        // Frame sizes are sync-safe in version 4 as well: 201 is written as 1 and 201 - 128 = 73,
        // then two flag bytes.
        tag.write(new byte[] {'T', 'P', 'E', '1', 0, 0, 1, (byte) (artist.length - 128), 0, 0});
        tag.write(artist);
        tag.write(new byte[] {'T', 'D', 'R', 'C', 0, 0, 0, (byte) year.length, 0, 0});
        tag.write(year);
        tag.write(new byte[10]);
        TrackInfo info = TrackInfoTask.readTags(new ByteArrayInputStream(tag.toByteArray()));
        assertEquals("Ä".repeat(100), info.artist);
        assertNull(info.album);
        assertEquals("2024", info.year);
        // A stream that does not start with an ID3 header yields no info at all.
        assertNull(TrackInfoTask.readTags(new ByteArrayInputStream("RIFF and no tag".getBytes(UTF_8))));
    }

    @Test
    public void statusPageGivesTheFiguresOrReportsBadPages() throws Exception {
        // A one-element array lets the handler serve whichever page the test sets next.
        String[] page = new String[1];
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // The task gets the /live address while the page exists only at /7.html, so the 200 reply
        // shows it fetches that path on the same host.
        String url = "http://localhost:" + http.getAddress().getPort() + "/live";
        List<String> responses = new ArrayList<>();
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.LoaderListener() {
            @Override
            public void onResponse(String text, int code) {
                responses.add(code + " " + text);
            }

            @Override
            public void onLoaded(LoadResult result) {
            }
        });
        try {
            page[0] = "<HTML><BODY>2,0,3,4,5,96,Song, live</BODY></HTML>";
            // The six numbers fill the fields in order; the rest, commas included, becomes the
            // description.
            LoadResult status = (LoadResult) task.doInBackground(url);
            assertEquals(Arrays.asList(2, 0, 3, 4, 5, 96), Arrays.asList(status.currentListeners, status.online,
                    status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate));
            assertEquals("Song, live", status.getDescription());
            page[0] = "<html>no status</html>";
            // A page without a body, or with too few fields, gives the shared empty result, and
            // the listener hears -1 and -3.
            assertSame(LoadResult.empty(), task.doInBackground(url));
            page[0] = "<body>1,1,many</body>";
            assertSame(LoadResult.empty(), task.doInBackground(url));
        } finally {
            http.stop(0);
        }
        // With the server stopped the lookup still gives the empty result and adds no response, as
        // the list of three shows.
        assertSame(LoadResult.empty(), task.doInBackground(url));
        assertEquals(Arrays.asList("200 " + "<HTML><BODY>2,0,3,4,5,96,Song, live</BODY></HTML>",
                "-1 <html>no status</html>", "-3 <body>1,1,many</body>"), responses);
    }
}
