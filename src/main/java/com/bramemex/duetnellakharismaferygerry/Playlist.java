/*
 * Holds an ordered list of tracks with a cursor, and moves the cursor by hand or at a track's end
 * through either the list order or a shuffled permutation, following the repeat mode. Nested
 * helpers build lists: Builder turns four parallel resource arrays into tracks and expands
 * wildcard entries into matching asset files, PlaylistExpander wraps it with a screen's key and
 * modes, and FileStore writes a list to JSON and reads it back. Task states are volatile, so a
 * manager thread can poll and cancel work running on another thread; Builder and FileStore move
 * from PENDING to RUNNING when they start and end in DONE, ERROR or CANCELLED.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a cursor (the current index) and the shuffle and repeat modes. Asset
 * uris are relative to {@link #folder}.
 */
public class Playlist
{
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    enum ExpandMode { AUTOMATIC }
    /** Why the cursor moves: the user asked (always moves on) or a track ended (follows repeat). */
    enum Advance { MANUAL, AUTOMATIC }

    static final String FOLDER = "audio";
    static final String WILDCARD = "wildcard";

    /** Application context, captured by the screens' calls, used by Builder to list assets. */
    private static Context appContext;

    String id, type, title, author, description, artwork, artist, album, genre, owner;
    String folder = FOLDER;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistAdapter reads this to choose the playing or paused mark on the current row.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order in SHUFFLE mode: a permutation of the item indexes. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means there is no current track; setCurrentIndex and step only ever store -1 or a valid
     * index.
     */
    private int current = -1;

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index)
    {
        return index != -1 && index == current;
    }

    int currentIndex()
    {
        return current;
    }

    /** An index outside the list leaves no current track (-1). */
    void setCurrentIndex(int index)
    {
        current = isValidIndex(index) ? index : -1;
    }

    AudioItem itemAt(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem currentItem()
    {
        return itemAt(current);
    }

    /** The cache key of a track: its uri, or null for an invalid index. */
    String getKey(int index)
    {
        AudioItem item = itemAt(index);
        return item == null ? null : item.uri;
    }

    int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // The first item that matches() accepts wins, so duplicates resolve to the lowest
            // index.
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** Draws a new random play order for SHUFFLE mode. */
    void shuffle()
    {
        order.clear();
        for (int i = 0; i < items.size(); i++) order.add(i);
        // Each call draws a fresh order, so current keeps the same track while its place in the
        // order changes.
        Collections.shuffle(order);
    }

    void previous()
    {
        step(-1);
    }

    /**
     * MANUAL always moves on, wrapping. AUTOMATIC follows the repeat mode: ONE_TRACK stays,
     * ALL_TRACKS wraps, OFF sets the index to -1 (stop) after the last track.
     */
    void next(Advance how)
    {
        if (how == Advance.AUTOMATIC)
        {
            if (repeatMode == RepeatMode.ONE_TRACK) return;
            // position() is the place in play order, so in SHUFFLE mode "last" means the last
            // entry of the permutation, not the highest index. In an empty list, -1 equals size -
            // 1, which also clears the cursor.
            if (repeatMode == RepeatMode.OFF && position() == items.size() - 1)
            {
                current = -1;
                return;
            }
        }
        step(1);
    }

    /** Moves the cursor by delta through the play order, wrapping; from none it goes to an end. */
    private void step(int delta)
    {
        int n = items.size();
        if (n == 0) return;
        int pos = position();
        // With n = 5, a step of -1 from place 0 gives (0 - 1 + 5) % 5 = 4, and a step of +1 from
        // place 4 gives 0. Adding n keeps the dividend from going negative on a step of -1.
        pos = pos == -1 ? (delta > 0 ? 0 : n - 1) : (pos + delta + n) % n;
        current = shuffleMode == ShuffleMode.SHUFFLE ? order.get(pos) : pos;
    }

    /** The current index's place in the play order, or -1. */
    private int position()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE) return current;
        // Redrawing the order here lets the first SHUFFLE step work without an explicit shuffle(),
        // but it also discards the previous order.
        if (order.size() != items.size()) shuffle();
        // order holds only indexes of 0 or more, so a current of -1 gives -1, and step then picks
        // the first or last drawn track.
        return order.indexOf(current);
    }

    /** Same list: same id and same tracks in the same order. */
    boolean isSamePlaylist(Playlist other)
    {
        // Two null ids count as equal.
        return other != null && TextUtils.equals(id, other.id) && isSameContent(other);
    }

    boolean isSameInstance(Playlist other)
    {
        return this == other;
    }

    /** Same tracks in the same order. */
    boolean isSameContent(Playlist other)
    {
        // A null list or a different length fails before any item is compared.
        if (other == null || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * A memory barrier (takes and releases the class lock) before a list that may have been
     * built on a manager's worker thread is compared with the service's list.
     */
    static synchronized void sync()
    {
    }

    /** True when any entry of the track arrays is a wildcard, which the manager must expand. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        // Captures the application context as a side effect, so a screen's call here makes later
        // wildcard expansion possible. Only the types array is searched.
        appContext = context.getApplicationContext();
        return Arrays.asList(context.getResources().getStringArray(typesArrayRes)).contains(WILDCARD);
    }

    /** The state shared by the background jobs a manager polls and cancels. */
    abstract static class Task
    {
        enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile, so a cancel written on one thread is seen by the worker at its next
         * isCancelled check.
         */
        volatile State state = State.PENDING;

        boolean isPending()
        {
            return state == State.PENDING;
        }

        boolean isRunning()
        {
            return state == State.RUNNING;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        boolean hasError()
        {
            return state == State.ERROR;
        }

        void start()
        {
            // Only a PENDING task starts, so a task cancelled before start stays CANCELLED and its
            // loops stop at once.
            if (state == State.PENDING) state = State.RUNNING;
        }
    }

    /** The seed playlist a screen builds: its key, modes and owner, and optionally its tracks. */
    static class PlaylistExpander
    {
        String key;
        ExpandMode expandMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String owner;
        /**
         * Built with a null id and type; build() replaces them with key and expandMode.
         */
        private final Builder tracks = new Builder(null, null);

        PlaylistExpander(Context context)
        {
            // Captures the application context that the tracks Builder needs for wildcard
            // expansion.
            appContext = context.getApplicationContext();
        }

        PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources res = context.getResources();
            // The four arrays are read in parallel by index, so each must be at least as long as
            // the files array.
            tracks.addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            return this;
        }

        Playlist build()
        {
            Playlist playlist = tracks.build();
            playlist.id = key;
            // Fields left unset are copied as null and replace the Playlist defaults of SEQUENTIAL
            // and OFF.
            playlist.type = expandMode == null ? null : expandMode.name();
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.owner = owner;
            return playlist;
        }
    }

    /** Builds a playlist from the four track arrays, expanding wildcard entries into asset files. */
    static class Builder extends Task
    {
        private final String id, type;
        String title, author, description, artwork, artist, album, genre, owner;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(String id, String type)
        {
            this.id = id;
            this.type = type;
        }

        /**
         * A wildcard entry such as "tones/*.mp3" (relative to the folder "audio") becomes the
         * matching asset files in name order, with uris such as "tones/a.mp3".
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // The cancel check runs before each entry, not inside a wildcard's list of files.
            start();
            try
            {
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    if (!WILDCARD.equals(trackTypes[i]))
                    {
                        // The type must name an AudioItem.Source constant, in any letter case; an
                        // unknown name throws IllegalArgumentException, which is not caught here.
                        add(files[i], titles[i], descriptions[i],
                                AudioItem.Source.valueOf(trackTypes[i].toUpperCase(Locale.US)));
                        continue;
                    }
                    // "tones/*.mp3": dir "tones/", glob "*.mp3" turned into a regex, listed in "audio/tones".
                    int slash = files[i].lastIndexOf('/');
                    // An entry with no slash, such as "*.mp3", has slash = -1, which gives dir ""
                    // and lists the "audio" folder itself.
                    String dir = files[i].substring(0, slash + 1);
                    // The glob is quoted whole with \Q...\E, and each * or ? closes the quote,
                    // inserts .* or . and reopens it. So "*.mp3" becomes "\Q\E.*\Q.mp3\E", and the
                    // dot stays literal.
                    String regex = ("\\Q" + files[i].substring(slash + 1) + "\\E")
                            .replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
                    // The trailing slash of "audio/tones/" is stripped, giving "audio/tones"; only
                    // that folder's direct entries are listed.
                    String[] names = appContext.getAssets().list((FOLDER + "/" + dir).replaceAll("/$", ""));
                    Arrays.sort(names);
                    for (String name : names)
                    {
                        // Every file from one wildcard shares its title and description, and an
                        // empty title lets add() fall back to each file's name.
                        if (name.matches(regex)) add(dir + name, titles[i], descriptions[i], AudioItem.Source.ASSET);
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A failed asset listing marks the task ERROR, so build() returns null; tracks
                // added before the failure are dropped with it.
                state = State.ERROR;
            }
            return this;
        }

        /**
         * The title falls back to the file name without its extension. An asset's tags (artist,
         * album, year) are read into the item for the share text.
         */
        private void add(String uri, String title, String description, AudioItem.Source source)
        {
            if (TextUtils.isEmpty(title))
            {
                title = uri.substring(uri.lastIndexOf('/') + 1);
                int dot = title.lastIndexOf('.');
                // For example, "tones/a.mp3" gives "a", and dot > 0 keeps a name such as ".hidden"
                // whole.
                if (dot > 0) title = title.substring(0, dot);
            }
            AudioItem item = new AudioItem(uri, title, description, source);
            if (source == AudioItem.Source.ASSET && appContext != null)
            {
                try (InputStream in = appContext.getAssets().open(FOLDER + "/" + uri))
                {
                    TrackInfo tags = TrackInfoTask.readTags(in);
                    if (tags != null)
                    {
                        item.artist = tags.artist;
                        item.album = tags.album;
                        item.year = tags.year;
                    }
                }
                catch (IOException e)
                {
                    // untagged or unreadable: the item keeps its title alone
                }
            }
            items.add(item);
        }

        /** The playlist, or null after an error or a cancel. */
        Playlist build()
        {
            // A cancel or an error during addTracks makes this null.
            if (isCancelled() || hasError()) return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.type = type;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.owner = owner;
            // The items are copied into a new list, so later additions to the Builder do not
            // change the returned playlist.
            playlist.items.addAll(items);
            state = State.DONE;
            return playlist;
        }

        void cancel()
        {
            state = State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. The file records the
     * time of the save in "timestamp" (epoch ms), which the managers compare with a maximum age.
     */
    static class FileStore extends Task
    {
        /**
         * The save time read from the file by load(); save() writes the current time to the file
         * instead of this field.
         */
        long timestamp;
        private Playlist playlist;

        FileStore()
        {
        }

        FileStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        void load(Context context, String filename) throws IOException
        {
            start();
            // The buffer is sized from the file length, and readFully fills it exactly. A missing
            // file has length 0, and openFileInput then throws FileNotFoundException.
            byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename)))
            {
                in.readFully(data);
            }
            // A cancel during the read returns with the state CANCELLED and no playlist.
            if (isCancelled()) return;
            try
            {
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                Playlist p = new Playlist();
                // timestamp, shuffleMode, repeatMode, items and each item's source are required,
                // and a missing one becomes ERROR and an IOException. Other keys fall back to
                // null, so a file without "folder" loads with a null folder, not "audio".
                timestamp = json.getLong("timestamp");
                p.id = json.optString("id", null);
                p.type = json.optString("type", null);
                p.title = json.optString("title", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.artwork = json.optString("artwork", null);
                p.artist = json.optString("artist", null);
                p.album = json.optString("album", null);
                p.genre = json.optString("genre", null);
                p.folder = json.optString("folder", null);
                p.owner = json.optString("owner", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                playlist = p;
                state = State.DONE;
            }
            catch (JSONException e)
            {
                state = State.ERROR;
                throw new IOException(e);
            }
        }

        /** The playlist read by load(). */
        Playlist toPlaylist(Context context)
        {
            // Null until a load succeeds, unless a playlist was given to the constructor; the
            // context is not used.
            return playlist;
        }

        void save(Context context, String filename) throws IOException
        {
            start();
            try
            {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                // org.json's put drops a key whose value is null, so null fields are left out of
                // the file and load back as null.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("type", playlist.type).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("artist", playlist.artist)
                        .put("album", playlist.album).put("genre", playlist.genre)
                        .put("folder", playlist.folder).put("owner", playlist.owner)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    // Written as UTF-8 JSON with a two-space indent; MODE_PRIVATE replaces any
                    // earlier file of the same name.
                    out.write(json.toString(2).getBytes("UTF-8"));
                }
                state = State.DONE;
            }
            catch (JSONException e)
            {
                state = State.ERROR;
                throw new IOException(e);
            }
        }
    }
}
