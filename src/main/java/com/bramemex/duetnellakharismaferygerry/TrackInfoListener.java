package com.bramemex.duetnellakharismaferygerry;

/**
 * Receives the tags read by AssetTrackInfoTask or StreamTrackInfoTask, on the main thread.
 */
interface TrackInfoListener {
    /** info is null when the file could not be read or has no tag. */
    void onTrackInfo(TrackInfo info);
}
