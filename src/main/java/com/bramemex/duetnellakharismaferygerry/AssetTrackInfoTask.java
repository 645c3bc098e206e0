/*
 * Opens the first AssetFileDescriptor as a stream, parses its tags with the inherited readTags and
 * hands the resulting TrackInfo to the listener given at construction.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset through its AssetFileDescriptor.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        try (InputStream in = files[0].createInputStream()) {
            return readTags(in);
        } catch (IOException e) {
            // A read failure yields null, which reaches the listener unchanged, so the listener
            // must accept a null TrackInfo.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onTrackInfo((TrackInfo) info);
    }
}
