/*
 * Base for background tag lookups. Subclasses such as StreamTrackInfoTask open a stream in
 * doInBackground and pass it to readTags, whose result travels back as an Object. readTags checks
 * the 10-byte ID3 header and reads the whole tag body into memory. It then walks the frames,
 * keeping artist, album and year through text and syncSafe.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Background track-info lookup. The screens hold the running one in a raw field and cancel it.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Indexed by a text frame's encoding byte, masked to 0..3 in text.
     */
    private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1,
            StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    /**
     * Reads artist, album and year from the ID3v2.3/2.4 tag at the head of an MP3 stream.
     * Returns null when the stream has no tag; a field is null when its frame is missing.
     */
    static TrackInfo readTags(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        // readFully throws EOFException when the stream holds fewer than 10 bytes, so a tiny file
        // fails with an exception instead of returning null.
        in.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        // Header bytes 6 to 9 hold the tag size, excluding the header, in sync-safe form: bytes 00
        // 00 02 01 give 2*128+1 = 257 bytes.
        byte[] tag = new byte[syncSafe(header, 6)];
        in.readFully(tag);
        TrackInfo info = new TrackInfo();
        int pos = 0;
        // The walk stops at padding (a zero first id byte) or when fewer than 10 bytes are left
        // for a frame header.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            // v2.4 frame sizes are sync-safe, v2.3 ones plain big-endian
            int size = header[3] >= 4 ? syncSafe(tag, pos + 4)
                    : (tag[pos + 4] & 0xff) << 24 | (tag[pos + 5] & 0xff) << 16
                    | (tag[pos + 6] & 0xff) << 8 | tag[pos + 7] & 0xff;
            // Skips the frame header: a 4-byte id, a 4-byte size and 2 flag bytes.
            pos += 10;
            // A zero size or one that runs past the tag ends the walk, and the frames already read
            // are kept.
            if (size < 1 || pos + size > tag.length) {
                break;
            }
            if ("TPE1".equals(id)) {
                info.artist = text(tag, pos, size);
            } else if ("TALB".equals(id)) {
                info.album = text(tag, pos, size);
            } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                // The v2.3 TYER and v2.4 TDRC frames both fill year. A TDRC timestamp such as
                // "2004-05-12" is stored unchanged.
                info.year = text(tag, pos, size);
            }
            pos += size;
        }
        return info;
    }

    /** A text frame's first value: encoding byte 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8. */
    private static String text(byte[] frame, int off, int size) {
        // The byte at off is the encoding, and the text starts after it: bytes 03 41 42 decode as
        // UTF-8 to "AB".
        String text = new String(frame, off + 1, size - 1, ENCODINGS[frame[off] & 3]);
        // Cutting at the first NUL keeps only the first of several values and drops the
        // terminator.
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    private static int syncSafe(byte[] b, int off) {
        // Only the low 7 bits of each byte count, so four bytes carry 28 bits.
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14
                | (b[off + 2] & 0x7f) << 7 | b[off + 3] & 0x7f;
    }
}
