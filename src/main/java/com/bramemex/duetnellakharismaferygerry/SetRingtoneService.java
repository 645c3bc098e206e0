/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent calls setSound,
 * which picks the target folder and media-store flag from the sound type and builds the
 * media-store row. setSound then opens the source track through open, copies it into the row's
 * file and makes the row the default sound. Any exception in that chain becomes an ERROR broadcast
 * instead of RINGTONE_SET, so every intent gets exactly one answer. The extras keys and the
 * broadcast actions all share PREFIX.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared folder of a sound type, registers it with the media store and
 * makes it the device's default ringtone, notification sound or alarm sound. Answers with the
 * local broadcast RINGTONE_SET, or ERROR on failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Senders and receivers must build the same full strings from this prefix: the extras
     * AUDIO_ITEM, RINGTONE_TYPE and AUDIO_FOLDER, and the actions RINGTONE_SET and ERROR.
     */
    private static final String PREFIX = "com.bramemex.duetnellakharismaferygerry.SetRingtoneService.";

    public SetRingtoneService() {
        // Names the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "RINGTONE_SET";
        try {
            // Catching Exception also turns a missing AUDIO_ITEM extra (a null item) or a refused
            // insert into ERROR.
            setSound(intent);
        } catch (Exception e) {
            Log.w("SetRingtoneService", "could not set the sound", e);
            result = "ERROR";
        }
        // The broadcast is local, so only receivers registered with this process's
        // LocalBroadcastManager hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }

    private void setSound(Intent intent) throws IOException {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing extra means a ringtone. Any type other than notification or alarm keeps the
        // ringtone folder and flag, but the raw type is still what gets passed to
        // setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String folder = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            folder = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            folder = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        // For "song.mp3" the extension is "mp3" and the lookup gives "audio/mpeg". An unknown
        // extension gives null, which the next lines replace with "audio/mpeg".
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        File file = null;
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The SDK check decides who places the file. On 29 and later the media store creates it
        // under RELATIVE_PATH, so file stays null and the copy goes through the provider's stream.
        if (Build.VERSION.SDK_INT >= 29) {
            // Scoped storage: the media store places the file itself and refuses a DATA path.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
        } else {
            // Before 29 the file goes into the public folder of the sound type directly, and its
            // absolute path is written to DATA.
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            dir.mkdirs();
            file = new File(dir, name);
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // The table is chosen from the path (internal or external), so the delete and insert
            // below both hit the table that holds this file.
            table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A copy set before is registered anew.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        }
        // The track is opened first, so a source that fails leaves nothing registered.
        try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            // The row is inserted only after the source stream has opened.
            Uri uri = resolver.insert(table, values);
            // A null uri means the row was not created. Throwing here ends in an ERROR broadcast,
            // and try-with-resources still closes the input.
            if (uri == null) throw new IOException("media store refused " + name);
            // Before 29 the bytes go straight to the file named in DATA; from 29 on they go
            // through the new row's output stream.
            try (OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // This runs only after the output has been closed, so the default points at a complete
            // file. It writes a system setting; if the app may not write settings, the exception
            // reaches onHandleIntent and ERROR is sent, while the row and the copy remain.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
    }

    /** An asset from the playlist folder, else the downloaded copy in the cache, else the web. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets live under the folder given in AUDIO_FOLDER, so a folder "tones" and an item uri
        // "bell.mp3" open "tones/bell.mp3".
        if (item.isAsset()) return getAssets().open(folder + "/" + item.uri);
        // A non-null result from AudioService.savedCopy is used as a local file path; otherwise
        // item.uri is opened as a URL.
        String saved = AudioService.savedCopy(item.uri);
        return saved != null ? new FileInputStream(saved) : new URL(item.uri).openStream();
    }
}
