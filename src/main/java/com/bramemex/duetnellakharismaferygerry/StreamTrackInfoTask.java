/*
 * Opens an HTTP connection to the first URL and passes its response stream to readTags from
 * TrackInfoTask; onPostExecute then hands the result, or null on any I/O failure, to the listener
 * on the main thread.
 */
package com.bramemex.duetnellakharismaferygerry;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file from the head of the download.
 */
class StreamTrackInfoTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    StreamTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // readTags consumes only the header and the tag bytes, and the disconnect in finally
            // drops the rest of the download. Only urls[0] is used.
            return readTags(connection.getInputStream());
        } catch (IOException e) {
            // A network error or a stream too short for the tag both end up as null for the
            // listener.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // The cast always holds, since doInBackground returns only a TrackInfo or null.
        listener.onTrackInfo((TrackInfo) info);
    }
}
