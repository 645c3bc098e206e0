/*
 * Describes a track and how to play it, and carries it between components as a Parcelable. Source
 * decides the player's route: AudioService opens assets from the app's assets and plays other
 * sources from a saved copy or from the web address. Identity, used for resuming and re-indexing,
 * rests on uri and title through matches and isSame.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's uri is relative to the playlist folder; a remote file's or
 * a live stream's uri is its web address.
 */
public class AudioItem implements Parcelable
{
    /** Where the track comes from: an app asset, a remote (downloadable) file or a live stream. */
    enum Source
    {
        ASSET, FILE, STREAM;

        boolean isLive()
        {
            return this == STREAM;
        }
    }

    String title, description, uri, artist, album, year;
    Source source;

    AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A sentinel for "no item": it matches no real track. */
    static AudioItem none()
    {
        // Both fields compared by matches are null, so two none() items match each other but never
        // a track with a uri.
        return new AudioItem(null, null, null, Source.ASSET);
    }

    boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** A remote file, which can be saved to the cache (a live stream cannot). */
    boolean isDownloadable()
    {
        return source == Source.FILE;
    }

    /** True when the uri is a web address (a remote file or stream), not an asset name. */
    boolean isRemote()
    {
        return uri != null && uri.contains("://");
    }

    /** Same track: same uri and title. */
    boolean matches(AudioItem other)
    {
        // TextUtils.equals treats two nulls as equal; for example, two items with uri a.mp3 and a
        // null title match.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    static boolean isSame(AudioItem a, AudioItem b)
    {
        // a == b covers two nulls; a null a with a non-null b gives false.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // CREATOR reads back the order uri, title, description, artist, album, year, source name
        // by index, so both must change together. source must be non-null here.
        out.writeStringArray(new String[] {uri, title, description, artist, album, year, source.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String[] s = in.createStringArray();
            // Source.valueOf throws for an unknown name, so the writer and reader must share the
            // same enum.
            AudioItem item = new AudioItem(s[0], s[1], s[2], Source.valueOf(s[6]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
