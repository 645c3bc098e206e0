/*
 * Answers settings queries with fixed values; the context is never read, so stored settings cannot
 * change the result.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.content.Context;

/** The user's player settings. */
public final class PodcastPreferences {

    /** The player type; the app offers no other choice than STREAM. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
