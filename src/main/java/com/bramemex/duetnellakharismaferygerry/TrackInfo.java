/*
 * Plain holder that readTags fills and that TrackInfoListener receives.
 */
package com.bramemex.duetnellakharismaferygerry;

/**
 * Tags read from a track's file; a field is null when the file lacks it.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
