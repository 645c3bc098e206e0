/*
 * Fetches and parses a stream server's status page on an AsyncTask worker: doInBackground resolves
 * the page at the server root, reads the whole body, and turns its seven comma-separated fields
 * into a LoadResult. The listener gets the raw page through onResponse on the worker thread, then
 * the result, or LoadResult.empty() on any failure, through onLoaded on the main thread.
 */
package com.bramemex.duetnellakharismaferygerry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its SHOUTcast v1 status page ("/7.html" at the server's root), whose
 * body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {
    /** Response code of a page without a body. */
    static final int UNEXPECTED_PAGE = -1;
    /** Response code of a body that is not the seven status fields. */
    static final int BAD_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface LoaderListener {
        /** The status page as read (off the main thread), with its HTTP code or a page error code. */
        void onResponse(String responseText, int responseCode);

        /** The status, or LoadResult.empty() when there is none. */
        void onLoaded(LoadResult result);
    }

    private final LoaderListener listener;

    RemoteTrackInfoTask(LoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // SHOUTcast v1 answers 7.html to browsers only; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            // Reads until the end of the stream, so the whole page is buffered before it is
            // decoded as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            String text = page.toString("UTF-8");
            Matcher body = BODY.matcher(text);
            if (!body.find()) {
                listener.onResponse(text, UNEXPECTED_PAGE);
                return LoadResult.empty();
            }
            // The limit of 7 keeps commas inside the title: "5,1,10,100,8,128,Song, Live" gives
            // fields[6] = "Song, Live" and online = 1.
            String[] fields = body.group(1).trim().split(",", 7);
            try {
                LoadResult result = new LoadResult(fields[6]);
                result.currentListeners = Integer.parseInt(fields[0]);
                result.online = Integer.parseInt(fields[1]);
                result.peakListeners = Integer.parseInt(fields[2]);
                result.maxListeners = Integer.parseInt(fields[3]);
                result.uniqueListeners = Integer.parseInt(fields[4]);
                result.bitrate = Integer.parseInt(fields[5]);
                listener.onResponse(text, connection.getResponseCode());
                return result;
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                listener.onResponse(text, BAD_PAGE);
                return LoadResult.empty();
            }
        } catch (IOException e) {
            // Connection failures, including an error status that makes getInputStream throw, give
            // the empty result with no onResponse call.
            return LoadResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onLoaded((LoadResult) result);
    }
}
