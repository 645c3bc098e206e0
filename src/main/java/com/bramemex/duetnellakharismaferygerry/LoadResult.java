/*
 * Holds one parse of a stream server's status page: the listener counts, online flag and bitrate
 * as ints that stay 0 until set, plus the title given at construction.
 */
package com.bramemex.duetnellakharismaferygerry;

/**
 * A live stream server's status; empty() stands for "no status".
 */
class LoadResult {
    /**
     * The shared "no status" value, with an empty title and every count at 0.
     */
    private static final LoadResult EMPTY = new LoadResult("");

    private final String description;
    /** Non-zero when the stream is online. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;

    LoadResult(String description) {
        this.description = description;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /** The stream title; never null. */
    String getDescription() {
        return description;
    }
}
