/*
 * STREAM is the only constant, so every player streams.
 */
package com.bramemex.duetnellakharismaferygerry;

/** How the player gets its audio; its ordinal travels as the PLAYER_TYPE extra (0 = STREAM). */
public enum PlayerType {
    STREAM
}
